/*
 * Loads a sprite animation's layout from a binary blob that is kept in ImageCache.spriteCache
 * under the resource id, and draws its layers from the matching sheet image. loadFrom asks Client
 * for the data when nothing is cached. loadData then fills the frame rectangles, the per-layer
 * entity lists, the layer sequence and, when groups are enabled, the grouped value arrays. The
 * paint methods first call checkReady, which retries loading until the loaded flag is set. advance
 * steps through the sequence to pick primaryLayerIndex, which paintCurrentPrimary and
 * paintCurrentSecondary then draw. The play mode decides whether the animation finishes, keeps
 * cycling past a deadline or pauses between passes.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

public final class SpriteAnimation {

    /**
     * Text fragments set once by initLogText from the static initializer; they are only used to
     * build status strings.
     */
    private static String logText01;
    private static String logText02;
    private static String logText03;
    private static String logText04;
    private static String logText05;
    private static String logText06;
    private static String logText07;
    private static String logText08;
    private static String logText09;
    private static String logText10;
    private static String logText11;
    private static String logText12;
    private static String logText13;
    private static String logText14;
    private static String logText15;
    private static String logText16;
    private static String logText17;
    private static String logText18;
    private static String logText19;
    private static String logText20;
    private static String logText21;

    static {
        // Runs before any instance exists, so every logText field is set before a constructor or
        // loader builds a status string.
        initLogText();
        new AnimationSupport();
    }

    /**
     * With groups enabled this is copied from the first sequence entry, and it sets the length of
     * the zero-filled fallbacks for groupData7 and groupData8.
     */
    public byte frameCount;
    /**
     * groupData2 through groupData8 hold the sequence values that follow the second through eighth
     * -1 separator; loadData fills them only when useGroups is set.
     */
    public byte[] groupData2;
    public byte[] groupData3;
    public byte[] groupData4;
    public byte[] groupData5;
    public byte[] groupData6;
    public byte[] groupData7;
    public byte[] groupData8;
    /**
     * Used as the cache key in ImageCache.spriteCache (as its decimal string), as the image id for
     * ImageCache.getImage, and as the id sent to Client.requestResource.
     */
    public short resourceId;
    public byte primaryValue;
    public byte secondaryValue;
    public long startTime;
    /**
     * Absolute deadline in milliseconds for play mode 2; the timed constructor turns a duration
     * into now plus that duration.
     */
    public long endTime;
    /**
     * Pause in milliseconds after each full pass in play mode 3; a value of zero or less means
     * setHold never enters the hold state.
     */
    public int holdTime;
    public boolean loop;
    /**
     * Set by advance and never cleared in this class.
     */
    public boolean finished;
    
    /**
     * One ListPair per group read from the data: keys holds the entities whose group byte is 0 and
     * values holds the rest; indexed by layer number and by sequence entries.
     */
    public SyncVector layers;
    /**
     * Sheet source rectangles, indexed by each entity's frameIndex.
     */
    private SpriteCache[] frames;
    /**
     * Layer picked by the most recent advance step; only the paintCurrent methods draw it.
     */
    private byte primaryLayerIndex;
    public byte[] sequence;
    private byte sequenceIndex;
    /**
     * Tables read with a length prefix; loadData fills slots 0, 1 and 3.
     */
    private byte[][] dataTables;
    private byte[] frameOffsets;
    /**
     * Becomes true once loadData has read all three tables; checkReady blocks every paint method
     * until then.
     */
    public boolean loaded;
    /**
     * Limits the status string in checkReady to once every 1500 ms.
     */
    private long lastCheckTime;
    /**
     * 0 after construction; the timed constructor and setDelay set it to 3 for -1, 1 for 0 and 2
     * for any other value.
     */
    private byte playMode;
    /**
     * Set only by the two-argument constructor; without it loadData skips all group collection.
     */
    private boolean useGroups;
    private boolean holding;
    /**
     * Absolute time at which a hold ends; advance compares it against the clock.
     */
    private long holdDeadline;
    /**
     * Temporary lists of decimal strings built while parsing; listToBytes turns them into the
     * groupData arrays, and then they are emptied.
     */
    private SyncVector groupValues2;
    private SyncVector groupValues3;
    private SyncVector groupValues4;
    private SyncVector groupValues5;
    private SyncVector groupValues6;
    private SyncVector groupValues7;
    private SyncVector groupValues8;

    /**
     * resourceId stays 0, playMode stays 0, and no load is attempted until ensureLoaded or a paint
     * method runs.
     */
    public SpriteAnimation() {
        layers = new SyncVector();
        new SyncVector();
        dataTables = new byte[4][];
        new SyncVector();
        resourceId = 0;
        playMode = 0;
        frameOffsets = new byte[4];
        loop = false;
        groupValues2 = new SyncVector();
        groupValues3 = new SyncVector();
        groupValues4 = new SyncVector();
        groupValues5 = new SyncVector();
        groupValues6 = new SyncVector();
        groupValues7 = new SyncVector();
        groupValues8 = new SyncVector();
        new SyncVector();
    }

    public SpriteAnimation(short spriteId, long durationMs, int holdTimeMs, boolean isLooping) {
        layers = new SyncVector();
        new SyncVector();
        dataTables = new byte[4][];
        new SyncVector();
        resourceId = 0;
        playMode = 0;
        frameOffsets = new byte[4];
        loop = false;
        groupValues2 = new SyncVector();
        groupValues3 = new SyncVector();
        groupValues4 = new SyncVector();
        groupValues5 = new SyncVector();
        groupValues6 = new SyncVector();
        groupValues7 = new SyncVector();
        groupValues8 = new SyncVector();
        new SyncVector();
        resourceId = spriteId;
        endTime = durationMs;
        holdTime = holdTimeMs;
        loop = isLooping;
        loadFrom(null);
        // -1 selects pausing between passes, 0 selects playing without a deadline, and any other
        // value is a duration.
        if (durationMs == -1L) {
            playMode = 3;
        } else if (durationMs == 0L) {
            playMode = 1;
        } else {
            // A duration of 2000 at clock 50000 gives endTime 52000, after which advance sets
            // finished.
            endTime += System.currentTimeMillis();
            playMode = 2;
        }
    }

    public SpriteAnimation(short spriteId, boolean enableGroups) {
        layers = new SyncVector();
        new SyncVector();
        dataTables = new byte[4][];
        new SyncVector();
        resourceId = 0;
        playMode = 0;
        frameOffsets = new byte[4];
        loop = false;
        groupValues2 = new SyncVector();
        groupValues3 = new SyncVector();
        groupValues4 = new SyncVector();
        groupValues5 = new SyncVector();
        groupValues6 = new SyncVector();
        groupValues7 = new SyncVector();
        groupValues8 = new SyncVector();
        new SyncVector();
        resourceId = spriteId;
        // Set before the first load so that this load already fills the groupData arrays; playMode
        // stays 0 and endTime stays 0.
        useGroups = enableGroups;
        StringBuilder _sb = new StringBuilder(logText20);
        _sb.append(resourceId).append(logText11).append(useGroups);
        loadFrom(null);
    }

    private void loadData(byte[] data) {
        // All callers pass cached packet data, so an empty placeholder means there is nothing to
        // parse yet.
        if (data == null) return;

        DataInputStream dis = null;
        try {
            // Cleared first so that a reload replaces the old layers and does not add to them.
            layers.removeAllElements();
            frames = null;
            dis = new DataInputStream(new ByteArrayInputStream(data));

            // The count is signed, so a negative byte makes the array creation throw; the outer
            // catch absorbs this and loaded stays false.
            short frameCount = dis.readByte();
            frames = new SpriteCache[frameCount];

            for (int i = 0; i < frameCount; i++) {
                frames[i] = new SpriteCache(
                        dis.readUnsignedByte(), dis.readUnsignedByte(),
                        dis.readUnsignedByte(), dis.readUnsignedByte(),
                        dis.readUnsignedByte()
                );
            }

            // Each group becomes one layer: an entity count byte, then the entities, each written
            // as two shorts, a byte, a flags byte and a group byte.
            short groupCount = dis.readShort();
            for (int g = 0; g < groupCount; g++) {
                byte entityCount = dis.readByte();
                SyncVector entities1 = new SyncVector();
                SyncVector entities2 = new SyncVector();

                for (int j = 0; j < entityCount; j++) {
                    TileEntry entity = new TileEntry(
                            dis.readShort(), dis.readShort(), dis.readByte()
                    );
                    entity.flags = dis.readByte();
                    entity.group = dis.readByte();
                    // Group 0 entities go to the pair's keys list (drawn by the primary paint
                    // methods) and all others go to its values list (drawn by the secondary ones).
                    if (entity.group == 0) {
                        entities1.addElement(entity);
                    } else {
                        entities2.addElement(entity);
                    }
                }

                layers.addElement(new ListPair(entities1, entities2));
            }

            // The length is an unsigned byte, so a sequence holds at most 255 entries.
            short seqLen = (short) dis.readUnsignedByte();
            sequence = new byte[seqLen];

            // Each -1 entry in the sequence starts the next value group.
            int groupCounter = 0;
            for (int i = 0; i < seqLen; i++) {
                // Each entry is stored as a short but only its low byte is kept, so 0x0105 becomes
                // 5 and 0xFFFF becomes -1.
                sequence[i] = (byte) dis.readShort();

                if (useGroups) {
                    // Entries before the first -1 count as group 0, so the sequence 5, -1, 7, -1,
                    // 3, 4, -1, 9 puts 3 and 4 into group 2 and 9 into group 3; the separators
                    // themselves are never stored.
                    if (groupCounter == 2 && sequence[i] != -1) {
                        groupValues2.addElement(String.valueOf(sequence[i]));
                    }
                    if (groupCounter == 3 && sequence[i] != -1) {
                        groupValues3.addElement(String.valueOf(sequence[i]));
                    }
                    if (groupCounter == 4 && sequence[i] != -1) {
                        groupValues4.addElement(String.valueOf(sequence[i]));
                    }
                    if (groupCounter == 5 && sequence[i] != -1) {
                        groupValues5.addElement(String.valueOf(sequence[i]));
                    }
                    if (groupCounter == 6 && sequence[i] != -1) {
                        groupValues6.addElement(String.valueOf(sequence[i]));
                    }
                    if (groupCounter == 7 && sequence[i] != -1) {
                        groupValues7.addElement(String.valueOf(sequence[i]));
                    }
                    if (groupCounter == 8 && sequence[i] != -1) {
                        groupValues8.addElement(String.valueOf(sequence[i]));
                    }
                    if (sequence[i] == -1) {
                        groupCounter++;
                    }
                }
            }

            if (useGroups) {
                // These fixed positions read the raw sequence, separators included.
                this.frameCount = sequence[0];
                primaryValue = sequence[2];
                secondaryValue = sequence[3];

                groupData2 = listToBytes(groupValues2);
                groupData3 = listToBytes(groupValues3);
                groupData4 = listToBytes(groupValues4);
                groupData5 = listToBytes(groupValues5);
                groupData6 = listToBytes(groupValues6);

                groupData7 = listToBytes(groupValues7);
                // An empty group 7 or group 8 is replaced by frameCount zero bytes; a negative
                // frameCount makes this throw, and the outer catch absorbs it.
                if (groupData7 == null || groupData7.length == 0) {
                    groupData7 = new byte[this.frameCount];
                }

                groupData8 = listToBytes(groupValues8);
                if (groupData8 == null || groupData8.length == 0) {
                    groupData8 = new byte[this.frameCount];
                }

                // Emptied so that a later reload starts each group from nothing.
                groupValues2.removeAllElements();
                groupValues3.removeAllElements();
                groupValues4.removeAllElements();
                groupValues5.removeAllElements();
                groupValues6.removeAllElements();
                groupValues7.removeAllElements();
                groupValues8.removeAllElements();
            }

            // One byte is read and discarded before the tables.
            dis.readByte();

            // Each table is a signed length byte followed by that many bytes; the third table is
            // stored in slot 3.
            byte len0 = dis.readByte();
            dataTables[0] = new byte[len0];
            for (int i = 0; i < len0; i++) {
                dataTables[0][i] = dis.readByte();
            }

            byte len1 = dis.readByte();
            dataTables[1] = new byte[len1];
            for (int i = 0; i < len1; i++) {
                dataTables[1][i] = dis.readByte();
            }

            byte len2 = dis.readByte();
            dataTables[3] = new byte[len2];
            for (int i = 0; i < len2; i++) {
                dataTables[3][i] = dis.readByte();
            }

            // Set here, before the trailing bytes are read, so data cut off after the tables still
            // counts as loaded.
            loaded = true;

            try {
                frameOffsets[0] = (byte) (dataTables[0].length - 7);
                frameOffsets[1] = (byte) (dataTables[1].length - 7);
                frameOffsets[2] = (byte) (dataTables[3].length - 7);
                frameOffsets[3] = (byte) (dataTables[3].length - 7);
            } catch (Exception _ex) {
            }

            // The last three bytes fill slots 0 to 2, and slot 3 copies slot 2.
            frameOffsets[0] = dis.readByte();
            frameOffsets[1] = dis.readByte();
            frameOffsets[2] = dis.readByte();
            frameOffsets[3] = frameOffsets[2];

            StringBuilder _sb = new StringBuilder(logText14);
            _sb.append(resourceId).append(logText07).append(loaded).append(logText13).append(layers.size()).append(logText09).append(sequence != null ? sequence.length : 0);
        } catch (Exception e) {
            StringBuilder _sb = new StringBuilder(logText15);
            _sb.append(resourceId).append(logText19).append(e.getMessage());
        } finally {
            // Closed in its own try so that a failure while closing cannot replace the outcome of
            // the parse.
            try {
                dis.close();
            } catch (Exception _ex) {
            }
        }
    }

    /**
     * Same load attempt as checkReady, but with no time limit on the status string and no result
     * returned.
     */
    public void ensureLoaded() {
        if (!loaded) {
            Packet pkt = (Packet) ImageCache.spriteCache.get(resourceId + "");
            int dataLen = (pkt != null && pkt.data != null) ? pkt.data.length : -1;
            StringBuilder _sb = new StringBuilder(logText01);
            _sb.append(resourceId).append(logText12).append(dataLen);
            loadFrom(null);
        }
    }

    /**
     * The hold starts only when holdTime is positive, for example holdTime 500 at clock 10000
     * gives deadline 10500; otherwise holding is always cleared.
     */
    private void setHold(boolean holding) {
        if (holdTime > 0) {
            this.holding = holding;
            if (this.holding) {
                holdDeadline = System.currentTimeMillis() + holdTime;
            }
        } else {
            this.holding = false;
        }
    }

    /**
     * Parses the strings back into bytes; the values always fit because they were made from bytes,
     * and an empty list gives an empty array.
     */
    private static byte[] listToBytes(SyncVector v) {
        byte[] b = new byte[v.size()];
        for (int i = 0; i < b.length; i++) {
            b[i] = Byte.parseByte((String) v.elementAt(i));
        }
        return b;
    }

    /**
     * Draws the keys entities of the given layer; mode 2 or 6 mirrors the whole layer about x.
     */
    public final void paintPrimary(Painter g, int x, int y, int layer, int mode) {
        if (!checkReady() || layer >= layers.size()) {
            return;
        }

        ListPair pair = (ListPair) layers.elementAt(layer);
        try {
            SyncVector entities = pair.keys;
            for (int i = 0; i < entities.size(); i++) {
                TileEntry t = (TileEntry) entities.elementAt(i);
                SpriteCache cp = frames[t.frameIndex];

                TimedImage ti;
                // The sheet image is looked up again for every entity, and entities are skipped
                // while it is missing.
                if ((ti = ImageCache.getImage(resourceId)) != null
                        && ti.image != null) {
                    int sprX = t.offsetX;
                    int frameWidth = cp.srcWidth;
                    int frameHeight = cp.srcHeight;
                    short sheetX = cp.srcX;
                    short sheetY = cp.srcY;
                    int imageWidth = ti.image.getWidth();
                    int imageHeight = ti.image.getHeight();

                    // A start past the image edge is reset to 0, and the width and height are then
                    // cut to fit: with width 100, srcX 90 and srcWidth 20, only 10 pixels are
                    // drawn.
                    if (sheetX > imageWidth) {
                        sheetX = 0;
                    }
                    if (sheetY > imageHeight) {
                        sheetY = 0;
                    }

                    if (sheetX + frameWidth > imageWidth) {
                        frameWidth = imageWidth - sheetX;
                    }
                    if (sheetY + frameHeight > imageHeight) {
                        frameHeight = imageHeight - sheetY;
                    }

                    // Flag 1 selects drawRegion transform 2 and any other flag selects 0.
                    int state = t.flags == 1 ? 2 : 0;

                    // Modes 2 and 6 mirror the frame horizontally.
                    if (mode == 2 || mode == 6) {
                        if (state == 2) {
                            state = 0;
                        } else {
                            state = 2;
                        }
                        // Mirroring swaps the transform and reflects the offset, so offset 5 with
                        // width 20 becomes -25, and the sprite spans x-25 to x-5 instead of x+5 to
                        // x+25.
                        sprX = -(sprX + frameWidth);
                    }
                    g.drawRegion(ti.image, sheetX, sheetY, frameWidth,
                            frameHeight, state, x + sprX, y + t.offsetY, 0);
                }
            }
        } catch (Exception _ex) {
        }

    }

    /**
     * Draws the keys entities of the layer advance last chose, unmirrored, and draws nothing while
     * a hold is in progress.
     */
    public final void paintCurrentPrimary(Painter g, int x, int y) {
        try {
            if (!checkReady()) {
                return;
            }
            if (holding) {
                return;
            }
            if (primaryLayerIndex >= layers.size()) {
                return;
            }

            ListPair pair = (ListPair) layers.elementAt(primaryLayerIndex);
            SyncVector entities = pair.keys;

            for (int i = 0; i < entities.size(); i++) {
                TileEntry t = (TileEntry) entities.elementAt(i);
                SpriteCache cp = frames[t.frameIndex];

                TimedImage ti;
                if ((ti = ImageCache.getImage(resourceId)) != null
                        && ti.image != null) {
                    short sprX = t.offsetX;
                    int frameWidth = cp.srcWidth;
                    int frameHeight = cp.srcHeight;
                    short sheetX = cp.srcX;
                    short sheetY = cp.srcY;
                    if (sheetX > ti.image.getWidth()) {
                        sheetX = 0;
                    }
                    if (sheetY > ti.image.getHeight()) {
                        sheetY = 0;
                    }
                    if (sheetX + frameWidth > ti.image.getWidth()) {
                        frameWidth = ti.image.getWidth() - sheetX;
                    }
                    if (sheetY + frameHeight > ti.image.getHeight()) {
                        frameHeight = ti.image.getHeight() - sheetY;
                    }

                    int state = 0;
                    if (t.flags == 1) {
                        state = 2;
                    }

                    g.drawRegion(ti.image, sheetX, sheetY, frameWidth,
                            frameHeight, state, x + sprX, y + t.offsetY, 0);
                }
            }
        } catch (Exception _ex) {
        }

    }

    /**
     * The cached packet always wins over the argument, and every call in this class passes null,
     * so data can only come from the cache.
     */
    private void loadFrom(byte[] overrideData) {
        try {
            Packet cached = (Packet) ImageCache.spriteCache.get(
                    resourceId + "");

            if (cached != null && cached.data != null) {
                overrideData = cached.data;
                StringBuilder _sb = new StringBuilder(logText10);
                _sb.append(resourceId).append(logText03).append(overrideData.length);
            }

            // Nothing cached yet: register a placeholder and request the resource.
            if (cached == null) {
                cached = new Packet();
                ImageCache.spriteCache.put(resourceId + "", cached);
                StringBuilder _sb = new StringBuilder(logText21);
                _sb.append(resourceId).append(logText06);
                Client.getInstance().requestResource(resourceId);
                System.currentTimeMillis();
            }

            // A cached entry with empty data leaves the animation unloaded, and the next
            // checkReady or ensureLoaded call tries again.
            if (overrideData != null && overrideData.length > 0) {
                StringBuilder _sb = new StringBuilder(logText04);
                _sb.append(resourceId).append(logText03).append(overrideData.length);
                loadData(overrideData);
            } else {
                StringBuilder _sb = new StringBuilder(logText05);
                _sb.append(resourceId).append(logText17).append(cached != null);
            }
        } catch (Exception e) {
            StringBuilder _sb = new StringBuilder(logText18);
            _sb.append(resourceId).append(logText19).append(e.getMessage());
        }

    }

    /**
     * Does nothing until at least one layer has loaded; each call moves one step through the
     * sequence or waits out a hold.
     */
    public final void advance() {
        if (layers.size() > 0) {
            try {
                if (holding) {

                    // While the deadline is still ahead the step is skipped; the call that finds
                    // it passed only ends the hold and does not advance.
                    if (holdDeadline - System.currentTimeMillis() >= 0L) {
                        return;
                    }
                    setHold(false);
                } else {

                    // Modes 0 and 1 set finished when the index resets to 0; mode 2 keeps cycling
                    // and sets finished once endTime has passed; mode 3 starts a hold instead when
                    // the index resets.
                    switch (playMode) {
                        case 0:
                            sequenceIndex++;
                            if (sequenceIndex > sequence.length) {
                                finished = true;
                                sequenceIndex = 0;
                            }
                            // Sequence entries are layer numbers, which paintCurrentPrimary checks
                            // against the layer count before drawing.
                            primaryLayerIndex = sequence[sequenceIndex];
                            break;
                        case 1:
                            sequenceIndex++;
                            if (sequenceIndex > sequence.length) {
                                sequenceIndex = 0;
                                finished = true;
                            }
                            primaryLayerIndex = sequence[sequenceIndex];
                            break;
                        case 2:
                            sequenceIndex++;
                            if (endTime - System.currentTimeMillis() < 0L) {
                                finished = true;
                            }
                            if (sequenceIndex > sequence.length) {
                                sequenceIndex = 0;
                            }
                            primaryLayerIndex = sequence[sequenceIndex];
                            break;
                        case 3:
                            sequenceIndex++;
                            if (sequenceIndex > sequence.length) {
                                sequenceIndex = 0;
                                setHold(true);
                            }
                            primaryLayerIndex = sequence[sequenceIndex];
                            break;
                    }
                }
            } catch (Exception _ex) {
            }
        }
    }

    /**
     * Uses the same mapping as the timed constructor but leaves endTime unchanged, so mode 2 keeps
     * using whatever deadline was stored before.
     */
    public final void setDelay(long delay) {
        if (delay == -1L) {
            playMode = 3;
        } else if (delay == 0L) {
            playMode = 1;
        } else {
            playMode = 2;
        }
    }

    // Decodes an encrypted string; the last two bytes hold a checksum, "" on mismatch.
    private static String decodeString(byte[] raw) {
        int len = raw.length - 2;
        byte[] result = new byte[len];
        byte[] keySource = {};

        for (int i = 0; i < len; i++) {
            int val = raw[i] & 0xFF;
            // Undoes each byte in order: XOR with the low byte of i*13, XOR with the key byte at
            // (i*7+3)&15, then subtract the key byte at i&15, keeping only the low 8 bits.
            val ^= (i * 13) & 0xFF;
            val ^= keySource[(i * 7 + 3) & 15] & 0xFF;
            val -= (keySource[i & 15] & 0xFF);
            result[i] = (byte) (val & 0xFF);
        }

        int crc = 0;
        for (int i = 0; i < len; i++) {
            // Rolling hash kept to 16 bits: result bytes 1 and 2 give 1 and then 33.
            crc = crc * 31 + (result[i] & 0xFF);
            crc &= 0xFFFF;
        }

        // The last two input bytes form the expected hash in big-endian order, so bytes 0x01 and
        // 0x21 give 289.
        int expectedCrc = ((raw[len] & 0xFF) << 8) | (raw[len + 1] & 0xFF);
        if (crc != expectedCrc) {
            return "";
        }
        try {
            return new String(result, 0, len, "UTF-8");
        } catch (Exception _ex) {
            return "";
        }
    }

    /**
     * Draws the values entities of the current layer, like paintCurrentPrimary does for keys, and
     * is likewise skipped during a hold.
     */
    public final void paintCurrentSecondary(Painter g, int x, int y) {
        try {
            if (!checkReady()) {
                return;
            }
            if (holding) {
                return;
            }
            if (primaryLayerIndex >= layers.size()) {
                return;
            }

            ListPair pair = (ListPair) layers.elementAt(primaryLayerIndex);
            SyncVector entities = pair.values;

            for (int i = 0; i < entities.size(); i++) {
                TileEntry t = (TileEntry) entities.elementAt(i);
                SpriteCache cp = frames[t.frameIndex];

                TimedImage ti;
                if ((ti = ImageCache.getImage(resourceId)) != null
                        && ti.image != null) {
                    short sprX = t.offsetX;
                    int frameWidth = cp.srcWidth;
                    int frameHeight = cp.srcHeight;
                    short sheetX = cp.srcX;
                    short sheetY = cp.srcY;

                    if (sheetX > ti.image.getWidth()) {
                        sheetX = 0;
                    }
                    if (sheetY > ti.image.getHeight()) {
                        sheetY = 0;
                    }
                    if (sheetX + frameWidth > ti.image.getWidth()) {
                        frameWidth = ti.image.getWidth() - sheetX;
                    }
                    if (sheetY + frameHeight > ti.image.getHeight()) {
                        frameHeight = ti.image.getHeight() - sheetY;
                    }

                    int state = 0;
                    if (t.flags == 1) {
                        state = 2;
                    }

                    g.drawRegion(ti.image, sheetX, sheetY, frameWidth,
                            frameHeight, state, x + sprX, y + t.offsetY, 0);
                }
            }
        } catch (Exception _ex) {
        }

    }

    /**
     * Same as paintPrimary but for the layer's values list, with the same clamping and mode 2 or 6
     * mirroring.
     */
    public final void paintSecondary(Painter g, int x, int y, int layer, int mode) {
        if (!checkReady() || layer >= layers.size()) {
            return;
        }

        ListPair pair = (ListPair) layers.elementAt(layer);
        try {
            SyncVector entities = pair.values;
            for (int i = 0; i < entities.size(); i++) {
                TileEntry t = (TileEntry) entities.elementAt(i);
                SpriteCache cp = frames[t.frameIndex];

                TimedImage ti;
                if ((ti = ImageCache.getImage(resourceId)) != null
                        && ti.image != null) {
                    int sprX = t.offsetX;
                    int frameWidth = cp.srcWidth;
                    int frameHeight = cp.srcHeight;
                    short sheetX = cp.srcX;
                    short sheetY = cp.srcY;
                    int imageWidth = ti.image.getWidth();
                    int imageHeight = ti.image.getHeight();

                    if (sheetX > imageWidth) sheetX = 0;
                    if (sheetY > imageHeight) sheetY = 0;
                    if (sheetX + frameWidth > imageWidth) frameWidth = imageWidth - sheetX;
                    if (sheetY + frameHeight > imageHeight) frameHeight = imageHeight - sheetY;

                    int state = t.flags == 1 ? 2 : 0;

                    if (mode == 2 || mode == 6) {
                        if (state == 2) {
                            state = 0;
                        } else {
                            state = 2;
                        }
                        sprX = -(sprX + frameWidth);
                    }
                    g.drawRegion(ti.image, sheetX, sheetY, frameWidth,
                            frameHeight, state, x + sprX, y + t.offsetY, 0);
                }
            }
        } catch (Exception _ex) {
        }

    }

    /**
     * Even when this call's loadFrom succeeds it still returns false, so drawing starts on the
     * next call; the status string is built at most once every 1500 ms.
     */
    private boolean checkReady() {
        if (loaded) {
            return true;
        }
        long now = System.currentTimeMillis();
        if (now - lastCheckTime > 1500L) {
            lastCheckTime = now;
            Packet pkt = (Packet) ImageCache.spriteCache.get(
                    resourceId + "");
            int dataLen = (pkt != null && pkt.data != null) ? pkt.data.length : -1;
            StringBuilder _sb = new StringBuilder(logText02);
            _sb.append(resourceId).append(logText08).append(pkt != null).append(logText16).append(dataLen);
        }
        loadFrom(null);
        return false;
    }

    /**
     * Sets each logText field once through decodeString.
     */
    private static void initLogText() {
        logText20 = decodeString(new byte[]{});
        logText11 = decodeString(new byte[]{});
        logText01 = decodeString(new byte[]{});
        logText12 = decodeString(new byte[]{});
        logText10 = decodeString(new byte[]{});
        logText03 = decodeString(new byte[]{});
        logText21 = decodeString(new byte[]{});
        logText06 = decodeString(new byte[]{});
        logText04 = decodeString(new byte[]{});
        logText05 = decodeString(new byte[]{});
        logText17 = decodeString(new byte[]{});
        logText18 = decodeString(new byte[]{});
        logText19 = decodeString(new byte[]{});
        logText14 = decodeString(new byte[]{});
        logText07 = decodeString(new byte[]{});
        logText13 = decodeString(new byte[]{});
        logText09 = decodeString(new byte[]{});
        logText15 = decodeString(new byte[]{});
        logText02 = decodeString(new byte[]{7, 74, 40, 108, 56, 50, -29, 22, 74, 106, 97, -19, 0, 102, -62, -57, -52, 89, -44, -76, 58, -108, -74, 105, -1, 116, -57, -96, 121});
        logText08 = decodeString(new byte[]{});
        logText16 = decodeString(new byte[]{});
    }
}
