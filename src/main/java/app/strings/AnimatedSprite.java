/*
 * Parses a sprite's binary animation description into sheet rectangles, groups of frame cells and
 * a frame order, then draws and steps through it. The bytes come from ImageCache.fallbackCache,
 * keyed by the decimal sprite id. On a cache miss, an empty placeholder is stored and the resource
 * is requested through PacketSender. The paint methods draw one group, chosen either by the caller
 * or by groupIndex. Each cell's sheet rectangle is cut from the image that ImageCache.getImage
 * returns, clipped to that image and optionally mirrored. advanceFrame moves cursor through
 * frameOrder according to playMode. Until loaded is true, isReady retries loadOrCache on every
 * paint call.
 */
package app.strings;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

public final class AnimatedSprite {
    private static String errLogB = "";
    /**
     * Index into frameOrder, moved by advanceFrame and reset to 0 once it reaches
     * frameOrder.length.
     */
    private byte cursor;
    /**
     * Set from frameOrder[0] when parseSlots is on; it is also the length of the zero-filled
     * arrays used when layerIdsF or layerIdsG would be empty.
     */
    public byte cellSize;
    /**
     * Scratch lists filled by loadData from non-marker frameOrder values: A takes values after the
     * second -1 marker, B after the third, and so on up to G after the eighth; all are emptied
     * once copied into layerIds arrays.
     */
    private SyncVector slotListA = new SyncVector();
    private SyncVector slotListB = new SyncVector();
    private SyncVector slotListC = new SyncVector();
    private SyncVector slotListD = new SyncVector();
    private SyncVector slotListE = new SyncVector();
    private SyncVector slotListF = new SyncVector();
    private SyncVector slotListG = new SyncVector();
    /**
     * Byte copies of slotListA..G made by toByteArray after parsing; only filled when parseSlots
     * is true.
     */
    public byte[] layerIdsA;
    public byte[] layerIdsB;
    public byte[] layerIdsC;
    public byte[] layerIdsD;
    public byte[] layerIdsE;
    public byte[] layerIdsF;
    public byte[] layerIdsG;
    /**
     * One ListPair per group read by loadData; names holds cells whose partKind is 0, values holds
     * every other cell.
     */
    public SyncVector groups = new SyncVector();
    private static String missingLogA = "";
    /**
     * Time of the last isReady diagnostic, used to space them at least 1500 ms apart.
     */
    private long lastCheckTime;
    /**
     * Read by loadData, so it must be set before the first load, as the two-argument constructor
     * does.
     */
    private boolean parseSlots;
    /**
     * 0 and 1 stop and set finished at the end of frameOrder, 2 loops until the durationMillis
     * deadline, 3 loops with a pause of pauseMillis after each pass; 0 only comes from the field
     * default.
     */
    private byte playMode;
    /**
     * Four limits read after the sequences; index 3 always ends up a copy of index 2.
     */
    private byte[] sequenceLimits = new byte[4];
    /**
     * Group indices in display order; when parseSlots is on, -1 entries are section markers rather
     * than frames.
     */
    public byte[] frameOrder;
    public byte originX;
    public byte originY;
    /**
     * Sheet source rectangles, indexed by FrameCell.sheetIndex.
     */
    private SpriteSheets[] frames;
    private static String ctorLogB = "";
    private static String loadLogB = "";
    private static String parseErrLog = "";
    /**
     * Group drawn by paintNormalFrame and paintMirroredFrame, taken from frameOrder[cursor].
     */
    private byte groupIndex;
    private static String parsedLogB = "";
    private boolean paused;
    private static String skipLogA = "";
    /**
     * Absolute time in ms when a mode-3 pause ends.
     */
    private long pauseEndTime;
    private static String bindLogA = "";
    private static String bindLogB = "";
    private static String loadedLogA = "";
    private static String parsedLogC = "";
    private static String loadLogA = "";
    private static String skipLogB = "";
    /**
     * loadData fills slots 0, 1 and 3; slot 2 is not assigned there.
     */
    private byte[][] sequences = new byte[4][];
    /**
     * Raised by advanceFrame when the sequence ends (modes 0 and 1) or the deadline passes (mode
     * 2); it is never cleared here.
     */
    public boolean finished;
    private static String readyLogA = "";
    private static String readyLogB = "";
    private static String parsedLogD = "";
    private static String readyLogC = "";
    private static String parsedLogA = "";
    /**
     * Set by loadData once the groups, frame order and sequences are read; every paint method does
     * nothing until it is true.
     */
    public boolean loaded;
    private static String ctorLogA = "";
    public boolean loopForever;
    public short spriteId = 0;
    /**
     * In mode 2, the constructor turns this delay into an absolute deadline by adding the current
     * time.
     */
    public long durationMillis;
    public long timestamp;
    private static String missingLogB = "";
    /**
     * Pause length for mode 3; a value of 0 or less disables pausing entirely.
     */
    public int pauseMillis;
    private static String loadErrLog = "";

