/*
 * Grid cell with a position, flags, a level and a type that defaults to -1.
 */
package app.game;

public final class MapCell {
    public int x;
    public byte flags = 0;
    public int y;
    public short type = -1;
    public byte level;

    public MapCell(int px, int py) {
        super();
        this.x = px;
        this.y = py;
    }

    public MapCell(int px, int py, int lv) {
        super();
        this.x = px;
        this.y = py;
        // level is cast to byte, so 300 is stored as 44.
        this.level = (byte) lv;
    }

    public MapCell() {
        super();
    }
}
