/*
 * Plays a sprite animation whose description is stored as bytes in the shared
 * TapHandler.imageCache under the decimal string of cacheKey. A constructor, refreshCache or
 * isReady calls loadFromCache, which registers an empty entry and requests the data over Network
 * when none exists, and passes any cached bytes to loadData. loadData builds the atlas rectangles,
 * the layered cell groups and the frame index list. advanceFrame then moves frameCursor through
 * frameIndices according to mode, updating currentGroup, finished and the pause state. The paint
 * methods draw one group's rear (layer 0) or front cells from the sheet returned by
 * TapHandler.loadImage, and draw nothing until loaded is true.
 */
package app.game;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

public final class AnimPlayer {

    private static String logCtorInit;
    private static String logCtorDebugSep;
    private static String logRefresh;
    private static String logCheckSize;
    private static String logLoadCached;
    private static String logBytesSuffix;
    private static String logCacheCreate;
    private static String logCacheCreated;
    private static String logLoadBytes;
    private static String logSkipLoad;
    private static String logSkipState;
    private static String logLoadError;
    private static String logErrorSep;
    private static String logParsed;
    private static String logLoadedSep;
    private static String logGroupsSep;
    private static String logFramesSep;
    private static String logParseError;
    private static String logReadyCheck;
    private static String logReadyCacheSep;
    private static String logReadySizeSep;
    /**
     * One ListPair per group parsed by loadData; keys holds the layer-0 cells drawn by the rear
     * painters, values holds every other cell, drawn by the front painters.
     */
    public SyncVector groups = new SyncVector();
    /**
     * Source rectangles within the sheet image, indexed by each FrameCell's frameIndex.
     */
    private SpriteAtlas[] frames;
    /**
     * Its decimal string is the imageCache key, and the same value is passed to
     * TapHandler.loadImage and sent in the data request.
     */
    public short cacheKey;
    /**
     * Pause length in milliseconds between runs in mode 3; zero or less means the loop never
     * pauses.
     */
    public int duration;
    /**
     * Four bytes set at the end of loadData, where entry 3 always ends up equal to entry 2.
     */
    private byte[] frameOffsets;
    public boolean loop;
    /**
     * Set by advanceFrame when mode 0 or 1 wraps, or when mode 2 passes its deadline; this class
     * never clears it.
     */
    public boolean finished;
    /**
     * Index into groups picked by advanceFrame; paintRear and paintFront draw nothing while it is
     * at or past groups.size().
     */
    private byte currentGroup;
    /**
     * Position in frameIndices; advanceFrame increments it before reading, so entry 0 is shown
     * only after a wrap.
     */
    private byte frameCursor;
    // 0 and 1: play through, 2: play until the deadline, 3: loop with a pause between runs
    private byte mode;
    /**
     * Wall-clock millisecond time at which a mode-3 pause ends.
     */
    private long pauseUntil;
    /**
     * While true, advanceFrame does not step and paintRear and paintFront return without drawing.
     */
    private boolean paused;
    /**
     * Group index for each animation step; in debug mode, entries of -1 also split the list into
     * sections.
     */
    public byte[] frameIndices;
    public long timestamp;
    /**
     * Becomes true once loadData has read all three sequences; every paint method checks it
     * through isReady.
     */
    public boolean loaded;
    /**
     * Scratch lists for sections 2 to 8 of frameIndices, filled only in debug mode and emptied
     * once converted into the byte arrays.
     */
    private SyncVector listIndex7;
    private SyncVector listIndex2;
    private SyncVector listIndex3;
    private SyncVector listIndex4;
    private SyncVector listIndex5;
    private SyncVector listIndex6;
    private SyncVector listIndex8;
    /**
     * Set only by the two-argument constructor; it decides whether loadData splits frameIndices
     * into sections.
     */
    private boolean debugMode;
    /**
     * Contents of sections 2 to 6 of frameIndices, filled only in debug mode.
     */
    public byte[] bytes2;
    public byte[] bytes3;
    public byte[] bytes4;
    public byte[] bytes5;
    public byte[] bytes6;
    public byte[] bytes7;
    public byte[] extraBytes;
    public byte flagA;
    public byte spacing;
    /**
     * In debug mode this is frameIndices[0]; it sizes the zero-filled fallbacks for bytes7 and
     * extraBytes.
     */
    public byte frameCount;
    /**
     * Absolute millisecond time checked in mode 2; the four-argument constructor converts a
     * relative value into it.
     */
    public long deadline;
    /**
     * loadData fills slots 0, 1 and 3; slot 2 stays null.
     */
    private byte[][] sequences;
    /**
     * Limits isReady's cache status check to once every 1500 ms.
     */
    private long lastLogTime;

