/*
 * Holds the bot at the state it was created in, runs one exchange with the server there, and then
 * blocks until logout. The constructor fixes pendingScreen and targetIndex to the current and
 * default states, and update() moves back there with onCommand whenever they differ. At that
 * position it sends a new 12-slot item buffer, sets command 1 and polls every 100 ms until result
 * is 1. It then waits 5 seconds, sends an empty packet, sets command 2 and sleeps until loggedIn
 * turns false.
 */
package app.strings2;

/**
 * Warmup task — at the pending screen it sends an item buffer, waits for the
 * result, waits five more seconds, then waits until the session ends.
 */
public class WarmupTask extends BotController {

    private static String label = decodeString67(new byte[]{

    });

    // Decodes an obfuscated string; returns "" when the checksum does not match.
    private static String decodeString67(byte[] data) {
        int len = data.length - 2;
        byte[] out = new byte[len];
        byte[] key = {

        };
        for (int idx = 0; idx < len; idx++) {
            out[idx] = (byte) (((data[idx] & 0xFF) ^ ((idx * 13) & 0xFF) ^ (key[(idx * 7 + 3) & 0xF] & 0xFF))
                               - (key[idx & 0xF] & 0xFF) & 0xFF);
        }
        int hash = 0;
        for (int k = 0; k < len; k++) hash = (hash * 31 + (out[k] & 0xFF)) & 0xFFFF;
        if (hash != (((data[len] & 0xFF) << 8) | (data[len + 1] & 0xFF))) return "";
        try { return new String(out, 0, len, "UTF-8"); } catch (Exception e) { return ""; }
    }

    WarmupTask() {
        super.reset();
        // Captured once at construction, so the task returns to the state that was current when it
        // was created.
        pendingScreen = GameState.currentState;
        targetIndex = GameState.defaultState;
    }

    @Override
    public String toString() {
        return label;
    }

    @Override
    protected void update() {
        // While the player is alive only buildings are refreshed.
        if (isAlive(Player.current())) {
            refreshBuildings(false);
            return;
        }

        if (pendingScreen == GameState.currentState && targetIndex == GameState.defaultState) {
            // Each step of the exchange returns as soon as loggedIn is false.
            if (!EffectTypes.loggedIn) return;

            EffectTypes.getStats().state = 0;
            // A new array of 12 null entries replaces EffectTypes.itemBuffer before it is sent.
            EffectTypes.itemBuffer = new Item2[12];
            PacketSender.getInstance().sendIntItems(0, EffectTypes.itemBuffer);

            EffectTypes.getStats().command = 1;
            // Polls every 100 ms with no timeout; only a result of 1 or a logout ends the wait.
            while (EffectTypes.getStats().result != 1) {
                GameController.sleepQuietly(100L);
                if (!EffectTypes.loggedIn) return;
            }

            long start = System.currentTimeMillis();
            // Five seconds measured from wall-clock time, checked every 100 ms.
            while (System.currentTimeMillis() - start < 5000L) {
                GameController.sleepQuietly(100L);
                if (!EffectTypes.loggedIn) return;
            }

            PacketSender.getInstance().sendEmptyT();
            // After command 2 this update() call blocks until loggedIn turns false.
            EffectTypes.getStats().command = 2;
            while (EffectTypes.loggedIn) GameController.sleepQuietly(100L);
        } else {
            // Not at the captured position, so the bot is sent back there and the check repeats on
            // the next call.
            onCommand(pendingScreen, targetIndex, -1, -1);
        }
    }
}
