/*
 * Loads a sprite's frame definitions from a byte payload kept in ImageCache.pendingCache, then
 * steps through and paints the frames. The first time a sprite id is seen, the payload is
 * requested through PacketSender. load fetches or requests the payload and passes it to readData,
 * which fills frameRects, frames, frameOrder and the extra tables and then sets loaded. advance
 * moves orderIndex through frameOrder according to mode and the pause timer, and sets frameIndex
 * from it. drawNormal and drawAlt paint that current frame, while drawNormalAt and drawAltAt paint
 * a frame chosen by the caller. Every draw path first calls isLoaded, which keeps retrying load
 * until the payload has arrived.
 */
package app.strings2;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

/** Animated sprite: frame cells, animation order and timing. */
public final class AnimatedSprite {
        /**
         * Key for the pending cache and the image cache, and also the value sent when the payload
         * is requested.
         */
        public short spriteId;
        /**
         * Set by advance when a mode's end condition is met; nothing in this class clears it.
         */
        public boolean finished;
        /**
         * Time of the last status text built in isLoaded, used with LOAD_RETRY_MS to throttle it;
         * starting at 0, the first miss builds the text at once.
         */
        private long lastLoadAttempt;
        private static final int LOAD_RETRY_MS = 1500;
        /**
         * Set only by readData; once it is true, isLoaded and ensureLoaded stop calling load.
         */
        public boolean loaded;
        /**
         * Playback mode: 0 is the default constructor's mode, 1 ends when the order restarts, 2
         * runs until a deadline and 3 pauses between passes; see advance.
         */
        private byte mode;
        /**
         * Absolute time in milliseconds at which a pause started by setPaused(true) ends.
         */
        private long pauseUntil;
        private boolean paused;
        /**
         * In the timed constructor, any value other than -1 or 0 becomes an absolute deadline by
         * adding the current time; -1 and 0 only select a mode.
         */
        public long duration;
        /**
         * Pause length in milliseconds between passes in mode 3; zero or less disables pausing.
         */
        public int delay;
        public boolean looping;
        private byte orderIndex;
        /**
         * Frame painted by drawNormal and drawAlt, copied from frameOrder by advance.
         */
        private byte frameIndex;
        /**
         * When true, readData also splits frameOrder into sections and fills the size fields and
         * the seven lookup tables.
         */
        private boolean fullParse;
        public long stamp;
        public ItemList frames = new ItemList();
        /**
         * Sequence of frame numbers played by advance; under fullParse it also carries the
         * -1-separated sections that are read into the tables.
         */
        public byte frameOrder[];
        /**
         * This field, rowCount and colCount are filled from fixed positions of frameOrder, and
         * only under fullParse.
         */
        public byte tileSize;
        public byte rowCount;
        public byte colCount;
        public byte aTable[];
        public byte bTable[];
        public byte cTable[];
        public byte dTable[];
        public byte xTable[];
        public byte yTable[];
        public byte zTable[];
        /**
         * Temporary string lists, one per order section, that are converted into the matching byte
         * tables and then cleared.
         */
        private ItemList indexListX;
        private ItemList indexListY;
        private ItemList indexListZ;
        private ItemList indexListA;
        private ItemList indexListB;
        private ItemList indexListC;
        private ItemList indexListD;
        /**
         * Holds the three length-prefixed tables read after the frame order, in slots 0, 1 and 3;
         * readData never fills slot 2.
         */
        private byte[][] tables = new byte[4][];
        /**
         * Four offset bytes: first derived from the table lengths, then replaced by values read
         * from the stream.
         */
        private byte offsets[];
        /**
         * Source rectangles within the sprite image, indexed by each FrameCell's frame value.
         */
        private TileCache[] frameRects;

        /**
         * Creates an empty sprite in mode 0 with id 0; it does not call load, so the sprite stays
         * unloaded until a draw path or ensureLoaded triggers a load.
         */
        public AnimatedSprite() {
                new ItemList();
                new ItemList();
                indexListX = new ItemList();
                indexListY = new ItemList();
                indexListZ = new ItemList();
                indexListA = new ItemList();
                indexListB = new ItemList();
                indexListC = new ItemList();
                indexListD = new ItemList();
                new ItemList();
                spriteId = 0;
                mode = 0;
                offsets = new byte[4];
                looping = false;
        }