    /**
     * Creates an empty player in mode 0 with no cacheKey and no load attempt, so advanceFrame does
     * nothing while groups is empty.
     */
    public AnimPlayer() {
        new SyncVector();
        this.sequences = new byte[4][];
        new SyncVector();
        this.cacheKey = 0;
        this.mode = 0;
        this.frameOffsets = new byte[4];
        this.loop = false;
        this.listIndex2 = new SyncVector();
        this.listIndex3 = new SyncVector();
        this.listIndex4 = new SyncVector();
        this.listIndex5 = new SyncVector();
        this.listIndex6 = new SyncVector();
        this.listIndex7 = new SyncVector();
        this.listIndex8 = new SyncVector();
        new SyncVector();
    }

    /**
     * Creates a mode-0 player and tries to load at once; with debugMode set, loadData also splits
     * frameIndices into sections.
     */
    public AnimPlayer(short cacheKey, boolean debugMode) {
        new SyncVector();
        this.sequences = new byte[4][];
        new SyncVector();
        this.cacheKey = 0;
        this.mode = 0;
        this.frameOffsets = new byte[4];
        this.loop = false;
        this.listIndex2 = new SyncVector();
        this.listIndex3 = new SyncVector();
        this.listIndex4 = new SyncVector();
        this.listIndex5 = new SyncVector();
        this.listIndex6 = new SyncVector();
        this.listIndex7 = new SyncVector();
        this.listIndex8 = new SyncVector();
        new SyncVector();
        this.cacheKey = cacheKey;
        this.debugMode = debugMode;
        new StringBuilder(logCtorInit).append(this.cacheKey).append(logCtorDebugSep).append(this.debugMode);
        // If the cache has no entry yet, this only registers one and sends the request, leaving
        // loaded false; isReady retries later.
        this.loadFromCache((byte[])null);
    }

    /**
     * deadline -1 selects mode 3 (looping with pauses of duration ms), 0 selects mode 1 (play
     * through), and any other value is a delay in ms that selects mode 2.
     */
    public AnimPlayer(short cacheKey, long deadline, int duration, boolean loop) {
        new SyncVector();
        this.sequences = new byte[4][];
        new SyncVector();
        this.cacheKey = 0;
        this.mode = 0;
        this.frameOffsets = new byte[4];
        this.loop = false;
        this.listIndex2 = new SyncVector();
        this.listIndex3 = new SyncVector();
        this.listIndex4 = new SyncVector();
        this.listIndex5 = new SyncVector();
        this.listIndex6 = new SyncVector();
        this.listIndex7 = new SyncVector();
        this.listIndex8 = new SyncVector();
        new SyncVector();
        this.cacheKey = cacheKey;
        this.deadline = deadline;
        this.duration = duration;
        this.loop = loop;
        this.loadFromCache((byte[])null);
        if (deadline == -1L) {
            this.mode = 3;
        } else if (deadline == 0L) {
            this.mode = 1;
        } else {
            // Makes the deadline absolute: a value of 5000 passed at time T becomes T + 5000, and
            // after that time advanceFrame sets finished.
            this.deadline += System.currentTimeMillis();
            this.mode = 2;
        }
    }

