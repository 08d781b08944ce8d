package game.core;

import javax.microedition.lcdui.Image;

public final class Tile2 {
    public int imageId;          // id looked up in the image cache
    private int x;               // anchor x on screen
    private int y;               // anchor y (bottom) on screen

    public Tile2(int xPx, int yPx) {
        x = 12 + xPx * 24;
        y = 24 + yPx * 24 + 3;
    }

    private Object loadImage() {
        Object img = null;
        if ((img = Settings2.images.get(String.valueOf(imageId))) != null) {
            return img;
        }
        return null;
    }

    public final void draw(Graphics2 painter) {
        if (!GameScreen.noRecordStore && loadImage() != null) {
            painter.drawImage((Image) loadImage(), x, y, 33); // HCENTER|BOTTOM
        }
    }
}
