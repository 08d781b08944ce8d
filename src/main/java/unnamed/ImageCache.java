/*
 * Keeps a static in-memory cache of TimedImage entries keyed by image id. getImage first tries
 * bytes stored in RMS, then an image loaded by URL, then a request to the server. Fetch attempts
 * for an image that is still missing are spaced out using the entry's expireTime in seconds.
 * putImage decodes bytes handed to it into the cached entry, or, for empty data, only stamps the
 * time.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class ImageCache
{

    private static String urlPrefix;
    private static String urlSuffix;
    private static String cachePrefix;

    /**
     * Keys are the decimal text of the id, so id 42 is stored under "42".
     */
    public static KeyValueStore imageCache = new KeyValueStore();
    public static KeyValueStore spriteCache = new KeyValueStore();

    static
    {
        initStrings();
    }

    /**
     * Returns the entry even when its image is still null, so callers must check entry.image. It
     * returns null only when an exception occurs.
     */
    public static TimedImage getImage(short imageId)
    {
        try
        {
            TimedImage entry = (TimedImage) imageCache.get(String.valueOf(imageId));
            if (entry == null || entry.image == null)
            {
                long now = System.currentTimeMillis();
                if (entry == null)
                {
                    entry = new TimedImage();
                    // The entry is cached before loading so later calls share its expireTime
                    // throttle.
                    imageCache.put(String.valueOf(imageId), entry);
                }

                // Local storage is checked on every call while the image is missing, before the
                // time throttle applies.
                byte[] imageBytes = RMS.loadBytes(cachePrefix.concat(String.valueOf(imageId)));
                entry.image = ImageDecoder.decode(imageBytes);

                // Retry a missing image at most every 10 seconds
                if (entry.image == null && (System.currentTimeMillis() / 1000) - entry.expireTime > 10)
                {
                    // Times are whole seconds cast to int. With expireTime 100, a call at 105
                    // skips the retry (5 is not > 10) and a call at 111 retries.
                    entry.expireTime = (int) (System.currentTimeMillis() / 1000);
                    // Negative ids skip the URL load and go straight to a server request.
                    if (imageId >= 0)
                    {
                        entry.image = MainCanvas.loadImage(new StringBuilder(urlPrefix).append(imageId).append(urlSuffix).toString());
                    }
                    if (entry.image == null && ServerConnection.getInstance().isConnected())
                    {
                        Client.getInstance().requestImage(imageId);
                        // The timestamp is set again after the request, so the next retry waits
                        // another 10 seconds.
                        entry.expireTime = (int) (System.currentTimeMillis() / 1000);
                    }
                    long loadMillis = System.currentTimeMillis() - now;
                }
            }
            return entry;
        }
        catch (Exception e)
        {
            return null;
        }
    }

    /**
     * Non-empty data is decoded into the entry. Empty data only stamps the time, which holds off
     * getImage's network retry for 10 seconds. Exceptions, such as undecodable bytes, are
     * swallowed.
     */
    public static void putImage(short imageId, byte[] data)
    {
        try
        {
            TimedImage entry = (TimedImage) imageCache.get(String.valueOf(imageId));
            long now = System.currentTimeMillis();
            if (entry == null)
            {
                entry = new TimedImage();
            }
            // The entry goes into the cache before decoding, so it stays cached even if the decode
            // throws.
            imageCache.put(String.valueOf(imageId), entry);
            if (data.length > 0)
            {
                entry.image = Image.createImage(data, 0, data.length);
            }
            else
            {
                entry.expireTime = (int) (System.currentTimeMillis() / 1000);
            }
            long decodeMillis = System.currentTimeMillis() - now;
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Returns the decoded text only when its rolling 16-bit hash matches the last two input bytes;
     * otherwise it returns "".
     */
    private static String decodeString(byte[] data)
    {
        int size = data.length - 2;
        int mask = 0;
        byte[] seed = new byte[0];
        byte[] buffer = new byte[size];
        for (int i = 0; i < size; i++)
        {
            buffer[i] = (byte) (((data[i] & 0xFF) ^ ((i * 13) & 0xFF) ^ (seed[(i * 7 + 3) & 15] & 0xFF)) - (seed[i & 15] & 0xFF));
        }
        for (int i = 0; i < size; i++)
        {
            mask = (mask * 31 + (buffer[i] & 0xFF)) & 0xFFFF;
        }
        if (mask != (((data[size] & 0xFF) << 8) | (data[size + 1] & 0xFF)))
        {
            return "";
        }
        try
        {
            return new String(buffer, 0, size, "UTF-8");
        }
        catch (Exception e)
        {
            return "";
        }
    }

    /**
     * This runs from the static block, so the prefixes and suffix are set before getImage first
     * builds a key or URL.
     */
    private static void initStrings()
    {
        cachePrefix = decodeString(new byte[] {});
        urlPrefix = decodeString(new byte[] {});
        urlSuffix = decodeString(new byte[] {});
    }
}