    /**
     * Tries the load again only while loaded is false; once loaded, calling it has no effect.
     */
    public void refreshCache() {
        if (!this.loaded) {
            ByteBuffer2 entry = (ByteBuffer2)TapHandler.imageCache.get(this.cacheKey + "");
            // A size of -1 means no entry or no bytes.
            int size = entry != null && entry.bytes != null ? entry.bytes.length : -1;
            new StringBuilder(logRefresh).append(this.cacheKey).append(logCheckSize).append(size);
            this.loadFromCache((byte[])null);
        }
    }

    /**
     * The argument is replaced by the cached bytes whenever the entry has them; every call in this
     * class passes null, so the cache is the only data source.
     */
    private void loadFromCache(byte[] data) {
        try {
            ByteBuffer2 entry = (ByteBuffer2)TapHandler.imageCache.get(this.cacheKey + "");
            if (entry != null && entry.bytes != null) {
                data = entry.bytes;
                new StringBuilder(logLoadCached).append(this.cacheKey).append(logBytesSuffix).append(data.length);
            }

            // Only the first call for a key sends the request; later calls find the registered
            // empty entry and skip loading until its bytes are filled in.
            if (entry == null) {
                // Register an empty entry and request the data
                entry = new ByteBuffer2();
                TapHandler.imageCache.put(this.cacheKey + "", entry);
                new StringBuilder(logCacheCreate).append(this.cacheKey).append(logCacheCreated);
                Network.instance().sendShortF(this.cacheKey);
                System.currentTimeMillis();
            }

            // Missing or zero-length data leaves the current state, including loaded, unchanged.
            if (data != null && data.length > 0) {
                new StringBuilder(logLoadBytes).append(this.cacheKey).append(logBytesSuffix).append(data.length);
                this.loadData(data);
            } else {
                new StringBuilder(logSkipLoad).append(this.cacheKey).append(logSkipState).append(entry != null);
            }
        } catch (Exception e) {
            new StringBuilder(logLoadError).append(this.cacheKey).append(logErrorSep).append(e.getMessage());
        }

    }

