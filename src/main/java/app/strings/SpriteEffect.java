/*
 * Plays a sprite animation at a fixed point, sharing two static caches keyed by the page id as a
 * string. spawn adds an effect to GameObject.activeList. Each update then fetches the frame layout
 * (request type 1) and the bitmap (RMS first, then request type 0), while storePage and saveBitmap
 * fill those caches from received bytes. Once both are present, update steps the frame and removes
 * the effect when its time or repeat count runs out, and paint draws the parts of the current
 * frame. The two evict methods trim the caches by age.
 */
package app.strings;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * A sprite effect that animates frames loaded from the network and renders them at a fixed
 * position. Repeats for a fixed number of iterations or until a duration expires. Pages are cached
 * in memory; bitmaps are cached both in memory (60s TTL) and in RMS.
 */
public final class SpriteEffect extends GameObject {
    private short pageId;
    private int baseX;
    private int baseY;
    /**
     * Negative means loop forever (see infinite); otherwise it is decremented at each wrap when
     * there is no time limit.
     */
    private byte repeatsLeft;
    private int frameIndex;
    private CachedImage pageInfo;
    /**
     * Absolute end time in ms, or -1 for no time limit; when set it takes priority over
     * repeatsLeft.
     */
    private long expiresAt;
    /**
     * Copied from spawn's holdMs; paint only tests its sign to choose plain or mirrored drawing.
     */
    private int duration;
    private boolean infinite;

    private PageData page;
    /**
     * Page id string to PageData; an entry with null frames is a placeholder for a page already
     * requested.
     */
    private static Hashtable pageTable;
    /**
     * Page id string to CachedImage; an entry with a null image is a pending bitmap request.
     */
    private static Hashtable bitmapTable;
    private static String recordPrefix;

    public SpriteEffect() {
        this.repeatsLeft = 0;
        this.expiresAt = 0L;
    }

    static {
        initStrings();
        bitmapTable = new Hashtable();
        pageTable = new Hashtable();
    }

    private static String decodeString(byte[] data) {
        int len = data.length - 2;
        byte[] d = new byte[len];
        byte[] k = {};
        for (int i = 0; i < len; i++)
            d[i] = (byte)(((data[i] & 0xFF) ^ ((i * 13) & 0xFF) ^ (k[(i * 7 + 3) & 0xF] & 0xFF)) - (k[i & 0xF] & 0xFF) & 0xFF);
        int sum = 0;
        for (int i = 0; i < len; i++)
            sum = ((sum * 31) + (d[i] & 0xFF)) & 0xFFFF;
        if (sum != (((data[len] & 0xFF) << 8) | (data[len + 1] & 0xFF))) return "";
        try { return new String(d, 0, len, "UTF-8"); } catch (Exception e) { return ""; }
    }

    /**
     * Drops pages whose loadedAt is over 600000 ms (10 minutes) old, even if in use; a live effect
     * then finds no entry on its next update and requests the page again.
     */
    public static void evictOldPages() {
        try {
            Enumeration keys = pageTable.keys();
            while (keys.hasMoreElements()) {
                String k = (String) keys.nextElement();
                PageData pd = (PageData) pageTable.get(k);
                if (System.currentTimeMillis() - pd.loadedAt > 600000L)
                    pageTable.remove(k);
            }
        } catch (Exception e) { }
    }

    private static void initStrings() {
        recordPrefix = decodeString(new byte[]{});
    }

    /**
     * durationSec 5 at time T gives expiresAt T + 5000, and the frames loop until then;
     * durationSec 0 with repeats 2 plays the frames twice, then removes the effect. repeats -1
     * with no duration loops without end here.
     */
    public static void spawn(short pageId, int x, int y, byte repeats, short durationSec, int holdMs) {
        SpriteEffect sfx = new SpriteEffect();
        sfx.pageId = pageId;
        sfx.baseX = x;
        sfx.baseY = y;
        sfx.repeatsLeft = repeats;
        sfx.infinite = sfx.repeatsLeft < 0;
        if (durationSec > 0)
            sfx.expiresAt = System.currentTimeMillis() + durationSec * 1000;
        else
            sfx.expiresAt = -1L;
        sfx.duration = holdMs;
        GameObject.activeList.addElement(sfx);
    }