    /* 静态初始化：解码日志字符串 */
    static {
        // Fills the static text fields before any constructor can use them.
        initStrings();
        new PropertyMap();
    }

    /**
     * Leaves spriteId at 0 and loads nothing; the first paint call triggers loading through
     * isReady.
     */
    public AnimatedSprite() {}

    public AnimatedSprite(short spriteId, boolean parseSlots) {
        this.spriteId = spriteId;
        this.parseSlots = parseSlots;
        new StringBuilder(ctorLogA).append(this.spriteId).append(ctorLogB).append(this.parseSlots);
        // Loads right away, so the sprite may already be usable on return if the cache held its
        // bytes.
        this.loadOrCache(null);
    }

    public AnimatedSprite(short spriteId, long delayMs, int durationMs, boolean loopForever) {
        this.spriteId = spriteId;
        this.durationMillis = delayMs;
        this.pauseMillis = durationMs;
        this.loopForever = loopForever;
        // Loading runs before playMode is chosen; loadData does not read playMode, so the order is
        // harmless.
        this.loadOrCache(null);
        // The delay selects the mode: -1 gives 3, 0 gives 1, and for example 5000 gives mode 2
        // with a deadline 5 s from now.
        if (delayMs == -1) {
            this.playMode = 3; // 循环播放
        } else if (delayMs == 0) {
            this.playMode = 1; // 单次播放
        } else {
            this.durationMillis += System.currentTimeMillis();
            this.playMode = 2; // 限时播放
        }
    }

    /* 从缓存加载数据，缓存缺失时请求资源 */
    private void loadOrCache(byte[] cachedData) {
        // cachedData is null from every caller shown; when the cache entry holds bytes, they
        // replace it. A missing entry sends a request, and empty data only skips parsing.
        // Exceptions are swallowed, so loaded simply stays false.
        ResourceData resource;
        try {
            // 在缓存中查找资源
            if ((resource = (ResourceData) ImageCache.fallbackCache.get(new StringBuilder().append(spriteId).toString())) != null && resource.data != null) {
                cachedData = resource.data;
                new StringBuilder(loadLogA).append(spriteId).append(loadLogB)
                    .append(cachedData.length);
            }

            // 若缓存中没有，创建一个资源占位符
            if (resource == null) {
                // Stores an empty placeholder so later calls for the same id find an entry and do
                // not send the request again while the bytes are pending.
                resource = new ResourceData();
                ImageCache.fallbackCache.put(new StringBuilder().append(spriteId).toString(), resource);
                new StringBuilder(missingLogA).append(spriteId).append(missingLogB);
                PacketSender.getInstance().sendShortD(spriteId);
                System.currentTimeMillis();
            }

            // 若有缓存数据，解析数据；否则跳过
            if (cachedData != null && cachedData.length > 0) {
                new StringBuilder(loadedLogA).append(spriteId).append(loadLogB)
                    .append(cachedData.length);
                // Parses again on every call that finds bytes; reloadIfNeeded and isReady only
                // call here while loaded is false.
                this.loadData(cachedData);
            } else {
                new StringBuilder(skipLogA).append(spriteId).append(skipLogB)
                    .append(resource != null);
            }
        } catch (Exception e) {
            new StringBuilder(loadErrLog).append(spriteId).append(errLogB)
                .append(e.getMessage());
        }
    }

    /* 若未加载则从缓存加载 */
    public void reloadIfNeeded() {
        // Does nothing once loaded; otherwise retries the cache, which still may hold only the
        // empty placeholder.
        if (!this.loaded) {
            ResourceData entry = (ResourceData) ImageCache.fallbackCache.get(new StringBuilder().append(spriteId).toString());
            int cachedSize = (entry != null && entry.data != null) ? entry.data.length : -1;
            new StringBuilder(bindLogA).append(spriteId)
                .append(bindLogB).append(cachedSize);
            this.loadOrCache(null);
        }
    }

