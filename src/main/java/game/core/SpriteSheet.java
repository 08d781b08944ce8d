/*
 * Cuts an image into equal frames stacked top to bottom and draws a single frame chosen by index.
 */
package game.core;

import javax.microedition.lcdui.Image;

public final class SpriteSheet {

    private int[] frameOffsets;

    private Image image;

    private int frameWidth;

    private int frameHeight;

    private int imageHeight;

    private int frameCount;

    public SpriteSheet(final Image img, final int width, final int height) {
        image = img;
        frameWidth = width;
        frameHeight = height;
        imageHeight = image.getHeight();
        // Frame count is the image height divided by the frame height, truncated: a 100-pixel
        // image with height 32 gives 3 frames at y 0, 32 and 64, leaving 4 rows unused. The frame
        // height must be non-zero.
        frameCount = imageHeight / height;
        frameOffsets = new int[frameCount];
        for (int k = 0; k < frameCount; k++)
            frameOffsets[k] = k * height;
    }

    public final void drawFrame(final int frame, final int x, final int y, final int transform, final int anchor,
            final Graphics2 painter) {
        // Frame numbers out of range draw nothing.
        if (frame >= 0 && frame < frameCount)
            painter.drawRegion(image, 0, frameOffsets[frame], frameWidth, frameHeight, transform, x, y, anchor);
    }
}
