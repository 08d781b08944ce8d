package game3;

// Point with x, y and an optional z.
public final class Position2 {

    public Position2(int x, int y, int z, int radius) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Position2(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public int z;
    public int y;
    public int x;
}