    /* 提取字节数组数据 */
    private static byte[] toByteArray(SyncVector vector) {
        // Parses each stored decimal string back to a byte; an empty vector gives an empty array,
        // e.g. {"3","-2"} becomes {3,-2}.
        byte[] array = new byte[vector.size()];
        for (int i = 0; i < array.length; ++i) {
            array[i] = Byte.parseByte((String) vector.elementAt(i));
        }
        return array;
    }

    /* 加载二进制数据 */
    private void loadData(byte[] data) {
        // Stream layout: a sheet count with five unsigned bytes per sheet; a short group count,
        // each group with a part count and parts of short, short, byte, flip and kind; an
        // unsigned-byte frame count with one short per frame; one skipped byte; three
        // length-prefixed sequences; then three limit bytes. Any read failure stops parsing, and
        // loaded stays false unless the sequences were already read.
        if (data == null) return;

        DataInputStream is = null;
        try {
            // Clearing first keeps a second parse from appending duplicate groups.
            this.groups.removeAllElements();
            this.frames = null;

            is = new DataInputStream(new ByteArrayInputStream(data));
            short sheetCount = (short) is.readByte();
            this.frames = new SpriteSheets[sheetCount];
            for (int s = 0; s < sheetCount; ++s) {
                this.frames[s] = new SpriteSheets(is.readUnsignedByte(), is.readUnsignedByte(), is.readUnsignedByte(), is.readUnsignedByte(), is.readUnsignedByte());
            }

            short groupCount = is.readShort();
            for (int g = 0; g < groupCount; ++g) {
                byte partCount = is.readByte();
                SyncVector namesVec = new SyncVector();
                SyncVector valuesVec = new SyncVector();
                for (int p = 0; p < partCount; ++p) {
                    FrameCell cell = new FrameCell(is.readShort(), is.readShort(), is.readByte());
                    cell.flip = is.readByte();
                    cell.partKind = is.readByte();
                    if (cell.partKind == 0) {
                        namesVec.addElement(cell);
                    } else {
                        valuesVec.addElement(cell);
                    }
                }
                this.groups.addElement(new ListPair(namesVec, valuesVec));
            }

            short frameCount = (short) is.readUnsignedByte();
            this.frameOrder = new byte[frameCount];
            int markerCount = 0;
            for (int i = 0; i < frameCount; ++i) {
                // The short is narrowed to a byte, so only its low 8 bits survive, e.g. 0x0102
                // becomes 2.
                this.frameOrder[i] = (byte) is.readShort();

                // 按标记解析 slot
                if (this.parseSlots) {
                    // Trace for 5,-1,7,-1,3,4,-1: the first -1 makes markerCount 1, the second
                    // makes it 2, so 3 and 4 go to slotListA and the next -1 moves on to B.
                    if (markerCount == 2 && this.frameOrder[i] != -1) {
                        this.slotListA.addElement(String.valueOf(this.frameOrder[i]));
                    }
                    if (markerCount == 3 && this.frameOrder[i] != -1) {
                        this.slotListB.addElement(String.valueOf(this.frameOrder[i]));
                    }
                    if (markerCount == 4 && this.frameOrder[i] != -1) {
                        this.slotListC.addElement(String.valueOf(this.frameOrder[i]));
                    }
                    if (markerCount == 5 && this.frameOrder[i] != -1) {
                        this.slotListD.addElement(String.valueOf(this.frameOrder[i]));
                    }
                    if (markerCount == 6 && this.frameOrder[i] != -1) {
                        this.slotListE.addElement(String.valueOf(this.frameOrder[i]));
                    }
                    if (markerCount == 7 && this.frameOrder[i] != -1) {
                        this.slotListF.addElement(String.valueOf(this.frameOrder[i]));
                    }
                    if (markerCount == 8 && this.frameOrder[i] != -1) {
                        this.slotListG.addElement(String.valueOf(this.frameOrder[i]));
                    }
                    if (this.frameOrder[i] == -1) {
                        ++markerCount;
                    }
                }
            }

            if (this.parseSlots) {
                // Fixed positions 0, 2 and 3 need at least four frames; fewer throw, which the
                // outer catch absorbs, leaving loaded false.
                this.cellSize = this.frameOrder[0];
                this.originX = this.frameOrder[2];
                this.originY = this.frameOrder[3];

                this.layerIdsA = toByteArray(this.slotListA);
                this.layerIdsB = toByteArray(this.slotListB);
                this.layerIdsC = toByteArray(this.slotListC);
                this.layerIdsD = toByteArray(this.slotListD);
                this.layerIdsE = toByteArray(this.slotListE);
                this.layerIdsF = toByteArray(this.slotListF);

                // 若为空，则按 cellSize 补零占位
                if (this.layerIdsF == null || this.layerIdsF.length == 0) {
                    // A zero-filled placeholder of cellSize entries, e.g. cellSize 4 gives
                    // {0,0,0,0}; a negative cellSize throws and aborts the parse.
                    this.layerIdsF = new byte[this.cellSize];
                }

                this.layerIdsG = toByteArray(this.slotListG);
                if (this.layerIdsG == null || this.layerIdsG.length == 0) {
                    this.layerIdsG = new byte[this.cellSize];
                }

                this.slotListA.removeAllElements();
                this.slotListB.removeAllElements();
                this.slotListC.removeAllElements();
                this.slotListD.removeAllElements();
                this.slotListE.removeAllElements();
                this.slotListF.removeAllElements();
                this.slotListG.removeAllElements();
            }

            // 读取动画帧序列
            is.readByte();
            // One byte before the first sequence length is read and discarded.
            byte seqLen1 = is.readByte();
            this.sequences[0] = new byte[seqLen1];
            for (int i = 0; i < seqLen1; ++i) this.sequences[0][i] = is.readByte();

            byte seqLen2 = is.readByte();
            this.sequences[1] = new byte[seqLen2];
            for (int i = 0; i < seqLen2; ++i) this.sequences[1][i] = is.readByte();

            byte seqLen3 = is.readByte();
            this.sequences[3] = new byte[seqLen3];
            for (int i = 0; i < seqLen3; ++i) this.sequences[3][i] = is.readByte();

            // Set before the limit bytes are read, so data that ends right after the sequences
            // still counts as loaded.
            this.loaded = true;

            // 设置序列限制
            try {
                // Lengths minus 7, e.g. a 10-byte sequence gives 3; the reads below overwrite
                // these, so they remain only when those reads fail.
                this.sequenceLimits[0] = (byte) (this.sequences[0].length - 7);
                this.sequenceLimits[1] = (byte) (this.sequences[1].length - 7);
                this.sequenceLimits[2] = (byte) (this.sequences[3].length - 7);
                this.sequenceLimits[3] = (byte) (this.sequences[3].length - 7);
            } catch (Exception ignored) {
            }

            this.sequenceLimits[0] = is.readByte();
            this.sequenceLimits[1] = is.readByte();
            this.sequenceLimits[2] = is.readByte();
            this.sequenceLimits[3] = this.sequenceLimits[2];

            new StringBuilder(parsedLogA)
                .append(this.spriteId)
                .append(parsedLogB)
                .append(this.loaded)
                .append(parsedLogC)
                .append((int) this.groups.size())
                .append(parsedLogD)
                .append(this.frameOrder != null ? this.frameOrder.length : 0);
        } catch (Exception e) {
            new StringBuilder(parseErrLog).append(this.spriteId)
                .append(errLogB).append(e.getMessage());
        } finally {
            try {
                is.close();
            } catch (Exception ignored) {
            }
        }
    }