        /**
         * Loads at once; if the payload is not cached yet, load stores a placeholder and sends the
         * request, and the draw paths retry later.
         */
        public AnimatedSprite(short spriteId, boolean fullParse) {
                new ItemList();
                new ItemList();
                indexListX = new ItemList();
                indexListY = new ItemList();
                indexListZ = new ItemList();
                indexListA = new ItemList();
                indexListB = new ItemList();
                indexListC = new ItemList();
                indexListD = new ItemList();
                new ItemList();
                this.spriteId = 0;
                mode = 0;
                offsets = new byte[4];
                this.looping = false;
                this.spriteId = spriteId;
                this.fullParse = fullParse;
                // Assembles a creation status text from the id and the parse flag.
                StringBuilder _b = new StringBuilder(AnimatedSprite.createText1);
                _b.append(this.spriteId).append(AnimatedSprite.createText2);
                _b.append(this.fullParse);
                load(null);
        }

        /**
         * Loads at once like the other constructor, then derives mode and the deadline from
         * duration.
         */
        public AnimatedSprite(short spriteId, long duration, int delay, boolean looping) {
                new ItemList();
                new ItemList();
                indexListX = new ItemList();
                indexListY = new ItemList();
                indexListZ = new ItemList();
                indexListA = new ItemList();
                indexListB = new ItemList();
                indexListC = new ItemList();
                indexListD = new ItemList();
                new ItemList();
                this.spriteId = 0;
                mode = 0;
                offsets = new byte[4];
                this.looping = false;
                this.spriteId = spriteId;
                this.duration = duration;
                this.delay = delay;
                this.looping = looping;
                load(null);
                // Uses the same mode mapping as setTiming; for example, duration 3000 at time T
                // becomes the deadline T+3000 in mode 2.
                if (duration == -1L) {
                        mode = 3;
                } else if (duration == 0L) {
                        mode = 1;
                } else {
                        this.duration += System.currentTimeMillis();
                        mode = 2;
                }
        }

