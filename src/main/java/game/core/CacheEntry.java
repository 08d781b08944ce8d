/*
 * Parsed animation data for one effect id, with timestamps for request retries and expiry.
 */
package game.core;

public final class CacheEntry {
   public short[] tileIndices;
   public SpriteData[] layers;
   public Bounds[] cells;
   public long lastUsed = 0L;
   public long loadedAt = System.currentTimeMillis();
}
