/*
 * Plays a sprite-sheet animation as an entity on Entity.running, taking its frame layout and its
 * image from two static Hashtables keyed by the sheet id as a string. spawn creates and registers
 * an effect. Each update first makes sure both pieces exist, asking PacketSender for a missing
 * layout (code 1) or image (code 0) and retrying after a delay. It then steps one frame and
 * removes the effect once its time or repeat count runs out. loadSheet and storeData fill the
 * caches when data arrives, render draws the current frame, and the purge methods evict old
 * entries.
 */
package app.game;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Hashtable;

public final class AnimatedEffect extends Entity {
    /**
     * Set by spawn when repeatLeft is negative; update only looks at it when there is no deadline,
     * and then the effect loops forever.
     */
    private boolean infinite;
    /**
     * Position in the sheet's frameIndices sequence, not a frame number; render maps it through
     * frameIndices to an entry of frames.
     */
    private int frameIndex;
    private CachedSprite sheet;
    private short sheetId;
    /**
     * Absolute currentTimeMillis deadline, or -1 for no time limit. spawn always overwrites the
     * constructor's 0; if left at 0, it counts as already past, so the effect is removed at the
     * end of its first pass.
     */
    private long expireTime;
    /**
     * Positive draws the frame as stored; zero or negative draws it mirrored about x.
     */
    private int facing;
    /**
     * Maps String.valueOf(sheetId) to a CachedSprite; an entry whose frameIndices is null is a
     * placeholder for a layout that has been requested but not parsed.
     */
    private static Hashtable sheetCache;
    /**
     * Maps String.valueOf(sheetId) to a CachedImage; an entry with a null image is likewise still
     * pending.
     */
    private static Hashtable dataCache;
    /**
     * Prefix of the RMS key: storeData saves image bytes under prefix plus sheet id, and update
     * reads them back under the same key.
     */
    private static String cacheKeyPrefix;
    private CachedImage image;
    private int x;
    private int y;
    /**
     * Passes still to play when no deadline is set; a negative value means unlimited.
     */
    private byte repeatLeft = 0;

    static {
        initCacheKeyPrefix();
        dataCache = new Hashtable();
        sheetCache = new Hashtable();
    }

    public AnimatedEffect() {
        super();
        expireTime = 0L;
    }

