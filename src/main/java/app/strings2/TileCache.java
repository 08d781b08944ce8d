/*
 * Draws tiles by id. A tile is drawn either as a rectangle of one of five sheet images, as
 * described by tileTable, or, when the id or its rectangle falls outside the sheets, as a whole
 * image held in imageCache. The index must be loaded through init, and the sheets through
 * loadImages, before anything is drawn. On a cache miss, the image is decoded from a record named
 * after the tile id; if nothing decodes, the id is requested through PacketSender and requested
 * again after 60 s. storeTileData fills an entry from given bytes, and evictStaleEntries drops
 * entries not touched for three minutes.
 */
package app.strings2;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

public final class TileCache {
    private static final String indexRecordName = decodeString(new byte[]{});

    /**
     * These source-rectangle fields are narrowed to short, so values outside the short range wrap.
     */
    public short srcX;
    public short srcY;
    public short srcWidth;
    public short srcHeight;

    private static final String firstSheetName = decodeString(new byte[]{});
    private static final String secondSheetName = decodeString(new byte[]{});
    private static final String thirdSheetName = decodeString(new byte[]{});
    private static final String fourthSheetName = decodeString(new byte[]{});
    private static final String fifthSheetName = decodeString(new byte[]{});
    private static Image[] tileImages;
    /**
     * Each row is [sheet index into tileImages, x, y, width, height], in the order loadIndex reads
     * them and drawRegion takes them.
     */
    public static int[][] tileTable;
    /**
     * Keyed by the decimal string of the tile id, such as "42", with ImageCacheEntry values.
     */
    public static Hashtable imageCache = new Hashtable();

    public TileCache(int tileId, int srcX, int srcY, int srcW, int srcH) {
        this.srcX = (short) srcX;
        this.srcY = (short) srcY;
        this.srcWidth = (short) srcW;
        this.srcHeight = (short) srcH;
    }

    /**
     * Only loads the shared index into tileTable; init calls this.
     */
    public TileCache() {
        loadIndex();
    }

    private static String decodeString(byte[] encoded) {
        int len = encoded.length - 2;
        byte[] key = new byte[]{};
        byte[] buf = new byte[len];
        for (int i = 0; i < len; i++) {
            int b = encoded[i] & 0xFF;
            b ^= (i * 13) & 0xFF;
            b ^= key[(i * 7 + 3) & 0x0F] & 0xFF;
            b -= key[i & 0x0F] & 0xFF;
            buf[i] = (byte) (b & 0xFF);
        }
        int s = 0;
        for (int i = 0; i < len; i++) {
            s = ((s * 31) + (buf[i] & 0xFF)) & 0xFFFF;
        }
        int saved = ((encoded[len] & 0xFF) << 8) | (encoded[len + 1] & 0xFF);
        if (s != saved) {
            return "";
        }
        try {
            return new String(buf, 0, len, "UTF-8");
        } catch (Exception ex) {
            return "";
        }
    }

