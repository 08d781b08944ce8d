/*
 * Draws numbered tiles either from one of five sheet images, using rows of a tile table read from
 * RMS, or from a per-tile image cache keyed by the tile number as a decimal string. A tile takes
 * the cache path when its number lies past the table or its row reaches beyond its sheet's width
 * or height. The cache first tries the RMS record of the same name, then asks the server through
 * sendIntA, repeating at most once a minute while the image stays missing. storeTile fills entries
 * when image bytes arrive, and evictStaleEntries drops entries not drawn for three minutes.
 */
package game.core;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

public final class ImageCache2
{
    /**
     * Crop rectangle, set only by the five-argument constructor; each value is narrowed to short,
     * so inputs outside -32768..32767 wrap.
     */
    public short cropY;
    public short cropX;
    public short cropWidth;
    public short cropHeight;
    /**
     * One row per tile number: column 0 indexes tileImages, and columns 1 to 4 are passed as the
     * source x, y, width and height of drawRegion.
     */
    public static int[][] tileTable;
    /**
     * The five sheets, filled by loadTileImages and set to null by releaseImages; once tileTable
     * has rows, this must be loaded before any draw or readiness check, because the fit test reads
     * sheet sizes from it.
     */
    private static Image[] tileImages;
    private static String tileImagePath0;
    private static String tileImagePath1;
    private static String tileImagePath2;
    private static String tileImagePath3;
    private static String tileImagePath4;
    private static String tileTablePath;
    
    /**
     * Maps tile number strings to ImageEntry objects; lastUsed holds the time of the last server
     * request and createdAt the time of the last draw attempt, which drives eviction.
     */
    public static Hashtable entries;
    
    /**
     * Only stores the rectangle in the crop fields and touches no static state.
     */
    public ImageCache2(int n, int cropX, int cropY, int cropW, int cropH) {
        
        this.cropX = (short)cropX;
        this.cropY = (short)cropY;
        this.cropWidth = (short)cropW;
        this.cropHeight = (short)cropH;
        
    }
    
    /**
     * Re-reads the tile table from RMS each time; createDefault relies on this side effect.
     */
    public ImageCache2() {
    	loadTileTable();
    }
    // Draws from the tile atlas when the tile fits in it, else from the cached single image (requested from the server if missing).
    public static void drawTileFrame(Graphics2 painter, int n, int n2, int n3, int n4, int n5, int n6)
    {
        // Fit test: the tile is drawn from its sheet only if its number has a row and columns 1 to
        // 4 are each below the sheet's width or height. For example, against a 1x1 placeholder
        // sheet, a row with x = 10 fails because 10 >= 1, so the tile goes to the cache. While
        // tileTable is empty, every non-negative n takes the cache path.
        if (n >= ImageCache2.tileTable.length || ImageCache2.tileTable[n][1] >= ImageCache2.tileImages[ImageCache2.tileTable[n][0]].getWidth() || ImageCache2.tileTable[n][3] >= ImageCache2.tileImages[ImageCache2.tileTable[n][0]].getWidth() || ImageCache2.tileTable[n][2] >= ImageCache2.tileImages[ImageCache2.tileTable[n][0]].getHeight() || ImageCache2.tileTable[n][4] >= ImageCache2.tileImages[ImageCache2.tileTable[n][0]].getHeight())
        {
            ImageEntry imageEntry;
            // The entry is stored before decoding, so if RMS has no usable image, later calls find
            // an imageless entry and fall into the one-minute retry branch instead of requesting
            // again.
            if ((imageEntry = (ImageEntry)entries.get(String.valueOf(n))) == null)
            {
                entries.put(String.valueOf(n), imageEntry = new ImageEntry());
                if ((imageEntry.image = ImageDecoder.decode(RMS.readBytes(String.valueOf(n)))) == null)
                {
                    imageEntry.lastUsed = System.currentTimeMillis();
                    ServerPacketSender.getInstance().sendIntA(n);
                }
            }
            else if (imageEntry.image == null && System.currentTimeMillis() - imageEntry.lastUsed > 60000L)
            {
                imageEntry.lastUsed = System.currentTimeMillis();
                ServerPacketSender.getInstance().sendIntA(n);
            }
            if (imageEntry != null)
            {
                if (imageEntry.image != null)
                {
                    // Images taller than 35 pixels are treated as three frames stacked vertically,
                    // and n6 picks one of them. For example, a height of 90 gives frames 30 pixels
                    // high, and n6 = 2 draws source rows 60 to 89.
                    if (imageEntry.image.getHeight() > 35)
                    {
                        int width = imageEntry.image.getWidth();
                        int n7 = imageEntry.image.getHeight() / 3;
                        painter.drawRegion(imageEntry.image, 0, n6 * n7, width, n7, 0, n2, n3, 3);
                    }
                    else
                    {
                        painter.drawRegion(imageEntry.image, 0, 0, imageEntry.image.getWidth(), imageEntry.image.getHeight(), 0, n2, n3, 3);
                    }
                }
                // Refreshed even when the image is still missing, so a pending entry survives
                // eviction as long as it keeps being drawn.
                imageEntry.createdAt = System.currentTimeMillis();
            }
            
            return;
        }
        painter.drawRegion(ImageCache2.tileImages[ImageCache2.tileTable[n][0]], ImageCache2.tileTable[n][1], ImageCache2.tileTable[n][2], ImageCache2.tileTable[n][3], ImageCache2.tileTable[n][4], 0, n2, n3, 3);
    }
    
