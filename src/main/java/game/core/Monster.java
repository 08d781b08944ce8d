/*
 * Game entity whose currentDuration returns the delay of the current frame of its animation.
 */
package game.core;

public final class Monster {
   public Player owner;
   public boolean selected;
   public Combatant cell;
   public int frameIndex;
   public FrameSet animation;

   public final int currentDuration() {
      return this.animation.frames[this.frameIndex].delay;
   }
}
