/*
 * A labelled status icon with an optional countdown. The constructor sets the mode: mode 1 stores
 * a deadline duration seconds from now, and mode 0 stores the raw duration. update flags mode 1
 * entries as expired once the deadline passes. draw shows text only when slot is -1. Otherwise it
 * shows the icon, taken from SpriteCache or loaded from RMS, next to the label or the remaining
 * time. It asks Client for a missing icon at most once per minute.
 */
package unnamed;

public final class TimerIcon {
    public String label;
    private static String separator;
    private byte mode;
    long endTime;
    public boolean expired;
    public short iconId;
    public short slot;

    /**
     * Shows hours:minutes above an hour, minutes:seconds above a minute, else plain seconds, with
     * no zero padding. Examples: 3725 gives "1:2", 125 gives "2:5", 45 gives "45", and -3 gives
     * "0:-3".
     */
    private static String formatTime(int totalSeconds) {
        int seconds = totalSeconds % 60;
        int minutes = totalSeconds / 60;
        int minutesPart = minutes % 60;
        int hours = minutes / 60;

        if (hours > 0) {
            return hours + ":" + minutesPart;
        }
        if (minutesPart > 0) {
            return minutesPart + ":" + seconds;
        }
        return seconds < 0 ? "0:" + String.valueOf(seconds) : String.valueOf(seconds);
    }

    public final void draw(ScaledGraphics g, int x, int y) {
        if (slot == -1) {
            if (mode == 1) {
                // Integer division truncates toward zero, so the text disappears during the final
                // second and after expiry.
                int remainingSeconds = (int)((endTime - System.currentTimeMillis()) / 1000L);
                if (remainingSeconds > 0) {
                    String timeText = label + separator + formatTime(remainingSeconds);
                    // Each text is drawn twice: first in the narrow font one pixel lower and one
                    // pixel to the left, then in bold.
                    BitmapFont.fontNarrow.drawText(g, timeText, x - 5, y + 1, 1);
                    BitmapFont.fontBold.drawText(g, timeText, x - 4, y, 1);
                }
            } else {
                BitmapFont.fontNarrow.drawText(g, label, x + 1, y + 1, 1);
                BitmapFont.fontBold.drawText(g, label, x, y, 1);
            }
            return;
        }

        // Icon images are cached by id; missing ones are requested again at most once a minute
        CachedImage cachedImg = (CachedImage)SpriteCache.cache.get(String.valueOf(iconId));
        // A new entry goes into the cache before loading, so later calls find it even when
        // decoding fails. A failed load stamps the time and requests the icon from the server.
        if (cachedImg == null) {
            cachedImg = new CachedImage();
            SpriteCache.cache.put(String.valueOf(iconId), cachedImg);
            cachedImg.image = ImageDecoder.decode(RMS.load(String.valueOf(iconId)));
            if (cachedImg.image == null) {
                cachedImg.lastUsed = System.currentTimeMillis();
                Client.getInstance().requestIcon(iconId);
            }
        } else if (cachedImg.image == null && System.currentTimeMillis() - cachedImg.lastUsed > 60000L) {
            cachedImg.lastUsed = System.currentTimeMillis();
            Client.getInstance().requestIcon(iconId);
        }

        if (cachedImg == null || cachedImg.image == null) {
            return;
        }

        // x is the right edge. The image starts the text width plus twice its raw width to the
        // left, and the label follows the scaled image. Example: text width 40 and image width 8
        // put the image at x-56.
        if (mode == 0) {
            int msgWidth = BitmapFont.fontNarrow.measureWidth(label + separator);
            g.drawImage(cachedImg.image, x - msgWidth - (cachedImg.image.getWidth() << 1), y + (ScaledGraphics.getScaledHeight(cachedImg.image) / 4), 0);
            BitmapFont.fontNarrow.drawText(g, label, x - msgWidth - (cachedImg.image.getWidth() << 1) + 1 + ScaledGraphics.getScaledWidth(cachedImg.image), y + 1 + (ScaledGraphics.getScaledHeight(cachedImg.image) / 4), 0);
            BitmapFont.fontBold.drawText(g, label, x - msgWidth - (cachedImg.image.getWidth() << 1) + ScaledGraphics.getScaledWidth(cachedImg.image), y + (ScaledGraphics.getScaledHeight(cachedImg.image) / 4), 0);
        } else if (mode == 1) {
            // The layout is measured on the time plus ":" but draws separator plus time. Modes
            // other than 0 and 1 draw nothing for slotted icons.
            int remainingSeconds = (int)((endTime - System.currentTimeMillis()) / 1000L);
            String timeText = formatTime(remainingSeconds) + ":";
            int msgWidth = BitmapFont.fontNarrow.measureWidth(timeText);
            g.drawImage(cachedImg.image, x - msgWidth - (cachedImg.image.getWidth() << 1), y + (ScaledGraphics.getScaledHeight(cachedImg.image) / 4), 0);
            BitmapFont.fontNarrow.drawText(g, separator + formatTime(remainingSeconds), x - msgWidth - (cachedImg.image.getWidth() << 1) + 1 + ScaledGraphics.getScaledWidth(cachedImg.image), y + 1 + (ScaledGraphics.getScaledHeight(cachedImg.image) / 4), 0);
            BitmapFont.fontBold.drawText(g, separator + formatTime(remainingSeconds), x - msgWidth - (cachedImg.image.getWidth() << 1) + ScaledGraphics.getScaledWidth(cachedImg.image), y + (ScaledGraphics.getScaledHeight(cachedImg.image) / 4), 0);
        }
    }

