package unnamed;

/**
 * A position with separate x, y and z components.
 */
public final class Point3D {
    /** X component. */
    public int x;

    /** Y component. */
    public int y;

    /** Z component. */
    public int z;

    /**
     * Creates a point with all three components.
     *
     * @param x X component
     * @param y Y component
     * @param z Z component
     * @param id unused
     */
    public Point3D(int x, int y, int z, int id) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /**
     * 2D convenience — z defaults to 0.
     *
     * @param x X axis position
     * @param y Y axis position
     */
    public Point3D(int x, int y) {
        this.x = x;
        this.y = y;
    }
}
