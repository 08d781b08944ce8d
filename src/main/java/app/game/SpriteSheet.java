/*
 * Treats an image as a vertical strip of equal-height frames and draws one frame by index through
 * ScaledGraphics.drawImageRegion; indices outside 0 to frameCount-1 draw nothing.
 */
package app.game;

import javax.microedition.lcdui.Image;

public final class SpriteSheet {

	private Image image;
	private int frameWidth;
	private int frameHeight;
	private int[] frameOffsets;
	private int imageHeight;
	private int frameCount;

	public SpriteSheet(Image image, int frameWidth, int frameHeight) {
		this.image = image;
		this.frameWidth = frameWidth;
		this.frameHeight = frameHeight;
		imageHeight = image.getHeight();
		// Rounds down: a 100-pixel image with 32-pixel frames gives 3 frames at offsets 0, 32 and
		// 64, and the last 4 rows are never drawn.
		this.frameCount = imageHeight / frameHeight;
		frameOffsets = new int[this.frameCount];
		for (int index = 0; index < this.frameCount; index++) {
			frameOffsets[index] = index * frameHeight;
		}
	}

	public final void drawFrame(int frame, int x, int y, int flip, int anchor,
			ScaledGraphics targetGraphics) {
		if (frame >= 0 && frame < frameCount) {
			targetGraphics.drawImageRegion(this.image, 0, frameOffsets[frame],
					frameWidth, frameHeight, flip, x, y, anchor);
		}
	}
}