        /** Parse the sprite stream - frames, animation table and (when fullParse) the index lists. */
        private void readData(byte payload[]) {
                // A null payload returns without touching the current frames or the loaded flag.
                if (payload == null) {
                        return;
                }
                DataInputStream reader = null;
                try {
                        // Previous frames are dropped before reading, so a reparse does not append
                        // to old data.
                        frames.removeAllElements();
                        frameRects = null;
                        reader = new DataInputStream(new ByteArrayInputStream(payload));
                        // Layout starts with a signed byte count of rectangles, each made of five
                        // unsigned bytes passed to TileCache in stream order.
                        int rectCount = reader.readByte();
                        frameRects = new TileCache[rectCount];
                        for (short rectIndex = 0; rectIndex < rectCount; rectIndex++) {
                                TileCache rect = new TileCache(reader.readUnsignedByte(), reader.readUnsignedByte(), reader.readUnsignedByte(), reader.readUnsignedByte(), reader.readUnsignedByte());
                                frameRects[rectIndex] = rect;
                        }
                        // Next comes a short count of frames; each frame starts with a byte count
                        // of cells, and each cell is two shorts and a byte for FrameCell, followed
                        // by flip and layer bytes.
                        int groupCount = reader.readShort();
                        int groupIndex;
                        for (int frameIndex = 0; frameIndex < groupCount; frameIndex++) {
                                groupIndex = reader.readByte();
                                ItemList group = new ItemList();
                                ItemList guide = new ItemList();
                                for (int cellIndex = 0; cellIndex < groupIndex; cellIndex++) {
                                        FrameCell cell = new FrameCell(reader.readShort(), reader.readShort(),
                                                reader.readByte());
                                        cell.flip = reader.readByte();
                                        cell.layer = reader.readByte();
                                        // Layer 0 cells go into the first list of the pair, which
                                        // drawNormal paints; any other layer goes into the second
                                        // list, which drawAlt paints.
                                        if (cell.layer == 0) {
                                                group.addElement(cell);
                                        } else {
                                                guide.addElement(cell);
                                        }
                                }
                                frames.addElement(new ListPair(group, guide));
                        }
                        // Next comes an unsigned byte count of order entries; each is stored as a
                        // short and narrowed to a byte, so a stored 0xFFFF reads back as -1 and
                        // 300 becomes 44.
                        int orderCount = reader.readUnsignedByte();
                        frameOrder = new byte[orderCount];
                        groupIndex = 0;
                        for (int orderIndex = 0; orderIndex < orderCount; orderIndex++) {
                                frameOrder[orderIndex] = (byte)reader.readShort();
                                // Under fullParse, -1 entries act as separators and groupIndex
                                // counts how many have passed; entries in sections 2 to 8 are
                                // collected as strings into the X, Y, Z, A, B, C and D lists. For
                                // example, the order 8, -1, 5, -1, 1, 2, -1, 7 puts 1 and 2 into
                                // indexListX and 7 into indexListY, while sections 0 and 1 go into
                                // no list.
                                if (fullParse) {
                                        if (groupIndex == 2 && frameOrder[orderIndex] != -1) {
                                                indexListX.addElement(String.valueOf(frameOrder[orderIndex]));
                                        }
                                        if (groupIndex == 3 && frameOrder[orderIndex] != -1) {
                                                indexListY.addElement(String.valueOf(frameOrder[orderIndex]));
                                        }
                                        if (groupIndex == 4 && frameOrder[orderIndex] != -1) {
                                                indexListZ.addElement(String.valueOf(frameOrder[orderIndex]));
                                        }
                                        if (groupIndex == 5 && frameOrder[orderIndex] != -1) {
                                                indexListA.addElement(String.valueOf(frameOrder[orderIndex]));
                                        }
                                        if (groupIndex == 6 && frameOrder[orderIndex] != -1) {
                                                indexListB.addElement(String.valueOf(frameOrder[orderIndex]));
                                        }
                                        if (groupIndex == 7 && frameOrder[orderIndex] != -1) {
                                                indexListC.addElement(String.valueOf(frameOrder[orderIndex]));
                                        }
                                        if (groupIndex == 8 && frameOrder[orderIndex] != -1) {
                                                indexListD.addElement(String.valueOf(frameOrder[orderIndex]));
                                        }
                                        if (frameOrder[orderIndex] == -1) {
                                                groupIndex++;
                                        }
                                }
                        }
                        // Entry 0 of the order gives tileSize and entries 2 and 3 give rowCount
                        // and colCount; with fewer than four entries the read throws, and the
                        // catch below leaves loaded false.
                        if (fullParse) {
                                tileSize = frameOrder[0];
                                rowCount = frameOrder[2];
                                colCount = frameOrder[3];
                                xTable = toByteArray(indexListX);
                                yTable = toByteArray(indexListY);
                                zTable = toByteArray(indexListZ);
                                aTable = toByteArray(indexListA);
                                bTable = toByteArray(indexListB);
                                cTable = toByteArray(indexListC);
                                // An empty C or D table is replaced by a zero-filled array of
                                // tileSize bytes, so both always hold at least tileSize entries
                                // after a full parse.
                                if (cTable == null || cTable.length == 0) {
                                        cTable = new byte[tileSize];
                                }
                                dTable = toByteArray(indexListD);
                                if (dTable == null || dTable.length == 0) {
                                        dTable = new byte[tileSize];
                                }
                                // The lists are cleared after conversion so the next parse starts
                                // empty.
                                indexListX.removeAllElements();
                                indexListY.removeAllElements();
                                indexListZ.removeAllElements();
                                indexListA.removeAllElements();
                                indexListB.removeAllElements();
                                indexListC.removeAllElements();
                                indexListD.removeAllElements();
                        }
                        // One byte is skipped, then three tables, each prefixed by a signed byte
                        // length, are read into slots 0, 1 and 3 of tables.
                        reader.readByte();
                        byte variant = reader.readByte();
                        tables[0] = new byte[variant];
                        int idx;
                        for (idx = 0; idx < variant; idx++) {
                                tables[0][idx] = reader.readByte();
                        }
                        variant = reader.readByte();
                        tables[1] = new byte[variant];
                        for (idx = 0; idx < variant; idx++) {
                                tables[1][idx] = reader.readByte();
                        }
                        variant = reader.readByte();
                        tables[3] = new byte[variant];
                        for (idx = 0; idx < variant; idx++) {
                                tables[3][idx] = reader.readByte();
                        }
                        // loaded is set before the offset bytes are read, so a stream that ends
                        // after the tables still leaves the sprite marked loaded, with offsets
                        // holding the length-derived values below.
                        loaded = true;
                        try {
                                // Fallback offsets are each table's length minus 7, so a 10-byte
                                // table gives 3; slots 2 and 3 both come from tables[3].
                                offsets[0] = (byte)(tables[0].length - 7);
                                offsets[1] = (byte)(tables[1].length - 7);
                                offsets[2] = (byte)(tables[3].length - 7);
                                offsets[3] = (byte)(tables[3].length - 7);
                        } catch(Exception e) {
                        }
                        // Three offset bytes from the stream replace the fallback values, and the
                        // last of them is reused for slot 3.
                        offsets[0] = reader.readByte();
                        offsets[1] = reader.readByte();
                        offsets[2] = reader.readByte();
                        offsets[3] = offsets[2];
                        // Builds a parse summary from the id, the loaded flag, the frame count and
                        // the order length.
                        StringBuilder _b = new StringBuilder(AnimatedSprite.parsedText1);
                        _b.append(spriteId).append(AnimatedSprite.parsedText2).append(loaded).append(AnimatedSprite.parsedText3);
                        _b.append(frames.size()).append(AnimatedSprite.parsedText4);
                        _b.append(frameOrder != null ? frameOrder.length : 0);
                } catch(Exception e) {
                        StringBuilder _b = new StringBuilder(AnimatedSprite.parseErrorText);
                        _b.append(spriteId).append(AnimatedSprite.errorText).append(e.getMessage());
                } finally {
                        try {
                                reader.close();
                        } catch(Exception e) {
                        }
                }
        }

