/*
 * Holds a position, its starting y, an active flag and a frame count starting at 3.
 */
package unnamed;

public final class Marker {

    public int frames = 3;
    public int x;
    public boolean active = false;
    public int y;
    public int originY;

    public Marker(int x, int y) {
        this.x = x;
        this.y = y;
        originY = y;
        active = false;
    }
}
