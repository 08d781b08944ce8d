/*
 * Holds the player at the level and stage recorded when the task was created, then runs a blocking
 * start sequence once GameState2.ready is set. The sequence resets the session step, sends a fresh
 * 12-slot selection and sets phase 1. It then waits for ack 1, waits 5 s more, sends start and
 * sets phase 2. It blocks until ready clears, and returning early whenever ready drops while
 * waiting.
 */
package app.strings;

public class BootTask extends Screen {

    BootTask() {
        super.resetAndSync();
        // The current level and stage become the position that onTick keeps returning to.
        currentTargetId = GameState4.currentLevel;
        lastSelectedSlot = GameState4.currentStage;
    }
    private static String message;

    static {
        initStrings();
    }

    private static void initStrings() {
        message = decryptString(new byte[]{});
    }

    // Decodes an embedded string; yields "" when its checksum does not match.
    private static String decryptString(byte[] data) {
        int len = data.length - 2;
        byte[] out = new byte[len];
        byte[] key = {};
        for (int idx = 0; idx < len; idx++) {
            out[idx] = (byte) ((data[idx] & 0xFF ^ (idx * 13) & 0xFF ^ key[(idx * 7 + 3) & 0xF] & 0xFF) - (key[idx & 0xF] & 0xFF) & 0xFF);
        }

        int hash = 0;

        for (int k = 0; k < len; k++) {
            hash = (hash * 31 + (out[k] & 0xFF)) & 0xFFFF;
        }

        if (hash != ((data[len] & 0xFF) << 8 | data[len + 1] & 0xFF)) {
            return "";
        }

        try {
            return new String(out, 0, len, "UTF-8");
        } catch (Exception ex) {
            return "";
        }
    }

    @Override
    protected void onTick() {

        if (isPlayerDead(Player.getLocalPlayer())) {
            refreshTargets(false);
            return;
        }

        // If the player has moved, the tick only sends a command back to the recorded level and
        // stage.
        if (this.currentTargetId != GameState4.currentLevel || this.lastSelectedSlot != GameState4.currentStage) {
            handleCommand(this.currentTargetId, this.lastSelectedSlot, -1, -1);
            return;
        }

        if (GameState2.ready) {
            GameState2.getSession().step = 0;
            GameState2.inventorySlots = new Item2[12];
            PacketSender.getInstance().sendSelection(0, GameState2.inventorySlots);
            GameState2.getSession().phase = 1;
            // Polls every 100 ms and abandons the sequence as soon as ready goes false.
            while (GameState2.getSession().ack != 1) {
                GameUtil.sleepMs(100L);
                if (!GameState2.ready) {
                    return;
                }
            }
            long startMillis = System.currentTimeMillis();

            // A fixed 5 s wait that is still cut short if ready drops.
            while (System.currentTimeMillis() - startMillis < 5000L) {
                GameUtil.sleepMs(100L);
                if (!GameState2.ready) {
                    return;
                }
            }

            PacketSender.getInstance().sendStart();
            GameState2.getSession().phase = 2;

            // Keeps this tick blocked until ready clears, so the sequence does not restart while
            // ready stays set.
            while (GameState2.ready) {
                GameUtil.sleepMs(100L);
            }

        }
    }

    @Override
    public String toString() {
        return message;
    }

}
