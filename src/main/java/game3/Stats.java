/*
 * Holds thirteen public int fields for one frame record and has no behavior; callers set every
 * value.
 */
package game3;

public final class Stats {
   public int index;
   public int gridRow;
   public int frame;
   public int offset;
   public int animStep;
   public int originX;
   public int originY;
   public int left;
   public int top;
   public int width;
   public int height;
   public int hitX;
   public int hitY;
}