        /**
         * Does nothing once parsed; otherwise it puts the cached record's size into a status text
         * and runs load, which may parse the payload or send the first request.
         */
        public void ensureLoaded() {
                if (loaded) {
                        return;
                }
                byte cachedData[] = null;
                RecordBuffer record = (RecordBuffer) ImageCache.pendingCache.get(new StringBuilder().append(spriteId).toString());
                if (record != null && record.data != null) {
                        cachedData = record.data;
                }
                StringBuilder _b = new StringBuilder(AnimatedSprite.reloadText1);
                _b.append(spriteId).append(AnimatedSprite.reloadText2);
                _b.append(cachedData != null ? cachedData.length : -1);
                load(null);
        }

        /**
         * A pause takes effect only when delay is positive: turning it on sets pauseUntil to now
         * plus delay, so delay 500 at time T pauses until T+500. With delay 0 or less, the sprite
         * is left unpaused.
         */
        private void setPaused(boolean on) {
                if (delay > 0) {
                        paused = on;
                        if (paused) {
                                pauseUntil = System.currentTimeMillis() + delay;
                        }
                } else {
                        paused = false;
                }
        }

        /**
         * Turns a list of decimal strings back into bytes; each element must be a String holding a
         * value in -128..127, otherwise the cast or parseByte throws.
         */
        private static byte[] toByteArray(ItemList list) {
                byte bytes[] = new byte[list.size()];
                for (int idx = 0; idx < bytes.length; idx++) {
                        bytes[idx] = Byte.parseByte((String)list.elementAt(idx));
                }
                return bytes;
        }

