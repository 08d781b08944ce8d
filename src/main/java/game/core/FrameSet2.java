/*
 * Holds two frame arrays for a sprite along with a frame count.
 */
package game.core;

public final class FrameSet2 {
    public SpriteFrame[] normalFrames;
    public SpriteFrame[] alternateFrames;
    public int frameCount;
}
