/*
 * Caches sprite frames by numeric id in a map keyed by the decimal id string and fills each
 * frame's image lazily. getImage returns the cached frame, creating an empty one on first request,
 * and while its image is missing tries the record store, then an image URL and a server request,
 * spacing the remote attempts by the frame's expireTime in seconds. setImage is where image bytes
 * arrive later: it stores a decoded image or, for empty data, restamps expireTime so the next
 * remote attempt waits another 10 seconds.
 */
package app.strings;

import javax.microedition.lcdui.Image;

public final class ImageCache
{
    public static PropertyMap fallbackCache;
    public static PropertyMap imageCache;
    
    static {
        // Strings are set up before the maps are created.
        initStrings();
        ImageCache.imageCache = new PropertyMap();
        ImageCache.fallbackCache = new PropertyMap();
    }
    
    public static SpriteFrame getImage(final short id) {
        try {
            SpriteFrame spriteFrame = (SpriteFrame)ImageCache.imageCache.get(String.valueOf(id));
            // The record store is read again on every call while the image is missing; only the
            // remote sources are throttled.
            if (spriteFrame == null || (spriteFrame != null && spriteFrame.icon == null)) {
                if (spriteFrame == null) {
                    spriteFrame = new SpriteFrame();
                    ImageCache.imageCache.put(String.valueOf(id), spriteFrame);
                }
                spriteFrame.icon = Assets.decodeImage(RMS.readBytes(ImageCache.imageKeyPrefix.concat(String.valueOf(id))));
                // retry other sources at most every 10 seconds
                if (spriteFrame.icon == null && System.currentTimeMillis() / 1000L - spriteFrame.expireTime > 10L) {
                    spriteFrame.expireTime = (int)(System.currentTimeMillis() / 1000L);
                    // Negative ids are never fetched by URL.
                    if (id >= 0) {
                        spriteFrame.icon = MainCanvas.loadImage(new StringBuilder(ImageCache.imageUrlPrefix).append(id).append(ImageCache.imageUrlSuffix).toString());
                    }
                    // The server request is made only while connected, and the time is stamped
                    // again after sending.
                    if (spriteFrame.icon == null && ServerConnection.getInstance().isConnected()) {
                        PacketSender.getInstance().sendShortFlag(id);
                        spriteFrame.expireTime = (int)(System.currentTimeMillis() / 1000L);
                    }
                    System.currentTimeMillis();
                }
            }
            else {
                System.currentTimeMillis();
            }
            // The frame may still have a null icon, so callers must check; any exception returns
            // null instead.
            return spriteFrame;
        }
        catch (Exception localException) {
            return null;
        }
    }
    
    public static void setImage(final short id, final byte[] data) {
        try {
            SpriteFrame spriteFrame;
            if ((spriteFrame = (SpriteFrame)ImageCache.imageCache.get(String.valueOf(id))) == null) {
                spriteFrame = new SpriteFrame();
            }
            // The frame is stored before decoding, so bad image data still leaves an entry whose
            // icon stays as it was.
            ImageCache.imageCache.put(String.valueOf(id), spriteFrame);
            if (data.length > 0) {
                spriteFrame.icon = Image.createImage(data, 0, data.length);
            }
            else {
                // Empty data only restamps expireTime, which pushes the next remote attempt in
                // getImage back by 10 seconds.
                spriteFrame.expireTime = (int)(System.currentTimeMillis() / 1000L);
            }
            System.currentTimeMillis();
        }
        catch (Exception localException) {
            return;
        }
    }
    private static String imageKeyPrefix;
    private static String imageUrlPrefix;
    private static String imageUrlSuffix;
    private static void initStrings() {
        byte[] data = {};
        ImageCache.imageKeyPrefix = decodeString(data);
        data = new byte[]{};
        ImageCache.imageUrlPrefix = decodeString(data);
        data = new byte[]{};
        ImageCache.imageUrlSuffix = decodeString(data);
    }
    // the last two bytes hold a checksum of the decoded text
    private static String decodeString(final byte[] data) {
        // Same decoding and 16-bit checksum as in EntryEditor; a mismatch or a failed conversion
        // yields an empty string.
        final int length = data.length - 2;
        final byte[] decoded = new byte[length];
        final byte[] key = {};
        for (int i = 0; i < length; ++i) {
            decoded[i] = (byte)(((data[i] & 0xFF) ^ (i * 13 & 0xFF) ^ (key[(i * 7 + 3) & 0xF] & 0xFF)) - (key[i & 0xF] & 0xFF) & 0xFF);
        }
        int hash = 0;
        for (int i = 0; i < length; ++i) {
            hash = (hash * 31 + (decoded[i] & 0xFF) & 0xFFFF);
        }
        if (hash != (((data[length] & 0xFF) << 8) | (data[length + 1] & 0xFF))) {
            return "";
        }
        try {
            return new String(decoded, 0, length, "UTF-8");
        }
        catch (Exception ex) {
            return "";
        }
    }
}
