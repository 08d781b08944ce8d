package game3;

import javax.microedition.lcdui.Image;

// Cached image with its timestamps.
public final class ImageCacheEntry {

    public Image image = null;
    public long lastUsed = 0;
    public long created = System.currentTimeMillis();
}