        /** Paint the layer-0 cells of the given frame; mirror 2 or 6 flips them horizontally. */
        public final void drawNormalAt(ScaledGraphics g, int x, int y, int group, int mirror) {
                // Unlike drawNormal, this ignores the pause and frameIndex and paints the frame
                // numbered group.
                if (isLoaded() && group < frames.size()) {
                        ListPair pair = (ListPair)frames.elementAt(group);
                        try {
                                ItemList layer = pair.names;
                                for (int ci = 0; ci < layer.size(); ci++) {
                                        FrameCell cell = (FrameCell)layer.elementAt(ci);
                                        // The cell's frame value picks its source rectangle; the
                                        // image is fetched from ImageCache for each cell, and
                                        // cells are skipped while the image is unavailable.
                                        TileCache rect = frameRects[cell.frame];
                                        ItemIcon icon = ImageCache.getImage(spriteId);
                                        if (icon != null && icon.icon != null) {
                                                int dx = cell.offsetX;
                                                int w = rect.srcWidth;
                                                int h = rect.srcHeight;
                                                int sx = rect.srcX;
                                                int sy = rect.srcY;
                                                int maxW = icon.icon.getWidth();
                                                int maxH = icon.icon.getHeight();
                                                // The source rectangle is kept inside the image: an
                                                // origin past an edge is reset to 0 and an overlong
                                                // size is trimmed. For example, in a 64-pixel-wide
                                                // image, sx 60 with width 10 draws only 4 columns.
                                                if (sx > maxW) {
                                                        sx = 0;
                                                }
                                                if (sy > maxH) {
                                                        sy = 0;
                                                }
                                                if (sx + w > maxW) {
                                                        w = maxW - sx;
                                                }
                                                if (sy + h > maxH) {
                                                        h = maxH - sy;
                                                }
                                                // A cell flip of 1 becomes transform 2 for
                                                // drawRegion; any other flip value draws
                                                // untransformed.
                                                int flip = cell.flip == 1 ? 2 : 0;
                                                // Mirroring toggles that transform and reflects the
                                                // cell about x: offsetX 5 with width 10 moves from
                                                // 5..15 to -15..-5 relative to x.
                                                if (mirror == 2 || mirror == 6) {
                                                        flip = flip == 2 ? 0 : 2;
                                                        dx = -(dx + w);
                                                }
                                                g.drawRegion(icon.icon, sx, sy, w, h, flip, x + dx, y + cell.offsetY, 0);
                                }
                        }
                        } catch(Exception e) {
                        }
                }
        }

        /** Paint the current frame's layer-0 cells at (x, y). */
        public final void drawNormal(ScaledGraphics g, int x, int y) {
                // Draws nothing while unloaded, while paused between passes, or when frameIndex is
                // past the loaded frames; an exception while drawing is swallowed and skips the
                // rest of that frame's cells.
                try {
                if (!isLoaded()) {
                        return;
                }
                if (paused) {
                        return;
                }
                if (frameIndex >= frames.size()) {
                        return;
                }
                ListPair pair = (ListPair)frames.elementAt(frameIndex);
                ItemList layer = pair.names;
                for (int ci = 0; ci < layer.size(); ci++) {
                        FrameCell cell = (FrameCell)layer.elementAt(ci);
                        TileCache rect = frameRects[cell.frame];
                        ItemIcon icon = ImageCache.getImage(spriteId);
                        if (icon != null && icon.icon != null) {
                                int dx = cell.offsetX;
                                int w = rect.srcWidth;
                                int h = rect.srcHeight;
                                int sx = rect.srcX;
                                int sy = rect.srcY;
                                // Same clamping as drawNormalAt, reading the image size again for
                                // each test.
                                if (sx > icon.icon.getWidth()) {
                                        sx = 0;
                                }
                                if (sy > icon.icon.getHeight()) {
                                        sy = 0;
                                }
                                if (sx + w > icon.icon.getWidth()) {
                                        w = icon.icon.getWidth() - sx;
                                }
                                if (sy + h > icon.icon.getHeight()) {
                                        h = icon.icon.getHeight() - sy;
                                }
                                // No mirroring here: flip 1 maps to transform 2 and anything else
                                // to 0.
                                int flip = cell.flip == 1 ? 2 : 0;
                                g.drawRegion(icon.icon, sx, sy, w, h, flip, x + dx, y + cell.offsetY, 0);
                        }
                        }
                } catch(Exception e) {
                }
        }

