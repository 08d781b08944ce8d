/*
 * Draws numbered sprite frames either from five preloaded sheet images or, when a frame's table
 * row does not fit its sheet, from a per-frame image cache. frameTable, read by the constructor
 * from a stored record, holds for each frame a sheet index and a source x, y, width and height.
 * Cache entries are keyed by the frame number as a decimal string: a missing image is first loaded
 * from the RMS record of that name, else requested through PacketSender and re-requested every 60
 * s, and cacheFrame fills it in. loadSheets and initialize must both run before any draw or
 * readiness check, since those read sheets and frameTable.
 */
package app.strings;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

public final class SpriteSheets {
    public short srcX;
    public short srcY;
    public short srcWidth;
    public short srcHeight;

    private static String sheetResource1 = decodeString(new byte[]{});
    private static String sheetResource2 = decodeString(new byte[]{});
    private static String sheetResource3 = decodeString(new byte[]{});
    private static String sheetResource4 = decodeString(new byte[]{});
    private static String sheetResource5 = decodeString(new byte[]{});
    private static String frameTableResource = decodeString(new byte[]{});

    /**
     * These are indexed by column 0 of frameTable; the array is null until loadSheets and after
     * releaseSheets.
     */
    private static Image[] sheets;
    /**
     * Each row holds five ints: sheet index, x, y, width and height.
     */
    public static int[][] frameTable;

    /**
     * Maps String.valueOf(frameIdx) to its CachedImage; the same string names the frame's RMS
     * record.
     */
    public static Hashtable entries = new Hashtable();

    // Decodes an obfuscated string; returns "" when the trailing checksum does not match.
    private static String decodeString(byte[] data) {
        int len = data.length - 2;
        byte[] tmp = new byte[len];

        byte[] keys = {};
        for (int i = 0; i < len; i++) {
            tmp[i] = (byte) ((((data[i] & 0xFF) ^ ((i * 13) & 0xFF)) ^ (keys[(i * 7 + 3) & 0xF] & 0xFF)) - ((keys[i & 0xF] & 0xFF)) & 0xFF);
        }
        int csum = 0;
        for (int i = 0; i < len; i++) {
            csum = ((csum * 31) + (tmp[i] & 0xFF)) & 0xFFFF;
        }
        int stored = ((data[len] & 0xFF) << 8) | (data[len + 1] & 0xFF);
        if (csum != stored) return "";
        try { return new String(tmp, 0, len, "UTF-8"); } catch (Exception e) { return ""; }
    }

    /**
     * Only the rectangle is kept, each value cast to short so values beyond 16 bits wrap; frameIdx
     * is not stored.
     */
    public SpriteSheets(int frameIdx, int x, int y, int w, int h) {
        this.srcX = (short)x;
        this.srcY = (short)y;
        this.srcWidth = (short)w;
        this.srcHeight = (short)h;
    }

    public static boolean isFrameReady(int frameIdx) {
        // The sheet is used only when the index is inside the table, x and width are each below
        // the sheet width, and y and height are each below its height; the first test
        // short-circuits, so an index past the table never reaches frameTable.
        if (frameIdx >= frameTable.length ||
                frameTable[frameIdx][1] >= sheets[frameTable[frameIdx][0]].getWidth() ||
                frameTable[frameIdx][3] >= sheets[frameTable[frameIdx][0]].getWidth() ||
                frameTable[frameIdx][2] >= sheets[frameTable[frameIdx][0]].getHeight() ||
                frameTable[frameIdx][4] >= sheets[frameTable[frameIdx][0]].getHeight()) {
            CachedImage cached = (CachedImage)entries.get(String.valueOf(frameIdx));
            // On the first sight of a frame this creates the entry, tries the stored record, and
            // otherwise time-stamps and requests the image; it returns false even when the record
            // decoded, so readiness shows on the next call.
            if (cached == null) {
                cached = new CachedImage();
                entries.put(String.valueOf(frameIdx), cached);
                Image frameImg = ImageDecoder.decode(RMS.loadData(String.valueOf(frameIdx)));
                if (frameImg != null) {
                    cached.image = frameImg;
                } else {
                    cached.loadedAt = System.currentTimeMillis();
                    PacketSender.getInstance().sendSelectIndex(frameIdx);
                }
                return false;
            }
            if (cached.image != null) return true;
            // While the image is still absent, the request is repeated at most once every 60 s.
            if (System.currentTimeMillis() - cached.loadedAt > 60000L) {
                cached.loadedAt = System.currentTimeMillis();
                PacketSender.getInstance().sendSelectIndex(frameIdx);
            }
            return false;
        }
        return true;
    }