    /**
     * Reads a byte atlas count with five unsigned bytes per atlas, then a short group count and,
     * per group, a byte cell count and each cell's fields. Next come an unsigned byte index count
     * with one short per index, one ignored byte, three byte-length-prefixed sequences and three
     * offset bytes. Any read error ends parsing in the catch; because loaded is set only after the
     * sequences, a stream cut short before them leaves loaded false.
     */
    private void loadData(byte[] data) {
        if (data != null) {
            DataInputStream in = null;

            try {
                // Clears the previous parse so that a reload replaces the old groups instead of
                // adding to them.
                this.groups.removeAllElements();
                this.frames = null;
                in = new DataInputStream(new ByteArrayInputStream(data));
                // Read as a signed byte, so a count above 127 becomes negative and the array
                // allocation throws into the outer catch.
                short atlasCount = (short)in.readByte();
                this.frames = new SpriteAtlas[atlasCount];

                for(int i = 0; i < atlasCount; ++i) {
                    // Five unsigned bytes, each 0 to 255, in the order SpriteAtlas's constructor
                    // takes them.
                    this.frames[i] = new SpriteAtlas(in.readUnsignedByte(), in.readUnsignedByte(), in.readUnsignedByte(), in.readUnsignedByte(), in.readUnsignedByte());
                }

                short groupCount = in.readShort();

                for(int i = 0; i < groupCount; ++i) {
                    byte cellCount = in.readByte();
                    SyncVector baseLayer = new SyncVector();
                    SyncVector upperLayer = new SyncVector();

                    for(int j = 0; j < cellCount; ++j) {
                        FrameCell cell = new FrameCell(in.readShort(), in.readShort(), in.readByte());
                        cell.flip = in.readByte();
                        cell.layer = in.readByte();
                        // Layer 0 goes to the rear list; any other layer value goes to the front
                        // list.
                        if (cell.layer == 0) {
                            baseLayer.addElement(cell);
                        } else {
                            upperLayer.addElement(cell);
                        }
                    }

                    this.groups.addElement(new ListPair(baseLayer, upperLayer));
                }

                // Unsigned, so the list can hold up to 255 entries.
                short indexCount = (short)in.readUnsignedByte();
                this.frameIndices = new byte[indexCount];
                // Sections of the index list are separated by -1
                int section = 0;

                for(int i = 0; i < indexCount; ++i) {
                    // Each short is cut to a byte, so values outside -128..127 wrap; for example,
                    // 200 becomes -56.
                    this.frameIndices[i] = (byte)in.readShort();
                    if (this.debugMode) {
                        if (section == 2 && this.frameIndices[i] != -1) {
                            this.listIndex2.addElement(String.valueOf(this.frameIndices[i]));
                        }

                        if (section == 3 && this.frameIndices[i] != -1) {
                            this.listIndex3.addElement(String.valueOf(this.frameIndices[i]));
                        }

                        if (section == 4 && this.frameIndices[i] != -1) {
                            this.listIndex4.addElement(String.valueOf(this.frameIndices[i]));
                        }

                        if (section == 5 && this.frameIndices[i] != -1) {
                            this.listIndex5.addElement(String.valueOf(this.frameIndices[i]));
                        }

                        if (section == 6 && this.frameIndices[i] != -1) {
                            this.listIndex6.addElement(String.valueOf(this.frameIndices[i]));
                        }

                        if (section == 7 && this.frameIndices[i] != -1) {
                            this.listIndex7.addElement(String.valueOf(this.frameIndices[i]));
                        }

                        if (section == 8 && this.frameIndices[i] != -1) {
                            this.listIndex8.addElement(String.valueOf(this.frameIndices[i]));
                        }

                        // The section counter is advanced after the checks, so the marker closes
                        // its own section.
                        if (this.frameIndices[i] == -1) {
                            ++section;
                        }
                    }
                }

                if (this.debugMode) {
                    // Reads fixed positions 0, 2 and 3; a list shorter than four entries throws
                    // into the outer catch, which leaves loaded false.
                    this.frameCount = this.frameIndices[0];
                    this.flagA = this.frameIndices[2];
                    this.spacing = this.frameIndices[3];
                    this.bytes2 = toByteArray(this.listIndex2);
                    this.bytes3 = toByteArray(this.listIndex3);
                    this.bytes4 = toByteArray(this.listIndex4);
                    this.bytes5 = toByteArray(this.listIndex5);
                    this.bytes6 = toByteArray(this.listIndex6);
                    this.bytes7 = toByteArray(this.listIndex7);
                    // An empty section 7 is replaced by a zero-filled array of frameCount bytes; a
                    // negative frameCount would throw here.
                    if (this.bytes7 == null || this.bytes7.length == 0) {
                        this.bytes7 = new byte[this.frameCount];
                    }

                    this.extraBytes = toByteArray(this.listIndex8);
                    if (this.extraBytes == null || this.extraBytes.length == 0) {
                        this.extraBytes = new byte[this.frameCount];
                    }

                    // The lists are emptied so that a later parse does not add to old entries.
                    this.listIndex2.removeAllElements();
                    this.listIndex3.removeAllElements();
                    this.listIndex4.removeAllElements();
                    this.listIndex5.removeAllElements();
                    this.listIndex6.removeAllElements();
                    this.listIndex7.removeAllElements();
                    this.listIndex8.removeAllElements();
                }

                // One byte is read and ignored to keep the stream aligned.
                in.readByte();
                // Each sequence length is a signed byte; a negative length throws when the array
                // is created.
                byte length = in.readByte();
                this.sequences[0] = new byte[length];

                for(int i = 0; i < length; ++i) {
                    this.sequences[0][i] = in.readByte();
                }

                length = in.readByte();
                this.sequences[1] = new byte[length];

                for(int i = 0; i < length; ++i) {
                    this.sequences[1][i] = in.readByte();
                }

                length = in.readByte();
                this.sequences[3] = new byte[length];

                for(int i = 0; i < length; ++i) {
                    this.sequences[3][i] = in.readByte();
                }

                // loaded is set before the offset bytes are read, so a stream that ends during
                // them still leaves the animation playable.
                this.loaded = true;

                try {
                    this.frameOffsets[0] = (byte)(this.sequences[0].length - 7);
                    this.frameOffsets[1] = (byte)(this.sequences[1].length - 7);
                    this.frameOffsets[2] = (byte)(this.sequences[3].length - 7);
                    this.frameOffsets[3] = (byte)(this.sequences[3].length - 7);
                } catch (Exception e) {
                    ;
                }

                // The bytes read from the stream replace the values computed just above.
                this.frameOffsets[0] = in.readByte();
                this.frameOffsets[1] = in.readByte();
                this.frameOffsets[2] = in.readByte();
                this.frameOffsets[3] = this.frameOffsets[2];
                new StringBuilder(logParsed).append(this.cacheKey).append(logLoadedSep).append(this.loaded).append(logGroupsSep).append(this.groups.size()).append(logFramesSep).append(this.frameIndices != null ? this.frameIndices.length : 0);
            } catch (Exception e) {
                new StringBuilder(logParseError).append(this.cacheKey).append(logErrorSep).append(e.getMessage());
            } finally {
                try {
                    in.close();
                } catch (Exception e) {
                    ;
                }

            }

        }
    }

