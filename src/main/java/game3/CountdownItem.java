/*
 * Holds one labelled entry, optionally a countdown, and draws it at a given point. A slot of -1
 * draws text only. Other slots draw an icon taken from SpriteCache. On a cache miss the icon is
 * loaded from RMS, and if no image results the icon id is sent through PacketSender; a
 * still-missing image is requested again only after a minute has passed. Kind 1 stores a deadline
 * in milliseconds, shows the time left and is flagged by checkExpiry. Kind 0 keeps the raw value
 * and shows just the label beside the icon. The separator is decoded once in the static
 * initializer.
 */
package game3;

public final class CountdownItem {
    public String label;
    /**
     * Set by checkExpiry once a kind-1 deadline has passed; nothing in this class clears it.
     */
    public boolean expired;

    private static String separator;
    public short iconId;
    public short slot;
    private byte kind;
    /**
     * For kind 0 this is the seconds argument as given; for every other kind it is a clock time in
     * milliseconds.
     */
    long endTime;

    static {
        initStrings();
    }

    public CountdownItem(short iconId, short slot, long seconds, String label, byte kind) {
        this.endTime = System.currentTimeMillis() + (seconds * 1000L);
        this.label = label;
        this.iconId = iconId;
        this.slot = slot;
        this.kind = kind;
        // kind 0 keeps the raw value instead of a deadline
        if (this.kind == 0) {
            this.endTime = seconds;
        }
    }

    /**
     * Splits seconds into hours, minutes and seconds with no zero padding, and drops the seconds
     * when hours are present. For example, 3725 gives "1:2", 125 gives "2:5" and 42 gives "42".
     * Java's % and / keep the sign, so -5 gives "0:-5".
     */
    private static String formatTime(int total) {
        int seconds = total % 60;
        int totalMinutes = total / 60;
        int minutes = totalMinutes % 60;
        int hours = totalMinutes / 60;
        if (hours > 0) {
            return hours + ":" + minutes;
        }
        return minutes > 0 ? minutes + ":" + seconds : seconds < 0 ? "0:" + seconds : String.valueOf(seconds);
    }

    public final void draw(ScaledGraphics g, int centerX, int centerY) {
        // Slot -1 means no icon. Kind 1 adds the remaining time to the label, and other kinds draw
        // the label alone. Each text is drawn in digitFont one pixel right and down, then in
        // accentFont at the point itself.
        if (slot == -1) {
            if (kind != 1) {
                BitmapFont.digitFont.drawText(g, label, centerX + 1, centerY + 1, 1);
                BitmapFont.accentFont.drawText(g, label, centerX, centerY, 1);
                return;
            } else {
                int seconds;
                // Whole seconds left. At zero or below nothing is drawn, so a finished timer
                // disappears in this mode.
                if ((seconds = (int) ((endTime - System.currentTimeMillis()) / 1000L)) > 0) {
                    BitmapFont.digitFont.drawText(g, label + separator + formatTime(seconds), centerX - 5, centerY + 1, 1);
                    BitmapFont.accentFont.drawText(g, this.label + separator + formatTime(seconds), centerX - 4, centerY, 1);
                    return;
                } else {
                    return;
                }
            }
        }

        ImageCacheEntry entry;
        // Sprites are cached under the icon id as a string. On a miss the entry is stored before
        // loading, so later frames find it even while its image is still absent.
        if ((entry = (ImageCacheEntry) SpriteCache.cache.get(String.valueOf(iconId))) == null) {
            entry = new ImageCacheEntry();
            SpriteCache.cache.put(String.valueOf(iconId), entry);
            entry.image = ImageDecoder.createImage(RMS.readRecord(String.valueOf(iconId)));
            // No stored record gave an image, so lastUsed is stamped with the request time before
            // the icon id is sent.
            if (entry.image == null) {
                entry.lastUsed = System.currentTimeMillis();
                PacketSender.getInstance().sendIntValue(iconId);
            }
        } else if (entry.image == null && System.currentTimeMillis() - entry.lastUsed > 60000L) {
            entry.lastUsed = System.currentTimeMillis();
            PacketSender.getInstance().sendIntValue(iconId);
        }

        if (entry != null && entry.image != null) {
            if (kind == 0) {
                // The label width plus the separator shifts the icon left of centerX, by twice the
                // icon's pixel width. The text starts after the icon's scaled width, and all of it
                // sits a quarter of the scaled height below centerY.
                int offset = BitmapFont.digitFont.measureWidth(label + separator);
                g.drawImage(entry.image, centerX - offset - (entry.image.getWidth() << 1), centerY + ScaledGraphics.scaledHeight(entry.image) / 4, 0);
                BitmapFont.digitFont.drawText(g, label, centerX - offset - (entry.image.getWidth() << 1) + 1 + ScaledGraphics.scaledWidth(entry.image), centerY + 1 + ScaledGraphics.scaledHeight(entry.image) / 4, 0);
                BitmapFont.accentFont.drawText(g, label, centerX - offset - (entry.image.getWidth() << 1) + ScaledGraphics.scaledWidth(entry.image), centerY + ScaledGraphics.scaledHeight(entry.image) / 4, 0);
            } else if (kind == 1) {
                // This path does not check for expiry, so the seconds can be negative and
                // formatTime then returns its "0:" form.
                int timeInSeconds = (int) ((endTime - System.currentTimeMillis()) / 1000L);
                int offset = BitmapFont.digitFont.measureWidth(formatTime(timeInSeconds) + ":");
                g.drawImage(entry.image, centerX - offset - (entry.image.getWidth() << 1), centerY + ScaledGraphics.scaledHeight(entry.image) / 4, 0);
                BitmapFont.digitFont.drawText(g, separator + formatTime(timeInSeconds), centerX - offset - (entry.image.getWidth() << 1) + 1 + ScaledGraphics.scaledWidth(entry.image), centerY + 1 + ScaledGraphics.scaledHeight(entry.image) / 4, 0);
                BitmapFont.accentFont.drawText(g, separator + formatTime(timeInSeconds), centerX - offset - (entry.image.getWidth() << 1) + ScaledGraphics.scaledWidth(entry.image), centerY + ScaledGraphics.scaledHeight(entry.image) / 4, 0);
            }
        }
    }

    /**
     * Kind 0 never expires here, since its endTime is not a clock time.
     */
    public final void checkExpiry() {
        if (kind == 1 && System.currentTimeMillis() - endTime >= 0L) {
            expired = true;
        }
    }

    private static void initStrings() {
        separator = decodeString(new byte[]{});
    }

    /**
     * Rebuilds a string from a byte array whose last two bytes hold a 16-bit check, computed as
     * check * 31 plus each byte and masked to 16 bits. A check mismatch or a decoding error
     * returns an empty result instead of throwing.
     */
    private static String decodeString(byte[] key) {
        int i;
        int check = 0;
        byte[] data = new byte[i = key.length - 2];
        byte[] keyData = new byte[]{};
        for (int j = 0; j < i; j++) {
            data[j] = (byte) (((key[j] & 255 ^ (j * 13 & 255)) ^ (keyData[(j * 7 + 3) & 15] & 255)) - (keyData[j & 15] & 255));
        }
        for (int j = 0; j < i; j++) {
            check = ((check * 31 + (data[j] & 255)) & '\uffff');
        }
        if (check != (((key[i] & 255) << 8) | (key[i + 1] & 255))) {
            return "";
        }
        try {
            return new String(data, 0, i, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }
}
