/*
 * Splits one image into equal-height frames stacked from top to bottom and draws a single frame at
 * a time through ScaledGraphics.drawRegion.
 */
package app.strings2;

import javax.microedition.lcdui.Image;

public final class ImageStrip {
    private int frameCount;
    private int[] frameOffsets;
    private int frameHeight;
    private int frameWidth;
    private int imageHeight;
    private Image image;

    public ImageStrip(Image image, int frameWidth, int frameHeight) {
        this.image = image;
        this.frameWidth = frameWidth;
        this.frameHeight = frameHeight;
        this.imageHeight = image.getHeight();
        // Leftover rows are dropped: a 100-pixel image with 32-pixel frames gives 3 frames at
        // offsets 0, 32 and 64. A frameHeight of zero throws ArithmeticException.
        this.frameCount = this.imageHeight / frameHeight;
        this.frameOffsets = new int[this.frameCount];

        for (int i = 0; i < this.frameCount; i++) {
            this.frameOffsets[i] = i * frameHeight;
        }
    }

    public final void drawFrame(int frameIndex, int x, int y, int transform, int anchor, ScaledGraphics g) {
        // An index outside 0..frameCount-1 draws nothing instead of throwing.
        if (frameIndex >= 0 && frameIndex < this.frameCount) {
            g.drawRegion(this.image, 0, this.frameOffsets[frameIndex], this.frameWidth, this.frameHeight, transform, x, y, anchor);
        }
    }
}
