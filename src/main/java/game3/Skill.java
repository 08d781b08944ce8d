/*
 * Tracks a skill's cooldown from startTime and durationMs. draw paints the stage frame and, while
 * cooling down, a gray overlay; isActive applies the same elapsed-time test.
 */
package game3;

public final class Skill {
   public int slot;
   public int priority;
   public ValueLabel[] entries;
   public short key;
   public long startTime;
   public int durationMs;
   public Stage stage;
   public int spriteId;
   public int iconId;
   public int baseWidth;
   public int baseHeight;
   public boolean flashing = false;

   public final void draw(int x, int y, Graphics2 g) {
      Renderer.drawFrameAt(g, this.stage.id, x, y, 0, Colors.fillColor);
      long elapsed;
      if ((elapsed = System.currentTimeMillis() - this.startTime) < (long)this.durationMs) {
         g.setColor(3355443);
         // Frames where frameCounter mod 6 is 3 to 5 use the lighter gray, so the overlay blinks
         // every three frames.
         if (this.flashing && (MainCanvas.frameCounter % 6) > 2) {
            g.setColor(4473924);
         }

         // The overlay top moves down through the 18-pixel box: with durationMs 1000 and 500 ms
         // elapsed, fillHeight is 9, covering y to y+9.
         int fillHeight = (int)((elapsed * 18L) / (long)this.durationMs);
         g.fillRect(x - 9, y - 9 + fillHeight, 18, 18 - fillHeight);
      } else {
         this.flashing = false;
      }

   }

   public final int getWidth() {
      return Logger2.overrideWidth ? Logger2.overrideWidthValue : this.baseWidth;
   }

   public final int getHeight() {
      return Logger2.overrideHeight ? Logger2.overrideHeightValue : this.baseHeight;
   }

   public final boolean isActive() {
      return System.currentTimeMillis() - this.startTime < (long)this.durationMs;
   }
}