    /**
     * Does nothing while groups is empty, and swallows any exception. When not paused it steps one
     * entry: modes 0 and 1 wrap to 0 and set finished, mode 2 wraps silently and sets finished
     * once the deadline passes, and mode 3 wraps and starts a pause. While paused, a call only
     * ends the pause once pauseUntil has passed, without stepping. For example, in mode 3 with
     * four indices and the cursor at 3, the cursor wraps to 0 and drawing stops for duration ms.
     */
    public final void advanceFrame() {
        if (this.groups.size() > 0) {
            try {
                if (!this.paused) {
                    switch(this.mode) {
                        case 0:
                            ++this.frameCursor;
                            if (this.frameCursor >= this.frameIndices.length) {
                                this.finished = true;
                                this.frameCursor = 0;
                            }

                            this.currentGroup = this.frameIndices[this.frameCursor];
                            break;
                        case 1:
                            ++this.frameCursor;
                            if (this.frameCursor >= this.frameIndices.length) {
                                this.frameCursor = 0;
                                this.finished = true;
                            }

                            this.currentGroup = this.frameIndices[this.frameCursor];
                            break;
                        case 2:
                            ++this.frameCursor;
                            // The deadline is checked before wrapping, so finished can be set in
                            // the middle of a pass.
                            if (this.deadline - System.currentTimeMillis() < 0L) {
                                this.finished = true;
                            }

                            if (this.frameCursor >= this.frameIndices.length) {
                                this.frameCursor = 0;
                            }

                            this.currentGroup = this.frameIndices[this.frameCursor];
                            break;
                        case 3:
                            ++this.frameCursor;
                            if (this.frameCursor >= this.frameIndices.length) {
                                this.frameCursor = 0;
                                this.startTimer(true);
                            }

                            this.currentGroup = this.frameIndices[this.frameCursor];
                    }
                } else if (this.pauseUntil - System.currentTimeMillis() < 0L) {
                    // This call only clears paused; the next call resumes stepping from the
                    // wrapped cursor.
                    this.startTimer(false);
                }
            } catch (Exception e) {
                ;
            }

        }
    }

    /**
     * Uses the same mapping as the four-argument constructor but stores nothing, so mode 2
     * compares against whatever deadline is already set.
     */
    public final void setMode(long deadline) {
        if (deadline == -1L) {
            this.mode = 3;
        } else if (deadline == 0L) {
            this.mode = 1;
        } else {
            this.mode = 2;
        }

    }

    /**
     * With duration at zero or below, paused is forced false, so mode 3 loops without stopping;
     * otherwise the pause lasts duration ms from now.
     */
    private void startTimer(boolean pause) {
        if (this.duration > 0) {
            this.paused = pause;
            if (this.paused) {
                this.pauseUntil = System.currentTimeMillis() + (long)this.duration;
            }
        } else {
            this.paused = false;
        }

    }

