/*
 * Wrapper around an MIDP Graphics that multiplies the coordinates and sizes it passes on by a
 * shared integer scale, so callers draw in logical units. Reads go the other way: translation
 * offsets and image sizes are divided by scale, truncating toward zero. Colour passes through
 * unchanged. Because scale is static, changing it affects every instance at once.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ScaledGraphics {
    /**
     * The target; the no-argument constructor leaves it null, so it must be assigned before any
     * drawing call.
     */
    public Graphics graphics;
    /**
     * Factor applied on every call; 1 makes the wrapper a pass-through.
     */
    public static int scale = 1;

    static {
        new String(new char[]{});
    }

    public ScaledGraphics(Graphics g) {
        this.graphics = g;
    }

    public ScaledGraphics() {
    }

    public final void setColor(int rgb) {
        graphics.setColor(rgb);
    }

    public final void drawRegion(Image image, int x1, int y1, int width, int height,
            int transform, int x2, int y2, int anchor) {
        x2 *= ScaledGraphics.scale;
        y2 *= ScaledGraphics.scale;
        x1 *= ScaledGraphics.scale;
        y1 *= ScaledGraphics.scale;
        width *= ScaledGraphics.scale;
        height *= ScaledGraphics.scale;
        graphics.drawRegion(image, x1, y1, width, height, transform, x2, y2, anchor);
    }

    public final void drawImage(Image image, int x, int y, int anchor) {
        x *= ScaledGraphics.scale;
        y *= ScaledGraphics.scale;
        graphics.drawImage(image, x, y, anchor);
    }

    public final int getOffsetY() {
        // Converts the device translation back to logical units; e.g. a translation of 5 at scale
        // 2 reads as 2.
        return graphics.getTranslateY() / ScaledGraphics.scale;
    }

    public final void drawRect(int x, int y, int width, int height) {
        x *= ScaledGraphics.scale;
        y *= ScaledGraphics.scale;
        width *= ScaledGraphics.scale;
        height *= ScaledGraphics.scale;
        graphics.drawRect(x, y, width, height);
    }

    public static int getScaledWidth(Image image) {
        // Logical width of an image stored at scaled resolution.
        return image.getWidth() / ScaledGraphics.scale;
    }

    public final void drawArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
        x *= ScaledGraphics.scale;
        y *= ScaledGraphics.scale;
        width *= ScaledGraphics.scale;
        height *= ScaledGraphics.scale;
        graphics.drawArc(x, y, width, height, 0, 360);
    }

    /**
     * Corner arc sizes are scaled as well so rounding keeps its proportions.
     */
    public final void drawRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
        x *= ScaledGraphics.scale;
        y *= ScaledGraphics.scale;
        width *= ScaledGraphics.scale;
        height *= ScaledGraphics.scale;
        arcWidth *= ScaledGraphics.scale;
        arcHeight *= ScaledGraphics.scale;
        graphics.drawRoundRect(x, y, width, height, arcWidth, arcHeight);
    }

    /**
     * The clip is given in logical units and scaled like drawing calls.
     */
    public final void setClip(int x, int y, int width, int height) {
        x *= ScaledGraphics.scale;
        y *= ScaledGraphics.scale;
        width *= ScaledGraphics.scale;
        height *= ScaledGraphics.scale;
        graphics.setClip(x, y, width, height);
    }

    /**
     * Translation accumulates in device pixels; getOffsetX and getOffsetY divide it back out.
     */
    public final void translate(int dx, int dy) {
        dx *= ScaledGraphics.scale;
        dy *= ScaledGraphics.scale;
        graphics.translate(dx, dy);
    }

    public final void fillRect(int x, int y, int width, int height) {
        x *= ScaledGraphics.scale;
        y *= ScaledGraphics.scale;
        width *= ScaledGraphics.scale;
        height *= ScaledGraphics.scale;
        graphics.fillRect(x, y, width, height);
    }

    public static int getScaledHeight(Image image) {
        // Logical height of an image stored at scaled resolution, truncated like the width.
        return image.getHeight() / ScaledGraphics.scale;
    }

    public final void fillRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
        x *= ScaledGraphics.scale;
        y *= ScaledGraphics.scale;
        width *= ScaledGraphics.scale;
        height *= ScaledGraphics.scale;
        arcWidth *= ScaledGraphics.scale;
        arcHeight *= ScaledGraphics.scale;
        graphics.fillRoundRect(x, y, width, height, arcWidth, arcHeight);
    }

    public final int getOffsetX() {
        return graphics.getTranslateX() / ScaledGraphics.scale;
    }

    public final void drawLine(int x1, int y1, int x2, int y2) {
        x1 *= ScaledGraphics.scale;
        y1 *= ScaledGraphics.scale;
        x2 *= ScaledGraphics.scale;
        y2 *= ScaledGraphics.scale;
        graphics.drawLine(x1, y1, x2, y2);
    }
}