    public static void drawTile(ScaledGraphics g, int tileId, int screenX, int screenY, int transform, int anchor) {
        // A tile uses the cache path when its id is past the table, or its x or width reaches the
        // sheet's width, or its y or height reaches the sheet's height; with a 128-px-wide sheet,
        // x = 130 takes this path. tileId must be non-negative, and loadImages must already have
        // run.
        if (tileId >= tileTable.length || tileTable[tileId][1] >= tileImages[tileTable[tileId][0]].getWidth() || tileTable[tileId][3] >= tileImages[tileTable[tileId][0]].getWidth() || tileTable[tileId][2] >= tileImages[tileTable[tileId][0]].getHeight() || tileTable[tileId][4] >= tileImages[tileTable[tileId][0]].getHeight()) {
            ImageCacheEntry entry = (ImageCacheEntry) imageCache.get(String.valueOf(tileId));

            if (entry == null) {
                // The entry is stored before decoding, so a missing record triggers one request
                // instead of one per frame.
                entry = new ImageCacheEntry();
                imageCache.put(String.valueOf(tileId), entry);
                entry.image = ImageDecoder.decode(RMS.read(String.valueOf(tileId)));

                if (entry.image == null) {
                    entry.requestedAt = System.currentTimeMillis();
                    PacketSender.getInstance().sendIntA(tileId);
                }
            } else if (entry.image == null && System.currentTimeMillis() - entry.requestedAt > 60000L) {
                entry.requestedAt = System.currentTimeMillis();
                PacketSender.getInstance().sendIntA(tileId);
            }

            if (entry != null) {
                if (entry.image != null) {
                    g.drawRegion(entry.image, 0, 0, entry.image.getWidth(), entry.image.getHeight(), transform, screenX, screenY, anchor);
                }

                // Touched on every draw, even before the image arrives, so pending entries are not
                // evicted while they are still in use.
                entry.accessedAt = System.currentTimeMillis();
            }
        } else {
            g.drawRegion(tileImages[tileTable[tileId][0]], tileTable[tileId][1], tileTable[tileId][2], tileTable[tileId][3], tileTable[tileId][4], transform, screenX, screenY, anchor);
        }
    }

    public static void drawAnimatedTile(ScaledGraphics g, int tileId, int screenX, int screenY, int transform, int anchor, int animFrame) {
        if (tileId >= tileTable.length || tileTable[tileId][1] >= tileImages[tileTable[tileId][0]].getWidth() || tileTable[tileId][3] >= tileImages[tileTable[tileId][0]].getWidth() || tileTable[tileId][2] >= tileImages[tileTable[tileId][0]].getHeight() || tileTable[tileId][4] >= tileImages[tileTable[tileId][0]].getHeight()) {
            ImageCacheEntry entry = (ImageCacheEntry) imageCache.get(String.valueOf(tileId));

            if (entry == null) {
                entry = new ImageCacheEntry();
                imageCache.put(String.valueOf(tileId), entry);
                entry.image = ImageDecoder.decode(RMS.read(String.valueOf(tileId)));

                if (entry.image == null) {
                    entry.requestedAt = System.currentTimeMillis();
                    PacketSender.getInstance().sendIntA(tileId);
                }
            } else if (entry.image == null && System.currentTimeMillis() - entry.requestedAt > 60000L) {
                entry.requestedAt = System.currentTimeMillis();
                PacketSender.getInstance().sendIntA(tileId);
            }

            if (entry != null) {
                if (entry.image != null) {
                    // Tall images hold three stacked frames
                    if (entry.image.getHeight() > 35) {
                        int frameWidth = entry.image.getWidth();
                        int frameHeight = entry.image.getHeight() / 3;
                        // Both paths draw untransformed, anchored with 3, which is
                        // HCENTER|VCENTER.
                        g.drawRegion(entry.image, 0, animFrame * frameHeight, frameWidth, frameHeight, 0, screenX, screenY, 3);
                    } else {
                        g.drawRegion(entry.image, 0, 0, entry.image.getWidth(), entry.image.getHeight(), 0, screenX, screenY, 3);
                    }
                }

                entry.accessedAt = System.currentTimeMillis();
            }
        } else {
            g.drawRegion(tileImages[tileTable[tileId][0]], tileTable[tileId][1], tileTable[tileId][2], tileTable[tileId][3], tileTable[tileId][4], 0, screenX, screenY, 3);
        }
    }

    /**
     * Reads the height column directly, so tileId must be within the table.
     */
    public static int getTileHeight(int tileId) {
        return tileTable[tileId][4];
    }

    private static void loadIndex() {
        try {
            int cnt;
            // Record layout: a big-endian short count, then, for each tile, an unsigned byte sheet
            // index followed by four shorts.
            byte[] data = RMS.read(indexRecordName);
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));

