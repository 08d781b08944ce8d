/*
 * Forwards drawing calls to a MIDP Graphics after multiplying every coordinate and size by a
 * static scale shared by all instances, so callers work in unscaled units. Colours, anchors and
 * transforms pass through unchanged. getOriginX, getOriginY, scaledWidth and scaledHeight divide
 * by scale to convert back. The no-argument constructor leaves graphics null, so it must be
 * assigned before any draw.
 */
package game3;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ScaledGraphics {
    public Graphics graphics;

    static {
        new String(new char[]{});
    }

    /**
     * Changing this factor affects every instance at once.
     */
    public static int scale = 1;

    public ScaledGraphics(Graphics g) {
        this.graphics = g;
    }

    public ScaledGraphics() {
    }

    public final void drawRegion(Image img, int x, int y, int w, int h, int transform,
                                 int anchorX, int anchorY, int anchor) {
        // Both the source region within the image and the destination point are scaled.
        graphics.drawRegion(img, x * scale, y * scale, w * scale, h * scale, transform,
                anchorX * scale, anchorY * scale, anchor);
    }

    public final void drawImage(Image img, int x, int y, int anchor) {
        graphics.drawImage(img, x * scale, y * scale, anchor);
    }

    public final int getOriginX() {
        // Integer division truncates, so a translation of 5 at scale 2 reads back as 2.
        return (int) (graphics.getTranslateX() / scale);
    }

    public final int getOriginY() {
        return (int) (graphics.getTranslateY() / scale);
    }

    public final void setClip(int x, int y, int w, int h) {
        graphics.setClip(x * scale, y * scale, w * scale, h * scale);
    }

    public final void translate(int x, int y) {
        graphics.translate(x * scale, y * scale);
    }

    public final void setColor(int color) {
        graphics.setColor(color);
    }

    public final void drawLine(int x1, int y1, int x2, int y2) {
        graphics.drawLine(x1 * scale, y1 * scale, x2 * scale, y2 * scale);
    }

    public final void drawRect(int x, int y, int w, int h) {
        graphics.drawRect(x * scale, y * scale, w * scale, h * scale);
    }

    public final void fillRect(int x, int y, int w, int h) {
        graphics.fillRect(x * scale, y * scale, w * scale, h * scale);
    }

    public final void fillRoundRect(int x, int y, int w, int h, int arcW, int arcH) {
        graphics.fillRoundRect(x * scale, y * scale, w * scale, h * scale, arcW * scale, arcH * scale);
    }

    // always draws a full circle; the angle parameters are ignored
    public final void drawArc(int x, int y, int w, int h, int s, int a) {
        graphics.drawArc(x * scale, y * scale, w * scale, h * scale, 0, 360);
    }

    public final void drawRoundRect(int x, int y, int w, int h, int arcW, int arcH) {
        graphics.drawRoundRect(x * scale, y * scale, w * scale, h * scale, arcW * scale, arcH * scale);
    }

    public static int scaledHeight(Image img) {
        // Truncates as well: a 25-pixel-tall image at scale 2 reports 12.
        return img.getHeight() / scale;
    }

    public static int scaledWidth(Image img) {
        return img.getWidth() / scale;
    }
}
