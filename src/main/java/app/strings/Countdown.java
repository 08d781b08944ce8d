/*
 * Holds one plain or timed label, with an optional icon, and draws it. Type 1 stores an absolute
 * deadline in milliseconds, shows the remaining time through formatTime, and update marks it
 * expired once the deadline passes. Mode -1 draws text only. Any other mode draws the icon named
 * by iconId, taken from a cache shared through SpriteSheets.entries, loaded from RMS, or requested
 * through PacketSender. Each text is drawn twice, scoreFont one pixel down and right, then
 * subtitleFont, which gives a shadow.
 */
package app.strings;

public final class Countdown {
    private byte type = 0;
    long endTime = 0L;
    public short iconId = 0;
    private static String separator;
    public short mode = 0;
    public boolean expired = false;
    public String text;

    public Countdown(short iconId, short mode, long timeout, String label, byte type) {
        // The deadline treats timeout as seconds; for type 0 it is replaced by the raw timeout,
        // which update never compares against.
        this.endTime = System.currentTimeMillis() + timeout * 1000;
        this.text = label;
        this.iconId = iconId;
        this.mode = mode;
        this.type = type;
        if (this.type == 0) {
            this.endTime = timeout;
        }
    }

    /**
     * Examples: 3725 gives "1:2", 125 gives "2:5", 45 gives "45" and -5 gives "0:-5"; seconds are
     * dropped when hours show, and no part is zero-padded.
     */
    private static String formatTime(int seconds) {
        int mins = (seconds / 60) % 60;
        int hours = (seconds / 60) / 60;
        int secs = seconds % 60;
        return hours > 0 ? hours + ":" + mins : (mins > 0 ? mins + ":" + secs : secs < 0 ? "0:" + secs : secs + "");
    }

    public final void draw(ScaledGraphics g, int x, int y) {
        if (this.mode == -1) {
            // A label that is not timed draws its text with the one-pixel shadow and returns.
            if (this.type != 1) {
                BitmapFont.scoreFont.drawText(g, this.text, x + 1, y + 1, 1);
                BitmapFont.subtitleFont.drawText(g, this.text, x, y, 1);
                return;
            }
            // Whole seconds left, truncated toward zero; at zero or below nothing is drawn.
            int remaining = (int)((this.endTime - System.currentTimeMillis()) / 1000L);
            if (remaining > 0) {
                BitmapFont.scoreFont.drawText(g, this.text + separator + formatTime(remaining), x - 5, y + 1, 1);
                BitmapFont.subtitleFont.drawText(g, this.text + separator + formatTime(remaining), x - 4, y, 1);
                return;
            }
            return;
        } else {
            // The cache key is the icon id as a string.
            CachedImage img = (CachedImage)SpriteSheets.entries.get(String.valueOf(this.iconId));
            if (img == null) {
                // A placeholder is stored before RMS is tried, so later frames find the entry. If
                // RMS yields no image, a request goes out and its time is noted.
                img = new CachedImage();
                SpriteSheets.entries.put(String.valueOf(this.iconId), img);
                img.image = Assets.decodeImage(RMS.loadRecord(String.valueOf(this.iconId)));
                if (img.image == null) {
                    img.lastUsed = System.currentTimeMillis();
                    PacketSender.getInstance().sendSelectIndex(this.iconId);
                }
            } else if (img.image == null && System.currentTimeMillis() - img.lastUsed > 60000L) {
                img.lastUsed = System.currentTimeMillis();
                PacketSender.getInstance().sendSelectIndex(this.iconId);
            }

            if (img != null && img.image != null) {
                if (this.type == 0) {
                    int textWidth = BitmapFont.scoreFont.measureWidth(this.text + separator);
                    // The icon sits left of x by the text width plus twice the image width, and
                    // the text starts just right of the icon.
                    g.drawImage(img.image, x - textWidth - (img.image.getWidth() << 1), y + ScaledGraphics.scaledHeight(img.image) / 4, 0);
                    BitmapFont.scoreFont.drawText(
                        g,
                        this.text,
                        x - textWidth - (img.image.getWidth() << 1) + 1 + ScaledGraphics.scaledWidth(img.image),
                        y + 1 + ScaledGraphics.scaledHeight(img.image) / 4,
                        0
                    );
                    BitmapFont.subtitleFont.drawText(
                        g,
                        this.text,
                        x - textWidth - (img.image.getWidth() << 1) + ScaledGraphics.scaledWidth(img.image),
                        y + ScaledGraphics.scaledHeight(img.image) / 4,
                        0
                    );
                } else if (this.type == 1) {
                    // The timed variant places its icon the same way, but measures the time
                    // followed by a colon instead of the label.
                    int remaining = (int)((this.endTime - System.currentTimeMillis()) / 1000L);
                    int textWidth = BitmapFont.scoreFont.measureWidth(formatTime(remaining) + ":");
                    g.drawImage(img.image, x - textWidth - (img.image.getWidth() << 1), y + ScaledGraphics.scaledHeight(img.image) / 4, 0);
                    BitmapFont.scoreFont.drawText(
                        g,
                        separator + formatTime(remaining),
                        x - textWidth - (img.image.getWidth() << 1) + 1 + ScaledGraphics.scaledWidth(img.image),
                        y + 1 + ScaledGraphics.scaledHeight(img.image) / 4,
                        0
                    );
                    BitmapFont.subtitleFont.drawText(
                        g,
                        separator + formatTime(remaining),
                        x - textWidth - (img.image.getWidth() << 1) + ScaledGraphics.scaledWidth(img.image),
                        y + ScaledGraphics.scaledHeight(img.image) / 4,
                        0
                    );
                }
            }
        }
    }

    public final void update() {
        // Only timed labels expire; the flag is set here and never cleared.
        if (this.type == 1 && System.currentTimeMillis() - this.endTime >= 0L) {
            this.expired = true;
        }
    }

    static {
        initStrings();
    }

    private static void initStrings() {
        // Set when the class is initialized, before any draw reads it.
        separator = decodeString(new byte[]{});
    }

    // Decodes an obfuscated string; returns "" when the trailing checksum does not match.
    private static String decodeString(byte[] data) {
        // The last two bytes of data hold the 16-bit checksum computed over the decoded bytes.
        int dataLen = data.length - 2;
        byte[] out = new byte[dataLen];
        byte[] key = new byte[]{};

        for (int i = 0; i < dataLen; i++) {
            out[i] = (byte)((data[i] & 0xFF ^ (i * 13 & 0xFF) ^ (key[(i * 7 + 3) & 0xF] & 0xFF)) - (key[i & 0xF] & 0xFF) & 0xFF);
        }

        int hash = 0;

        for (int i = 0; i < dataLen; i++) {
            hash = hash * 31 + (out[i] & 0xFF) & 65535;
        }

        int expected = (data[dataLen] & 0xFF) << 8 | data[dataLen + 1] & 0xFF;
        if (hash != expected) {
            return "";
        } else {
            try {
                return new String(out, 0, dataLen, "UTF-8");
            } catch (Exception e) {
                return "";
            }
        }
    }
}
