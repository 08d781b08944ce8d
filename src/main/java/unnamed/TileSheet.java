/*
 * Treats an image as a vertical strip of equal-height frames stacked from the top, and draws one
 * chosen frame through ScaledGraphics.drawRegion.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class TileSheet {

   private int frameWidth;
   private int imageHeight;
   private int frameCount;
   private int[] frameOffsets;
   private Image sheet;
   private int frameHeight;


   public TileSheet(Image sheet, int frameWidth, int frameHeight)
   {
      this.sheet = sheet;
      this.frameWidth = frameWidth;
      this.frameHeight = frameHeight;
      this.imageHeight = sheet.getHeight();
      // Integer division drops any partial frame. An image 100 pixels tall with 32-pixel frames
      // has 3 frames, and the bottom 4 rows are never drawn.
      this.frameCount = this.imageHeight / frameHeight;
      this.frameOffsets = new int[this.frameCount];

      for (int index = 0; index < this.frameCount; index++) {
         this.frameOffsets[index] = index * frameHeight;
      }
   }
   public final void drawFrame(int frame, int x, int y, int transform, int anchor, ScaledGraphics g)
   {
      // An out-of-range frame index draws nothing rather than failing.
      if ((frame < 0) || (frame >= this.frameCount))
      {
         return;
      }

      g.drawRegion(this.sheet, 0, this.frameOffsets[frame], this.frameWidth, this.frameHeight, transform, x, y, anchor);
   }
}
