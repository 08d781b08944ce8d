/*
 * Plain data for one drawn tile; the constructor sets only the position and the tile index.
 */
package game.core;

/** One cell of an animation frame: which sprite tile, where, mirrored or not, and on which layer. */
public final class TileEntry {
    public short offsetX;
    public short offsetY;
    public byte tileIndex;
    /** 1: drawn mirrored. */
    public byte hasSprite;
    /** 0: front layer, else back layer. */
    public byte type;

    /**
     * hasSprite and type stay 0, so a new entry is not mirrored and sits on the front layer.
     */
    public TileEntry(short offsetX, short offsetY, byte tile) {
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.tileIndex = tile;
    }
}
