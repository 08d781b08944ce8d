/*
 * Loads item icons by numeric id and caches them in imageCache, keyed by the id's decimal string.
 * getImage first tries the record store, then a URL load, then a request to the server, with the
 * last two limited to one attempt every 10 seconds per id. putImage stores image bytes that arrive
 * for an id under the same key. The static initializer builds the key and URL strings before the
 * caches exist.
 */
package app.strings2;

import javax.microedition.lcdui.Image;

public final class ImageCache {
    /**
     * Key prefix for record-store lookups; the id is appended, so id 42 reads the record named
     * recordPrefix + "42".
     */
    private static String recordPrefix;
    /**
     * URL parts placed around the id for the fallback load in getImage, which uses them only for
     * non-negative ids.
     */
    private static String urlPrefix;
    private static String urlSuffix;
    /**
     * Entries stay in this map even while their icon is null, so their expiresAt can keep limiting
     * retries.
     */
    public static StringMap imageCache;
    public static StringMap pendingCache;

    static {
        // initStrings must run first because getImage builds keys and URLs from these three
        // strings.
        initStrings();
        imageCache = new StringMap();
        pendingCache = new StringMap();
    }

    // Decodes an obfuscated string; returns "" when the trailing checksum does not match.
    private static String decodeString(byte[] data) {
        int length = data.length - 2;
        byte[] decoded = new byte[length];
        byte[] key = {};

        for (int i = 0; i < length; i++) {
            int encodedByte = data[i] & 255;
            int mixKey = key[(i * 7 + 3) & 15] & 255;
            decoded[i] = (byte) (((encodedByte ^ (i * 13 & 255)) ^ mixKey) - (key[i % 16] & 255) & 255);
        }

        // The check value is a 16-bit rolling hash of the decoded bytes: bytes 1 and 2 give 1*31+2
        // = 33, which must equal the last two input bytes read big-endian (0x00, 0x21).
        int hash = 0;

        for (int i = 0; i < length; i++) {
            hash = ((hash * 31) + (decoded[i] & 255)) & 65535;
        }

        int storedHash = ((data[length] & 255) << 8) | (data[length + 1] & 255);
        if (hash != storedHash) {
            return "";
        }

        try {
            return new String(decoded, 0, length, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    public static ItemIcon getImage(short imageId) {
        try {
            ItemIcon cachedImage;
            // A hit counts only when the entry already holds an icon; an entry whose icon is still
            // null falls through and is loaded again.
            if ((cachedImage = (ItemIcon) imageCache.get(String.valueOf(imageId))) != null
                    && (cachedImage == null || cachedImage.icon != null)) {
                long now = System.currentTimeMillis();
            } else {
                if (cachedImage == null) {
                    cachedImage = new ItemIcon();
                    imageCache.put(String.valueOf(imageId), cachedImage);
                }

                // The record store is read on every call that reaches here, before the 10-second
                // check, so only the URL load and the server request are limited.
                cachedImage.icon = Assets.decodeImage(RecordStore2.readBytes(recordPrefix + imageId));
                if (cachedImage.icon == null) {
                    long now = System.currentTimeMillis();
                    // Retry at most every 10 seconds
                    if (now / 1000L - cachedImage.expiresAt > 10L) {
                        // expiresAt holds whole seconds, and this write starts a new window: a
                        // failed attempt at second 1000 blocks further ones until second 1011,
                        // when 1011 - 1000 > 10.
                        cachedImage.expiresAt = (int) (System.currentTimeMillis() / 1000L);
                        if (imageId >= 0) {
                            cachedImage.icon = Actions.loadImage(urlPrefix + imageId + urlSuffix);
                        }

                        // The server is asked only while the connection is up; putImage is where
                        // image bytes for an id are stored.
                        if (cachedImage.icon == null && ConnectionManager.getInstance().isConnected()) {
                            PacketSender.getInstance().sendShortC(imageId);
                            cachedImage.expiresAt = (int) (System.currentTimeMillis() / 1000L);
                        }

                        now = System.currentTimeMillis();
                    }
                }
            }

            // The entry is returned even when its icon is null, so callers must check icon; any
            // exception gives null instead.
            return cachedImage;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Creates the entry if needed. Empty data leaves the icon as it was and stamps expiresAt,
     * which holds off getImage's URL and server attempts for the next 10 seconds.
     */
    public static void putImage(short imageId, byte[] data) {
        try {
            ItemIcon cachedImage;
            if ((cachedImage = (ItemIcon) imageCache.get(String.valueOf(imageId))) == null) {
                cachedImage = new ItemIcon();
            }

            imageCache.put(String.valueOf(imageId), cachedImage);
            if (data.length > 0) {
                cachedImage.icon = Image.createImage(data, 0, data.length);
            } else {
                cachedImage.expiresAt = (int) (System.currentTimeMillis() / 1000L);
            }

            long now = System.currentTimeMillis();
        } catch (Exception e) {
        }
    }

    private static void initStrings() {
        recordPrefix = decodeString(new byte[] {});
        urlPrefix = decodeString(new byte[] {});
        urlSuffix = decodeString(new byte[] {});
    }
}
