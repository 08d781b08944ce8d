/*
 * Source position and size of one piece; Slot.frameHeight reads size.
 */
package app.game;

public final class Piece {
    public int srcX;
    public int srcY;
    public int size;
}
