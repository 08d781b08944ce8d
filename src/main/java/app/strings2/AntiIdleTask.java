/*
 * Drives the local player through a per-tick routine that puts things right before idling. A dead
 * player triggers a building refresh. A mismatch with the recorded idle screen or target replays
 * the saved command. A player away from home walks back and pauses half a second. Only when all
 * three checks pass is a fixed message logged, at most once per minute. The message and label
 * strings are built once in the static initializer, before any instance exists.
 */
package app.strings2;

public class AntiIdleTask extends BotController {
    private static String idleMessage;
    /**
     * Time in milliseconds of the last logged message; starting at 0 lets the first eligible tick
     * log at once.
     */
    private long lastSent = 0L;
    private static String label;

    static { initStrings(); }

    private static void initStrings() {
        idleMessage = decodeBytes(new byte[]{});
        label = decodeBytes(new byte[]{});
    }

    @Override
    public String toString() {
        return label;
    }

    // Decodes an embedded string; returns "" when the checksum does not match.
    private static String decodeBytes(byte[] bs) {
        int length = bs.length - 2;
        byte[] decoded = new byte[length];
        byte[] key = new byte[]{};
        int i = 0;
        while (i < length) {
            // Each byte is XORed with its position times 13 and with a key byte chosen by (7i+3)
            // mod 16, then a second key byte chosen by i mod 16 is subtracted, all kept to eight
            // bits.
            decoded[i] = (byte)((bs[i] & 255 ^ i * 13 & 255 ^ key[7 * i + 3 & 15] & 255) - (key[i & 15] & 255) & 255);
            ++i;
        }
        int j = 0;
        int checksum = 0;
        while (j < length) {
            // Rolling hash over the decoded bytes, base 31, kept to 16 bits; for decoded bytes 65
            // and 66 it goes 65, then 65*31+66 = 2081.
            checksum = checksum * 31 + (decoded[j] & 255) & 65535;
            ++j;
        }
        // The last two input bytes hold the expected hash, high byte first; 0x08 and 0x21 give
        // 2081.
        int expected = (bs[length] & 255) << 8 | bs[length + 1] & 255;
        if (checksum != expected) return "";
        try {
            return new String(decoded, 0, length, "UTF-8");
        }
        catch (Exception e) {
            return "";
        }
    }

    @Override
    protected void update() {
        if (Player.getLocalPlayer().hp <= 0) {
            this.refreshBuildings(true);
            return;
        }
        // Each check returns early, so one tick makes at most one corrective step and the next
        // tick re-checks from the top.
        if (this.pendingScreen != GameState.idleScreen || this.targetIndex != GameState.idleTarget) {
            this.onCommand(this.pendingScreen, this.targetIndex, this.savedX, this.savedY);
            return;
        }
        if (Player.getLocalPlayer().x != GameLoop.homeX || Player.getLocalPlayer().y != GameLoop.homeY) {
            Player.moveTo(GameLoop.homeX, GameLoop.homeY);
            GameController.sleepQuietly(500L);
            return;
        }
        // With lastSent at 0 the first call passes; after that at least 60000 ms must elapse
        // between logs.
        if (System.currentTimeMillis()-this.lastSent >= 60000L) {
            GameLoop.log(idleMessage);
            this.lastSent = System.currentTimeMillis();
        }
    }
}
