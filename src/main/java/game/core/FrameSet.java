/*
 * An animation as an array of frames with a count.
 */
package game.core;

public final class FrameSet {
   public Frame[] frames;
   public int frameCount;
}
