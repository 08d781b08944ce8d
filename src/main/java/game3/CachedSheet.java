/*
 * Holds one parsed sheet (cells, parts and frame order) with its creation time and last request
 * time.
 */
package game3;

public final class CachedSheet {
  public long loadedAt = System.currentTimeMillis();
  public long lastAccess = 0;

  public Bounds[] cells;
  public SpriteData[] parts;
  public short[] frameIndex;
}