    public static void drawFrame(ScaledGraphics g, int frameIdx, int x, int y, int transform, int anchor) {
        // This uses the same fit test as isFrameReady to choose between the sheet and the cache.
        if (frameIdx >= frameTable.length ||
                frameTable[frameIdx][1] >= sheets[frameTable[frameIdx][0]].getWidth() ||
                frameTable[frameIdx][3] >= sheets[frameTable[frameIdx][0]].getWidth() ||
                frameTable[frameIdx][2] >= sheets[frameTable[frameIdx][0]].getHeight() ||
                frameTable[frameIdx][4] >= sheets[frameTable[frameIdx][0]].getHeight()) {
            // Frame not in the sheets: use the stored per-frame image, requesting it when missing.
            CachedImage cached = (CachedImage)entries.get(String.valueOf(frameIdx));
            if (cached == null) {
                cached = new CachedImage();
                entries.put(String.valueOf(frameIdx), cached);
                Image frameImg = ImageDecoder.decode(RMS.loadData(String.valueOf(frameIdx)));
                if (frameImg != null) {
                    cached.image = frameImg;
                } else {
                    cached.loadedAt = System.currentTimeMillis();
                    PacketSender.getInstance().sendSelectIndex(frameIdx);
                }
            } else if (cached.image == null && System.currentTimeMillis() - cached.loadedAt > 60000L) {
                cached.loadedAt = System.currentTimeMillis();
                PacketSender.getInstance().sendSelectIndex(frameIdx);
            }

            if (cached != null) {
                if (cached.image != null) {
                    g.drawRegion(cached.image, 0, 0, cached.image.getWidth(), cached.image.getHeight(), transform, x, y, anchor);
                }
                // lastUsed is refreshed even while the image is pending, so evictStale keeps an
                // entry for as long as it is drawn at least once every 180 s.
                cached.lastUsed = System.currentTimeMillis();
            }
        } else {
            // The sheet region from the table row is drawn with the caller's transform and anchor.
            g.drawRegion(sheets[frameTable[frameIdx][0]], frameTable[frameIdx][1], frameTable[frameIdx][2], frameTable[frameIdx][3], frameTable[frameIdx][4], transform, x, y, anchor);
        }
    }

    public static void drawAnimFrame(ScaledGraphics g, int frameIdx, int x, int y, int transform, int vPos, int hPos) {
        if (frameIdx >= frameTable.length ||
                frameTable[frameIdx][1] >= sheets[frameTable[frameIdx][0]].getWidth() ||
                frameTable[frameIdx][3] >= sheets[frameTable[frameIdx][0]].getWidth() ||
                frameTable[frameIdx][2] >= sheets[frameTable[frameIdx][0]].getHeight() ||
                frameTable[frameIdx][4] >= sheets[frameTable[frameIdx][0]].getHeight()) {
            CachedImage cached = (CachedImage)entries.get(String.valueOf(frameIdx));
            if (cached == null) {
                cached = new CachedImage();
                entries.put(String.valueOf(frameIdx), cached);
                Image frameImg = ImageDecoder.decode(RMS.loadData(String.valueOf(frameIdx)));
                if (frameImg != null){
                    cached.image = frameImg;
                } else {
                    cached.loadedAt = System.currentTimeMillis();
                    PacketSender.getInstance().sendSelectIndex(frameIdx);
                }
            } else if (cached.image == null && System.currentTimeMillis() - cached.loadedAt > 60000L) {
                cached.loadedAt = System.currentTimeMillis();
                PacketSender.getInstance().sendSelectIndex(frameIdx);
            }

            if (cached == null) {
                return;
            }

            if (cached.image != null) {
                // Tall images hold three stacked rows; draw only the selected one.
                if (cached.image.getHeight() > 35) {
                    int frameW = cached.image.getWidth();
                    int frameH = cached.image.getHeight() / 3;
                    // With a height of 48, each row is 16 pixels high and hPos 2 starts at y 32;
                    // images 35 pixels high or less are drawn whole.
                    g.drawRegion(cached.image, 0, hPos * frameH, frameW, frameH, 0, x, y, 3);
                } else {
                    // Anchor 3 is HCENTER|VCENTER in MIDP, so the image is centred on (x, y).
                    g.drawRegion(cached.image, 0, 0, cached.image.getWidth(), cached.image.getHeight(), 0, x, y, 3);
                }
            }
            cached.lastUsed = System.currentTimeMillis();
        } else {
            // Sheet frames here are also drawn with transform 0 and centred, not with the caller's
            // transform.
            g.drawRegion(sheets[frameTable[frameIdx][0]], frameTable[frameIdx][1], frameTable[frameIdx][2], frameTable[frameIdx][3], frameTable[frameIdx][4], 0, x, y, 3);
        }
    }

