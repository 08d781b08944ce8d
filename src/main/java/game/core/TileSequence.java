/*
 * Builds and plays a tile animation from a binary block held in ImageCache.fallbackCache under the
 * decimal string of cacheKey; when no block exists yet, it stores an empty placeholder and asks
 * the server for the data. fetchData hands any bytes it finds to loadData, which parses sprite
 * rectangles, groups of tile entries, a frame list and, with hasTables, the -1 separated table
 * sections. advanceFrame moves currentFrame through animFrames according to playMode, and the draw
 * methods render one group's entries, clipping each to the image from ImageCache.loadImage.
 * Drawing goes through isReady, which retries fetchData on every call until loaded becomes true.
 */
package game.core;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

public final class TileSequence {

    /**
     * Four slots, of which loadData fills only 0, 1 and 3 from the stream; slot 2 stays null.
     */
    private byte[][] initStateIds;
    /**
     * Used as the fallbackCache key (as a decimal string), as the image key for loadImage, and as
     * the value sent in the server request.
     */
    public short cacheKey;
    private boolean hasTables;
    /**
     * Selects the advanceFrame branch, 0 to 3; set by the timed constructor or setMode.
     */
    private byte playMode;
    public long startTime;
    /**
     * In mode 2 this is an absolute deadline in milliseconds, because the timed constructor adds
     * the current time to it.
     */
    public long timeout;
    /**
     * Pause length in milliseconds for mode 3; zero or below disables pausing.
     */
    public int duration;
    private byte[] tilePixels;
    /**
     * Scratch vectors that collect frame-list sections 2 to 8 as strings; they are emptied once
     * converted into the byte tables.
     */
    private SyncVector tileWidths;
    private SyncVector tileHeights;
    private SyncVector tileCropsX;
    private SyncVector tileCropsY;
    private SyncVector tileSection6;
    private SyncVector tileSection7;
    private SyncVector tileSection8;
    /**
     * Set when a sequence wraps (modes 0 and 1) or its deadline passes (mode 2); nothing in this
     * class clears it.
     */
    public boolean objectFlag;
    public boolean extraFlag;
    /**
     * One KeyValueList per group: keys hold entries of type 0, values hold all other types.
     */
    public SyncVector groups = new SyncVector();
    /**
     * Index into animFrames, incremented before each read.
     */
    private byte spriteIndex;
    private boolean pauseFlag;
    /**
     * Absolute time in milliseconds at which the current pause ends.
     */
    private long pauseTimer;
    /**
     * Limits the isReady diagnostic to once every 1500 ms.
     */
    private long lastReadyCheck;
    /**
     * Set by loadData once the three state arrays are read; while false, isReady and ensureLoaded
     * keep retrying fetchData.
     */
    public boolean loaded;
    /**
     * Source rectangles, indexed by TileEntry.tileIndex.
     */
    private ImageCache2[] sprites;
    /**
     * Each entry is a short narrowed to a byte; it holds group indices and, with hasTables, the
     * header and table sections.
     */
    public byte[] animFrames;
    /**
     * Index of the group that drawCurrentFrame and drawAltFrame render.
     */
    private byte currentFrame;
    /**
     * Filled only when hasTables, from positions 0, 2 and 3 of the frame list.
     */
    public byte framesCount;
    public byte animSpeed;
    public byte animRange;
    public byte[] widthTable;
    public byte[] heightTable;
    public byte[] cropXTable;
    public byte[] cropYTable;
    public byte[] section6Table;
    public byte[] section7Table;
    public byte[] section8Table;

    private static String s_ctorPrefix;
    private static String s_ctorSuffix;
    private static String s_missing;
    private static String s_cacheSize;
    private static String s_cacheHit;
    private static String s_bytesSuffix;
    private static String s_created;
    private static String s_createdSuffix;
    private static String s_loading;
    private static String s_skipped;
    private static String s_skippedSuffix;
    private static String s_error;
    private static String s_errorSuffix;
    private static String s_loaded;
    private static String s_loadedSuffix;
    private static String s_loadedMid;
    private static String s_frameCount;
    private static String s_failed;
    private static String s_notReady;
    private static String s_notReadySuffix;
    private static String s_notReadyEnd;

