/*
 * Draws a grid cell's cached image at a pixel position derived from its column and row in 24-pixel
 * cells. The image comes from GameConstants.imageCache, keyed by the id as a string.
 */
package game3;

import javax.microedition.lcdui.Image;

public final class Tile {
    public int id;
    private int y;
    private int x;

    public Tile(int col, int row) {
        // x is the column's horizontal center (col 2 gives 60); y is row*24+27 (row 1 gives 51).
        x = col * 24 + 12;
        this.y = row * 24 + 24 + 3;
    }

    /**
     * Only consults the cache and never loads; an id not in the cache yields null and the tile is
     * not drawn.
     */
    private Object loadImage() {
        String key = String.valueOf(id);
        Object cached = GameConstants.imageCache.get(key);
        if (cached != null) {
            return cached;
        }
        return null;
    }

    public final void draw(ScaledGraphics gfx) {
        if (!MainCanvas.hidden && loadImage() != null) {
            // Anchor 33 is HCENTER|BOTTOM, so the image is centered on x and its bottom edge sits
            // on y.
            gfx.drawImage((Image) loadImage(), x, y, 33);
        }
    }
}