    /**
     * Draws the layer-0 cells of currentGroup, each at (x, y) plus the cell's own offset. It draws
     * nothing while not loaded, while paused, or when the group index is out of range. The sheet
     * is looked up for each cell, and cells are skipped while it is unavailable.
     */
    public final void paintRear(ScaledGraphics graphics, int x, int y) {
        try {
            if (!this.isReady()) {
                return;
            }

            if (this.paused) {
                return;
            }

            if (this.currentGroup >= this.groups.size()) {
                return;
            }

            ListPair group = (ListPair)this.groups.elementAt(this.currentGroup);
            SyncVector cells = group.keys;

            for(int i = 0; i < cells.size(); ++i) {
                FrameCell cell = (FrameCell)cells.elementAt(i);
                SpriteAtlas atlas = this.frames[cell.frameIndex];
                TimedImage sheet;
                if ((sheet = TapHandler.loadImage(this.cacheKey)) != null && sheet.image != null) {
                    short offsetX = cell.offsetX;
                    int width = atlas.width;
                    int height = atlas.height;
                    short srcX = atlas.x;
                    short srcY = atlas.y;
                    // Keeps the source region inside the sheet: an origin past the edge resets to
                    // 0, and the size is trimmed so the region ends at the edge. For example, with
                    // a sheet 100 wide, srcX 90 and width 20, width becomes 10.
                    if (srcX > sheet.image.getWidth()) {
                        srcX = 0;
                    }

                    if (srcY > sheet.image.getHeight()) {
                        srcY = 0;
                    }

                    if (srcX + width > sheet.image.getWidth()) {
                        width = sheet.image.getWidth() - srcX;
                    }

                    if (srcY + height > sheet.image.getHeight()) {
                        height = sheet.image.getHeight() - srcY;
                    }

                    // A flip value of 1 selects transform 2; any other value selects 0.
                    int transform = cell.flip == 1 ? 2 : 0;
                    graphics.drawImageRegion(sheet.image, srcX, srcY, width, height, transform, x + offsetX, y + cell.offsetY, 0);
                }
            }
        } catch (Exception e) {
            ;
        }

    }

    /**
     * Draws the layer-0 cells of the given group, ignoring currentGroup and the pause state, so
     * the caller picks the frame. The direction can change each cell's transform and position.
     */
    public final void paintRearFlip(ScaledGraphics graphics, int x, int y, int groupIndex, int direction) {
        if (this.isReady() && groupIndex < this.groups.size()) {
            ListPair group = (ListPair)this.groups.elementAt(groupIndex);

            try {
                SyncVector cells = group.keys;

                for(int i = 0; i < cells.size(); ++i) {
                    FrameCell cell = (FrameCell)cells.elementAt(i);
                    SpriteAtlas atlas = this.frames[cell.frameIndex];
                    TimedImage sheet;
                    if ((sheet = TapHandler.loadImage(this.cacheKey)) != null && sheet.image != null) {
                        int offsetX = cell.offsetX;
                        int width = atlas.width;
                        int height = atlas.height;
                        short srcX = atlas.x;
                        short srcY = atlas.y;
                        int sheetWidth = sheet.image.getWidth();
                        int sheetHeight = sheet.image.getHeight();
                        if (srcX > sheetWidth) {
                            srcX = 0;
                        }

                        if (srcY > sheetHeight) {
                            srcY = 0;
                        }

                        if (srcX + width > sheetWidth) {
                            width = sheetWidth - srcX;
                        }

                        if (srcY + height > sheetHeight) {
                            height = sheetHeight - srcY;
                        }

                        int transform = cell.flip == 1 ? 2 : 0;
                        // Directions 2 and 6 draw the cell mirrored
                        if (direction == 2 || direction == 6) {
                            if (transform == 2) {
                                transform = 0;
                            } else {
                                transform = 2;
                            }

                            // Reflects the cell about x: with offsetX 4 and width 10 the cell is
                            // drawn from -14 to -4 relative to x instead of from 4 to 14.
                            offsetX = -(offsetX + width);
                        }

                        graphics.drawImageRegion(sheet.image, srcX, srcY, width, height, transform, x + offsetX, y + cell.offsetY, 0);
                    }
                }
            } catch (Exception e) {
                ;
            }

        }
    }

