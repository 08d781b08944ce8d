/*
 * Bot task whose doAction takes one decision step per call. A dead player resets combat. A stance
 * or spell that differs from Board's STATE_A and STATE_B is reissued through onCommand. A player
 * away from the home coordinates is moved there, followed by a 500 ms pause. At home, it logs a
 * status line at most once a minute. toString returns the display name set in the static
 * initialiser.
 */
package app.game;

public class ReconnectTask extends CombatBot {
    /**
     * Millis of the last status log. Starting at 0 allows the first log at home at once.
     */
    private long lastReconnect;

    private static String displayName;
    static { initStrings(); }

    @Override
    public String toString() { return displayName; }

    private static void initStrings() {
        statusMessage = decodeString(new byte[]{});
        displayName = decodeString(new byte[]{});
    }

    // Decodes an obfuscated string; yields "" when the trailing checksum does not match.
    private static String decodeString(byte[] data) {
        int len = data.length - 2;
        byte[] out = new byte[len];
        byte[] key = new byte[]{};
        for (int i = 0; i < len; i++) {
            int x1 = (data[i] & 0xFF) ^ ((i * 13) & 0xFF);
            int x2 = x1 ^ (key[(i * 7 + 3) & 0x0F] & 0xFF);
            out[i] = (byte)((x2 - (key[i & 0x0F] & 0xFF)) & 0xFF);
        }
        int csum = 0;
        for (int i = 0; i < len; i++) {
            csum = (csum * 31 + (out[i] & 0xFF)) & 0xFFFF;
        }
        if (csum != (((data[len] & 0xFF) << 8) | (data[len + 1] & 0xFF))) return "";
        try { return new String(out, 0, len, "UTF-8"); }
        catch (Exception e) { return ""; }
    }

    private static String statusMessage;

    public ReconnectTask() {}

    @Override
    protected void doAction() {
        if (Player.getInstance().health <= 0) {
            resetCombat(true);
            return;
        } else if (stance != Board.STATE_A || chosenSpell != Board.STATE_B) {
            // Returns after reissuing, so the home check waits for the next step.
            onCommand(stance, chosenSpell, lastPosX, lastPosY);
            return;
        } else if (Player.getInstance().posX == GameLoop.homeX
                && Player.getInstance().posY == GameLoop.homeY) {
            // at home: log the status at most once a minute
            if (System.currentTimeMillis() - lastReconnect >= 60000L) {
                GameLoop.log(statusMessage);
                lastReconnect = System.currentTimeMillis();
            }
        } else {
            Player.moveTo(GameLoop.homeX, GameLoop.homeY);
            // The pause gives the move time to take effect before the next step checks the
            // position again.
            Delay.sleepQuietly(500L);
            return;
        }
    }
}
