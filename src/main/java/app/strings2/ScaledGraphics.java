/*
 * Wraps a Graphics and multiplies every logical coordinate and size by the shared static scale
 * before drawing, so callers work in unscaled units. Reads go the other way: translation offsets
 * and image sizes are divided by scale to return logical values. Because scale is static, changing
 * it affects every instance at once, and colours pass through unchanged.
 */
package app.strings2;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ScaledGraphics {
   /**
    * Must be assigned before any drawing call; the no-argument constructor leaves it null.
    */
   public Graphics graphics;
   /**
    * The same factor applies to every instance; 1 leaves coordinates unchanged.
    */
   public static int scale = 1;

   static {
      new String(new char[]{});
   }

   public ScaledGraphics(Graphics graphics) {
      this.graphics = graphics;
   }

   public ScaledGraphics() {
   }

   public final void setColor(int color) {
      this.graphics.setColor(color);
   }

   public static int getScaledHeight(Image image) {
      // With scale 2, an image 100 pixels tall reports a logical height of 50.
      return image.getHeight() / scale;
   }

   /**
    * The source rectangle is scaled too. Logical source coordinates therefore address an image
    * whose pixels are scale times denser, consistent with getScaledWidth and getScaledHeight.
    */
   public final void drawRegion(Image image, int srcX, int srcY, int width, int height, int transform, int x, int y, int anchor) {
      int scaledX = x * scale;
      int scaledY = y * scale;
      int scaledSrcX = srcX * scale;
      int scaledSrcY = srcY * scale;
      int scaledWidth = width * scale;
      int scaledHeight = height * scale;
      this.graphics.drawRegion(image, scaledSrcX, scaledSrcY, scaledWidth, scaledHeight, transform, scaledX, scaledY, anchor);
   }

   /**
    * Only the position is scaled; the image itself is drawn at its own pixel size.
    */
   public final void drawImage(Image image, int x, int y, int anchor) {
      int scaledX = x * scale;
      int scaledY = y * scale;
      this.graphics.drawImage(image, scaledX, scaledY, anchor);
   }

   public final int getOffsetY() {
      // Integer division truncates; with scale 2, a translation of 3 reports 1.
      return this.graphics.getTranslateY() / scale;
   }

   public final void drawRect(int x, int y, int width, int height) {
      int scaledX = x * scale;
      int scaledY = y * scale;
      int scaledWidth = width * scale;
      int scaledHeight = height * scale;
      this.graphics.drawRect(scaledX, scaledY, scaledWidth, scaledHeight);
   }

   public static int getScaledWidth(Image image) {
      return image.getWidth() / scale;
   }

   // Always draws a full ellipse; the angle arguments are ignored.
   public final void drawArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
      int scaledX = x * scale;
      int scaledY = y * scale;
      int scaledWidth = width * scale;
      int scaledHeight = height * scale;
      this.graphics.drawArc(scaledX, scaledY, scaledWidth, scaledHeight, 0, 360);
   }

   public final void drawRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
      int scaledX = x * scale;
      int scaledY = y * scale;
      int scaledWidth = width * scale;
      int scaledHeight = height * scale;
      int scaledArcWidth = arcWidth * scale;
      int scaledArcHeight = arcHeight * scale;
      this.graphics.drawRoundRect(scaledX, scaledY, scaledWidth, scaledHeight, scaledArcWidth, scaledArcHeight);
   }

   public final void setClip(int x, int y, int width, int height) {
      int scaledX = x * scale;
      int scaledY = y * scale;
      int scaledWidth = width * scale;
      int scaledHeight = height * scale;
      this.graphics.setClip(scaledX, scaledY, scaledWidth, scaledHeight);
   }

   public final void translate(int x, int y) {
      // Scaled translations build up in the wrapped Graphics, and getOffsetX and getOffsetY read
      // them back divided by scale.
      int scaledX = x * scale;
      int scaledY = y * scale;
      this.graphics.translate(scaledX, scaledY);
   }

   public final void fillRect(int x, int y, int width, int height) {
      int scaledX = x * scale;
      int scaledY = y * scale;
      int scaledWidth = width * scale;
      int scaledHeight = height * scale;
      this.graphics.fillRect(scaledX, scaledY, scaledWidth, scaledHeight);
   }

   public final void fillRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
      int scaledX = x * scale;
      int scaledY = y * scale;
      int scaledWidth = width * scale;
      int scaledHeight = height * scale;
      int scaledArcWidth = arcWidth * scale;
      int scaledArcHeight = arcHeight * scale;
      this.graphics.fillRoundRect(scaledX, scaledY, scaledWidth, scaledHeight, scaledArcWidth, scaledArcHeight);
   }

   public final int getOffsetX() {
      return this.graphics.getTranslateX() / scale;
   }

   public final void drawLine(int x1, int y1, int x2, int y2) {
      int scaledX1 = x1 * scale;
      int scaledY1 = y1 * scale;
      int scaledX2 = x2 * scale;
      int scaledY2 = y2 * scale;
      this.graphics.drawLine(scaledX1, scaledY1, scaledX2, scaledY2);
   }
}
