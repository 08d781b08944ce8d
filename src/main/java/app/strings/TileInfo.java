/*
 * Holds a tile position with a level, a state and a target id. Every constructor sets state 0 and
 * targetId -1; the two-argument and no-argument forms leave level at 0.
 */
package app.strings;

/**
 * Tile coordinates with a level, a state byte and a target id.
 */
public final class TileInfo {
    public int posX;
    public int posY;
    public byte state;
    public short targetId;
    public byte level;

    public TileInfo(int posX, int posY) {
        this.state = 0;
        this.targetId = (short)-1;
        this.posX = posX;
        this.posY = posY;
    }

    public TileInfo(int posX, int posY, int level) {
        this.state = 0;
        this.targetId = (short)-1;
        this.posX = posX;
        this.posY = posY;
        // The byte cast keeps only the low 8 bits, so level 300 is stored as 44.
        this.level = (byte)level;
    }

    public TileInfo() {
        this.state = 0;
        this.targetId = (short)-1;
    }
}
