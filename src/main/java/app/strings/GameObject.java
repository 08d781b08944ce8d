package app.strings;

/**
 * Base class for world objects that participate in the update/paint lifecycle.
 */
public abstract class GameObject {

    public static SyncVector dirtyList;
    public static SyncVector newList;
    public static SyncVector loadedList;
    public static SyncVector activeList = new SyncVector();

    public abstract void paint(ScaledGraphics g);

    public abstract void update();

    static {
        newList = new SyncVector();
        loadedList = new SyncVector();
        dirtyList = new SyncVector();
    }
}
