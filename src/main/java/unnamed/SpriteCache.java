/*
 * Draws sprite frames from a set of preloaded atlas images, using a rectangle table read from
 * record storage, or else from per-frame images held in a Hashtable cache. A frame uses the cache
 * when its id lies past the table or its table values do not fit inside its atlas image. On a
 * cache miss the image is read from record storage first, and the client is asked to fetch it if
 * that fails, asking again after a minute. storeFrameData fills entries when data arrives, each
 * draw stamps its entry, and evictStaleEntries drops old entries. initialize and loadImages must
 * run before any frame is checked or drawn.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

public final class SpriteCache {

	/**
	 * Source rectangle, each value narrowed to short, so values above 32767 wrap.
	 */
	public short srcX;
	public short srcY;
	public short srcWidth;
	public short srcHeight;
	/**
	 * Indexed by frame id; filled by loadFrameTable and null until it runs.
	 */
	public static int frameRects[][];
	private static Image[] images;
	/**
	 * Fallback images keyed by String.valueOf(frameId), holding CachedImage entries with the
	 * decoded image, the last request time and the last draw time.
	 */
	public static Hashtable cache = new Hashtable();
	private static String frameTablePath, imagePath0, imagePath1, imagePath2, imagePath3, imagePath4;

	static {
		// The paths must be decoded before loadImages or loadFrameTable reads them.
		initStrings();
	}

	// Decodes an obfuscated string; returns "" when the trailing checksum does not match.
	private static String decodeString(byte[] encoded) {
		// The last two bytes hold the checksum, so only the first length bytes are payload.
		int length = encoded.length - 2;
		byte[] decoded = new byte[length];
		byte[] key = new byte[]{};

		for (int i = 0; i < length; ++i) {
			decoded[i] = (byte) (((encoded[i] & 255) ^ (i * 13 & 255) ^ (key[(i * 7 + 3) & 15] & 255)) - (key[i & 15] & 255) & 255);
		}

		int checksum = 0;

		for (int j = 0; j < length; ++j) {
			// Rolling hash that multiplies by 31, adds the byte and keeps the low 16 bits; e.g.
			// bytes 1 then 2 give 31*1+2 = 33.
			checksum = (checksum * 31 + (decoded[j] & 255)) & '\uffff';
		}

		// The stored checksum is big-endian, high byte first.
		int expected = ((encoded[length] & 255) << 8) | (encoded[length + 1] & 255);
		if (checksum != expected) {
			return "";
		} else {
			try {
				return new String(decoded, 0, length, "UTF-8");
			} catch (Exception e) {
				return "";
			}
		}
	}

	public SpriteCache(int id, int x, int y, int width, int height) {
		this.srcX = (short) x;
		this.srcY = (short) y;
		this.srcWidth = (short) width;
		this.srcHeight = (short) height;
	}

	public static int getFrameHeight(int frameId) {
		// Column 4 is the frame height; there is no bounds check, so the id must be below
		// frameRects.length.
		return frameRects[frameId][4];
	}

	public static void initialize() {
		// The instance exists only so its constructor loads the frame table into the static array.
		new SpriteCache();
	}

	public static void loadImages() {
		// Dropping the old array and collecting before allocating lets the previous images be
		// freed first, which lowers peak memory.
		images = null;
		System.gc();
		images = new Image[]{MainCanvas.loadImage(imagePath0), MainCanvas.loadImage(imagePath1), MainCanvas.loadImage(imagePath2), MainCanvas.loadImage(imagePath3), MainCanvas.loadImage(imagePath4)};
		Image.createRGBImage(new int[]{-2013265920}, 1, 1, true);
	}

	public static void releaseImages() {
		// isFrameReady and drawFrame index this array, so loadImages must run again before any
		// frame is checked or drawn.
		images = null;
		System.gc();
	}

	// Frames outside the atlas images are loaded on demand; false while the image is still missing.
	public static boolean isFrameReady(int frameId) {
		// Atlas case: all four table values must be below the atlas image's bounds; e.g. a width
		// of 40 on an image 32 wide sends the frame to the cache.
		if (frameId < frameRects.length && frameRects[frameId][1] < images[frameRects[frameId][0]].getWidth() && frameRects[frameId][3] < images[frameRects[frameId][0]].getWidth() && frameRects[frameId][2] < images[frameRects[frameId][0]].getHeight() && frameRects[frameId][4] < images[frameRects[frameId][0]].getHeight()) {
			return true;
		} else {
			CachedImage entry = (CachedImage) cache.get(String.valueOf(frameId));
			if (entry == null) {
				entry = new CachedImage();
				cache.put(String.valueOf(frameId), entry);
				// Bytes saved from an earlier download are tried before asking the network.
				entry.image = ImageDecoder.decode(RMS.read(String.valueOf(frameId)));
				if (entry.image == null) {
					// The request time is stored so later calls wait 60 seconds before asking
					// again.
					entry.lastUsed = System.currentTimeMillis();
					Client.getInstance().requestImage(frameId);
				}

				// A new entry reports false even when record storage supplied the image; the next
				// call returns true.
				return false;
			} else {
				if (entry.image != null) {
					return true;
				} else {
					// e.g. with a request at 0 s, a call at 30 s returns false without asking; a
					// call at 61 s sends a new request and restarts the wait.
					if (entry.image == null && System.currentTimeMillis() - entry.lastUsed > 60000L) {
						entry.lastUsed = System.currentTimeMillis();
						Client.getInstance().requestImage(frameId);
						return false;
					} else {
						return false;
					}
				}
			}
		}
	}

	public static void drawFrame(ScaledGraphics graphics, int frameId, int x, int y, int transform, int anchor, int row) {
		// Same test as isFrameReady, negated: true means the frame is drawn from the cache.
		if ((frameId >= frameRects.length || frameRects[frameId][1] >= images[frameRects[frameId][0]].getWidth() || frameRects[frameId][3] >= images[frameRects[frameId][0]].getWidth() || frameRects[frameId][2] >= images[frameRects[frameId][0]].getHeight() || frameRects[frameId][4] >= images[frameRects[frameId][0]].getHeight())) {
			CachedImage cached = (CachedImage) cache.get(String.valueOf(frameId));
			Object entry;
			if (cached == null) {

                entry = new CachedImage();
				cache.put(String.valueOf(frameId), entry);
				((CachedImage)entry).image = ImageDecoder.decode(RMS.read(String.valueOf(frameId)));
				if (((CachedImage)entry).image == null) {
					((CachedImage)entry).lastUsed = System.currentTimeMillis();
					Client.getInstance().requestImage(frameId);
				}
			} else {
			    entry = cached;
				if (cached.image == null && System.currentTimeMillis() - cached.lastUsed > 60000L) {
					cached.lastUsed = System.currentTimeMillis();
					Client.getInstance().requestImage(frameId);
				}
			}

			if (entry != null) {
				if (((CachedImage)entry).image != null) {
					// Tall images hold three stacked rows; draw only the requested one.
					if (((CachedImage)entry).image.getHeight() > 35) {
						int width = ((CachedImage)entry).image.getWidth();
						// e.g. an image 90 high gives rowHeight 30, so row 2 draws source y 60 to
						// 90; row must be 0, 1 or 2 to stay inside.
						int rowHeight = ((CachedImage)entry).image.getHeight() / 3;
						graphics.drawRegion(((CachedImage)entry).image, 0, row * rowHeight, width, rowHeight, 0, x, y, 3);
					} else {
						graphics.drawRegion(((CachedImage)entry).image, 0, 0, ((CachedImage)entry).image.getWidth(), ((CachedImage)entry).image.getHeight(), 0, x, y, 3);
					}
				}
				((CachedImage)entry).createdAt = System.currentTimeMillis();
			}
		} else {
			// Draws from the atlas with the table's x, y, width and height as the source region,
			// centred on x, y by anchor 3.
			graphics.drawRegion(images[frameRects[frameId][0]], frameRects[frameId][1], frameRects[frameId][2],frameRects[frameId][3], frameRects[frameId][4], 0, x, y, 3);
		}
	}

	/**
	 * Like drawFrame, but draws the whole cached image with no row split and passes the caller's
	 * transform and anchor through.
	 */
	public static void drawFrameRow(ScaledGraphics graphics, int frameId, int x, int y, int transform, int anchor) {
		if ((frameId >= frameRects.length || frameRects[frameId][1] >= images[frameRects[frameId][0]].getWidth() || frameRects[frameId][3] >= images[frameRects[frameId][0]].getWidth() || frameRects[frameId][2] >= images[frameRects[frameId][0]].getHeight() || frameRects[frameId][4] >= images[frameRects[frameId][0]].getHeight())) {
			CachedImage cached = (CachedImage) cache.get(String.valueOf(frameId));
			Object entry;
			if (cached == null) {

                entry = new CachedImage();
				cache.put(String.valueOf(frameId), entry);
				((CachedImage)entry).image = ImageDecoder.decode(RMS.read(String.valueOf(frameId)));
				if (((CachedImage)entry).image == null) {
					((CachedImage)entry).lastUsed = System.currentTimeMillis();
					Client.getInstance().requestImage(frameId);
				}
			} else {
			    entry = cached;
				if (cached.image == null && System.currentTimeMillis() - cached.lastUsed > 60000L) {
					cached.lastUsed = System.currentTimeMillis();
					Client.getInstance().requestImage(frameId);
				}
			}

			// createdAt is stamped on each draw, even while the image is still missing, so
			// evictStaleEntries keeps entries that are still in use.
			if (entry != null) {
				if (((CachedImage)entry).image != null) {
					graphics.drawRegion(((CachedImage)entry).image, 0, 0, ((CachedImage)entry).image.getWidth(), ((CachedImage)entry).image.getHeight(), transform, x, y, anchor);
				}
				((CachedImage)entry).createdAt = System.currentTimeMillis();
			}
		} else {
			graphics.drawRegion(images[frameRects[frameId][0]], frameRects[frameId][1], frameRects[frameId][2],frameRects[frameId][3], frameRects[frameId][4], transform, x, y, anchor);
		}
	}

	/**
	 * Creates or reuses the entry and replaces its image, so once the data decodes no further
	 * requests are sent for this frame.
	 */
	public static void storeFrameData(int frameId, byte[] data) {
		CachedImage entry = (CachedImage) cache.get(String.valueOf(frameId));
		if (entry == null) {
			entry = new CachedImage();
			cache.put(String.valueOf(frameId), entry);
		}

		entry.image = ImageDecoder.decode(data);
		// The bytes are saved under the frame id, where a later cache miss reads them, except when
		// GameMidlet.version is 1.
		if (GameMidlet.version != 1) {
			RMS.write(String.valueOf(frameId), data);
		}

	}

	// Drops cached images not drawn for three minutes.
	public static void evictStaleEntries() {
		try {
			Enumeration keys = cache.keys();

			while (keys.hasMoreElements()) {
				String key = (String) keys.nextElement();
				CachedImage entry = (CachedImage) cache.get(key);
				// Age counts from the last draw stamp, not from when the image arrived.
				if (System.currentTimeMillis() - entry.createdAt > 180000L) {
					cache.remove(key);
				}
			}
		} catch (Exception e) {
		}

	}

	public SpriteCache() {
		this.loadFrameTable();
	}

	// Table entries: image index, then x, y, width and height within that image.
	private static void loadFrameTable() {
		try {
			DataInputStream stream = new DataInputStream(new ByteArrayInputStream(RMS.read(frameTablePath)));
			// Each record is 9 bytes: one unsigned byte, then four signed shorts; on a read error
			// the rows already read are kept and the rest stay zero.
			int count = stream.readShort();
			frameRects = new int[count][5];

			for (int i = 0; i < count; ++i) {
				frameRects[i][0] = stream.readUnsignedByte();
				frameRects[i][1] = stream.readShort();
				frameRects[i][2] = stream.readShort();
				frameRects[i][3] = stream.readShort();
				frameRects[i][4] = stream.readShort();
			}
		} catch (Exception e) {
		}

	}

    private static void initStrings() {
        byte[] imagePath0Bytes = new byte[]{};
        // Each path becomes an empty string if its checksum fails.
        imagePath0 = decodeString(imagePath0Bytes);
        byte[] imagePath1Bytes = new byte[]{};
        imagePath1 = decodeString(imagePath1Bytes);
        byte[] imagePath2Bytes = new byte[]{};
        imagePath2 = decodeString(imagePath2Bytes);
        byte[] imagePath3Bytes = new byte[]{};
        imagePath3 = decodeString(imagePath3Bytes);
        byte[] imagePath4Bytes = new byte[]{};
        imagePath4 = decodeString(imagePath4Bytes);
        byte[] frameTablePathBytes = new byte[]{};
        frameTablePath = decodeString(frameTablePathBytes);
    }
}
