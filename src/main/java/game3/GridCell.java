/*
 * Holds one grid cell's position, its starting row in originY, a life count that starts at three,
 * and an active flag that starts false.
 */
package game3;

public final class GridCell {
    public int x;
    public int y;
    public int lives;
    public boolean active;
    public int originY;

    public GridCell(int px, int py) {
        this.lives = 3;
        this.x = px;
        this.y = py;
        this.originY = py;
        this.active = false;
    }
}
