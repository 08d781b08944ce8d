/*
 * Slot whose frame height is the size of its layout's piece at its level.
 */
package app.game;

public final class Slot {
    public Player owner;
    public boolean selected;
    public ActiveEffect tile;
    public int level;
    public SpriteLayout layout;

    /**
     * level must index layout.pieces, or an ArrayIndexOutOfBoundsException is thrown.
     */
    public final int frameHeight() {
        return this.layout.pieces[this.level].size;
    }
}
