/*
 * Repeats a dialog-driven exchange on one fixed map and zone as a three-phase state machine inside
 * doAction. Phase 0 travels to the target, phase 1 runs one request/response cycle, and phase 2
 * optionally sends a value for each matching item before returning to phase 1. Leaving the target
 * map always drops the loop back to phase 0. busy4 is true only between a counted cycle and the
 * end of the phase-2 step that follows it.
 */
package app.game;

public class TargetLoop extends CombatBot {

    private static String cycleMessagePrefix;
    private final int targetX;
    private final int targetY;
    private int phase = 0;
    private int cycleCount = 0;
    private static String label;

    public volatile boolean busy4 = false;

    static {
        initStrings();
    }

    /**
     * x and y are the target map id and zone id, also stored as stance and chosenSpell for
     * CombatBot.
     */
    public TargetLoop(int x, int y) {
        super.prepareSpells();
        targetX = x;
        targetY = y;
        super.stance = x;
        super.chosenSpell = y;
    }

    /**
     * Linear scan; an empty array never matches.
     */
    private static boolean containsInt(int value, int[] values) {
        for (int i = 0; i < values.length; i++) {
            if (values[i] == value) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void doAction() {
        if (isDead(Player.current())) {
            resetCombat(false);
            return;
        }
        // Any other phase value does nothing.
        switch (phase) {
            case 0:
                moveToTarget();
                return;
            case 1:
                runCycle();
                return;
            case 2:
                lootNearby();
                return;
        }
    }

    @Override
    public String toString() {
        return label;
    }

    // Decodes an obfuscated string; the last two bytes hold a checksum of the decoded data.
    private static String decodeString(byte[] raw) {
        // Same scheme as in RouteController: a per-byte XOR with 13i and a key byte, minus another
        // key byte, then a 31-multiplier 16-bit checksum against the last two bytes; a mismatch
        // gives an empty string.
        int dataLen = raw.length - 2;
        byte[] buf = new byte[dataLen];
        byte[] k = new byte[16]; // key placeholder
        for (int i = 0; i < dataLen; i++) {
            int v = raw[i] & 0xFF;
            v ^= (i * 13) & 0xFF;
            v ^= k[(i * 7 + 3) & 15] & 0xFF;
            v = (v - (k[i & 15] & 0xFF)) & 0xFF;
            buf[i] = (byte) v;
        }
        int expected = 0;
        for (int i = 0; i < dataLen; i++) {
            expected = (expected * 31 + (buf[i] & 0xFF)) & 0xFFFF;
        }
        int actual = ((raw[dataLen] & 0xFF) << 8) | (raw[dataLen + 1] & 0xFF);
        if (expected != actual) {
            return "";
        }
        try {
            return new String(buf, 0, dataLen, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Phase 2. On a home or village map it first walks toward entity 5, one moveTo per step, until
     * within 22 units on both axes. It then selects tab 4 and, if any slot is free, sends
     * sendByteValue(weight) for each item whose type id is in Settings.getPrimaryIds, or for every
     * item when that list is empty. Other target maps go straight back to phase 1.
     */
    private void lootNearby() {
        if (Board.mapId == targetX && Board.zoneId == targetY) {
            if (Board.isHomeMap(Board.mapId) || Board.isVillageMap(Board.mapId)) {
                if (Display2.getEntity(5) != null
                        && (Math.abs(Display2.getEntity(5).x
                        - Player.current().x) > 22 || Math.abs(Display2.getEntity(5).y
                        - Player.current().y) > 22)) {
                    Player.moveTo(Display2.getEntity(5).x, Display2.getEntity(5).y);
                    return;
                }
                Display2.instance().selectTab(4);
                int[] ids = Settings.getPrimaryIds();
                if (GameLoop.countEmptySlots() > 0) {
                    Mission[] items = Player.current().items;
                    for (int i = 0; i < items.length; i++) {
                        Mission item;
                        if ((item = items[i]) != null) {
                            if (ids.length == 0
                                    || containsInt(item.type.id, ids)) {
                                PacketSender.instance()
                                        .sendByteValue(item.weight);
                                GameHelper.sleepQuietly(10L);
                            }
                        }
                    }
                }
                GameHelper.sleepQuietly(1000L);
                busy4 = false;
                phase = 1;
                return;
            }
            busy4 = false;
            phase = 1;
            return;
        }
        busy4 = false;
        phase = 0;
    }

    private static void initStrings() {
        cycleMessagePrefix = decodeString(new byte[]{});
        label = decodeString(new byte[]{});
    }

    private void moveToTarget() {
        if (Board.mapId == targetX && Board.zoneId == targetY) {
            phase = 1;
            return;
        }
        onCommand(targetX, targetY, -1, -1);
    }

    /**
     * Phase 1 needs an open dialog. It sends an empty 12-slot item list, waits up to 10 s for
     * responseState 1, holds for 2 s, then sends sendQueryK and waits up to 10 s for the dialog to
     * close. If the dialog closes during the first two waits, or is still open after the last, the
     * step ends without counting a cycle.
     */
    private void runCycle() {
        if (Board.mapId != targetX || Board.zoneId != targetY) {
            phase = 0;
            return;
        }
        if (!Display2.dialogOpen) {
            return;
        }
        Display2.instance().resultCode = 0;
        Display2.itemSlots = new Mission[12];
        PacketSender.instance().sendIntItems(0, Display2.itemSlots);
        Display2.instance().requestState = 1;
        long tw = System.currentTimeMillis();
        while (Display2.instance().responseState != 1) {
            GameHelper.sleepQuietly(100L);
            if (!Display2.dialogOpen) {
                return;
            }
            if (System.currentTimeMillis() - tw > 10000L) {
                return;
            }
        }
        long gt = System.currentTimeMillis();
        while (System.currentTimeMillis() - gt < 2000L) {
            GameHelper.sleepQuietly(100L);
            if (!Display2.dialogOpen) {
                return;
            }
        }
        PacketSender.instance().sendQueryK();
        Display2.instance().requestState = 2;
        long iw = System.currentTimeMillis();
        while (Display2.dialogOpen) {
            GameHelper.sleepQuietly(100L);
            if (System.currentTimeMillis() - iw > 10000L) {
                break;
            }
        }
        if (Display2.dialogOpen) {
            return;
        }
        cycleCount++;
        // Logs the running count; the third cycle, for example, logs the prefix followed by "3)".
        // With hints enabled, the loop then moves to phase 2.
        GameLoop.log(cycleMessagePrefix + cycleCount + ")");
        if (Settings.hintsEnabled) {
            busy4 = true;
            phase = 2;
        }
    }
}
