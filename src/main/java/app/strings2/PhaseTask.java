/*
 * Runs a timed event cycle tracked by two static flags, so every PhaseTask instance shares the
 * same progress. With neither flag set, it keeps commanding travel to the SettingsForm3 grid
 * screen and starts the cycle when screen 110 appears. While started, screen 111 completes it, and
 * 30 seconds away from 110 abandons it. On 110 it follows player 0 and, when on the same spot,
 * sends the time limit at most once per 2 seconds. After completion it waits until screen 111 is
 * left, then clears both flags.
 */
package app.strings2;

public final class PhaseTask
extends BotController {
    private long startTime;
    private long lastActionTime8;
    private boolean loadedFlag;
    /**
     * Sent once by update() when above 0, then set back to -1.
     */
    public int pendingIndex;
    public boolean enabled;
    private static boolean phaseStarted;
    private static boolean phaseComplete;
    private static String displayName;

    static {
        PhaseTask.initStrings();
        phaseStarted = false;
        phaseComplete = false;
    }

    public PhaseTask() {
        this.lastActionTime8 = 0L;
    }

    @Override
    public final void reset() {
        super.reset();
        phaseStarted = false;
        phaseComplete = false;
        this.pendingIndex = -1;
        this.enabled = false;
        this.loadedFlag = false;
    }

    @Override
    protected final void update() {
        if (this.isPlayerDead()) {
            if (GameState.screen != 111) {
                this.refreshBuildings(true);
                return;
            }
            if (!SettingsForm3.autoSave) return;
            boolean bl = this.enabled;
            return;
        }
        if (!phaseStarted && !phaseComplete) {
            if (GameState.screen == 110) {
                phaseStarted = true;
                phaseComplete = false;
                this.startTime = System.currentTimeMillis();
                return;
            }
            // Screens 111, 129 and 149 are not left by command; there the task pauses a second and
            // calls moveToSafeSpot instead.
            if (GameState.screen != SettingsForm3.gridWidth || GameState.screenArg != SettingsForm3.gridHeight) {
                if (GameState.screen != 111 && GameState.screen != 129 && GameState.screen != 149) {
                    this.onCommand(SettingsForm3.gridWidth, SettingsForm3.gridHeight, -1, -1);
                    return;
                }
                GameController.sleepQuietly(1000L);
                this.moveToSafeSpot();
                return;
            }
            // startEffect(5, 1, 0) is retried on every update until SignalWaiter.waitMedium
            // succeeds; only then is loadedFlag set.
            if (!this.loadedFlag) {
                EffectTypes.startEffect(5, 1, 0);
                if (SignalWaiter.waitMedium()) {
                    this.loadedFlag = true;
                    GameController.sleepQuietly(1000L);
                }
            }
            if (this.pendingIndex > 0) {
                PacketSender.getInstance().sendPendingIndex(this.pendingIndex);
                this.pendingIndex = -1;
                return;
            }
        } else {
            Player target;
            if (!phaseStarted || phaseComplete) {
                if (phaseStarted && phaseComplete) {
                    if (GameState.screen == 111) return;
                    phaseStarted = false;
                    phaseComplete = false;
                    GameController.sleepQuietly(1000L);
                    return;
                }
                return;
            }
            if (GameState.screen == 111) {
                phaseStarted = true;
                phaseComplete = true;
                return;
            }
            if (GameState.screen != 110) {
                // startTime is set on entering screen 110, so 30 seconds spent elsewhere abandons
                // the cycle and the next update starts over.
                if (System.currentTimeMillis() - this.startTime <= 30000L) return;
                phaseStarted = false;
                phaseComplete = false;
                return;
            }
            if ((target = EffectTypes.getPlayer(0)) != null && Player.getCurrent().posX == target.posX && Player.getCurrent().posY == target.posY) {
                // lastActionTime8 is also refreshed after every move, so the 2-second gap counts
                // from the last move as well as the last send.
                if (System.currentTimeMillis() - this.lastActionTime8 >= 2000L) {
                    PacketSender.getInstance().sendShortStringB((short)3, String.valueOf(SettingsForm3.timeLimit));
                    Actions.clearKeys();
                    GameController.sleepQuietly(3000L);
                    this.lastActionTime8 = System.currentTimeMillis();
                }
                return;
            }
            if (target != null) {
                Player.moveTo(target.posX, target.posY);
            }
            GameController.sleepQuietly(1000L);
            this.lastActionTime8 = System.currentTimeMillis();
        }
    }

    @Override
    public final String toString() {
        return displayName;
    }

    private static void initStrings() {
        PhaseTask.displayName = PhaseTask.decodeText(new byte[0]);
    }

    private static String decodeText(byte[] data) {
        int len = data.length - 2;
        byte[] result = new byte[len];
        byte[] k = new byte[0];
        int i = 0;
        while (i < len) {
            result[i] = (byte)((data[i] & 255 ^ i * 13 & 255 ^ k[i * 7 + 3 & 15] & 255) - (k[i & 15] & 255) & 255);
            ++i;
        }
        int h = 0;
        int j = 0;
        while (j < len) {
            h = h * 31 + (result[j] & 255) & 65535;
            ++j;
        }
        if (h != ((data[len] & 255) << 8 | data[len + 1] & 255)) {
            return "";
        }
        try {
            return new String(result, 0, len, "UTF-8");
        }
        catch (Exception e) {
            return "";
        }
    }
}
