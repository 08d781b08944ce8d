/*
 * A timed status entry, drawn as text or as a cached icon with its label or countdown. Type 1
 * entries hold an absolute deadline in milliseconds, counted down by draw and flagged by
 * checkExpired; type 0 entries keep the raw duration and draw a static label. Icons come from
 * SpriteAtlas.cache, filled from RMS, and missing images are requested through PacketSender, again
 * at most every 60 seconds.
 */
package app.game;

public final class TimedEffect {
    // ─── Strings ───
    private static String separator;
    // ─── Fields ───
    public String label;
    /**
     * Deadline in epoch milliseconds for type 1; for type 0 the raw duration value.
     */
    long endTime;
    private byte timerType;
    public boolean expired;
    public short iconId;
    /**
     * -1 marks a text-only entry with no icon.
     */
    public short kind;

    static {
        initSeparator();
    }

    // ─── Constructor ───
    public TimedEffect(short iconId, short kind, long duration, String label, byte timerType) {
        // duration is in seconds: 90 gives now + 90000. Type 0 then overwrites this with the raw
        // duration.
        this.endTime = System.currentTimeMillis() + (duration * 1000L);
        this.label = label;
        this.iconId = iconId;
        this.kind = kind;
        this.timerType = timerType;
        if (this.timerType == 0) {
            this.endTime = duration;
        }
    }

    // ─── Static Methods ───

    private static String formatTime(int seconds) {
        // With hours the seconds are dropped, and no part is zero-padded: 3725 gives "1:2", 75
        // gives "1:15", 5 gives "5". Negative input reaches the last branch with a "0:" prefix,
        // e.g. -5 gives "0:-5".
        int secs = seconds % 60;
        int minutes = seconds / 60;
        int mins = minutes % 60;
        int hours = minutes / 60;
        if (hours > 0) {
            return hours + ":" + mins;
        } else if (mins > 0) {
            return mins + ":" + secs;
        } else {
            if (secs < 0) {
                return "0:" + secs;
            }
            return String.valueOf(secs);
        }
    }

    // ─── Methods ───

    public final void draw(ScaledGraphics g, int x, int y) {
        // Text-only entry: no icon lookup
        if (this.kind == -1) {
            // Untimed text is drawn twice, gameFont one pixel down-right under iconFont. A
            // countdown shows only while at least one whole second remains, so it disappears
            // during its last second.
            if (this.timerType != 1) {
                BitmapFont.gameFont.drawText(g, this.label, x + 1, y + 1, 1);
                BitmapFont.iconFont.drawText(g, this.label, x, y, 1);
                return;
            }
            int remaining = (int) ((this.endTime - System.currentTimeMillis()) / 1000L);
            if (remaining > 0) {
                BitmapFont.gameFont.drawText(g, this.label + separator + formatTime(remaining), x - 5, y + 1, 1);
                BitmapFont.iconFont.drawText(g, this.label + separator + formatTime(remaining), x - 4, y, 1);
                return;
            }
            return;
        }

        // Look up or load the icon image from the cache
        CachedImage entry = (CachedImage) SpriteAtlas.cache.get(String.valueOf(this.iconId));
        // The entry is cached before loading, so a failed load is not retried from RMS each frame;
        // instead the image is requested from the server and asked for again at most once every 60
        // s while it stays null.
        if (entry == null) {
            entry = new CachedImage();
            SpriteAtlas.cache.put(String.valueOf(this.iconId), entry);
            entry.image = AppSettings.createImage(RMS.readRecord(String.valueOf(this.iconId)));
            if (entry.image == null) {
                entry.lastUsed = System.currentTimeMillis();
                PacketSender.instance().sendIntA(this.iconId);
            }
        } else if (entry.image == null && System.currentTimeMillis() - entry.lastUsed > 60000L) {
            entry.lastUsed = System.currentTimeMillis();
            PacketSender.instance().sendIntA(this.iconId);
        }

        // Draw the icon + label text if loaded
        if (entry != null && entry.image != null) {
            // The icon's left edge sits the label width plus twice the image width left of x, and
            // the label follows one image width after it, as a shadow pass and a top pass.
            if (this.timerType == 0) {
                int labelWidth = BitmapFont.gameFont.measureWidth(this.label + separator);
                g.drawImage(entry.image, x - labelWidth - (entry.image.getWidth() << 1),
                        y + (ScaledGraphics.imageHeight(entry.image) / 4), 0);
                BitmapFont.gameFont.drawText(g, this.label,
                        (x - labelWidth - (entry.image.getWidth() << 1)) + 1 + ScaledGraphics.imageWidth(entry.image),
                        y + 1 + (ScaledGraphics.imageHeight(entry.image) / 4), 0);
                BitmapFont.iconFont.drawText(g, this.label,
                        x - labelWidth - (entry.image.getWidth() << 1) + ScaledGraphics.imageWidth(entry.image),
                        y + (ScaledGraphics.imageHeight(entry.image) / 4), 0);
            } else if (this.timerType == 1) {
                // Types other than 0 and 1 draw nothing even once the icon is loaded.
                int remaining2 = (int) ((this.endTime - System.currentTimeMillis()) / 1000L);
                int labelWidth2 = BitmapFont.gameFont.measureWidth(formatTime(remaining2) + ":");
                g.drawImage(entry.image, x - labelWidth2 - (entry.image.getWidth() << 1),
                        y + (ScaledGraphics.imageHeight(entry.image) / 4), 0);
                BitmapFont.gameFont.drawText(g, this.separator + formatTime(remaining2),
                        (x - labelWidth2 - (entry.image.getWidth() << 1)) + 1 + ScaledGraphics.imageWidth(entry.image),
                        y + 1 + (ScaledGraphics.imageHeight(entry.image) / 4), 0);
                BitmapFont.iconFont.drawText(g, this.separator + formatTime(remaining2),
                        x - labelWidth2 - (entry.image.getWidth() << 1) + ScaledGraphics.imageWidth(entry.image),
                        y + (ScaledGraphics.imageHeight(entry.image) / 4), 0);
            }
        }
    }

    public final void checkExpired() {
        // Only countdown entries expire; remaining is time past the deadline, so expired turns
        // true from the deadline on and is never reset here.
        if (this.timerType == 1) {
            long remaining = System.currentTimeMillis() - this.endTime;
            if (remaining >= 0) {
                this.expired = true;
            }
        }
    }

    private static void initSeparator() {
        byte[] enc = {};
        separator = decodeString(enc);
    }

    /**
     * Same scheme as the GameLoader decoder: XOR with 13·i and a key byte, subtract another key
     * byte, then compare the 16-bit times-31 checksum held in the last two bytes; a mismatch or a
     * UTF-8 failure yields an empty string.
     */
    private static String decodeString(byte[] encoded) {
        int len = encoded.length - 2;
        byte[] payload = new byte[len];
        byte[] key = {};

        for (int i = 0; i < len; i++) {
            int ki = (i * 7 + 3) & 0xF;
            int ki2 = i & 0xF;
            payload[i] = (byte) (((encoded[i] & 0xFF) ^ (i * 13 & 0xFF)) ^ (key[ki] & 0xFF));
            payload[i] = (byte) (((payload[i] & 0xFF) - (key[ki2] & 0xFF)) & 0xFF);
        }

        int checksum = 0;
        for (int i = 0; i < len; i++) {
            checksum = checksum * 31 + (payload[i] & 0xFF) & 0xFFFF;
        }

        int stored = ((encoded[len] & 0xFF) << 8) | (encoded[len + 1] & 0xFF);
        if (checksum != stored) {
            return "";
        }

        try {
            return new String(payload, 0, len, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }
}
