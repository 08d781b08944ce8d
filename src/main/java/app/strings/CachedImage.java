/*
 * Holds one image with a last-used time and a load time; the constructor stamps loadedAt with the
 * current clock.
 */
package app.strings;

import javax.microedition.lcdui.Image;

public final class CachedImage {
    public long lastUsed;
    public Image image;
    public long loadedAt;

    public CachedImage() {
        this.image = null;
        this.lastUsed = 0L;
        this.loadedAt = System.currentTimeMillis();
    }
}