    /**
     * Same as paintRear but draws the non-zero-layer cells, so calling it after paintRear places
     * them above the rear cells.
     */
    public final void paintFront(ScaledGraphics graphics, int x, int y) {
        try {
            if (!this.isReady()) {
                return;
            }

            if (this.paused) {
                return;
            }

            if (this.currentGroup >= this.groups.size()) {
                return;
            }

            ListPair group = (ListPair)this.groups.elementAt(this.currentGroup);
            SyncVector cells = group.values;

            for(int i = 0; i < cells.size(); ++i) {
                FrameCell cell = (FrameCell)cells.elementAt(i);
                SpriteAtlas atlas = this.frames[cell.frameIndex];
                TimedImage sheet;
                if ((sheet = TapHandler.loadImage(this.cacheKey)) != null && sheet.image != null) {
                    short offsetX = cell.offsetX;
                    int width = atlas.width;
                    int height = atlas.height;
                    short srcX = atlas.x;
                    short srcY = atlas.y;
                    if (srcX > sheet.image.getWidth()) {
                        srcX = 0;
                    }

                    if (srcY > sheet.image.getHeight()) {
                        srcY = 0;
                    }

                    if (srcX + width > sheet.image.getWidth()) {
                        width = sheet.image.getWidth() - srcX;
                    }

                    if (srcY + height > sheet.image.getHeight()) {
                        height = sheet.image.getHeight() - srcY;
                    }

                    int transform = cell.flip == 1 ? 2 : 0;
                    graphics.drawImageRegion(sheet.image, srcX, srcY, width, height, transform, x + offsetX, y + cell.offsetY, 0);
                }
            }
        } catch (Exception e) {
            ;
        }

    }

    /**
     * Counterpart of paintRearFlip for the non-zero-layer cells, with the same direction handling.
     */
    public final void paintFrontFlip(ScaledGraphics graphics, int x, int y, int groupIndex, int direction) {
        if (this.isReady() && groupIndex < this.groups.size()) {
            ListPair group = (ListPair)this.groups.elementAt(groupIndex);

            try {
                SyncVector cells = group.values;

                for(int i = 0; i < cells.size(); ++i) {
                    FrameCell cell = (FrameCell)cells.elementAt(i);
                    SpriteAtlas atlas = this.frames[cell.frameIndex];
                    TimedImage sheet;
                    if ((sheet = TapHandler.loadImage(this.cacheKey)) != null && sheet.image != null) {
                        int offsetX = cell.offsetX;
                        int width = atlas.width;
                        int height = atlas.height;
                        short srcX = atlas.x;
                        short srcY = atlas.y;
                        int sheetWidth = sheet.image.getWidth();
                        int sheetHeight = sheet.image.getHeight();
                        if (srcX > sheetWidth) {
                            srcX = 0;
                        }

                        if (srcY > sheetHeight) {
                            srcY = 0;
                        }

                        if (srcX + width > sheetWidth) {
                            width = sheetWidth - srcX;
                        }

                        if (srcY + height > sheetHeight) {
                            height = sheetHeight - srcY;
                        }

                        int transform = cell.flip == 1 ? 2 : 0;
                        // Directions 2 and 6 draw the cell mirrored
                        if (direction == 2 || direction == 6) {
                            if (transform == 2) {
                                transform = 0;
                            } else {
                                transform = 2;
                            }

                            offsetX = -(offsetX + width);
                        }

                        graphics.drawImageRegion(sheet.image, srcX, srcY, width, height, transform, x + offsetX, y + cell.offsetY, 0);
                    }
                }
            } catch (Exception e) {
                ;
            }

        }
    }

