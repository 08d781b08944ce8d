/*
 * Holds a count and two arrays of Stats frame records.
 */
package game3;

public final class FrameSet2 {
   public int count;
   public Stats[] frames;
   public Stats[] altFrames;
}
