/*
 * Caches images by numeric id in a map keyed by the id's decimal string, filling a miss from the
 * record store first, then from a URL built from the id, then by a server request. loadImage
 * returns the shared CachedImage entry even while its image is still null, so callers can check it
 * again later. storeImage fills or timestamps that same entry when data for an id is handed in.
 */
package game.core;

import javax.microedition.lcdui.Image;

public final class ImageCache {

    public static ObjectMap imageCache;

    public static ObjectMap fallbackCache;

    private static String urlPrefix;

    private static String urlSuffix;

    private static String imageKeyPrefix;

    static {
        ImageCache.initStrings();
        imageCache = new ObjectMap();
        fallbackCache = new ObjectMap();
    }

    /**
     * Returns the cached entry, possibly with a null image, or null if anything throws.
     */
    public static CachedImage loadImage(final short id) {
        try {
            final String key = String.valueOf(id);
            CachedImage entry = (CachedImage) imageCache.get(key);
            if (entry != null && entry.image != null) {
                long now = System.currentTimeMillis();
                return entry;
            }
            // Puts the placeholder in the map at once so that its timestamp persists between calls
            // and limits how often retries happen.
            if (entry == null) {
                entry = new CachedImage();
                imageCache.put(key, entry);
            }
            String storeKey = imageKeyPrefix.concat(String.valueOf(id));
            // The record store is tried on every call while the image is missing, before the time
            // check.
            byte[] stored = RMS.readBytes(storeKey);
            entry.image = ImageDecoder.decode(stored);
            // Retry the remote sources at most once every 10 seconds.
            if (entry.image == null && System.currentTimeMillis() / 1000L - entry.timestamp > 10L) {
                entry.timestamp = (int) (System.currentTimeMillis() / 1000L);
                // Negative ids never use the URL; the address is prefix, decimal id, suffix, so id
                // 42 puts "42" between them.
                if (id >= 0) {
                    String url = new StringBuilder(urlPrefix).append(id).append(urlSuffix).toString();
                    entry.image = GameScreen.loadImage(url);
                }
                // The server is asked only when the URL gave nothing and a session is connected;
                // the new stamp restarts the 10-second wait.
                if (entry.image == null && SocketSession.getInstance().isConnected()) {
                    ServerPacketSender.getInstance().sendShortD(id);
                    entry.timestamp = (int) (System.currentTimeMillis() / 1000L);
                }
                long now2 = System.currentTimeMillis();
            }
            return entry;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Decodes data into the entry for id. Empty data only stamps the entry, which delays remote
     * retries in loadImage: stamped at 1000 s, a call at 1005 s skips the remote sources and one
     * at 1011 s retries.
     */
    public static void storeImage(final short id, final byte[] data) {
        try {
            final String key = String.valueOf(id);
            CachedImage entry = (CachedImage) imageCache.get(key);
            if (entry == null)
                entry = new CachedImage();
            imageCache.put(key, entry);
            if (data.length > 0) {
                // Undecodable or null data throws and is swallowed, leaving the entry in the map
                // without an image.
                entry.image = Image.createImage(data, 0, data.length);
            } else {
                entry.timestamp = (int) (System.currentTimeMillis() / 1000L);
            }
            long now = System.currentTimeMillis();
        } catch (Exception e) {
            return;
        }
    }

    // Decodes an obfuscated string; the last two bytes hold a checksum, an empty string is returned on mismatch.
    private static String decodeString(byte[] data) {
        // Input shorter than the two trailing checksum bytes yields an empty result.
        if (data.length < 2) return "";
        int payloadLength = data.length - 2;
        byte[] decoded = new byte[payloadLength];
        byte[] key = new byte[] {};
        if (key.length == 0) return "";
        for (int i = 0; i < payloadLength; ++i) {
            int b = data[i] & 255;
            int roll = ((13 * i) & 255) ^ b;
            int s1 = key[(7 * i + 3) & 15] & 255;
            int ks = key[i & 15] & 255;
            decoded[i] = (byte) (((roll ^ s1) - ks) & 255);
        }
        int checksum = 0;
        for (int i = 0; i < payloadLength; ++i) {
            // Same 31-based hash modulo 65536 as the other decoders, compared with the big-endian
            // value in the last two bytes.
            checksum = (checksum * 31 + (decoded[i] & 255)) & 65535;
        }
        int expected = ((data[payloadLength] & 255) << 8) | (data[payloadLength + 1] & 255);
        if (checksum != expected)
            return "";
        try {
            return new String(decoded, 0, payloadLength, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Runs once from the static initializer, before either map is created.
     */
    private static void initStrings() {
        imageKeyPrefix = decodeString(new byte[] {
        });
        urlPrefix = decodeString(new byte[] {
        });
        urlSuffix = decodeString(new byte[] {
        });
    }
}
