package game3;

/**
 * Abstract base class for game entities.
 */
public abstract class Entity {

    /**
     * All active entities
     */
    public static SyncVector activeList = new SyncVector();

    public static SyncVector pendingList = new SyncVector();

    public static SyncVector removedList = new SyncVector();

    public static SyncVector idleList = new SyncVector();

    /**
     * Execute the per-tick logic of the Entity
     */
    public abstract void update();

    /**
     * Draw the Entity
     * @param g Graphics to be used
     */
    public abstract void draw(ScaledGraphics g);

}