    private PageData currentPage() { return this.page; }

    /**
     * Parses only when no page is cached or the cached one is still a placeholder, so a complete
     * page is never replaced; a failed parse leaves the placeholder, which update requests again
     * after 3000 ms.
     */
    public static void storePage(short pageId, byte[] data) {
        PageData cached = (PageData) pageTable.get(String.valueOf(pageId));
        if (cached == null || cached.frames == null) {
            new PageData();
            PageData pd = parsePage(pageId, data);
            if (pd != null)
                pageTable.put(String.valueOf(pageId), pd);
        }
    }

    @Override
    public final void paint(ScaledGraphics g) {
        // pageInfo is only assigned after update found this page, so currentPage() is non-null
        // once that test passes; frames is checked again because eviction can swap in a new
        // placeholder.
        if (this.pageInfo == null || this.pageInfo.image == null || currentPage().frames == null) return;
        if (this.frameIndex < 0 || this.frameIndex >= currentPage().frames.length) return;
        // frames holds part indices and each part's types hold cell indices, both range-checked in
        // parsePage.
        LevelData frame = currentPage().parts[currentPage().frames[this.frameIndex]];
        for (int i = 0; i < frame.offsets.length; i++) {
            PageData pd = currentPage();
            byte cellId = frame.types[i];
            Bounds src = pd.cells[cellId];
            // Positive duration draws each cell as is, anchored top-left (20); otherwise it uses
            // transform 2 and anchor 24, MIDP's horizontal mirror and top-right anchor, with x
            // offsets negated so the figure flips about baseX. Each cell's y is baseY + lengths[i]
            // - 1.
            if (this.duration > 0)
                g.drawRegion(this.pageInfo.image, src.x, src.y, src.width, src.height, 0,
                    this.baseX + frame.offsets[i], this.baseY + frame.lengths[i] - 1, 20);
            else
                g.drawRegion(this.pageInfo.image, src.x, src.y, src.width, src.height, 2,
                    this.baseX - frame.offsets[i], this.baseY + frame.lengths[i] - 1, 24);
        }
    }

    @Override
    public final void update() {
        try {
            // Read again on every call, so a page stored or evicted since the last update is
            // picked up.
            this.page = (PageData) pageTable.get(String.valueOf(this.pageId));
            // The placeholder and its request time keep every effect sharing this id from sending
            // the same request each frame; a request is repeated only after 3000 ms without
            // frames.
            if (this.page == null) {
                this.page = new PageData();
                pageTable.put(String.valueOf(this.pageId), this.page);
                (currentPage()).lastUsed = System.currentTimeMillis();
                PacketSender.getInstance().sendByteShort((byte) 1, this.pageId);
            } else if (currentPage().frames == null && System.currentTimeMillis() - (currentPage()).lastUsed > 3000L) {
                (currentPage()).lastUsed = System.currentTimeMillis();
                PacketSender.getInstance().sendByteShort((byte) 1, this.pageId);
            }
            if (currentPage().frames != null) {
                this.pageInfo = (CachedImage) bitmapTable.get(String.valueOf(this.pageId));
                if (this.pageInfo == null) {
                    this.pageInfo = new CachedImage();
                    bitmapTable.put(String.valueOf(this.pageId), this.pageInfo);
                    // A bitmap saved earlier by saveBitmap is read back from RMS under
                    // recordPrefix plus the id before request type 0 is sent.
                    this.pageInfo.image = Assets.fromBytes(RMS.readRecord(new StringBuilder(recordPrefix).append(this.pageId).toString()));
                    if (this.pageInfo.image == null) {
                        this.pageInfo.lastUsed = System.currentTimeMillis();
                        PacketSender.getInstance().sendByteShort((byte) 0, this.pageId);
                    }
                } else if (this.pageInfo.image == null && System.currentTimeMillis() - this.pageInfo.lastUsed > 6000L) {
                    this.pageInfo.lastUsed = System.currentTimeMillis();
                    PacketSender.getInstance().sendByteShort((byte) 0, this.pageId);
                }
            }
            if (this.pageInfo == null || this.pageInfo.image == null || currentPage().frames == null) return;
            // Advances one frame per update; reaching frames.length either wraps to 0 or ends the
            // effect.
            this.frameIndex++;
            if (this.frameIndex >= currentPage().frames.length) {
                if (this.expiresAt != -1L) {
                    if (this.expiresAt - System.currentTimeMillis() <= 0L)
                        GameObject.activeList.removeElement(this);
                    else
                        this.frameIndex = 0;
                } else if (!this.infinite) {
                    // With repeats 1 the count drops to 0 and the effect is removed after one
                    // pass; repeats 0 drops to -1 and is also removed after one pass.
                    this.repeatsLeft--;
                    if (this.repeatsLeft <= 0)
                        GameObject.activeList.removeElement(this);
                    else
                        this.frameIndex = 0;
                } else {
                    this.frameIndex = 0;
                }
            }
            // Refreshed on each update where the effect is drawable, so a bitmap in use keeps a
            // fresh time and is not dropped by evictStaleBitmaps.
            this.pageInfo.loadedAt = System.currentTimeMillis();
        } catch (Exception e) { }
    }

