/*
 * Parsed sprite page: frames index parts, part types index cells; times drive eviction and
 * re-requests.
 */
package app.strings;

public final class PageData {
    public short[] frames;
    public LevelData[] parts;
    public Bounds[] cells;
    public long loadedAt = System.currentTimeMillis();
    public long lastUsed = 0L;
}
