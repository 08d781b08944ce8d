/*
 * Abstract base for objects with update and render. AnimatedEffect adds itself to the static
 * running list and removes itself when finished.
 */
package app.game;

public abstract class Entity {
    public static SyncVector pendingAdd;
    public static SyncVector updated;
    public static SyncVector pendingRemoval;
    public static SyncVector running;

    static {
        running = new SyncVector();
        updated = new SyncVector();
        pendingRemoval = new SyncVector();
        pendingAdd = new SyncVector();
    }

    public abstract void update();

    public abstract void render(ScaledGraphics g);
}