    static {
        s_ctorPrefix = decodeString(new byte[]{});
        s_ctorSuffix = decodeString(new byte[]{});
        s_missing    = decodeString(new byte[]{});
        s_cacheSize  = decodeString(new byte[]{});
        s_cacheHit   = decodeString(new byte[]{});
        s_bytesSuffix= decodeString(new byte[]{});
        s_created    = decodeString(new byte[]{});
        s_createdSuffix = decodeString(new byte[]{});
        s_loading    = decodeString(new byte[]{});
        s_skipped    = decodeString(new byte[]{});
        s_skippedSuffix = decodeString(new byte[]{});
        s_error      = decodeString(new byte[]{});
        s_errorSuffix= decodeString(new byte[]{});
        s_loaded     = decodeString(new byte[]{});
        s_loadedSuffix = decodeString(new byte[]{});
        s_loadedMid  = decodeString(new byte[]{});
        s_frameCount = decodeString(new byte[]{});
        s_failed = decodeString(new byte[]{});
        s_notReady = decodeString(new byte[]{7, 74, 40, 108, 56, 50, -29, 22, 74, 106, 97, -19, 0, 102, -62, -57, -52, 89, -44, -76, 58, -108, -74, 105, -1, 116, -57, -96, 121});
        s_notReadySuffix = decodeString(new byte[]{});
        s_notReadyEnd = decodeString(new byte[]{});
        new SyncVector();
    }

    /**
     * Leaves cacheKey at 0 and starts no fetch; the first isReady call fetches for key 0.
     */
    public TileSequence() {
        new SyncVector();
        initStateIds = new byte[4][];
        new SyncVector();
        cacheKey = 0;
        playMode = 0;
        tilePixels = new byte[4];
        extraFlag = false;
        tileWidths = new SyncVector();
        tileHeights = new SyncVector();
        tileCropsX = new SyncVector();
        tileCropsY = new SyncVector();
        tileSection6 = new SyncVector();
        tileSection7 = new SyncVector();
        tileSection8 = new SyncVector();
        new SyncVector();
    }

    public TileSequence(short cacheKey, boolean hasTables) {
        new SyncVector();
        initStateIds = new byte[4][];
        new SyncVector();
        this.cacheKey = 0;
        playMode = 0;
        tilePixels = new byte[4];
        extraFlag = false;
        tileWidths = new SyncVector();
        tileHeights = new SyncVector();
        tileCropsX = new SyncVector();
        tileCropsY = new SyncVector();
        tileSection6 = new SyncVector();
        tileSection7 = new SyncVector();
        tileSection8 = new SyncVector();
        new SyncVector();

        this.cacheKey = cacheKey;
        // hasTables must be set before fetchData, because loadData reads it while parsing the
        // frame list.
        this.hasTables = hasTables;
        StringBuilder dbg = new StringBuilder(s_ctorPrefix).append(this.cacheKey).append(s_ctorSuffix).append(this.hasTables);
        // Loads at once if the block is already cached; otherwise it sends the request and leaves
        // loaded false.
        fetchData((byte[]) null);
    }

    /**
     * hasTables stays false here, so no tables are parsed for sequences built this way.
     */
    public TileSequence(short cacheKey, long timeout, int duration, boolean extraFlag) {
        new SyncVector();
        initStateIds = new byte[4][];
        new SyncVector();
        this.cacheKey = 0;
        playMode = 0;
        tilePixels = new byte[4];
        this.extraFlag = false;
        tileWidths = new SyncVector();
        tileHeights = new SyncVector();
        tileCropsX = new SyncVector();
        tileCropsY = new SyncVector();
        tileSection6 = new SyncVector();
        tileSection7 = new SyncVector();
        tileSection8 = new SyncVector();
        new SyncVector();

        this.cacheKey = cacheKey;
        this.timeout = timeout;
        this.duration = duration;
        this.extraFlag = extraFlag;
        fetchData((byte[]) null);

        // A timeout of -1 gives mode 3 (loop with pauses) and 0 gives mode 1 (loop, flag on each
        // wrap); any other value gives mode 2 with deadline now plus timeout, so 5000 at time 1000
        // becomes 6000.
        if (timeout == -1L) {
            playMode = 3;
        } else if (timeout == 0L) {
            playMode = 1;
        } else {
            this.timeout += System.currentTimeMillis();
            playMode = 2;
        }
    }

