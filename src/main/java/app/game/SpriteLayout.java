/*
 * Holds pieces indexed by Slot.level, plus a separate pieceCount.
 */
package app.game;

public final class SpriteLayout {
    public Piece[] pieces;
    public int pieceCount;
}