        /**
         * Tries to parse the payload for spriteId; the fallback array is used only when the cache
         * has no data for that id.
         */
        private void load(byte fallback[]) {
                try {
                        byte[] data = fallback;
                        // Records are keyed by the decimal text of spriteId, so id 42 is stored
                        // under "42".
                        RecordBuffer record = (RecordBuffer) ImageCache.pendingCache.get(new StringBuilder().append(spriteId).toString());
                        if (record != null && record.data != null) {
                                data = record.data;
                                StringBuilder _b = new StringBuilder(AnimatedSprite.cachedText);
                                _b.append(spriteId).append(AnimatedSprite.sizeText).append(data.length);
                        }
                        // With no cache entry at all, an empty RecordBuffer is stored before the
                        // request is sent, so later calls find that entry and do not send the
                        // request again.
                        if (record == null) {
                                record = new RecordBuffer();
                                ImageCache.pendingCache.put(new StringBuilder().append(spriteId).toString(), record);
                                StringBuilder _b = new StringBuilder(AnimatedSprite.requestText1);
                                _b.append(spriteId).append(AnimatedSprite.requestText2);
                                PacketSender.getInstance().sendShortH(spriteId);
                                System.currentTimeMillis();
                        }
                        // Until the record receives data, load returns without parsing; isLoaded
                        // calls it again on later draws.
                        if (data == null || data.length <= 0) {
                                StringBuilder _b = new StringBuilder(AnimatedSprite.emptyText1);
                                _b.append(spriteId).append(AnimatedSprite.emptyText2);
                                _b.append(record != null);
                                return;
                        }
                        StringBuilder _b = new StringBuilder(AnimatedSprite.parseText);
                        _b.append(spriteId).append(AnimatedSprite.sizeText).append(data.length);
                        // Parsing runs on each call that finds data, so callers check loaded
                        // before calling.
                        readData(data);
                } catch(Exception e) {
                        // Failures here, including any from sending the request, are swallowed
                        // after a status text is built.
                        StringBuilder _b = new StringBuilder(AnimatedSprite.loadErrorText);
                        _b.append(spriteId).append(AnimatedSprite.errorText).append(e.getMessage());
                }
        }

        /**
         * Steps the animation once per call; with no frames it does nothing, and while paused it
         * only checks whether pauseUntil has passed.
         */
        public final void advance() {
                if (frames.size() <= 0) {
                        return;
                }
                try {
                if (paused) {
                        // A pause ends on the first call after pauseUntil, and that call still
                        // does not move the frame; the next call does.
                        if (pauseUntil - System.currentTimeMillis() >= 0L) {
                                return;
                        }
                        setPaused(false);
                        return;
                }
                // Each mode moves orderIndex forward and copies the entry at that position into
                // frameIndex, restarting at 0 once orderIndex exceeds the order length; the modes
                // differ only in what happens alongside.
                switch(mode) {
                case 2 :
                        orderIndex++;
                        // Mode 2 marks finished once the deadline in duration has passed, but it
                        // keeps cycling through the order.
                        if (duration - System.currentTimeMillis() < 0L) {
                                finished = true;
                        }
                        if (orderIndex > frameOrder.length) {
                                orderIndex = 0;
                        }
                        frameIndex = frameOrder[orderIndex];
                        break;

                case 3 :
                        orderIndex++;
                        if (orderIndex > frameOrder.length) {
                                orderIndex = 0;
                                // Mode 3 restarts the order and pauses for delay milliseconds when
                                // delay is positive.
                                setPaused(true);
                        }
                        frameIndex = frameOrder[orderIndex];
                        break;

                case 1 :
                        orderIndex++;
                        if (orderIndex > frameOrder.length) {
                                orderIndex = 0;
                                // Modes 1 and 0 set finished when the order restarts.
                                finished = true;
                        }
                        frameIndex = frameOrder[orderIndex];
                        break;

                case 0 :
                        orderIndex++;
                        if (orderIndex > frameOrder.length) {
                                finished = true;
                                orderIndex = 0;
                        }
                        frameIndex = frameOrder[orderIndex];
                        break;
                }
                } catch(Exception e) {
                }
        }