    private void loadData(byte[] data) {
        // A null array parses nothing and leaves the previous state untouched.
        if (data == null) return;
        DataInputStream dis = null;
        try {
            // Clears earlier results so that a reload replaces groups instead of appending to
            // them.
            groups.removeAllElements();
            sprites = null;

            dis = new DataInputStream(new ByteArrayInputStream(data));

            // The count is a signed byte; a negative value throws on array creation, which goes to
            // the outer catch with loaded still false.
            int imgCount = dis.readByte();
            sprites = new ImageCache2[imgCount];
            for (int i = 0; i < imgCount; i++) {
                // Reads five unsigned bytes per sprite, in the order the ImageCache2 constructor
                // takes them.
                sprites[i] = new ImageCache2(
                        dis.readUnsignedByte(),
                        dis.readUnsignedByte(),
                        dis.readUnsignedByte(),
                        dis.readUnsignedByte(),
                        dis.readUnsignedByte());
            }

            int groupCount = dis.readShort();
            for (int i = 0; i < groupCount; i++) {
                // Each entry is two shorts and a byte for the constructor, then a hasSprite byte
                // and a type byte.
                int entryCount = dis.readByte();
                SyncVector tilesA = new SyncVector();
                SyncVector tilesB = new SyncVector();
                for (int j = 0; j < entryCount; j++) {
                    TileEntry te = new TileEntry(
                            dis.readShort(), dis.readShort(), dis.readByte());
                    te.hasSprite = dis.readByte();
                    te.type = dis.readByte();
                    if (te.type == 0) tilesA.addElement(te);
                    else tilesB.addElement(te);
                }
                groups.addElement(new KeyValueList(tilesA, tilesB));
            }

            // An unsigned byte, so the frame list holds 0 to 255 entries.
            int animLen = dis.readUnsignedByte();
            animFrames = new byte[animLen];
            // sections of the frame list are separated by -1
            int infiniteCount = 0;
            // The separator counter sends sections 2 to 8 to the seven scratch vectors, and
            // sections 0 and 1 feed none of them. For 3,0,5,2,-1,7,-1,8,9,-1 the counter reaches 2
            // after the second -1, so 8 and 9 go to tileWidths.
            for (int i = 0; i < animLen; i++) {
                animFrames[i] = (byte) dis.readShort();
                if (hasTables) {
                    if (infiniteCount == 2 && animFrames[i] != -1) tileWidths.addElement(String.valueOf((int) animFrames[i]));
                    if (infiniteCount == 3 && animFrames[i] != -1) tileHeights.addElement(String.valueOf((int) animFrames[i]));
                    if (infiniteCount == 4 && animFrames[i] != -1) tileCropsX.addElement(String.valueOf((int) animFrames[i]));
                    if (infiniteCount == 5 && animFrames[i] != -1) tileCropsY.addElement(String.valueOf((int) animFrames[i]));
                    if (infiniteCount == 6 && animFrames[i] != -1) tileSection6.addElement(String.valueOf((int) animFrames[i]));
                    if (infiniteCount == 7 && animFrames[i] != -1) tileSection7.addElement(String.valueOf((int) animFrames[i]));
                    if (infiniteCount == 8 && animFrames[i] != -1) tileSection8.addElement(String.valueOf((int) animFrames[i]));
                    if (animFrames[i] == -1) infiniteCount++;
                }
            }

            if (hasTables) {
                // An empty frame list makes this read throw, so parsing ends in the outer catch.
                framesCount = animFrames[0];
                animSpeed = animFrames[2];
                animRange = animFrames[3];

                widthTable = toByteArray(tileWidths);
                heightTable = toByteArray(tileHeights);
                cropXTable = toByteArray(tileCropsX);
                cropYTable = toByteArray(tileCropsY);
                section6Table = toByteArray(tileSection6);
                section7Table = toByteArray(tileSection7);
                // Sections 7 and 8 may be absent; they then become zeroed arrays of framesCount
                // length.
                if (section7Table == null || section7Table.length == 0) section7Table = new byte[framesCount];
                section8Table = toByteArray(tileSection8);
                if (section8Table == null || section8Table.length == 0) section8Table = new byte[framesCount];

                // Emptied so that a later loadData does not add to the old values.
                tileWidths.removeAllElements();
                tileHeights.removeAllElements();
                tileCropsX.removeAllElements();
                tileCropsY.removeAllElements();
                tileSection6.removeAllElements();
                tileSection7.removeAllElements();
                tileSection8.removeAllElements();
            }

            // One byte is skipped before the three length-prefixed state arrays.
            dis.readByte();
            int mLen = dis.readByte();
            initStateIds[0] = new byte[mLen];
            for (int i = 0; i < mLen; i++) initStateIds[0][i] = dis.readByte();
            mLen = dis.readByte();
            initStateIds[1] = new byte[mLen];
            for (int i = 0; i < mLen; i++) initStateIds[1][i] = dis.readByte();
            mLen = dis.readByte();
            initStateIds[3] = new byte[mLen];
            for (int i = 0; i < mLen; i++) initStateIds[3][i] = dis.readByte();
            // Set before the trailing bytes are read, so a stream that ends early still leaves the
            // sequence marked loaded.
            loaded = true;
            try {
                // Provisional values: an array length of 10 gives 3. They survive only if the
                // reads below fail, since those reads overwrite them.
                tilePixels[0] = (byte) (initStateIds[0].length - 7);
                tilePixels[1] = (byte) (initStateIds[1].length - 7);
                tilePixels[2] = (byte) (initStateIds[3].length - 7);
                tilePixels[3] = (byte) (initStateIds[3].length - 7);
            } catch (Exception ignore) {}
            tilePixels[0] = dis.readByte();
            tilePixels[1] = dis.readByte();
            tilePixels[2] = dis.readByte();
            // Slot 3 always copies slot 2 from the stream.
            tilePixels[3] = tilePixels[2];
            StringBuilder dbg = new StringBuilder(s_loaded).append(cacheKey)
                    .append(s_loadedSuffix).append(loaded)
                    .append(s_loadedMid).append(groups.size())
                    .append(s_frameCount).append(animFrames != null ? animFrames.length : 0);
        } catch (Exception ex) {
            StringBuilder dbg = new StringBuilder(s_failed).append(cacheKey)
                    .append(s_errorSuffix).append(ex.getMessage());
        } finally {
            // The close has its own catch, because dis is still null if the failure came before
            // the stream was created.
            try { dis.close(); } catch (Exception ig) {}
        }
    }

