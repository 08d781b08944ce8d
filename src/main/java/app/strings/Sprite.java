/*
 * Draws a cached image by id at a grid cell of 24-pixel squares, anchored at the bottom centre.
 * Drawing is skipped under low memory or when the cache has no entry for the id.
 */
package app.strings;

import javax.microedition.lcdui.Image;

public final class Sprite {
    private int offsetX;
    private int offsetY;
    public int imageId;

    /**
     * Cell x=2, y=1 gives offsetX 12+48=60 and offsetY 24+24+3=51.
     */
    public Sprite(int x, int y) {
        this.offsetX = 12 + (x * 24);
        this.offsetY = 24 + (y * 24) + 3;
    }

    private final Object loadImage() {
        Object img = GameState.imageCache.get(String.valueOf(this.imageId));
        if (img != null) {
            return img;
        }
        return null;
    }

    public void draw(ScaledGraphics gf) {
        if (MainCanvas.lowMemory) {
            return;
        } else if (loadImage() == null) {
            return;
        } else {
            gf.drawImage((Image) this.loadImage(), this.offsetX,
                    this.offsetY, javax.microedition.lcdui.Graphics.BOTTOM | javax.microedition.lcdui.Graphics.HCENTER);
        }
    }
}
