/*
 * Holds an entity's position, a life count starting at three, a dead flag and its starting y.
 */
package app.strings2;

public final class Gauge {
    public int posX;
    public int posY;
    public int lives = 3;
    public boolean dead;
    public int baseY;

    public Gauge(int posX, int posY) {
        this.posX = posX;
        this.posY = posY;
        this.baseY = posY;
        this.dead = false;
    }
}