    public TimerIcon(short type, short location, long duration, String message, byte loopDelay) {
        // duration is in seconds. Mode 1 turns it into an absolute time in milliseconds.
        endTime = System.currentTimeMillis() + duration * 1000L;
        label = message;
        iconId = type;
        slot = location;
        mode = loopDelay;
        // Mode 0 keeps the given value as is instead of a deadline
        if (mode == 0) {
            endTime = duration;
        }
    }

    public final void update() {
        // Only mode 1 can expire, and once set the flag is never cleared.
        if (mode == 1 && System.currentTimeMillis() - endTime >= 0L) {
            expired = true;
        }
    }

    static {
        // The separator is filled once, when the class initialises.
        initStrings();
    }

    private static void initStrings() {
        byte[] e0 = new byte[]{};
        separator = decodeString(e0);
    }

    // Decodes an obfuscated string; yields an empty string when the trailing checksum does not match
    private static String decodeString(byte[] ciphertext) {
        // Same scheme as GameLauncher.decodeString: two trailing checksum bytes and three key
        // streams per byte.
        int plainLen = ciphertext.length - 2;
        byte[] plaintext = new byte[plainLen];
        byte[] key = new byte[]{};
        for (int i = 0; i < plainLen; i++) {
            int plainByte = ciphertext[i] & 255;
            int stream1 = (i * 13) & 255;
            int stream2 = key[(i * 7 + 3) & 15] & 255;
            int stream3 = key[i & 15] & 255;
            int decoded = plainByte ^ stream1;
            decoded ^= stream2;
            decoded -= stream3;
            decoded &= 255;
            plaintext[i] = (byte) decoded;
        }
        int checksum = 0;
        // Multiplier 31, kept to 16 bits. A mismatch returns an empty string.
        for (int i = 0; i < plainLen; i++) {
            int v = plaintext[i] & 255;
            checksum = (checksum * 31 + v) & 65535;
        }
        int expected = ((ciphertext[plainLen] & 255) << 8) | (ciphertext[plainLen + 1] & 255);
        if (checksum != expected) {
            return "";
        }
        try {
            return new String(plaintext, 0, plainLen, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }
}