    /**
     * Does nothing once loaded; otherwise it reads the cached block size for the message and
     * retries fetchData.
     */
    public void ensureLoaded() {
        if (loaded == true) return;
        DataBlock cached = (DataBlock) ImageCache.fallbackCache.get(cacheKey + "");
        int bytes = (cached != null && cached.data != null) ? cached.data.length : -1;
        StringBuilder dbg = new StringBuilder(s_missing).append(cacheKey)
                .append(s_cacheSize).append(bytes);
        fetchData((byte[]) null);
    }

    private void updatePause(boolean pause) {
        // With duration 800 at time 10000, the pause ends at 10800; a duration of zero or below
        // only clears the flag.
        if (duration > 0) {
            pauseFlag = pause;
            if (pauseFlag) pauseTimer = System.currentTimeMillis() + (long) duration;
        } else pauseFlag = false;
    }

    /**
     * Without groups this returns at once. Exceptions are swallowed, so an empty frame list leaves
     * currentFrame unchanged.
     */
    public final void advanceFrame() {
        if (groups.size() <= 0) return;
        try {
            // While paused, calls return until the timer passes; the call that ends the pause
            // still does not advance, so playback resumes on the next call.
            if (pauseFlag) {
                if (pauseTimer - System.currentTimeMillis() >= 0L) return;
                updatePause(false);
                return;
            }
            switch (playMode) {
                // Modes 0 and 1 behave the same: wrap to index 0 and set objectFlag.
                case 0:
                    spriteIndex++;
                    if (spriteIndex >= animFrames.length) {
                        objectFlag = true;
                        spriteIndex = 0;
                    }
                    currentFrame = animFrames[spriteIndex];
                    break;
                case 1:
                    spriteIndex++;
                    if (spriteIndex >= animFrames.length) {
                        spriteIndex = 0;
                        objectFlag = true;
                    }
                    currentFrame = animFrames[spriteIndex];
                    break;
                // Mode 2 loops without end and sets objectFlag on any call after the deadline has
                // passed.
                case 2:
                    spriteIndex++;
                    if (timeout - System.currentTimeMillis() < 0L) objectFlag = true;
                    if (spriteIndex >= animFrames.length) spriteIndex = 0;
                    currentFrame = animFrames[spriteIndex];
                    break;
                // Mode 3 wraps and then pauses for duration; drawing is skipped while the pause
                // lasts.
                case 3:
                    spriteIndex++;
                    if (spriteIndex >= animFrames.length) {
                        spriteIndex = 0;
                        updatePause(true);
                    }
                    currentFrame = animFrames[spriteIndex];
                    break;
            }
        } catch (Exception ignore) {}
    }