    public static int getFrameHeight(int frameIdx) {
        // Column 4 is the source height; the index is not checked against the table.
        return frameTable[frameIdx][4];
    }

    private static void loadFrameTable() {
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(RMS.loadData(frameTableResource)));
            // The record holds a signed 16-bit count, then for each frame an unsigned byte sheet
            // index and four signed 16-bit values; a read error is swallowed, leaving frameTable
            // as it was or with zeroed trailing rows.
            int count = in.readShort();
            frameTable = new int[count][5];
            for (int i = 0; i < count; i++) {
                frameTable[i][0] = in.readUnsignedByte();
                frameTable[i][1] = in.readShort();
                frameTable[i][2] = in.readShort();
                frameTable[i][3] = in.readShort();
                frameTable[i][4] = in.readShort();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Any existing image is replaced and the entry is created when absent; the raw bytes go to the
     * frame's RMS record unless disableOnlineFeature is 1, so a later first lookup can load them
     * without a request.
     */
    public static void cacheFrame(int frameIdx, byte[] imgData) {
        CachedImage cached = (CachedImage)entries.get(String.valueOf(frameIdx));
        if (cached == null) {
            cached = new CachedImage();
            entries.put(String.valueOf(frameIdx), cached);
        }
        cached.image = ImageDecoder.decode(imgData);
        if(GameMidlet.disableOnlineFeature != 1){
            RMS.saveData(String.valueOf(frameIdx), imgData);
        }
    }

    public static void evictStale() {
        try {
            Enumeration keys = entries.keys();
            while (keys.hasMoreElements()) {
                String key = (String)keys.nextElement();
                CachedImage cached = (CachedImage)entries.get(key);
                // Entries whose lastUsed is more than 180000 ms (three minutes) old are removed;
                // any exception ends the sweep silently.
                if (System.currentTimeMillis() - cached.lastUsed > 180000L) {
                    entries.remove(key);
                }
            }
        } catch (Exception e) {
        }
    }

    public static void loadSheets() {
        // The old sheets are dropped and a collection is requested before loading, so the old and
        // new images need not be in memory together.
        sheets = null;
        System.gc();
        sheets = new Image[]{
                MainCanvas.loadImage(sheetResource1),
                MainCanvas.loadImage(sheetResource2),
                MainCanvas.loadImage(sheetResource3),
                MainCanvas.loadImage(sheetResource4),
                MainCanvas.loadImage(sheetResource5)};
        Image.createRGBImage(new int[]{-2013265920}, 1, 1, true);
    }

    public static void releaseSheets() {
        // Dropping the sheets lets their images be collected; loadSheets must run again before any
        // draw.
        sheets = null;
        System.gc();
    }

    public static void initialize() {
        // The constructor loads frameTable, and the instance itself is discarded.
        new SpriteSheets();
    }

    public SpriteSheets() {
        // Each construction rereads the frame table from its record.
        loadFrameTable();
    }
}
