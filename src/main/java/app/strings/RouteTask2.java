/*
 * Travels to a given screen and sub-screen and repeatedly runs a session there, optionally
 * followed by a selection step. The phase field holds the state: 0 moves, 1 runs a session, and 2
 * selects items; onTick runs one handler per tick. Any handler that finds the player off target
 * drops back to phase 0. busy6 is true from a finished session until the selection step completes.
 */
package app.strings;

public class RouteTask2 extends AutoPlayer2 {
    private static String label;
    private final int targetX;
    private final int targetY;
    /**
     * 0 travel, 1 session, 2 selection; values outside these do nothing in onTick.
     */
    private int phase = 0;

    /**
     * Count of finished sessions, shown in each log line as the prefix, the number and ")".
     */
    private int cycles = 0;
    private static String cyclePrefix;
    /**
     * Volatile so other threads see when the selection step is pending.
     */
    public volatile boolean busy6 = false;

    static {
        initStrings();
    }

    /**
     * x and y serve both as the arrival check against screenId and subId and as the travel command
     * target.
     */
    public RouteTask2(int x, int y) {
        super.resetAndSync();
        targetX = x;
        targetY = y;
        currentTargetId = x;
        lastSelectedSlot = y;
    }

    @Override
    protected void onTick() {
        if (isPlayerDead(Player.getLocalPlayer())) {
            refreshTargets(false);
            return;
        }
        // Switch ensures only the case matching current phase runs per tick
        switch (phase) {
            case 0:
                handleMove();
                break;
            case 1:
                handleRest();
                break;
            case 2:
                handleFight();
                break;
            default:
                break;
        }
    }

    @Override
    public String toString() {
        return label;
    }

    private void handleMove() {
        // Arrival only switches to phase 1; the session starts on the next tick.
        if (GameState.screenId == targetX && GameState.subId == targetY) {
            phase = 1;
            return;
        }
        handleCommand(targetX, targetY, -1, -1);
    }

    private void handleFight() {
        // Items are selected only when the screen is locked or loading; otherwise the step ends at
        // once, back to phase 1 on target or phase 0 off it.
        if (GameState.screenId == targetX && GameState.subId == targetY) {
            if (GameState.isLocked(GameState.screenId) || GameState.isLoading(GameState.screenId)) {
                // Move to entity 5 first when it is more than 22 away on either axis
                if (GameWorld.getEntity(5) != null
                        && (Math.abs(GameWorld.getEntity(5).posX - Player.getLocalPlayer().posX) > 22
                        || Math.abs(GameWorld.getEntity(5).posY - Player.getLocalPlayer().posY) > 22)) {
                    // Returning here repeats the distance check on later ticks until entity 5 is
                    // within 22 on both axes.
                    Player.moveTo(GameWorld.getEntity(5).posX, GameWorld.getEntity(5).posY);
                    return;
                }
                GameWorld.getSession().setMode(4);
                int[] ids = Settings.unitIds();
                if (AutoPlayer.countEmptySlots() > 0) {
                    Building[] items = Player.getLocalPlayer().items;
                    for (int i = 0; i < items.length; i++) {
                        Building item = items[i];
                        if (item != null) {
                            // An empty unit-id list selects every item; the 10 ms gap spaces out
                            // the packets.
                            if (ids.length == 0 || containsId(item.type.itemId, ids)) {
                                PacketSender.getInstance().sendSelectSlot(item.costA);
                                GameUtil.sleepMs(10L);
                            }
                        }
                    }
                }
                GameUtil.sleepMs(1000L);
                busy6 = false;
                phase = 1;
                return;
            }

            busy6 = false;
            phase = 1;
        } else {
            busy6 = false;
            phase = 0;
        }
    }

    private static boolean containsId(int id, int[] ids) {
        for (int j = 0; j < ids.length; j++) {
            if (ids[j] == id) {
                return true;
            }
        }
        return false;
    }

    private void handleRest() {
        // Blocks within one tick. It resets the session, sends an empty 12-slot selection, and
        // waits up to 10 seconds for sessionReady to become 1. It then pauses 2 seconds, sends
        // start, and waits up to 10 seconds for the world to stop running.
        if (GameState.screenId == targetX && GameState.subId == targetY) {
            if (!GameWorld.running) {
                return;
            }
            GameWorld.getSession().sessionState = 0;
            GameWorld.selectedItems = new Building[12];
            PacketSender.getInstance().sendSelection(0, GameWorld.selectedItems);
            GameWorld.getSession().sessionStep = 1;
            long waitStart = System.currentTimeMillis();
            while (GameWorld.getSession().sessionReady != 1) {
                GameUtil.sleepMs(100L);
                if (!GameWorld.running) {
                    return;
                }
                // Timeout: give up after 10 seconds
                if (System.currentTimeMillis() - waitStart > 10000L) {
                    // On timeout the phase stays 1, so the whole sequence, including the reset,
                    // repeats on the next tick.
                    return;
                }
            }
            // Wait 2 seconds before sending start
            long settleStart = System.currentTimeMillis();
            while (System.currentTimeMillis() - settleStart < 2000L) {
                GameUtil.sleepMs(100L);
                if (!GameWorld.running) {
                    return;
                }
            }
            PacketSender.getInstance().sendStart();
            GameWorld.getSession().sessionStep = 2;
            long syncStart = System.currentTimeMillis();
            while (GameWorld.running) {
                GameUtil.sleepMs(100L);
                if (System.currentTimeMillis() - syncStart > 10000L) {
                    break;
                }
            }
            // A session still running after 10 seconds is not counted, and the next tick starts
            // over.
            if (GameWorld.running) {
                return;
            }
            cycles++;
            AutoPlayer.log(new StringBuilder(cyclePrefix).append(cycles).append(")").toString());
            // With Settings.flagged set, each finished session leads to the selection step.
            if (Settings.flagged) {
                busy6 = true;
                phase = 2;
            }
        } else {
            phase = 0;
        }
    }

    private static void initStrings() {
        cyclePrefix = decodeString47(new byte[]{});
        label = decodeString47(new byte[]{});
    }

    /**
     * Same decoding and 16-bit checksum as ArenaTask.decodeStr: a checksum mismatch or a decoding
     * failure returns an empty string.
     */
    private static String decodeString47(byte[] data) {
        int len = data.length - 2;
        byte[] out = new byte[len];
        byte[] key = new byte[16]; // placeholder key bytes

        for (int k = 0; k < len; k++) {
            out[k] = (byte)((data[k] & 0xFF ^ (k * 13) & 0xFF ^ key[(k * 7 + 3) & 0x0F] & 0xFF) - (key[k & 0x0F] & 0xFF) & 0xFF);
        }

        int sum = 0;
        for (int m = 0; m < len; m++) {
            sum = (sum * 31 + (out[m] & 0xFF)) & 0xFFFF;
        }
        if (sum != ((data[len] & 0xFF) << 8 | data[len + 1] & 0xFF)) {
            return "";
        }
        try {
            return new String(out, 0, len, "UTF-8");
        } catch (Exception ex) {
            return "";
        }
    }
}