    /**
     * Draws the key entries (type 0) of group currentFrame; it draws nothing until loaded or while
     * paused.
     */
    public final void drawCurrentFrame(Graphics2 g, int x, int y) {
        try {
            if (!isReady()) return;
            if (pauseFlag) return;
            if (currentFrame >= groups.size()) return;
            KeyValueList frame = (KeyValueList) groups.elementAt(currentFrame);
            SyncVector list = frame.keys;
            for (int i = 0; i < list.size(); i++) {
                TileEntry te = (TileEntry) list.elementAt(i);
                ImageCache2 sp = sprites[te.tileIndex];
                // Looked up for each entry; an entry whose image is not available is skipped, not
                // drawn.
                CachedImage info = ImageCache.loadImage(cacheKey);
                if (info == null || info.image == null) continue;
                short dx = te.offsetX;
                int bw = sp.cropWidth;
                int bh = sp.cropHeight;
                short sx = sp.cropX;
                short sy = sp.cropY;
                // A source origin past the image edge resets to 0, and the size is trimmed to the
                // edge. With image width 100, cropX 80 and cropWidth 40, bw becomes 20.
                if (sx > info.image.getWidth()) sx = 0;
                if (sy > info.image.getHeight()) sy = 0;
                if (sx + bw > info.image.getWidth()) bw = info.image.getWidth() - sx;
                if (sy + bh > info.image.getHeight()) bh = info.image.getHeight() - sy;
                int mirror = 0;
                // hasSprite equal to 1 passes transform value 2 to drawRegion; any other value
                // passes 0.
                if (te.hasSprite == 1) mirror = 2;
                g.drawRegion(info.image, sx, sy, bw, bh, mirror, x + dx,
                        y + te.offsetY, 0);
            }
        } catch (Exception ignore) {}
    }

    /**
     * Parses the decimal strings back into bytes; the strings came from byte values, so they fit.
     */
    private static byte[] toByteArray(SyncVector v) {
        byte[] data = new byte[v.size()];
        for (int i = 0; i < data.length; i++)
            data[i] = Byte.parseByte((String) v.elementAt(i));
        return data;
    }

    /**
     * The fetch runs on every call that is not yet loaded, and the call returns false even if that
     * fetch succeeds, so drawing starts on the next call.
     */
    private boolean isReady() {
        if (loaded) return true;
        long now = System.currentTimeMillis();
        if (now - lastReadyCheck > 1500L) {
            lastReadyCheck = now;
            DataBlock cached = (DataBlock) ImageCache.fallbackCache.get(cacheKey + "");
            StringBuilder dbg = new StringBuilder(s_notReady).append(cacheKey)
                    .append(s_notReadySuffix).append(cached != null)
                    .append(s_notReadyEnd).append(cached != null && cached.data != null ? cached.data.length : -1);
        }
        fetchData((byte[]) null);
        return false;
    }

