/*
 * Plain holder for tile bytes, a tile mask, and per-frame x, y and flag arrays.
 */
package app.strings2;

public final class SpriteData {
    public byte[] tileData;
    public byte[] tileMask;
    public short[] frameX;
    public short[] frameY;
    public byte[] frameFlags;
}
