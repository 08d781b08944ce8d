/*
 * Drives the character to a fixed map and zone, then repeats an exchange with the panel state held
 * in AbilityTable, as a small state machine stepped by each call to update(). Stage 0 travels
 * until Settings2.mapId and zoneId match the target, and then moves to stage 1. Stage 1 sends a
 * request and waits on AbilityTable's active flag and responseState, counting and logging each
 * cycle that completes. Stage 2 is entered only when Settings.vibrationEnabled is set: in a town
 * or safe map it walks to NPC 5 and sends the upgrade level of matching inventory units, then
 * returns to stage 1.
 */
package game.core;

public class MoveToTarget extends AutoPlayer {

    /**
     * Compared with Settings2.mapId, while targetY is compared with Settings2.zoneId; both stay
     * fixed for the life of the object.
     */
    private final int targetX;
    private final int targetY;

    /**
     * 0 travels, 1 runs the exchange cycle, 2 handles NPC 5; any other value makes update() do
     * nothing.
     */
    private int stage = 0;
    /**
     * Grows by one only when a cycle ends with AbilityTable.active cleared, and feeds the logged
     * count; nothing shown resets it.
     */
    private int attempts = 0;

    /**
     * Set to true on entering stage 2 and cleared on every way out of it; volatile so that other
     * threads reading it see each write.
     */
    public volatile boolean busy = false;

    private static String description;
    private static String retryMessage;

    static {
        initStrings();
    }

    public MoveToTarget(int x, int y) {
        super.beginRound();
        this.targetX = x;
        this.targetY = y;
        // The target is also copied into the base-class fields that the shared travel logic works
        // from.
        super.lastType = x;
        super.currentSlot = y;
    }

    /**
     * Linear scan; an empty array gives false, which is why fightNearby checks ids.length == 0
     * itself before calling this.
     */
    private static boolean contains(int value, int[] values) {
        for (int j = 0; j < values.length; j++) {
            if (values[j] == value) return true;
        }
        return false;
    }

    @Override
    protected void update() {
        // A dead character only resets the base state; stage is kept, so the machine picks up at
        // the same stage afterwards.
        if (isDead(Player.getLocal())) {
            resetState(false);
            return;
        }
        switch (stage) {
            case 0:
                navigateToTarget();
                break;
            case 1:
                performCycle();
                break;
            case 2:
                fightNearby();
                break;
            default:
                break;
        }
    }

    public String toString() {
        return description;
    }

    // Decodes an obfuscated string constant; the last two bytes hold a checksum of the plain text.
    private static String decryptString(byte[] data) {
        if (data.length < 2) return "";
        int len = data.length - 2;
        byte[] plain = new byte[len];
        byte[] key = new byte[16];
        key[0] = -22; key[1] = 15; key[2] = -37; key[3] = -71;
        key[4] = -10; key[6] = 34; key[7] = -91; key[8] = 21;
        key[9] = -73; key[10] = -96; key[11] = -112; key[12] = 54;
        key[13] = 14; key[14] = -74; key[15] = 81;
        byte[] keyCopy = key;
        for (int idx = 0; idx < len; idx++) {
            // Each byte is XORed with the low byte of idx*13 and with key[(idx*7+3)&15], then
            // key[idx&15] is subtracted modulo 256; for example, idx 2 reads key[1] for the XOR
            // and key[2] for the subtraction.
            plain[idx] = (byte) ((data[idx] & 0xFF ^ (idx * 13) & 0xFF ^ keyCopy[(idx * 7 + 3) & 15] & 0xFF) - (keyCopy[idx & 15] & 0xFF) & 0xFF);
        }
        int checksum = 0;
        for (int k = 0; k < len; k++) {
            // Rolling hash kept to 16 bits: plain bytes 1 and 2 give 1, then 1*31+2 = 33, which
            // must match trailer bytes 0x00, 0x21.
            checksum = (checksum * 31 + (plain[k] & 0xFF)) & 0xFFFF;
        }
        if (checksum != ((data[len] & 0xFF) << 8 | data[len + 1] & 0xFF)) return "";
        try {
            return new String(plain, 0, len, "UTF-8");
        } catch (Exception ex) {
            return "";
        }
    }