    /* 绘制动画序列 - 按方向绘制 */
    public final void paintLayerMirrored(ScaledGraphics g, int offsetX, int offsetY, int groupId,
                                         int direction) {
        // Draws the partKind-0 cells of the given group. Direction 2 or 6 flips each cell and
        // reflects it about the anchor: dx becomes -(dx + w), so a 16-wide cell at offset 10 lands
        // at -26. Only the upper bound of groupId is checked.
        if (!this.isReady()) return;
        if (groupId >= this.groups.size()) return;

        ListPair lp = (ListPair) this.groups.elementAt(groupId);

        try {
            SyncVector cellVec = lp.names;
            for (int ci = 0; ci < cellVec.size(); ++ci) {
                FrameCell cell = (FrameCell) cellVec.elementAt(ci);
                SpriteSheets sheet = this.frames[cell.sheetIndex];
                // The same image is fetched for every cell; cells are skipped while it is not yet
                // available.
                SpriteFrame sf = ImageCache.getImage(this.spriteId);
                if (sf == null || sf.icon == null) continue;

                int dx = cell.offsetX;
                int w = sheet.srcWidth;
                int h = sheet.srcHeight;
                short sx = sheet.srcX;
                short sy = sheet.srcY;

                int imgW = sf.icon.getWidth();
                int imgH = sf.icon.getHeight();
                // Clips the source rectangle to the image, e.g. width 100, srcX 90 and w 20 gives
                // w 10; an origin past the edge restarts at 0.
                if (sx > imgW) sx = 0;
                if (sy > imgH) sy = 0;
                if (sx + w > imgW) w = imgW - sx;
                if (sy + h > imgH) h = imgH - sy;

                // drawRegion transform 2 mirrors the cell and 0 draws it as is; per-cell flip 1
                // selects mirroring before direction toggles it.
                int mirrorMode = (cell.flip == 1) ? 2 : 0;
                if (direction == 2 || direction == 6) {
                    if (mirrorMode == 2) {
                        mirrorMode = 0;
                    } else {
                        mirrorMode = 2;
                    }
                    dx = -(dx + w);
                }

                g.drawRegion(sf.icon, sx, sy, w, h, mirrorMode, offsetX + dx,
                        offsetY + cell.offsetY, 0);
            }
        } catch (Exception ignored) {
        }
    }

