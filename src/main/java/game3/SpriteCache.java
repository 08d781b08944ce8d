/*
 * Draws sprite frames either from five atlas images described by a frame table or, as a fallback,
 * from single images cached per frame. The atlas path applies when a frame's table row fits its
 * image. Otherwise the frame number, as a decimal string, keys a Hashtable entry whose image is
 * decoded from a record store copy. When that copy is absent, the image is requested over the
 * network, at most once a minute, until storeFrame supplies it. loadFrameTable, reached through
 * the no-argument constructor or reload, and loadImages must run before any draw or readiness
 * check; evictStale drops fallback entries not drawn for three minutes.
 */
package game3;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

public final class SpriteCache {
    private static Image[] images;

    /**
     * Per-instance frame bounds, set only by the five-argument constructor and narrowed to short.
     */
    public short frameY;
    public short frameX;
    public short frameHeight;

    public short frameWidth;

    private static String imageSlot3;
    private static String imageSlot1;
    private static String imageSlot0;
    private static String imageSlot2;

    private static String imageSlot4;
    /**
     * Keys are decimal frame numbers; values are ImageEntry records whose image may stay null
     * while a request is outstanding.
     */
    public static Hashtable cache;
    /**
     * One row per frame: the atlas image index, then x, y, width and height within that image.
     */
    public static int[][] frameRects;
    
    private static String frameTableResource;

    static {
        cache = new Hashtable();
        initStrings();
    }

    public SpriteCache(final int idx, final int x, final int y, final int w, final int h) {
        this.frameX = (short)x;
        this.frameY = (short)y;
        this.frameWidth = (short)w;
        this.frameHeight = (short)h;
    }
    
    public SpriteCache() {
        // Constructing an instance only reloads the shared frame table; reload relies on that side
        // effect.
        SpriteCache.loadFrameTable();
    }
    
    public static void drawFrame(final ScaledGraphics g, final int frame, final int x, final int y, final int anchor, final int attacking, final int facing) {
        final int imageColumn = 0;

        // The atlas is used when the frame is in the table, its x and width are each below the
        // image width, and its y and height are each below the image height; e.g. row {0, 10, 5,
        // 20, 30} on a 100x50 image passes all four.
        if (frame < SpriteCache.frameRects.length && SpriteCache.frameRects[frame][1] < SpriteCache.images[SpriteCache.frameRects[frame][imageColumn]].getWidth() && SpriteCache.frameRects[frame][3] < SpriteCache.images[SpriteCache.frameRects[frame][imageColumn]].getWidth() && SpriteCache.frameRects[frame][2] < SpriteCache.images[SpriteCache.frameRects[frame][imageColumn]].getHeight() && SpriteCache.frameRects[frame][4] < SpriteCache.images[SpriteCache.frameRects[frame][imageColumn]].getHeight()) {
            // Anchor 3 is HCENTER|VCENTER in MIDP, so the frame is centred on x, y.
            g.drawRegion(SpriteCache.images[SpriteCache.frameRects[frame][imageColumn]], SpriteCache.frameRects[frame][1], SpriteCache.frameRects[frame][2], SpriteCache.frameRects[frame][3], SpriteCache.frameRects[frame][4], 0, x, y, 3);
            return;
        }

        ImageEntry cacheEntry = (ImageEntry) SpriteCache.cache.get(String.valueOf(frame));

        if (cacheEntry == null) {
            cacheEntry = new ImageEntry();

            // The entry is stored before decoding, so a missing image still leaves an entry whose
            // lastUsed limits how often the frame is requested.
            SpriteCache.cache.put(String.valueOf(frame), cacheEntry);

            cacheEntry.image = ImageDecoder.decode(RMS.read(String.valueOf(frame)));
            
            if (cacheEntry.image == null) {
                cacheEntry.lastUsed = System.currentTimeMillis();

                // Requests the frame by number; while this entry's image stays null, later draws
                // re-request only after 60 s have passed.
                Network.getInstance().sendIntValue(frame);
            }
        }
        else if (cacheEntry.image == null && System.currentTimeMillis() - cacheEntry.lastUsed > 60000L) {
            cacheEntry.lastUsed = System.currentTimeMillis();

            Network.getInstance().sendIntValue(frame);
        }
        
        if (cacheEntry != null) {
            if (cacheEntry.image != null) {
				// Images taller than 35 pixels hold three stacked strips, and facing picks one;
				// e.g. a height of 96 gives 32-pixel strips, and facing 2 starts at y 64.
				if (cacheEntry.image.getHeight() > 35) {
					int regionWidth = cacheEntry.image.getWidth();
					int regionHeight = cacheEntry.image.getHeight() / 3;
					int regionY = facing * regionHeight;
	
					g.drawRegion(cacheEntry.image, 0, regionY, regionWidth, regionHeight, 0, x, y, 3);
				}
				else {
					g.drawRegion(cacheEntry.image, 0, 0, cacheEntry.image.getWidth(), cacheEntry.image.getHeight(), 0, x, y, 3);
				}
            }

            // Refreshed on every draw, even when there is no image, so evictStale treats it as the
            // last-draw time.
            cacheEntry.created = System.currentTimeMillis();
        }
    }
    