        /**
         * Applies the constructor's mode mapping without touching duration, so in mode 2 advance
         * then compares against whatever value duration already holds.
         */
        public final void setTiming(long amount) {
                if (amount == -1L) {
                        mode = 3;
                } else if (amount == 0L) {
                        mode = 1;
                } else {
                        mode = 2;
                }
        }

        /**
         * Reverses a byte transform: the last two input bytes are a big-endian 16-bit checksum,
         * and each earlier byte at index i is XORed with 13 times i, XORed with the key byte at
         * (7i+3) mod 16, then reduced by the key byte at i mod 16.
         */
        private static String decodeString(byte input[]) {
                int dataLength = input.length - 2;
                byte output[] = new byte[dataLength];
                byte key[] = new byte[] { };
                for (int i = 0; i < dataLength; i++) {
                        int byteValue = input[i] & 0xff;
                        byteValue ^= 13 * i & 0xff;
                        int keyIndex = 7 * i + 3 & 0xf;
                        byteValue ^= key[keyIndex] & 0xff;
                        byteValue -= key[i & 0xf] & 0xff;
                        output[i] = (byte)(byteValue & 0xff);
                }
                // Running checksum c = c*31 + byte, kept to 16 bits; for the output bytes 1 and 2
                // it gives 1, then 33. A mismatch or a failed UTF-8 conversion returns an empty
                // string.
                int checksum = 0;
                for (int j = 0; j < dataLength; j++) {
                        checksum = checksum * 31 + (output[j] & 0xff) & 0xffff;
                }
                int expected = (input[dataLength] & 0xff) << 8 | input[dataLength + 1] & 0xff;
                if (checksum != expected) {
                        return "";
                }
                try {
                        return new String(output, 0, dataLength, "UTF-8");
                } catch(Exception e) {
                        return "";
                }
        }

        /** Paint the current frame's other-layer cells at (x, y). */
        public final void drawAlt(ScaledGraphics g, int x, int y) {
                // Same conditions as drawNormal, but paints the second list of the frame pair,
                // which holds the cells whose layer is not 0.
                try {
                if (!isLoaded()) {
                        return;
                }
                if (paused) {
                        return;
                }
                if (frameIndex >= frames.size()) {
                        return;
                }
                ListPair pair = (ListPair)frames.elementAt(frameIndex);
                ItemList layer = pair.values;
                for (int ci = 0; ci < layer.size(); ci++) {
                        FrameCell cell = (FrameCell)layer.elementAt(ci);
                        TileCache rect = frameRects[cell.frame];
                        ItemIcon icon = ImageCache.getImage(spriteId);
                        if (icon != null && icon.icon != null) {
                                int dx = cell.offsetX;
                                int w = rect.srcWidth;
                                int h = rect.srcHeight;
                                int sx = rect.srcX;
                                int sy = rect.srcY;
                                if (sx > icon.icon.getWidth()) {
                                        sx = 0;
                                }
                                if (sy > icon.icon.getHeight()) {
                                        sy = 0;
                                }
                                if (sx + w > icon.icon.getWidth()) {
                                        w = icon.icon.getWidth() - sx;
                                }
                                if (sy + h > icon.icon.getHeight()) {
                                        h = icon.icon.getHeight() - sy;
                                }
                                int flip = cell.flip == 1 ? 2 : 0;
                                g.drawRegion(icon.icon, sx, sy, w, h, flip, x + dx, y + cell.offsetY, 0);
                        }
                        }
                } catch(Exception e) {
                }
        }