    /* 绘制动画序列 */
    public final void paintFrame(ScaledGraphics g, int offsetX, int offsetY, int groupId,
                                 int direction) {
        // Same drawing as paintLayerMirrored, but over the group's values list, the cells whose
        // partKind is not 0.
        if (!this.isReady()) return;
        if (groupId >= this.groups.size()) return;

        ListPair lp = (ListPair) this.groups.elementAt(groupId);

        try {
            SyncVector cellVec = lp.values;
            for (int ci = 0; ci < cellVec.size(); ++ci) {
                FrameCell cell = (FrameCell) cellVec.elementAt(ci);
                SpriteSheets sheet = this.frames[cell.sheetIndex];
                SpriteFrame sf = ImageCache.getImage(this.spriteId);
                if (sf == null || sf.icon == null) continue;

                int dx = cell.offsetX;
                int w = sheet.srcWidth;
                int h = sheet.srcHeight;
                short sx = sheet.srcX;
                short sy = sheet.srcY;

                int imgW = sf.icon.getWidth();
                int imgH = sf.icon.getHeight();
                if (sx > imgW) sx = 0;
                if (sy > imgH) sy = 0;
                if (sx + w > imgW) w = imgW - sx;
                if (sy + h > imgH) h = imgH - sy;

                int mirrorMode = (cell.flip == 1) ? 2 : 0;
                if (direction == 2 || direction == 6) {
                    if (mirrorMode == 2) mirrorMode = 0;
                    else mirrorMode = 2;
                    dx = -(dx + w);
                }

                g.drawRegion(sf.icon, sx, sy, w, h, mirrorMode, offsetX + dx,
                        offsetY + cell.offsetY, 0);
            }
        } catch (Exception ignored) {
        }
    }

    /* 绘制当前组（识别镜像） */
    public final void paintNormalFrame(ScaledGraphics g, int offsetX, int offsetY) {
        try {
            // Draws the names cells of the current groupIndex with only per-cell flips and no
            // direction mirroring; nothing is drawn during a mode-3 pause.
            if (!this.isReady() || this.paused) return;
            if (this.groupIndex >= this.groups.size()) return;

            ListPair lp = (ListPair) this.groups.elementAt(this.groupIndex);
            SyncVector cellVec = lp.names;
            for (int ci = 0; ci < cellVec.size(); ++ci) {
                FrameCell cell = (FrameCell) cellVec.elementAt(ci);
                SpriteSheets sheet = this.frames[cell.sheetIndex];
                SpriteFrame sf = ImageCache.getImage(this.spriteId);
                if (sf == null || sf.icon == null) continue;

                short dx = cell.offsetX;
                int w = sheet.srcWidth;
                int h = sheet.srcHeight;
                short sx = sheet.srcX;
                short sy = sheet.srcY;

                if (sx > sf.icon.getWidth()) sx = 0;
                if (sy > sf.icon.getHeight()) sy = 0;
                if (sx + w > sf.icon.getWidth()) w = sf.icon.getWidth() - sx;
                if (sy + h > sf.icon.getHeight()) h = sf.icon.getHeight() - sy;

                int flipMode = (cell.flip == 1) ? 2 : 0;
                g.drawRegion(sf.icon, sx, sy, w, h, flipMode, offsetX + dx,
                        offsetY + cell.offsetY, 0);
            }
        } catch (Exception ignored) {
        }
    }

