/*
 * Wraps a MIDP Graphics object and multiplies every position, size, arc and clip by the shared
 * static scale before passing it on, so callers work in logical units while drawing happens in
 * device pixels. The reverse helpers (getOriginX/Y, getScaledWidth/Height) divide device
 * measurements by scale to return them in logical units. setColor passes its value through
 * unchanged.
 */
package game.core;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Graphics2 {
    public Graphics graphics;
    /**
     * Shared by every instance, so changing it affects all later calls; it must not be 0, since
     * the getters divide by it.
     */
    public static int scale;
    public static String resourcePath;

    static {
        scale = 1;
        resourcePath = new String(new char[] {});
    }

    public Graphics2(Graphics graphics) {
        this.graphics = graphics;
    }

    /**
     * Leaves graphics null; it must be assigned before any drawing call.
     */
    public Graphics2() {
    }

    public final void setColor(int color) {
        graphics.setColor(color);
    }

    public static int getScaledHeight(Image image) {
        // Integer division truncates: a 15 px tall image at scale 2 reports 7.
        return image.getHeight() / scale;
    }

    public final void drawRegion(Image image, int srcX, int srcY, int width, int height, int transform, int x, int y, int anchor) {
        x *= scale;
        y *= scale;
        // The source rectangle is scaled too, so image coordinates are read in device pixels; e.g.
        // with scale 2, srcX 10 reads from pixel 20.
        srcX *= scale;
        srcY *= scale;
        width *= scale;
        height *= scale;
        graphics.drawRegion(image, srcX, srcY, width, height, transform, x, y, anchor);
    }

    public final void drawImage(Image image, int x, int y, int anchor) {
        x *= scale;
        y *= scale;
        graphics.drawImage(image, x, y, anchor);
    }

    /**
     * Converts the device translation back to logical units, truncating any remainder.
     */
    public final int getOriginY() {
        return graphics.getTranslateY() / scale;
    }

    public final void drawRect(int x, int y, int width, int height) {
        x *= scale;
        y *= scale;
        width *= scale;
        height *= scale;
        graphics.drawRect(x, y, width, height);
    }

    public static int getScaledWidth(Image image) {
        return image.getWidth() / scale;
    }

    // Always draws a full ellipse; the angle arguments are not used.
    public final void drawArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
        x *= scale;
        y *= scale;
        width *= scale;
        height *= scale;
        graphics.drawArc(x, y, width, height, 0, 360);
    }

    public final void drawRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
        x *= scale;
        y *= scale;
        width *= scale;
        height *= scale;
        // Corner arc sizes are scaled like the other dimensions, so corners keep their
        // proportions.
        arcWidth *= scale;
        arcHeight *= scale;
        graphics.drawRoundRect(x, y, width, height, arcWidth, arcHeight);
    }

    public final void setClip(int x, int y, int width, int height) {
        x *= scale;
        y *= scale;
        width *= scale;
        height *= scale;
        graphics.setClip(x, y, width, height);
    }

    public final void translate(int x, int y) {
        // Translations add up on the underlying Graphics in device pixels.
        x *= scale;
        y *= scale;
        graphics.translate(x, y);
    }

    public final void fillRect(int x, int y, int width, int height) {
        x *= scale;
        y *= scale;
        width *= scale;
        height *= scale;
        graphics.fillRect(x, y, width, height);
    }

    public final void fillRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
        x *= scale;
        y *= scale;
        width *= scale;
        height *= scale;
        arcWidth *= scale;
        arcHeight *= scale;
        graphics.fillRoundRect(x, y, width, height, arcWidth, arcHeight);
    }

    public final int getOriginX() {
        return graphics.getTranslateX() / scale;
    }

    public final void drawLine(int x1, int y1, int x2, int y2) {
        x1 *= scale;
        y1 *= scale;
        x2 *= scale;
        y2 *= scale;
        graphics.drawLine(x1, y1, x2, y2);
    }
}
