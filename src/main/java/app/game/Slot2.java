/*
 * Plain mutable point holding x, y, its starting y in baseY, a done flag and a speed of 3.
 */
package app.game;

public final class Slot2 {
    public int x;
    public int y;
    public int baseY;
    public boolean done;
    public int speed;

    public Slot2(int x, int y) {
        this.speed = 3;
        this.x = x;
        this.y = y;
        this.baseY = y;
        this.done = false;
    }
}