    /* 绘制当前组的第二类单元（识别镜像） */
    public final void paintMirroredFrame(ScaledGraphics g, int offsetX, int offsetY) {
        try {
            // Same as paintNormalFrame but over the values list; mirroring still comes only from
            // each cell's flip byte.
            if (!this.isReady() || this.paused) return;
            if (this.groupIndex >= this.groups.size()) return;

            ListPair lp = (ListPair) this.groups.elementAt(this.groupIndex);
            SyncVector valueVec = lp.values;
            for (int vi = 0; vi < valueVec.size(); ++vi) {
                FrameCell cell = (FrameCell) valueVec.elementAt(vi);
                SpriteSheets sheet = this.frames[cell.sheetIndex];
                SpriteFrame sf = ImageCache.getImage(this.spriteId);
                if (sf == null || sf.icon == null) continue;

                short dx = cell.offsetX;
                int w = sheet.srcWidth;
                int h = sheet.srcHeight;
                short sx = sheet.srcX;
                short sy = sheet.srcY;

                if (sx > sf.icon.getWidth()) sx = 0;
                if (sy > sf.icon.getHeight()) sy = 0;
                if (sx + w > sf.icon.getWidth()) w = sf.icon.getWidth() - sx;
                if (sy + h > sf.icon.getHeight()) h = sf.icon.getHeight() - sy;

                int flipMode = (cell.flip == 1) ? 2 : 0;
                g.drawRegion(sf.icon, sx, sy, w, h, flipMode, offsetX + dx,
                        offsetY + cell.offsetY, 0);
            }
        } catch (Exception ignored) {
        }
    }

    /* 设置暂停状态（仅当 pauseMillis > 0 时生效） */
    private void setPaused(boolean state) {
        // Only a positive pauseMillis can pause; starting a pause records its end time, e.g.
        // pauseMillis 2000 ends it 2 s from now.
        if (this.pauseMillis > 0) {
            this.paused = state;
            if (this.paused) {
                this.pauseEndTime = System.currentTimeMillis() + this.pauseMillis;
            }
        } else {
            this.paused = false;
        }
    }

    /* 按播放模式更新帧索引值 */
    public final void advanceFrame() {
        // Needs parsed groups; a null frameOrder throws inside the try and the step is lost
        // silently.
        if (this.groups.size() <= 0) return;
        try {
            if (!this.paused) {
                switch (this.playMode) {
                case 0:
                    ++this.cursor;
                    if (this.cursor >= this.frameOrder.length) {
                        this.finished = true;
                        this.cursor = 0;
                    }
                    this.groupIndex = this.frameOrder[this.cursor];
                    return;
                case 1:
                    ++this.cursor;
                    if (this.cursor >= this.frameOrder.length) {
                        this.cursor = 0;
                        this.finished = true;
                    }
                    this.groupIndex = this.frameOrder[this.cursor];
                    return;
                case 2:
                    ++this.cursor;
                    // The deadline only raises finished; playback keeps cycling through
                    // frameOrder.
                    if (this.durationMillis - System.currentTimeMillis() < 0L) {
                        this.finished = true;
                    }
                    if (this.cursor >= this.frameOrder.length) {
                        this.cursor = 0;
                    }
                    this.groupIndex = this.frameOrder[this.cursor];
                    return;
                case 3:
                    ++this.cursor;
                    if (this.cursor >= this.frameOrder.length) {
                        this.cursor = 0;
                        // After the last frame, mode 3 shows frame 0 and pauses; calls during the
                        // pause return at once, and the first call after pauseEndTime only clears
                        // the pause, advancing on the next call.
                        this.setPaused(true);
                    }
                    this.groupIndex = this.frameOrder[this.cursor];
                    return;
                default:
                    return;
                }
            } else if (this.pauseEndTime - System.currentTimeMillis() >= 0L) {
                return;
            }
            this.setPaused(false);
        } catch (Exception ignored) {
        }
    }

    /* 设置播放模式 */
    public final void setDelay(long param) {
        // Uses the same mapping as the timed constructor, but leaves durationMillis unchanged
        // instead of making it a deadline.
        if (param == -1) {
            this.playMode = 3;
        } else if (param == 0) {
            this.playMode = 1;
        } else {
            this.playMode = 2;
        }
    }

