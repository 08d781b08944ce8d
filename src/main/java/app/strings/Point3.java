/*
 * Holds integer coordinates; the four-argument constructor ignores its fourth argument and the
 * two-argument one leaves z at 0.
 */
package app.strings;

public final class Point3 {
    public int y;
    public int z;
    public int x;
    public Point3(final int x, final int y, final int z, final int extra) {
        this.x = x;
        this.y = y;
        this.z = z;
    }
    public Point3(final int x, final int y) {
        this.x = x;
        this.y = y;
    }
}
