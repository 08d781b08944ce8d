/*
 * Draws one cached image at a grid position fixed by its constructor, looking the image up by
 * imageId in the shared cache on every call.
 */
package app.strings2;

import javax.microedition.lcdui.Image;

public final class Sprite {

    public void draw(final ScaledGraphics graphics) {
        // Nothing is drawn while Actions.isFirstRun is set or while the image is not yet cached.
        if (Actions.isFirstRun) return;
        if (this.loadImage() != null) graphics.drawImage((Image) this.loadImage(), this.offsetX, this.offsetY, 33);
    }

    private Object loadImage() {
        final Object image;
        if ((image = GameState.imageCache.get(String.valueOf(this.imageId))) != null) {
            return image;
        }
        return null;
    }
    
    /**
     * Columns are 24 units apart from x 12 and rows 24 apart from y 27, so index 2 in row 1 sits
     * at (60, 51).
     */
    public Sprite(final int defenderIndex, final int ra) {
            super();
            this.offsetX = 12 + defenderIndex * 24;
            this.offsetY = 24 + ra * 24 + 3;
    }
    
    public int imageId;
    private int offsetX;
    private int offsetY;
}
