/*
 * Draws single frames from an image of equal-height frames stacked top to bottom, each frameWidth
 * wide and starting at x 0.
 */
package app.strings;

import javax.microedition.lcdui.Image;

public final class TileSheet
{
    private Image image;
    private int[] frameOffsets;
    private int frameCount;
    private int frameHeight;
    private int imageHeight;
    private int frameWidth;
    
    public TileSheet(final Image image, final int frameWidth, final int frameHeight) {
        this.image = image;
        this.frameWidth = frameWidth;
        this.frameHeight = frameHeight;
        this.imageHeight = image.getHeight();
        // Truncates: a 100-pixel image with 16-pixel frames gives 6 frames, and the last 4 rows
        // are never drawn.
        this.frameCount = this.imageHeight / frameHeight;
        this.frameOffsets = new int[this.frameCount];
        for (int i = 0; i < this.frameCount; ++i) {
            this.frameOffsets[i] = i * frameHeight;
        }
    }
    
    public final void drawFrame(final int frame, final int x, final int y, final int transform, final int anchor, final ScaledGraphics scaledGraphics) {
        // Frames outside 0 to frameCount-1 draw nothing.
        if (frame >= 0 && frame < this.frameCount) {
            scaledGraphics.drawRegion(this.image, 0, this.frameOffsets[frame], this.frameWidth, this.frameHeight, transform, x, y, anchor);
        }
    }
}