    /**
     * The incoming argument is replaced only when the cached block holds data.
     */
    private void fetchData(byte[] data) {
        try {
            DataBlock cached = (DataBlock) ImageCache.fallbackCache.get(cacheKey + "");
            if (cached != null && cached.data != null) {
                data = cached.data;
                StringBuilder dbg = new StringBuilder(s_cacheHit).append(cacheKey)
                        .append(s_bytesSuffix).append(data.length);
            }
            // An empty block is stored first so that later calls find it and do not send the
            // server request again; the request goes out only once per key.
            if (cached == null) {
                cached = new DataBlock();
                ImageCache.fallbackCache.put(cacheKey + "", cached);
                StringBuilder dbg = new StringBuilder(s_created).append(cacheKey)
                        .append(s_createdSuffix);
                ServerPacketSender.getInstance().sendShortI(cacheKey);
                System.currentTimeMillis();
            }
            // A missing or empty array skips parsing, so a placeholder block keeps loaded false
            // until its data arrives.
            if (data != null && data.length > 0) {
                StringBuilder dbg = new StringBuilder(s_loading).append(cacheKey)
                        .append(s_bytesSuffix).append(data.length);
                loadData(data);
            } else {
                StringBuilder dbg = new StringBuilder(s_skipped).append(cacheKey)
                        .append(s_skippedSuffix).append(cached != null);
            }
        } catch (Exception ex) {
            StringBuilder dbg = new StringBuilder(s_error).append(cacheKey)
                    .append(s_errorSuffix).append(ex.getMessage());
        }
    }

    /**
     * Like drawCurrentFrame but for any group index and ignoring the pause. With transform 2 or 6
     * it swaps transform values 0 and 2 and mirrors the x offset.
     */
    public final void drawGroup(Graphics2 g, int dx, int dy, int groupIdx, int transform) {
        if (!isReady() || groupIdx >= groups.size()) return;
        KeyValueList frame = (KeyValueList) groups.elementAt(groupIdx);
        try {
            SyncVector list = frame.keys;
            for (int i = 0; i < list.size(); i++) {
                TileEntry te = (TileEntry) list.elementAt(i);
                ImageCache2 sp = sprites[te.tileIndex];
                CachedImage info = ImageCache.loadImage(cacheKey);
                if (info == null || info.image == null) continue;
                int relX = te.offsetX;
                int bw = sp.cropWidth;
                int bh = sp.cropHeight;
                short sx = sp.cropX;
                short sy = sp.cropY;
                int imgW = info.image.getWidth();
                int imgH = info.image.getHeight();
                if (sx > imgW) sx = 0;
                if (sy > imgH) sy = 0;
                if (sx + bw > imgW) bw = imgW - sx;
                if (sy + bh > imgH) bh = imgH - sy;
                int t = 0;
                if (te.hasSprite == 1) t = 2;
                if (transform == 2 || transform == 6) {
                    if (t == 2) t = 0; else t = 2;
                    // The entry is mirrored around dx: offsetX 5 with bw 20 becomes -25, so the
                    // region spans dx-25 to dx-5.
                    relX = -(relX + bw);
                }
                g.drawRegion(info.image, sx, sy, bw, bh, t, dx + relX,
                        dy + te.offsetY, 0);
            }
        } catch (Exception ignore) {}
    }

