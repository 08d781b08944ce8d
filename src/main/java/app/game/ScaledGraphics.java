/*
 * Wraps a MIDP Graphics and multiplies every coordinate, size and arc by the static scale. The
 * image-size and origin getters divide by it, so callers work in unscaled units. scale is shared
 * by all instances and starts at 1.
 */
package app.game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ScaledGraphics
{
    static {
        new String(new char[0]);
    }
    
    public Graphics graphics;
    /**
     * For example, at scale 2, fillRect(10, 10, 5, 5) fills 20, 20, 10, 10 on the device.
     */
    public static int scale;
    
    public ScaledGraphics(final Graphics graphics) {
        super();
        this.graphics = graphics;
    }
    
    public ScaledGraphics() {
        super();
    }
    
    public final void setColor(final int color) {
        this.graphics.setColor(color);
    }
    
    /**
     * Integer division rounds down; a 101 px tall image at scale 2 reports 50.
     */
    public static int imageHeight(final Image image) {
        return image.getHeight() / ScaledGraphics.scale;
    }
    
    public final void drawImageRegion(final Image source, final int xSrc, final int ySrc, final int width, final int height, final int transform, final int xDest, final int yDest, final int anchor) {
        // Both the source region and the destination are multiplied by scale.
        this.graphics.drawRegion(source, xSrc * ScaledGraphics.scale, ySrc * ScaledGraphics.scale, width * ScaledGraphics.scale, height * ScaledGraphics.scale, transform, xDest * ScaledGraphics.scale, yDest * ScaledGraphics.scale, anchor);
    }
    
    public final void drawImage(final Image image, final int x, final int y, final int anchor) {
        this.graphics.drawImage(image, x * ScaledGraphics.scale, y * ScaledGraphics.scale, anchor);
    }
    
    /**
     * Undoes translate's scaling: translate(3, 4) at scale 2 moves the origin by 6, 8, and this
     * then returns 8/2 = 4.
     */
    public final int getOriginY() {
        return this.graphics.getTranslateY() / ScaledGraphics.scale;
    }
    
    public final void drawRect(final int x, final int y, final int width, final int height) {
        this.graphics.drawRect(x * ScaledGraphics.scale, y * ScaledGraphics.scale, width * ScaledGraphics.scale, height * ScaledGraphics.scale);
    }
    
    public static int imageWidth(final Image image) {
        return image.getWidth() / ScaledGraphics.scale;
    }
    
    public final void drawEllipse(final int x, final int y, final int width, final int height, final int unused1, final int unused2) {
        // Drawn as a full 0-360 degree arc inside the scaled box.
        this.graphics.drawArc(x * ScaledGraphics.scale, y * ScaledGraphics.scale, width * ScaledGraphics.scale, height * ScaledGraphics.scale, 0, 360);
    }
    
    public final void drawRoundRect(final int x, final int y, final int width, final int height, final int arcWidth, final int arcHeight) {
        this.graphics.drawRoundRect(x * ScaledGraphics.scale, y * ScaledGraphics.scale, width * ScaledGraphics.scale, height * ScaledGraphics.scale, arcWidth * ScaledGraphics.scale, arcHeight * ScaledGraphics.scale);
    }
    
    public final void setClip(final int x, final int y, final int width, final int height) {
        this.graphics.setClip(x * ScaledGraphics.scale, y * ScaledGraphics.scale, width * ScaledGraphics.scale, height * ScaledGraphics.scale);
    }
    
    public final void translate(final int x, final int y) {
        this.graphics.translate(x * ScaledGraphics.scale, y * ScaledGraphics.scale);
    }
    
    public final void fillRect(final int x, final int y, final int width, final int height) {
        this.graphics.fillRect(x * ScaledGraphics.scale, y * ScaledGraphics.scale, width * ScaledGraphics.scale, height * ScaledGraphics.scale);
    }
    
    public final void fillRoundRect(final int x, final int y, final int width, final int height, final int arcWidth, final int arcHeight) {
        this.graphics.fillRoundRect(x * ScaledGraphics.scale, y * ScaledGraphics.scale, width * ScaledGraphics.scale, height * ScaledGraphics.scale, arcWidth * ScaledGraphics.scale, arcHeight * ScaledGraphics.scale);
    }
    
    public final int getOriginX() {
        return this.graphics.getTranslateX() / ScaledGraphics.scale;
    }
    
    public final void drawLine(final int x1, final int y1, final int x2, final int y2) {
        this.graphics.drawLine(x1 * ScaledGraphics.scale, y1 * ScaledGraphics.scale, x2 * ScaledGraphics.scale, y2 * ScaledGraphics.scale);
    }
    
    static {
        // At 1 every call passes its coordinates through unchanged.
        ScaledGraphics.scale = 1;
    }
}