    // Decodes an encoded string; returns an empty string when the trailing checksum does not match.
    private static String decodeString(byte[] data) {
        int length = data.length - 2;
        byte[] decoded = new byte[length];
        byte[] key = new byte[] { };
        for (int index = 0; index < length; index++) {
            decoded[index] = (byte) ((data[index] & 255 ^ (index * 13) & 255 ^ key[(index * 7 + 3) & 15] & 255) - (key[index & 15] & 255) & 255);
        }
        // The checksum is a 16-bit rolling hash in which each decoded byte is added to 31 times
        // the running value, masked to 0xFFFF; for example, bytes 1, 2 give 1, then 31 + 2 = 33.
        int checksum = 0;
        for (int j = 0; j < length; j++) {
            checksum = checksum * 31 + (decoded[j] & 255) & 0xFFFF;
        }
        // The last two input bytes hold the expected checksum, high byte first, so 33 must be
        // stored as 0x00, 0x21.
        if (checksum != ((data[length] & 255) << 8 | data[length + 1] & 255)) {
            return "";
        }
        try {
            return new String(decoded, 0, length, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Drops each sheet whose loadTime is more than 600000 ms (ten minutes) old, even if it is
     * still in use, because loadTime is set in the CachedSprite constructor and nothing here
     * refreshes it. An effect that loses its entry makes a new placeholder and requests the layout
     * again on its next update. Any exception ends the sweep silently.
     */
    public static void purgeStaleSheets() {
        try {
            Enumeration enumeration = AnimatedEffect.sheetCache.keys();
            while (enumeration.hasMoreElements()) {
                String key = (String) enumeration.nextElement();
                CachedSprite sheet = (CachedSprite) AnimatedEffect.sheetCache.get(key);
                if (System.currentTimeMillis() - sheet.loadTime > 600000L) {
                    AnimatedEffect.sheetCache.remove(key);
                }
            }
        } catch (Exception e) {
        }
    }

    private static void initCacheKeyPrefix() {
        cacheKeyPrefix = decodeString(new byte[] { });
    }

    /**
     * Builds an effect and adds it straight to Entity.running. A positive seconds value sets a
     * deadline (5 at time T gives T + 5000), and update then ignores repeatLeft. Otherwise
     * expireTime is -1 and repeatLeft counts passes.
     */
    public static void spawn(short sheetId, int x, int y, byte repeatLeft, short seconds, int facing) {
        AnimatedEffect effect;
        (effect = new AnimatedEffect()).sheetId = sheetId;
        effect.x = x;
        effect.y = y;
        effect.repeatLeft = repeatLeft;
        if (effect.repeatLeft < 0) {
            effect.infinite = true;
        } else {
            effect.infinite = false;
        }
        if (seconds > 0) {
            effect.expireTime = System.currentTimeMillis() + seconds * 1000;
        } else {
            effect.expireTime = -1L;
        }
        effect.facing = facing;
        Entity.running.addElement(effect);
    }

    private CachedSprite currentSheet() {
        return this.sheet;
    }

    /**
     * Stores a parsed layout only when the id has no entry or only a placeholder, so a parsed
     * layout is never replaced. If parsing fails, the placeholder stays and update asks again once
     * 3000 ms have passed since its last request.
     */
    public static void loadSheet(short sheetId, byte[] data) {
        CachedSprite cached = (CachedSprite) AnimatedEffect.sheetCache.get(String.valueOf(sheetId));
        if (cached == null || cached.frameIndices == null) {
            new CachedSprite();
            CachedSprite sheet = parseSheet(sheetId, data);
            if (sheet != null) {
                AnimatedEffect.sheetCache.put(String.valueOf(sheetId), sheet);
            }
        }
    }

    /**
     * Draws nothing until both the image and the layout are loaded. Each part of the current frame
     * has an x/y offset and an index into sheet.parts, whose four values are passed in the order
     * parseSheet read them.
     */
    public final void render(ScaledGraphics g) {
        if (image != null && image.image != null && currentSheet().frameIndices != null) {
            SpriteData p = currentSheet().frames[currentSheet().frameIndices[frameIndex]];
            for (int i = 0; i < p.xs.length; i++) {
                CachedSprite sheet = currentSheet();
                byte paletteIndex = p.palette[i];
                Bounds bounds = sheet.parts[paletteIndex];
                // The branches differ in the sign of the x offset and in transform 2 with anchor
                // 24 versus 0 with 20. These values equal MIDP's Sprite.TRANS_MIRROR and
                // TOP|RIGHT, so a non-positive facing mirrors the frame about x.
                if (facing > 0) {
                    g.drawImageRegion(image.image, bounds.boundsWidth, bounds.boundsHeight, bounds.boundsTop, bounds.boundsLeft, 0, x + p.xs[i], y + p.ys[i] - 1, 20);
                } else {
                    g.drawImageRegion(image.image, bounds.boundsWidth, bounds.boundsHeight, bounds.boundsTop, bounds.boundsLeft, 2, x - p.xs[i], y + p.ys[i] - 1, 24);
                }
            }
        }
    }

    /**
     * Loading and playback share this method, so nothing advances until the layout and the image
     * are both present. Any exception is swallowed and that tick is skipped.
     */
    public final void update() {
        try {
            this.sheet = (CachedSprite) AnimatedEffect.sheetCache.get(String.valueOf(sheetId));
            // The placeholder is stored before the request is sent, so other effects with the same
            // id find an entry and don't send their own request. The request is repeated only when
            // the placeholder is still empty 3000 ms after the last one.
            if (this.sheet == null) {
                this.sheet = new CachedSprite();
                AnimatedEffect.sheetCache.put(String.valueOf(sheetId), this.sheet);
                this.currentSheet().lastAccess = System.currentTimeMillis();
                PacketSender.instance().sendByteShortB((byte) 1, sheetId);
            } else if (currentSheet().frameIndices == null && System.currentTimeMillis() - this.currentSheet().lastAccess > 3000L) {
                this.currentSheet().lastAccess = System.currentTimeMillis();
                PacketSender.instance().sendByteShortB((byte) 1, sheetId);
            }
            // The image is looked up only after the layout is parsed. Bytes saved in RMS by
            // storeData are tried first, and code 0 is sent only when they give no image, with a
            // retry every 6000 ms while it stays null.
            if (currentSheet().frameIndices != null) {
                image = (CachedImage) AnimatedEffect.dataCache.get(String.valueOf(sheetId));
                if (image == null) {
                    image = new CachedImage();
                    AnimatedEffect.dataCache.put(String.valueOf(sheetId), image);
                    image.image = AppSettings.createImage(RMS.loadData(new StringBuilder(AnimatedEffect.cacheKeyPrefix).append(sheetId).toString()));
                    if (image.image == null) {
                        image.lastUsed = System.currentTimeMillis();
                        PacketSender.instance().sendByteShortB((byte) 0, sheetId);
                    }
                } else if (image.image == null && System.currentTimeMillis() - image.lastUsed > 6000L) {
                    image.lastUsed = System.currentTimeMillis();
                    PacketSender.instance().sendByteShortB((byte) 0, sheetId);
                }
            }
            // While loading, frameIndex and the deadline check are both frozen, so a timed effect
            // cannot expire before it has been shown.
            if (image == null || image.image == null || currentSheet().frameIndices == null) {
                return;
            }
            this.frameIndex++;
            // End of one pass through frameIndices. The deadline is checked only here, so an
            // effect outlives its deadline until the pass in progress finishes.
            if (this.frameIndex >= this.currentSheet().frameIndices.length) {
                if (this.expireTime != -1L) {
                    if (this.expireTime - System.currentTimeMillis() <= 0L) {
                        Entity.running.removeElement(this);
                    } else {
                        this.frameIndex = 0;
                    }
                } else if (!this.infinite) {
                    this.repeatLeft--;
                    if (this.repeatLeft <= 0) {
                        Entity.running.removeElement(this);
                    } else {
                        this.frameIndex = 0;
                    }
                } else {
                    this.frameIndex = 0;
                }
            }
            // Refreshes the image's age on every tick that advances a frame, so purgeStaleData
            // evicts only images not played for over a minute.
            image.createdAt = System.currentTimeMillis();
        } catch (Exception e) {
        }
    }

    /**
     * Removes each image entry whose createdAt is more than 60000 ms old. An effect that still
     * needs the image rebuilds it from RMS or requests it again on its next update.
     */
    public static void purgeStaleData() {
        try {
            Enumeration enumeration = AnimatedEffect.dataCache.keys();
            while (enumeration.hasMoreElements()) {
                String key = (String) enumeration.nextElement();
                CachedImage cached = (CachedImage) AnimatedEffect.dataCache.get(key);
                if (System.currentTimeMillis() - cached.createdAt > 60000L) {
                    AnimatedEffect.dataCache.remove(key);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Reads big-endian data in this order: a byte part count, then for each part one skipped byte
     * and four unsigned bytes; a short frame count, then for each frame a signed byte count
     * followed by that many (short x, short y, byte part index); finally a short sequence length
     * and that many short frame numbers.
     */
    private static CachedSprite parseSheet(short sheetId, byte[] data) {
        try {
            CachedSprite sheet = new CachedSprite();
            ByteArrayInputStream bytes = new ByteArrayInputStream(data);
            DataInputStream input = new DataInputStream(bytes);
            // Counts are signed, so a count byte of 0x81 reads as -127 and the array allocation
            // throws. The catch then returns null, as it does for truncated data.
            sheet.parts = new Bounds[input.readByte()];
            for (int i = 0; i < sheet.parts.length; i++) {
                sheet.parts[i] = new Bounds();
                input.readByte();
                sheet.parts[i].boundsWidth = input.readUnsignedByte();
                sheet.parts[i].boundsHeight = input.readUnsignedByte();
                sheet.parts[i].boundsTop = input.readUnsignedByte();
                sheet.parts[i].boundsLeft = input.readUnsignedByte();
            }
            sheet.frames = new SpriteData[input.readShort()];
            for (int i = 0; i < sheet.frames.length; i++) {
                sheet.frames[i] = new SpriteData();
                byte count = input.readByte();
                sheet.frames[i].xs = new short[count];
                sheet.frames[i].ys = new short[count];
                sheet.frames[i].palette = new byte[count];
                for (int j = 0; j < count; j++) {
                    sheet.frames[i].xs[j] = input.readShort();
                    sheet.frames[i].ys[j] = input.readShort();
                    sheet.frames[i].palette[j] = input.readByte();
                }
            }
            short frameCount = input.readShort();
            sheet.frameIndices = new short[frameCount];
            for (int i = 0; i < frameCount; i++) {
                sheet.frameIndices[i] = input.readShort();
            }
            return sheet;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Creates the entry if update hasn't already made a placeholder, then builds the image from
     * the raw bytes. The bytes are also saved to RMS under the key update reads, except when
     * GameMidlet.formatVersion is 1.
     */
    public static void storeData(short sheetId, byte[] data) {
        CachedImage cached;
        if ((cached = (CachedImage) AnimatedEffect.dataCache.get(String.valueOf(sheetId))) == null) {
            cached = new CachedImage();
            AnimatedEffect.dataCache.put(String.valueOf(sheetId), cached);
        }
        cached.image = AppSettings.createImage(data);
        if (GameMidlet.formatVersion != 1) {
            RMS.saveData(AnimatedEffect.cacheKeyPrefix.concat(String.valueOf(sheetId)), data);
        }
    }
}