    /**
     * Returns column 4 of row n, the value also used as the source height; it does no bounds
     * check, so an n outside the table throws.
     */
    public static int getTileFlag(int n)
    {
        return ImageCache2.tileTable[n][4];
    }
    
    /**
     * Expected layout: a big-endian short row count, then for each row one unsigned byte and four
     * signed shorts (9 bytes). For example, 2 rows need 2 + 18 = 20 bytes. Any exception is
     * swallowed; if the stream ends mid-table, the new array keeps its declared length, and the
     * rows not yet read stay all zeros.
     */
    private static void loadTileTable()
    {
        try
        {
            final DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(RMS.readBytes(ImageCache2.tileTablePath)));
            ImageCache2.tileTable = new int[dataInputStream.readShort()][5];
            for (int i = 0; i < ImageCache2.tileTable.length; ++i)
            {
                ImageCache2.tileTable[i][0] = dataInputStream.readUnsignedByte();
                ImageCache2.tileTable[i][1] = dataInputStream.readShort();
                ImageCache2.tileTable[i][2] = dataInputStream.readShort();
                ImageCache2.tileTable[i][3] = dataInputStream.readShort();
                ImageCache2.tileTable[i][4] = dataInputStream.readShort();
            }
        }
        catch (Exception ex) {}
    }
    
    public static void loadTileImages()
    {
    	// Drops the old sheets and runs the collector before loading, so the previous images can
    	// be reclaimed before the new ones take memory.
    	ImageCache2.tileImages = null;
        System.gc();
        ImageCache2.tileImages = new Image[] { GameScreen.loadImage(ImageCache2.tileImagePath0), GameScreen.loadImage(ImageCache2.tileImagePath1), GameScreen.loadImage(ImageCache2.tileImagePath2), GameScreen.loadImage(ImageCache2.tileImagePath3), GameScreen.loadImage(ImageCache2.tileImagePath4) };
        // a sheet that cannot be loaded becomes a blank 1x1 placeholder: no tile fits in it,
        // so its tiles are taken from the single-image cache (or asked from the server)
        for (int i = 0; i < ImageCache2.tileImages.length; ++i) {
            if (ImageCache2.tileImages[i] == null) {
                ImageCache2.tileImages[i] = Image.createImage(1, 1);
            }
        }
        Image.createRGBImage(new int[] { -2013265920 }, 1, 1, true);
    }
    
    // Drops cached images not drawn for three minutes.
    public static void evictStaleEntries() {
        try {
            // Any exception ends the sweep silently, and the remaining entries wait for the next
            // call.
            final Enumeration keys = entries.keys();
            while (keys.hasMoreElements()) {
                final String s = (String)keys.nextElement();
                final ImageEntry imageEntry = (ImageEntry)entries.get(s);
                // The 180000 ms limit is measured from createdAt, the last draw attempt, not from
                // when the image arrived.
                if (System.currentTimeMillis() - imageEntry.createdAt > 180000L) {
                    entries.remove(s);
                }
            }
        }
        catch (Exception ex) {}
    }
    
    static {
    	// Runs first, so the paths are set before loadTileTable or loadTileImages can read them.
    	initEncodedStrings();
    	entries = new Hashtable();
    	tileTable = new int[0][]; // until the tile table is loaded every tile comes from the single-image cache
    }
    public static void createDefault() {
        new ImageCache2();
    }
    // Decodes an encoded string; the last two bytes hold a checksum, a mismatch yields "".
    private static String decodeString(final byte[] array) {
        if (array.length < 2) return "";
        final int n = array.length - 2;
        final byte[] array2 = new byte[n];
        final byte[] array3 = new byte[] {};
        if (array3.length == 0) return "";
        for (int i = 0; i < n; ++i) {
            array2[i] = (byte)((((array[i] & 0xFF) ^ i * 13 & 0xFF) ^ (array3[i * 7 + 3 & 0xF] & 0xFF)) - (array3[i & 0xF] & 0xFF) & 0xFF);
        }
        int n2 = 0;
        for (int j = 0; j < n; ++j) {
            n2 = (n2 * 31 + (array2[j] & 0xFF) & 0xFFFF);
        }
        if (n2 != (((array[n] & 0xFF) << 8) | (array[n + 1] & 0xFF))) {
            return "";
        }
        try {
            return new String(array2, 0, n, "UTF-8");
        }
        catch (Exception ex) {
            return "";
        }
    }
    
    
    /**
     * Fills the five sheet paths and the table's record name from the static initializer, before
     * entries is created.
     */
    private static void initEncodedStrings() {
    	ImageCache2.tileImagePath0 = decodeString(new byte[] {});
    	ImageCache2.tileImagePath1 = decodeString(new byte[] {});
    	
    	ImageCache2.tileImagePath2 = decodeString(new byte[] {});
    	ImageCache2.tileImagePath3 = decodeString(new byte[] {});
    	ImageCache2.tileImagePath4 = decodeString(new byte[] {});
    	ImageCache2.tileTablePath = decodeString(new byte[] {});
    	
    }
    /**
     * Works like drawTileFrame, but always draws the whole cached image with no frame slicing, and
     * passes the caller's transform n4 and anchor n5 instead of the fixed 0 and 3.
     */
    public static void drawTile(final Graphics2 painter, final int n, final int n2, final int n3, final int n4, final int n5)
    {
        if (n >= ImageCache2.tileTable.length || ImageCache2.tileTable[n][1] >= ImageCache2.tileImages[ImageCache2.tileTable[n][0]].getWidth() || ImageCache2.tileTable[n][3] >= ImageCache2.tileImages[ImageCache2.tileTable[n][0]].getWidth() || ImageCache2.tileTable[n][2] >= ImageCache2.tileImages[ImageCache2.tileTable[n][0]].getHeight() || ImageCache2.tileTable[n][4] >= ImageCache2.tileImages[ImageCache2.tileTable[n][0]].getHeight())
        {
            ImageEntry entry;
            if ((entry = (ImageEntry)entries.get(String.valueOf(n))) == null)
            {
            	entries.put(String.valueOf(n), entry = new ImageEntry());
                if ((entry.image = ImageDecoder.decode(RMS.readBytes(String.valueOf(n)))) == null)
                {
                    entry.lastUsed = System.currentTimeMillis();
                    ServerPacketSender.getInstance().sendIntA(n);
                }
            }
            else if (entry.image == null && System.currentTimeMillis() - entry.lastUsed > 60000L)
            {
                entry.lastUsed = System.currentTimeMillis();
                ServerPacketSender.getInstance().sendIntA(n);
            }
            if (entry != null)
            {
                if (entry.image != null)
                {
                    painter.drawRegion(entry.image, 0, 0, entry.image.getWidth(), entry.image.getHeight(), n4, n2, n3, n5);
                }
                entry.createdAt = System.currentTimeMillis();
            }
            
            return;
        }
        painter.drawRegion(ImageCache2.tileImages[ImageCache2.tileTable[n][0]], ImageCache2.tileTable[n][1], ImageCache2.tileTable[n][2], ImageCache2.tileTable[n][3], ImageCache2.tileTable[n][4], n4, n2, n3, n5);
    }
    

    /**
     * After this call, loadTileImages must run again before drawing or testing any tile that has a
     * table row.
     */
    public static void releaseImages()
    {
        ImageCache2.tileImages = null;
        System.gc();
    }
    
    // A newly created cache entry always reports false on this call.
    public static boolean isTileReady(final int n)
    {
        // A tile that fits its sheet reports true without touching the cache.
        if (n >= ImageCache2.tileTable.length || ImageCache2.tileTable[n][1] >= ImageCache2.tileImages[ImageCache2.tileTable[n][0]].getWidth() || ImageCache2.tileTable[n][3] >= ImageCache2.tileImages[ImageCache2.tileTable[n][0]].getWidth() || ImageCache2.tileTable[n][2] >= ImageCache2.tileImages[ImageCache2.tileTable[n][0]].getHeight() || ImageCache2.tileTable[n][4] >= ImageCache2.tileImages[ImageCache2.tileTable[n][0]].getHeight())
        {
            ImageEntry entry;
            if ((entry = (ImageEntry)entries.get(String.valueOf(n))) == null)
            {
            	entries.put(String.valueOf(n), entry = new ImageEntry());
                if ((entry.image = ImageDecoder.decode(RMS.readBytes(String.valueOf(n)))) == null)
                {
                    entry.lastUsed = System.currentTimeMillis();
                    ServerPacketSender.getInstance().sendIntA(n);
                }
                return false;
            }
            else
            {
                // Returns true without refreshing createdAt, so readiness checks alone do not keep
                // an entry from eviction.
                if (entry.image != null)
                {
                    return true;
                }
                if (entry.image == null && System.currentTimeMillis() - entry.lastUsed > 60000L)
                {
                    entry.lastUsed = System.currentTimeMillis();
                    ServerPacketSender.getInstance().sendIntA(n);
                }
                return false;
            }
        }
        return true;
    }
    
    /**
     * Replaces the entry's image, or creates the entry, without resetting lastUsed; if decoding
     * yields null, the entry stays imageless and the one-minute retry applies. The RMS write lets
     * a later lookup of the same tile decode it locally.
     */
    public static void storeTile(final int n, final byte[] array)
    {
        ImageEntry entry;
        if ((entry = (ImageEntry)entries.get(String.valueOf(n))) == null)
        {
        	entries.put(String.valueOf(n), entry = new ImageEntry());
        }
        entry.image = ImageDecoder.decode(array);
        if (GameMidlet.version != 1)
        {
            RMS.writeBytes(String.valueOf(n), array);
        }
    }
}