    public static int getFrameHeight(final int idx) {
        // idx must be below frameRects.length; this reads only the table height and ignores the
        // fallback cache.
        return SpriteCache.frameRects[idx][4];
    }
    
    private static void loadFrameTable() {
        try {
            // Record layout: a big-endian short count, then for each frame one unsigned byte image
            // index and four shorts, nine bytes per row.
            final DataInputStream dis = new DataInputStream(new ByteArrayInputStream(RMS.read(SpriteCache.frameTableResource)));
            final int count = dis.readShort();
            SpriteCache.frameRects = new int[count][5];
            for (int i = 0; i < count; ++i) {
                SpriteCache.frameRects[i][0] = dis.readUnsignedByte();
                SpriteCache.frameRects[i][1] = dis.readShort();
                SpriteCache.frameRects[i][2] = dis.readShort();
                SpriteCache.frameRects[i][3] = dis.readShort();
                SpriteCache.frameRects[i][4] = dis.readShort();
            }
        }
        catch (Exception ex) {}
    }
    
    public static void loadImages() {
        // Dropping the old array and collecting first lets the previous five images be freed
        // before the new ones are loaded.
        SpriteCache.images = null;
        System.gc();
        // Array order matters, because column 0 of frameRects indexes into it.
        SpriteCache.images = new Image[] { MainCanvas.loadImage(imageSlot0), MainCanvas.loadImage(imageSlot1), MainCanvas.loadImage(imageSlot2), MainCanvas.loadImage(imageSlot3), MainCanvas.loadImage(imageSlot4) };
        Image.createRGBImage(new int[] { 0x88000000 }, 1, 1, true);
    }
    
    public static void evictStale() {
        try {
            final Enumeration keys = SpriteCache.cache.keys();
            while (keys.hasMoreElements()) {
                final String key = (String) keys.nextElement();
                final ImageEntry cacheEntry = (ImageEntry) SpriteCache.cache.get(key);
                // 180000 ms is three minutes since the entry was last drawn; atlas frames are not
                // affected.
                if (System.currentTimeMillis() - cacheEntry.created > 180000L) {
                    SpriteCache.cache.remove(key);
                }
            }
        }
        catch (Exception ex) {}
    }

    public static void reload() {
        // The new instance is discarded; only the constructor's table reload matters.
        new SpriteCache();
    }

    /**
     * Fills the five atlas image names read by loadImages and the record name read by
     * loadFrameTable.
     */
    private static void initStrings() {
        imageSlot0 = decodeString(new byte[] {});
        imageSlot1 = decodeString(new byte[] {});
        imageSlot2 = decodeString(new byte[] {});
        imageSlot3 = decodeString(new byte[] {});
        imageSlot4 = decodeString(new byte[] {});
        frameTableResource = decodeString(new byte[] {});
    }
    
    /**
     * Uses the same scheme as MemoryMonitor: the last two bytes are a 16-bit big-endian checksum
     * over the decoded bytes, and a mismatch yields an empty string.
     */
    private static String decodeString(final byte[] data) {
        final int len = data.length - 2;
        final byte[] out = new byte[len];
        final byte[] key = new byte[0];
        for (int i = 0; i < len; i++) {
            final int a = data[i] & 255;
            final int b = i * 13 & 255;
            final int c = key[i * 7 + 3 & 15] & 255;
            final int d = key[i & 15] & 255;
            final int x = a ^ b ^ c;
            final int y = x - d & 255;
            out[i] = (byte) y;
        }
        int sum = 0;
        for (int i = 0; i < len; i++) {
            sum = sum * 31 + (out[i] & 255);
            sum &= 65535;
        }
        final int expected = (data[len] & 255) << 8 | (data[len + 1] & 255);
        if (sum != expected) return "";
        try {
            return new String(out, 0, len, "UTF-8");
        } catch (final Exception e) {
            return "";
        }
    }
    