    private void fightNearby() {
        if (Settings2.mapId == targetX && Settings2.zoneId == targetY) {
            if (Settings2.isTownMap(Settings2.mapId) || Settings2.isSafeMap(Settings2.mapId)) {
                // Walks only while NPC 5 exists and is more than 22 away on either axis; with the
                // NPC at x 100 and the player at x 130, the gap of 30 triggers a move and the
                // stage stays 2.
                if (AbilityTable.findNpc(5) != null && (Math.abs(AbilityTable.findNpc(5).posX - Player.getLocal().posX) > 22 || Math.abs(AbilityTable.findNpc(5).posY - Player.getLocal().posY) > 22)) {
                    Player.moveTo(AbilityTable.findNpc(5).posX, AbilityTable.findNpc(5).posY);
                } else {
                    AbilityTable.getInstance().openPanel(4);
                    int[] ids = Settings.getPrimaryIds();
                    // With no free bag slot the sends are skipped, but the stage still goes back
                    // to 1.
                    if (AutoBot.countEmptyBagSlots() > 0) {
                        Unit[] units = Player.getLocal().inventory;
                        for (int index = 0; index < units.length; index++) {
                            Unit unit;
                            // An empty id list means every non-null inventory unit is matched.
                            if ((unit = units[index]) != null && (ids.length == 0 || contains(unit.type.typeId, ids))) {
                                ServerPacketSender.getInstance().sendByteA(unit.upgradeLevel);
                                GameController.sleepMillis(10L);
                            }
                        }
                    }
                    GameController.sleepMillis(1000L);
                    busy = false;
                    stage = 1;
                }
            } else {
                // Outside a town or safe map nothing is sent and the cycle resumes at once.
                busy = false;
                stage = 1;
            }
        } else {
            busy = false;
            // Leaving the target drops the machine back to travelling.
            stage = 0;
        }
    }

    private static void initStrings() {
        retryMessage = decryptString(new byte[]{});
        description = decryptString(new byte[]{});
    }

    private void navigateToTarget() {
        if (Settings2.mapId == targetX && Settings2.zoneId == targetY) {
            stage = 1;
        } else {
            handleCommand(targetX, targetY, -1, -1);
        }
    }

    private void performCycle() {
        if (Settings2.mapId == targetX && Settings2.zoneId == targetY) {
            // If the panel is not active, nothing changes and the whole request is retried on the
            // next update.
            if (!AbilityTable.active) return;
            AbilityTable.getInstance().requestId = 0;
            AbilityTable.tradeSlots = new Unit[12];
            ServerPacketSender.getInstance().sendIntAndUnits(0, AbilityTable.tradeSlots);
            AbilityTable.getInstance().phase = 1;

            long startMillis = System.currentTimeMillis();
            while (AbilityTable.getInstance().responseState != 1) {
                GameController.sleepMillis(100L);
                if (!AbilityTable.active) return;
                // On either early return the stage stays 1, so the next update resends the request
                // from the start.
                if (System.currentTimeMillis() - startMillis > 10000L) return;
            }

            long waitStart = System.currentTimeMillis();
            while (System.currentTimeMillis() - waitStart < 2000L) {
                GameController.sleepMillis(100L);
                if (!AbilityTable.active) return;
            }

            ServerPacketSender.getInstance().sendEmptyCommandU();
            AbilityTable.getInstance().phase = 2;

            long deadline = System.currentTimeMillis();
            // Waits up to 10 s for the panel to close; if it is still active afterwards, the cycle
            // is not counted.
            while (AbilityTable.active) {
                GameController.sleepMillis(100L);
                if (System.currentTimeMillis() - deadline > 10000L) break;
            }

            if (AbilityTable.active) return;
            ++attempts;
            AutoBot.log(new StringBuilder(retryMessage).append(attempts).append(")").toString());
            // Without this setting the machine stays in stage 1 and repeats the cycle.
            if (Settings.vibrationEnabled) {
                busy = true;
                stage = 2;
            }
        } else {
            stage = 0;
        }
    }
}
