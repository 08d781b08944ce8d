/*
 * Wrapper over a MIDP Graphics that multiplies logical coordinates and sizes by a shared static
 * scale before each draw, and divides image sizes and translation offsets by it when reading them
 * back. All instances share one scale, so changing it affects every wrapper at once; setColor
 * passes through unscaled. The no-argument constructor leaves graphics null, so it must be
 * assigned before any drawing call.
 */
package app.strings;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ScaledGraphics {
    public Graphics graphics;
    /**
     * Factor between logical and device pixels; with 1, coordinates pass through unchanged.
     */
    public static int scale = 1;

    static {
        new String(new char[] {});
    }

    public ScaledGraphics(Graphics g) {
        this.graphics = g;
    }

    public ScaledGraphics() {}

    public final void setColor(int color) {
        this.graphics.setColor(color);
    }

    /**
     * Uses integer division, so a 45-pixel-high image at scale 2 reports 22.
     */
    public static int scaledHeight(Image img) {
        return img.getHeight() / scale;
    }

    /**
     * Both the source rectangle and the destination point are scaled, while flip and anchor pass
     * through; at scale 2, a 10x10 region at (4,6) becomes 20x20 at (8,12).
     */
    public final void drawRegion(Image img, int x, int y, int w, int h, int flip, int dstX, int dstY, int anchor) {
        int srcX = x * scale;
        int srcY = y * scale;
        int width = w * scale;
        int height = h * scale;
        dstX *= scale;
        dstY *= scale;
        this.graphics.drawRegion(img, srcX, srcY, width, height, flip, dstX, dstY, anchor);
    }

    public final void drawImage(Image img, int x, int y, int anchor) {
        x *= scale;
        y *= scale;
        this.graphics.drawImage(img, x, y, anchor);
    }

    /**
     * Divides the device translation by the scale, so translate(5,0) at scale 2 reads back as 5.
     */
    public final int getOffsetY() {
        return this.graphics.getTranslateY() / scale;
    }

    public final void drawRect(int x, int y, int w, int h) {
        x *= scale;
        y *= scale;
        w *= scale;
        h *= scale;
        this.graphics.drawRect(x, y, w, h);
    }

    public static int scaledWidth(Image img) {
        return img.getWidth() / scale;
    }

    public final void drawEllipse(int x, int y, int w, int h, int startAngle, int arcAngle) {
        x *= scale;
        y *= scale;
        w *= scale;
        h *= scale;
        this.graphics.drawArc(x, y, w, h, 0, 360);
    }

    public final void drawRoundRect(int x, int y, int w, int h, int arcWidth, int arcHeight) {
        x *= scale;
        y *= scale;
        w *= scale;
        h *= scale;
        // The corner arc sizes are scaled too, so the corner shape stays proportional to the box.
        arcWidth *= scale;
        arcHeight *= scale;
        this.graphics.drawRoundRect(x, y, w, h, arcWidth, arcHeight);
    }

    public final void setClip(int x, int y, int w, int h) {
        x *= scale;
        y *= scale;
        w *= scale;
        h *= scale;
        // The clip ends up in device pixels after scaling, matching the scaled coordinates of
        // later draws.
        this.graphics.setClip(x, y, w, h);
    }

    public final void translate(int dx, int dy) {
        dx *= scale;
        dy *= scale;
        this.graphics.translate(dx, dy);
    }

    public final void fillRect(int x, int y, int w, int h) {
        x *= scale;
        y *= scale;
        w *= scale;
        h *= scale;
        this.graphics.fillRect(x, y, w, h);
    }

    public final void fillRoundRect(int x, int y, int w, int h, int arcWidth, int arcHeight) {
        x *= scale;
        y *= scale;
        w *= scale;
        h *= scale;
        arcWidth *= scale;
        arcHeight *= scale;
        this.graphics.fillRoundRect(x, y, w, h, arcWidth, arcHeight);
    }

    public final int getOffsetX() {
        return this.graphics.getTranslateX() / scale;
    }

    public final void drawLine(int x1, int y1, int x2, int y2) {
        x1 *= scale;
        y1 *= scale;
        x2 *= scale;
        y2 *= scale;
        this.graphics.drawLine(x1, y1, x2, y2);
    }
}