        /** Paint the other-layer cells of the given frame; mirror 2 or 6 flips them horizontally. */
        public final void drawAltAt(ScaledGraphics g, int x, int y, int group, int mirror) {
                // Mirrors drawNormalAt for the cells whose layer is not 0, with the same clamping
                // and mirror rules.
                if (isLoaded() && group < frames.size()) {
                        ListPair pair = (ListPair)frames.elementAt(group);
                        try {
                                ItemList layer = pair.values;
                                for (int ci = 0; ci < layer.size(); ci++) {
                                        FrameCell cell = (FrameCell)layer.elementAt(ci);
                                        TileCache rect = frameRects[cell.frame];
                                        ItemIcon icon = ImageCache.getImage(spriteId);
                                        if (icon != null && icon.icon != null) {
                                                int dx = cell.offsetX;
                                                int w = rect.srcWidth;
                                                int h = rect.srcHeight;
                                                int sx = rect.srcX;
                                                int sy = rect.srcY;
                                                int maxW = icon.icon.getWidth();
                                                int maxH = icon.icon.getHeight();
                                                if (sx > maxW) {
                                                        sx = 0;
                                                }
                                                if (sy > maxH) {
                                                        sy = 0;
                                                }
                                                if (sx + w > maxW) {
                                                        w = maxW - sx;
                                                }
                                                if (sy + h > maxH) {
                                                        h = maxH - sy;
                                                }
                                                int flip = cell.flip == 1 ? 2 : 0;
                                                if (mirror == 2 || mirror == 6) {
                                                        flip = flip == 2 ? 0 : 2;
                                                        dx = -(dx + w);
                                                }
                                                g.drawRegion(icon.icon, sx, sy, w, h, flip, x + dx, y + cell.offsetY, 0);
                                }
                        }
                        } catch(Exception e) {
                        }
                }
        }

        /**
         * Returns true only after readData has set loaded. On each miss it calls load again, so a
         * payload that arrived since the last call is parsed now, but this call still returns
         * false and drawing starts on the next call.
         */
        private boolean isLoaded() {
                if (loaded) {
                        return true;
                }
                /* Not parsed yet: build a status message at most once per
                 * LOAD_RETRY_MS, then try loading again. */
                long currentTime = System.currentTimeMillis();
                // Only the status text is throttled; load runs on every miss.
                if (currentTime - lastLoadAttempt > LOAD_RETRY_MS) {
                        lastLoadAttempt = currentTime;
                        RecordBuffer record = (RecordBuffer) ImageCache.pendingCache
                                        .get(new StringBuilder().append(spriteId).toString());
                        StringBuilder _b = new StringBuilder(AnimatedSprite.waitText1);
                        _b.append(spriteId).append(AnimatedSprite.waitText2);
                        _b.append(record != null).append(AnimatedSprite.waitText3);
                        _b.append(record != null && record.data != null ? record.data.length : -1);
                }
                load(null);
                return false;
        }
        /**
         * The status texts below are each computed once by decodeString during class
         * initialization.
         */
        private static final String createText1 = decodeString(new byte[] { });

        private static final String createText2 = decodeString(new byte[] { });

        private static final String reloadText1 = decodeString(new byte[] { });

        private static final String reloadText2 = decodeString(new byte[] { });

        private static final String cachedText = decodeString(new byte[] { });

        private static final String sizeText = decodeString(new byte[] { });

        private static final String requestText1 = decodeString(new byte[] { });

        private static final String requestText2 = decodeString(new byte[] { });

        private static final String parseText = decodeString(new byte[] { });

        private static final String emptyText1 = decodeString(new byte[] { });

        private static final String emptyText2 = decodeString(new byte[] { });

        private static final String loadErrorText = decodeString(new byte[] { });

        private static final String errorText = decodeString(new byte[] { });

        private static final String parsedText1 = decodeString(new byte[] { });

        private static final String parsedText2 = decodeString(new byte[] { });

        private static final String parsedText3 = decodeString(new byte[] { });

        private static final String parsedText4 = decodeString(new byte[] { });

        private static final String parseErrorText = decodeString(new byte[] { });

        private static final String waitText1 = decodeString(new byte[] { 7,
                        74, 40, 108, 56, 50, -29, 22, 74, 106, 97, -19, 0, 102, -62, -57,
                        -52, 89, -44, -76, 58, -108, -74, 105, -1, 116, -57, -96, 121 });

        private static final String waitText2 = decodeString(new byte[] { });

        private static final String waitText3 = decodeString(new byte[] { });

        static {
                // Runs during class initialization after the static text fields above, since
                // static initializers execute in source order.
                new Bootstrap();
        }
}