    /**
     * Returns true once loaded. Otherwise each call retries loadFromCache and returns false; the
     * retry does not send a second request because the first attempt registered the entry. The
     * cache status check runs at most once every 1500 ms.
     */
    private boolean isReady() {
        if (this.loaded) {
            return true;
        } else {
            long now;
            if ((now = System.currentTimeMillis()) - this.lastLogTime > 1500L) {
                this.lastLogTime = now;
                ByteBuffer2 entry = (ByteBuffer2)TapHandler.imageCache.get(this.cacheKey + "");
                new StringBuilder(logReadyCheck).append(this.cacheKey).append(logReadyCacheSep).append(entry != null).append(logReadySizeSep).append(entry != null && entry.bytes != null ? entry.bytes.length : -1);
            }

            this.loadFromCache((byte[])null);
            return false;
        }
    }

    /**
     * Parses each string back into a byte; the strings come from String.valueOf of byte values, so
     * each one is in range. An empty list gives an empty array.
     */
    private static byte[] toByteArray(SyncVector values) {
        byte[] result = new byte[values.size()];

        for(int i = 0; i < result.length; ++i) {
            result[i] = Byte.parseByte((String)values.elementAt(i));
        }

        return result;
    }

    static {
        // Runs once when the class is initialized, so the log strings exist before any constructor
        // uses them.
        initStrings();
        new ObjectMap();
    }

    /**
     * Fills each log string field with the result of decodeString on its encoded bytes.
     */
    private static void initStrings() {
        logCtorInit = decodeString(new byte[]{});
        logCtorDebugSep = decodeString(new byte[]{});
        logRefresh = decodeString(new byte[]{});
        logCheckSize = decodeString(new byte[]{});
        logLoadCached = decodeString(new byte[]{});
        logBytesSuffix = decodeString(new byte[]{});
        logCacheCreate = decodeString(new byte[]{});
        logCacheCreated = decodeString(new byte[]{});
        logLoadBytes = decodeString(new byte[]{});
        logSkipLoad = decodeString(new byte[]{});
        logSkipState = decodeString(new byte[]{});
        logLoadError = decodeString(new byte[]{});
        logErrorSep = decodeString(new byte[]{});
        logParsed = decodeString(new byte[]{});
        logLoadedSep = decodeString(new byte[]{});
        logGroupsSep = decodeString(new byte[]{});
        logFramesSep = decodeString(new byte[]{});
        logParseError = decodeString(new byte[]{});
        logReadyCheck = decodeString(new byte[]{7, 74, 40, 108, 56, 50, -29, 22, 74, 106, 97, -19, 0, 102, -62, -57, -52, 89, -44, -76, 58, -108, -74, 105, -1, 116, -57, -96, 121});
        logReadyCacheSep = decodeString(new byte[]{});
        logReadySizeSep = decodeString(new byte[]{});
    }

    // Decodes an encoded string; the last two bytes hold a checksum of the decoded text
    private static String decodeString(byte[] in) {
        // The last two bytes are the checksum, so only the bytes before them are decoded.
        int len = in.length - 2;
        byte[] dec = new byte[len];
        byte[] k = new byte[]{};
        for (int i = 0; i < len; i++) {
            // Each byte is XORed with (i * 13) and with one key byte, then another key byte is
            // subtracted, all modulo 256.
            dec[i] = (byte) (((in[i] & 0xff) ^ (i * 13 & 0xff) ^ (k[i * 7 + 3 & 0xf] & 0xff)) - (k[i & 0xf] & 0xff) & 0xff);
        }
        int cs = 0;
        // Rolling hash kept to 16 bits; for example, decoded bytes 1 and 2 give 0*31+1 = 1, then
        // 1*31+2 = 33.
        for (int i = 0; i < len; i++) { cs = cs * 31 + (dec[i] & 0xff) & 0xffff; }
        // The stored checksum is big-endian: the high byte comes first.
        int expected = ((in[len] & 0xff) << 8) | (in[len + 1] & 0xff);
        // A mismatch, or a failed UTF-8 conversion below, returns an empty string instead of
        // throwing.
        if (cs != expected) { return ""; }
        try { return new String(dec, 0, len, "UTF-8"); } catch (Exception e) { return ""; }
    }
}