    /**
     * Uses the same two-path lookup as drawFrame, but passes the caller's transform and anchor
     * through and never splits tall images into strips.
     */
    public static void drawFrameAt(final ScaledGraphics g, final int frameIdx, final int x, final int y, final int flip, final int anchor) {
        if (frameIdx < SpriteCache.frameRects.length && SpriteCache.frameRects[frameIdx][1] < SpriteCache.images[SpriteCache.frameRects[frameIdx][0]].getWidth() && SpriteCache.frameRects[frameIdx][3] < SpriteCache.images[SpriteCache.frameRects[frameIdx][0]].getWidth() && SpriteCache.frameRects[frameIdx][2] < SpriteCache.images[SpriteCache.frameRects[frameIdx][0]].getHeight() && SpriteCache.frameRects[frameIdx][4] < SpriteCache.images[SpriteCache.frameRects[frameIdx][0]].getHeight()) {
            g.drawRegion(SpriteCache.images[SpriteCache.frameRects[frameIdx][0]], SpriteCache.frameRects[frameIdx][1], SpriteCache.frameRects[frameIdx][2], SpriteCache.frameRects[frameIdx][3], SpriteCache.frameRects[frameIdx][4], flip, x, y, anchor);
            return;
        }
        ImageEntry cacheEntry;
        if ((cacheEntry = (ImageEntry) SpriteCache.cache.get(String.valueOf(frameIdx))) == null) {
            cacheEntry = new ImageEntry();
            SpriteCache.cache.put(String.valueOf(frameIdx), cacheEntry);
            cacheEntry.image = ImageDecoder.decode(RMS.read(String.valueOf(frameIdx)));
            if (cacheEntry.image == null) {
                cacheEntry.lastUsed = System.currentTimeMillis();
                Network.getInstance().sendIntValue(frameIdx);
            }
        }
        else if (cacheEntry.image == null && System.currentTimeMillis() - cacheEntry.lastUsed > 60000L) {
            cacheEntry.lastUsed = System.currentTimeMillis();
            Network.getInstance().sendIntValue(frameIdx);
        }
        if (cacheEntry != null) {
            if (cacheEntry.image != null) {
                g.drawRegion(cacheEntry.image, 0, 0, cacheEntry.image.getWidth(), cacheEntry.image.getHeight(), flip, x, y, anchor);
            }
            cacheEntry.created = System.currentTimeMillis();
        }
    }

    /**
     * After this, the draw and readiness methods need loadImages again before they can index
     * images.
     */
    public static void releaseImages() {
        SpriteCache.images = null;
        System.gc();
    }

    /**
     * Does the same loading and requesting as the draw methods, but without drawing and without
     * touching the entry's created time.
     */
    public static boolean isFrameReady(final int idx) {
        if (idx < SpriteCache.frameRects.length && SpriteCache.frameRects[idx][1] < SpriteCache.images[SpriteCache.frameRects[idx][0]].getWidth() && SpriteCache.frameRects[idx][3] < SpriteCache.images[SpriteCache.frameRects[idx][0]].getWidth() && SpriteCache.frameRects[idx][2] < SpriteCache.images[SpriteCache.frameRects[idx][0]].getHeight() && SpriteCache.frameRects[idx][4] < SpriteCache.images[SpriteCache.frameRects[idx][0]].getHeight()) {
            return true;
        }
        ImageEntry cached;
        if ((cached = (ImageEntry) SpriteCache.cache.get(String.valueOf(idx))) == null) {
            cached = new ImageEntry();
            SpriteCache.cache.put(String.valueOf(idx), cached);
            cached.image = ImageDecoder.decode(RMS.read(String.valueOf(idx)));
            if (cached.image == null) {
                cached.lastUsed = System.currentTimeMillis();
                Network.getInstance().sendIntValue(idx);
            }
            // The first call for a new key reports false even if the stored copy decoded; the next
            // call then finds the image and returns true.
            return false;
        }
        if (cached.image != null) {
            return true;
        }
        if (cached.image == null && System.currentTimeMillis() - cached.lastUsed > 60000L) {
            cached.lastUsed = System.currentTimeMillis();
            Network.getInstance().sendIntValue(idx);
            return false;
        }
        return false;
    }

    /**
     * Installs received frame bytes; the entry's image is replaced by the decoded result, so the
     * next draw uses it and stops re-requesting.
     */
    public static void storeFrame(final int idx, final byte[] data) {
        ImageEntry cached;
        if ((cached = (ImageEntry) SpriteCache.cache.get(String.valueOf(idx))) == null) {
            cached = new ImageEntry();
            SpriteCache.cache.put(String.valueOf(idx), cached);
        }
        cached.image = ImageDecoder.decode(data);
        // The raw bytes are saved under the frame number so that later lookups decode them from
        // the record store, except when saveVersion is 1.
        if (GameMidlet.saveVersion != 1) {
            RMS.write(String.valueOf(idx), data);
        }
    }
}
