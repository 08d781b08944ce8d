/*
 * Describes one sprite frame: source and destination rectangles, pivot, rotation, delay and the
 * parts it is drawn from.
 */
package game.core;

public final class SpriteFrame {
    public int srcX;
    public int srcY;
    public int srcWidth;
    public int srcHeight;
    public int delayMs;
    public int rotation;
    public int dstX;
    public int dstY;
    public int dstWidth;
    public int dstHeight;
    public int pivotX;
    public int pivotY;
    public int frameCount;
    /** The pieces the frame is drawn from. */
    public TileEntry[] parts;
}