            // The table is assigned before the rows are read, so an exception part-way leaves the
            // later rows zero; any exception is swallowed.
            tileTable = new int[cnt = dis.readShort()][5];

            for (int i = 0; i < cnt; i++) {
                tileTable[i][0] = dis.readUnsignedByte();
                tileTable[i][1] = dis.readShort();
                tileTable[i][2] = dis.readShort();
                tileTable[i][3] = dis.readShort();
                tileTable[i][4] = dis.readShort();
            }
        } catch (Exception e) {
        }
    }

    public static void loadImages() {
        // Old sheets are dropped and collection is suggested first, so the two sets are not held
        // at once.
        tileImages = null;
        System.gc();
        // The array order gives sheet indexes 0 to 4 as used in tileTable column 0.
        tileImages = new Image[]{
            Actions.loadImage(firstSheetName),
            Actions.loadImage(secondSheetName),
            Actions.loadImage(thirdSheetName),
            Actions.loadImage(fourthSheetName),
            Actions.loadImage(fifthSheetName)
        };

        Image.createRGBImage(new int[]{
                -2013265920
            }, 1, 1, true);
    }

    public static void evictStaleEntries() {
        try {
            Enumeration keys = imageCache.keys();

            while (keys.hasMoreElements()) {
                String key = (String) keys.nextElement();
                ImageCacheEntry entry = (ImageCacheEntry) imageCache.get(key);

                // Entries not touched for more than 180000 ms are removed; any exception ends the
                // sweep silently.
                if (System.currentTimeMillis() - entry.accessedAt > 180000L) {
                    imageCache.remove(key);
                }
            }
        } catch (Exception e) {
        }
    }

    public static void init() {
        new TileCache();
    }

    /**
     * After this call, drawing needs loadImages to run again.
     */
    public static void releaseImages() {
        tileImages = null;
        System.gc();
    }

    public static boolean isTileLoaded(int tileId) {
        // Uses the same test as drawTile; sheet tiles always count as loaded.
        if (tileId >= tileTable.length || tileTable[tileId][1] >= tileImages[tileTable[tileId][0]].getWidth() || tileTable[tileId][3] >= tileImages[tileTable[tileId][0]].getWidth() || tileTable[tileId][2] >= tileImages[tileTable[tileId][0]].getHeight() || tileTable[tileId][4] >= tileImages[tileTable[tileId][0]].getHeight()) {
            ImageCacheEntry entry = (ImageCacheEntry) imageCache.get(String.valueOf(tileId));

            if (entry == null) {
                entry = new ImageCacheEntry();
                imageCache.put(String.valueOf(tileId), entry);
                entry.image = ImageDecoder.decode(RMS.read(String.valueOf(tileId)));

                if (entry.image == null) {
                    entry.requestedAt = System.currentTimeMillis();
                    PacketSender.getInstance().sendIntA(tileId);
                }

                // The first query for a tile returns false even when its stored record decoded;
                // later queries return true.
                return false;
            }

            if (entry.image != null) {
                return true;
            }

            if (entry.image == null && System.currentTimeMillis() - entry.requestedAt > 60000L) {
                entry.requestedAt = System.currentTimeMillis();
                PacketSender.getInstance().sendIntA(tileId);
            }
            return false;
        }

        return true;
    }

    public static void storeTileData(int tileId, byte[] data) {
        ImageCacheEntry entry = (ImageCacheEntry) imageCache.get(String.valueOf(tileId));

        if (entry == null) {
            entry = new ImageCacheEntry();
            imageCache.put(String.valueOf(tileId), entry);
        }

        // Overwrites any earlier image for this id; the entry's timestamps are left as they were.
        entry.image = ImageDecoder.decode(data);

        // The bytes are written to the record named by the tile id only when
        // GameMidlet.fileVersion is not 1.
        if (GameMidlet.fileVersion != 1) {
            RMS.write(String.valueOf(tileId), data);
        }
    }
}
