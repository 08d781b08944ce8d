/*
 * Draws one of six small sprite-sheet animations at a fixed position. The kind picks the sheet,
 * frame size, offset and anchor, and advanceFrame steps the frame counter that draw uses to pick
 * the row.
 */
package game.core;

public final class AnimatedIcon {
   private int kind = 0;
   public int frame = 0;
   private int posX;
   private int posY;
   private int tickCount = 0;

   public AnimatedIcon(int posX, int posY, int kind) {
      this.posX = posX;
      this.posY = posY;
      this.kind = kind;
   }

   /**
    * Frames are stacked vertically, so the source y is frame times the frame height: kind 2 with
    * frame 3 reads rows 45 to 59. Any kind outside 0 to 5 draws nothing.
    */
   public final void draw(Graphics2 painter) {
      if (this.kind == 0) {
         painter.drawRegion(AbilityTable.sparkSheet, 0, this.frame * 3, 3, 3, 0, this.posX, this.posY, 0);
      } else if (this.kind == 1) {
         painter.drawRegion(AbilityTable.glowSheet, 0, this.frame * 20, 20, 20, 0, this.posX, this.posY, 33);
      } else if (this.kind == 2) {
         painter.drawRegion(AbilityTable.pulseSheet, 0, this.frame * 15, 14, 15, 0, this.posX + 20, this.posY + 4, 20);
      } else if (this.kind == 3) {
         painter.drawRegion(AbilityTable.starSheetA, 0, this.frame << 3, 8, 8, 0, this.posX + 20, this.posY + 4, 20);
      } else if (this.kind == 4) {
         painter.drawRegion(AbilityTable.starSheetB, 0, this.frame << 3, 8, 8, 0, this.posX + 20, this.posY + 4, 20);
      } else if (this.kind == 5) {
         painter.drawRegion(AbilityTable.burstSheet, 0, this.frame * 14, 14, 14, 0, this.posX + 20, this.posY + 4, 20);
      }

   }

   /**
    * Kind 0 advances on every call and kinds 1 to 5 on every second call, so four calls raise
    * their frame by 2. Nothing here wraps frame back to 0.
    */
   public final void advanceFrame() {
      if (this.kind == 1) {
         ++this.tickCount;
         if (this.tickCount % 2 == 0) {
            ++this.frame;
         }
      } else if (this.kind == 0) {
         ++this.frame;
      } else if (this.kind == 2 || this.kind == 3 || this.kind == 4 || this.kind == 5) {
         ++this.tickCount;
         if (this.tickCount % 2 == 0) {
            ++this.frame;
         }
      }

   }
}