    /**
     * Same as drawGroup but iterates the values list, which holds entries whose type is not 0.
     */
    public final void drawGroupFlipped(Graphics2 g, int dx, int dy, int groupIdx, int transform) {
        if (!isReady() || groupIdx >= groups.size()) return;
        KeyValueList frame = (KeyValueList) groups.elementAt(groupIdx);
        try {
            SyncVector list = frame.values;
            for (int i = 0; i < list.size(); i++) {
                TileEntry te = (TileEntry) list.elementAt(i);
                ImageCache2 sp = sprites[te.tileIndex];
                CachedImage info = ImageCache.loadImage(cacheKey);
                if (info == null || info.image == null) continue;
                int relX = te.offsetX;
                int bw = sp.cropWidth;
                int bh = sp.cropHeight;
                short sx = sp.cropX;
                short sy = sp.cropY;
                int imgW = info.image.getWidth();
                int imgH = info.image.getHeight();
                if (sx > imgW) sx = 0;
                if (sy > imgH) sy = 0;
                if (sx + bw > imgW) bw = imgW - sx;
                if (sy + bh > imgH) bh = imgH - sy;
                int t = 0;
                if (te.hasSprite == 1) t = 2;
                if (transform == 2 || transform == 6) {
                    if (t == 2) t = 0; else t = 2;
                    relX = -(relX + bw);
                }
                g.drawRegion(info.image, sx, sy, bw, bh, t, dx + relX,
                        dy + te.offsetY, 0);
            }
        } catch (Exception ignore) {}
    }

    /**
     * Counterpart of drawCurrentFrame that draws the values list of group currentFrame.
     */
    public final void drawAltFrame(Graphics2 g, int x, int y) {
        try {
            if (!isReady()) return;
            if (pauseFlag) return;
            if (currentFrame >= groups.size()) return;
            KeyValueList frame = (KeyValueList) groups.elementAt(currentFrame);
            SyncVector list = frame.values;
            for (int i = 0; i < list.size(); i++) {
                TileEntry te = (TileEntry) list.elementAt(i);
                ImageCache2 sp = sprites[te.tileIndex];
                CachedImage info = ImageCache.loadImage(cacheKey);
                if (info == null || info.image == null) continue;
                short dx = te.offsetX;
                int bw = sp.cropWidth;
                int bh = sp.cropHeight;
                short sx = sp.cropX;
                short sy = sp.cropY;
                if (sx > info.image.getWidth()) sx = 0;
                if (sy > info.image.getHeight()) sy = 0;
                if (sx + bw > info.image.getWidth()) bw = info.image.getWidth() - sx;
                if (sy + bh > info.image.getHeight()) bh = info.image.getHeight() - sy;
                int mirror = 0;
                if (te.hasSprite == 1) mirror = 2;
                g.drawRegion(info.image, sx, sy, bw, bh, mirror, x + dx,
                        y + te.offsetY, 0);
            }
        } catch (Exception ignore) {}
    }

    /**
     * Uses the same mapping as the timed constructor but leaves timeout unchanged, so mode 2
     * reuses any deadline already stored.
     */
    public final void setMode(long l) {
        if (l == -1L) {
            playMode = 3;
        } else {
            if (l == 0) {
                playMode = 1;
            } else {
                playMode = 2;
            }
        }
    }

    /**
     * The last two bytes hold a big-endian 16-bit checksum of the decoded bytes, and a mismatch
     * returns "". Fewer than two bytes also returns "".
     */
    private static String decodeString(byte[] encoded) {
        if (encoded.length < 2) return "";
        int len = encoded.length - 2;
        byte[] decoded = new byte[len];
        byte[] key = {};
        if (key.length == 0) return "";

        for (int i = 0; i < len; i++) {
            // Each byte is XORed with (i*13)&0xFF and the key byte at (i*7+3)&15, then reduced by
            // the key byte at i&15. For i=2, the mask is 26 and the first key index is 1.
            int position = (i * 13) & 0xFF;
            int keyIndex = (i * 7 + 3) & 0x0F;
            decoded[i] = (byte) ((encoded[i] & 0xFF ^ position ^ key[keyIndex] & 0xFF) - (key[i & 0x0F] & 0xFF));
        }

        int checksum = 0;
        for (int i = 0; i < len; i++) {
            // Runs over the decoded bytes: a hash with multiplier 31, kept to 16 bits.
            checksum = (checksum * 31 + (decoded[i] & 0xFF)) & 0xFFFF;
        }

        int storedChecksum = ((encoded[len] & 0xFF) << 8) | (encoded[len + 1] & 0xFF);
        if (checksum != storedChecksum) {
            return "";
        }

        try {
            return new String(decoded, 0, len, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }
}
