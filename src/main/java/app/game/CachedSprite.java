/*
 * One sheet-cache entry. frameIndices stays null until a parsed layout arrives, and loadTime
 * records when the entry was built.
 */
package app.game;

public final class CachedSprite {
    public short[] frameIndices;
    public SpriteData[] frames;
    public Bounds[] parts;
    public long lastAccess = 0L;
    public long loadTime;

    public CachedSprite() {
        super();
        loadTime = System.currentTimeMillis();
    }
}