    /**
     * Removes bitmaps whose loadedAt is over 60000 ms old; the next update of any effect with that
     * id starts again from RMS.
     */
    public static void evictStaleBitmaps() {
        try {
            Enumeration keys = bitmapTable.keys();
            while (keys.hasMoreElements()) {
                String k = (String) keys.nextElement();
                CachedImage bi = (CachedImage) bitmapTable.get(k);
                if (System.currentTimeMillis() - bi.loadedAt > 60000L)
                    bitmapTable.remove(k);
            }
        } catch (Exception e) { }
    }

    /**
     * Layout: a cell count byte and per cell five bytes; a part count short and per part a length
     * byte plus short offset, short y and byte cell index per entry; a frame count short and per
     * frame a part index short. Any read error or bad index returns null.
     */
    private static PageData parsePage(short pageId, byte[] data) {
        try {
            PageData pd = new PageData();
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            DataInputStream dis = new DataInputStream(bais);
            // Counts are signed: a count byte above 127 reads negative, the array allocation
            // throws, and the method returns null.
            pd.cells = new Bounds[dis.readByte()];
            for (int i = 0; i < pd.cells.length; i++) {
                pd.cells[i] = new Bounds();
                // The first byte of each cell is read and discarded.
                dis.readByte();
                pd.cells[i].x = dis.readUnsignedByte();
                pd.cells[i].y = dis.readUnsignedByte();
                pd.cells[i].width = dis.readUnsignedByte();
                pd.cells[i].height = dis.readUnsignedByte();
            }
            pd.parts = new LevelData[dis.readShort()];
            for (int i = 0; i < pd.parts.length; i++) {
                pd.parts[i] = new LevelData();
                byte len = dis.readByte();
                pd.parts[i].offsets = new short[len];
                pd.parts[i].lengths = new short[len];
                pd.parts[i].types = new byte[len];
                for (int j = 0; j < len; j++) {
                    pd.parts[i].offsets[j] = dis.readShort();
                    pd.parts[i].lengths[j] = dis.readShort();
                    pd.parts[i].types[j] = dis.readByte();
                    // Rejects a part naming a cell outside cells, for example type 2 when only 2
                    // cells exist, so paint can index cells without further checks.
                    if (pd.parts[i].types[j] < 0 || pd.parts[i].types[j] >= pd.cells.length) return null;
                }
            }
            short nFrames = dis.readShort();
            pd.frames = new short[nFrames];
            for (int i = 0; i < nFrames; i++) {
                pd.frames[i] = dis.readShort();
                if (pd.frames[i] < 0 || pd.frames[i] >= pd.parts.length) return null;
            }
            return pd;
        } catch (Exception e) { return null; }
    }

    /**
     * Updates an existing entry in place, so effects waiting on it see the image on their next
     * update. Unless GameMidlet.flag is 1, the raw bytes also go to RMS for update to reload after
     * eviction.
     */
    public static void saveBitmap(short pageId, byte[] data) {
        CachedImage bi = (CachedImage) bitmapTable.get(String.valueOf(pageId));
        if (bi == null) {
            bi = new CachedImage();
            bitmapTable.put(String.valueOf(pageId), bi);
        }
        bi.image = Assets.fromBytes(data);
        if (GameMidlet.flag != 1)
            RMS.writeRecord(recordPrefix.concat(String.valueOf(pageId)), data);
    }
}