    /* 解码字符串资源 */
    private static String decodeString(byte[] data) {
        // The last two bytes of data hold a big-endian 16-bit checksum of the decoded bytes. Each
        // byte is XORed with (i*13) and a key byte, then reduced by another key byte.
        int len = data.length - 2;
        byte[] result = new byte[len];
        byte[] key = {};

        for (int i = 0; i < len; ++i) {
            result[i] = (byte) (((data[i] & 0xFF) ^ ((i * 13) & 0xFF) ^
                        (key[(i * 7 + 3) & 0x0F] & 0xFF)) - (key[i & 0x0F] & 0xFF));
        }

        // Rolling checksum modulo 65536, e.g. decoded bytes 1 and 2 give 1, then 1*31+2 = 33.
        int checksum = 0;
        for (int i = 0; i < len; ++i) {
            checksum = ((checksum * 31 + (result[i] & 0xFF)) & 0xFFFF);
        }

        int expected = ((data[len] & 0xFF) << 8) | (data[len + 1] & 0xFF);
        // A mismatch yields an empty string, so callers always get a String, never null.
        if (checksum != expected) {
            return "";
        }

        try {
            return new String(result, 0, len, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    /* 初始化字符串 */
    private static void initStrings() {
        // Every log prefix and suffix used by the constructors and loaders is assigned here,
        // during class initialization.
        ctorLogA = decodeString(new byte[]{});
        ctorLogB = decodeString(new byte[]{});
        bindLogA = decodeString(new byte[]{});
        bindLogB = decodeString(new byte[]{});
        loadLogA = decodeString(new byte[]{});
        loadLogB = decodeString(new byte[]{});
        missingLogA = decodeString(new byte[]{});
        missingLogB = decodeString(new byte[]{});
        loadedLogA = decodeString(new byte[]{});
        skipLogA = decodeString(new byte[]{});
        skipLogB = decodeString(new byte[]{});
        loadErrLog = decodeString(new byte[]{});
        errLogB = decodeString(new byte[]{});
        parsedLogA = decodeString(new byte[]{});
        parsedLogB = decodeString(new byte[]{});
        parsedLogC = decodeString(new byte[]{});
        parsedLogD = decodeString(new byte[]{});
        parseErrLog = decodeString(new byte[]{});

        initStringPart1();
    }

    private static void initStringPart1() {
        // Builds the input for readyLogA, the first text piece of the isReady diagnostic.
        byte[] p1 = new byte[29];
        p1[0] = 7;
        p1[1] = 74;
        p1[2] = 40;
        p1[3] = 108;
        p1[4] = 56;
        p1[5] = 50;
        p1[6] = -29;
        p1[7] = 22;
        p1[8] = 74;
        p1[9] = 106;
        p1[10] = 97;
        p1[11] = -19;
        p1[13] = 102;
        p1[14] = -62;
        p1[15] = -57;
        p1[16] = -52;
        p1[17] = 89;
        p1[18] = -44;
        p1[19] = -76;
        p1[20] = 58;
        p1[21] = -108;
        p1[22] = -74;
        p1[23] = 105;
        p1[24] = -1;
        p1[25] = 116;
        p1[26] = -57;
        p1[27] = -96;
        p1[28] = 121;
        readyLogA = decodeString(p1);
        readyLogB = decodeString(new byte[]{});
        readyLogC = decodeString(new byte[]{});
    }

    /* 检查数据是否已加载，未加载则尝试重载数据 */
    private boolean isReady() {
        // Returns true only once loaded; otherwise every call runs loadOrCache and still returns
        // false, so a successful load is seen on the next paint call.
        if (this.loaded) return true;

        long now = System.currentTimeMillis();
        // Only the diagnostic is throttled to once per 1500 ms; the load attempt below runs on
        // every call.
        if (now - this.lastCheckTime > 1500L) {
            this.lastCheckTime = now;
            ResourceData entry = (ResourceData) ImageCache.fallbackCache.get(
                    new StringBuilder().append(this.spriteId).toString());
            new StringBuilder(readyLogA).append(this.spriteId)
                    .append(readyLogB).append(entry != null)
                    .append(readyLogC)
                    .append(entry != null && entry.data != null ? entry.data.length : -1);
        }
        // 尝试从缓存加载数据
        this.loadOrCache(null);
        return false;
    }
}
