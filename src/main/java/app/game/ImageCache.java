/*
 * Caches TimedImage entries in imageCache, keyed by the decimal string of a short id. loadImage
 * returns an entry that already has an image. Otherwise it tries RMS data under keyPrefix+id
 * through ImageDecoder, then, no more than once per 10 seconds per entry, a path built from
 * pathPrefix, the id and pathSuffix, and then a server request through PacketSender. storeImage
 * handles data that arrives, filling in the image or, for empty data, recording the time of the
 * attempt.
 */
package app.game;

import javax.microedition.lcdui.Image;

public final class ImageCache {
    private static String pathPrefix;
    private static String pathSuffix;
    private static String keyPrefix;

    /**
     * Both methods key entries by String.valueOf(id), so id 42 is stored under "42".
     */
    public static ObjectMap imageCache;
    public static ObjectMap spareCache;

    static {
        initStrings();
        imageCache = new ObjectMap();
        spareCache = new ObjectMap();
    }

    private static void initStrings() {
        keyPrefix = decodeString(new byte[]{});
        pathPrefix = decodeString(new byte[]{});
        pathSuffix = decodeString(new byte[]{});
    }

    public ImageCache() {
    }

    public static TimedImage loadImage(short id) {
        TimedImage entry;

        try {
            if ((entry = (TimedImage) imageCache.get(String.valueOf(id))) != null && (entry == null || entry.image != null)) {
                System.currentTimeMillis();
            } else {
                // The entry is inserted before loading, so its timestamp persists across failed
                // calls and the 10-second throttle holds.
                if (entry == null) {
                    entry = new TimedImage();
                    imageCache.put(String.valueOf(id), entry);
                }
                entry.image = ImageDecoder.decode(RMS.getData(keyPrefix.concat(String.valueOf(id))));
                // Retry the other sources at most once every 10 seconds
                if (entry.image == null && (System.currentTimeMillis() / 1000L) - ((long) ((TimedImage) entry).timestamp) > 10L) {
                    entry.timestamp = (int) (System.currentTimeMillis() / 1000L);
                    // Negative ids skip the resource path and go straight to the server request.
                    if (id >= 0) {
                        entry.image = GameCanvas.loadImage(new StringBuilder(pathPrefix).append(id).append(pathSuffix).toString());
                    }
                    if (((TimedImage) entry).image == null && ServerConnection.getInstance().isConnected()) {
                        PacketSender.instance().sendShortOne(id);
                        ((TimedImage) entry).timestamp = (int) (System.currentTimeMillis() / 1000L);
                    }
                    System.currentTimeMillis();
                }
            }
        } catch (Exception ex) {
            // Any exception while loading gives null rather than a partly filled entry.
            return null;
        }
        return entry;
    }

    /**
     * Entries are created under the same key as loadImage uses. Non-empty data becomes the image;
     * empty data only stamps the time, so loadImage waits more than 10 seconds before asking
     * again. Exceptions are swallowed, leaving the entry cached without an image.
     */
    public static void storeImage(short id, byte[] data) {
        TimedImage entry;

        try {
            if ((entry = (TimedImage) imageCache.get(String.valueOf(id))) == null) {
                entry = new TimedImage();
            }
            imageCache.put(String.valueOf(id), entry);

            if (data.length > 0) {
                entry.image = Image.createImage(data, 0, data.length);
            } else {
                entry.timestamp = (int) (System.currentTimeMillis() / 1000L);
            }
            System.currentTimeMillis();
        } catch (Exception ex) {

        }
    }

    // Decodes an obfuscated string; the last two bytes hold a checksum, on mismatch an empty string is returned
    private static String decodeString(byte[] data) {
        // Compares the last two bytes, read big-endian, with a hash*31 mod 65536 of the decoded
        // bytes; a mismatch or a UTF-8 failure gives "".
        int length = data.length - 2;
        byte[] result = new byte[length];
        byte[] key = new byte[]{};

        for (int i = 0; i < length; i++) {
            result[i] = (byte) (((data[i] & 255) ^ (i * 13 & 255) ^ (key[(i * 7 + 3) & 15] & 255)) - (key[i & 15] & 255) & 255);
        }

        int checksum = 0;
        for (int i = 0; i < length; i++) {
            checksum = checksum * 31 + (result[i] & 255) & 65535;
        }

        if (checksum != ((data[length] & 255) << 8 | data[length + 1] & 255)) {
            return "";
        }

        try {
            return new String(result, 0, length, "UTF-8");
        } catch (Exception ex) {
            return "";
        }
    }
}
