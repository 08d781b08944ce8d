/*
 * Runs a step of an automated routine on the AutoPlayer base. run starts a round and records the
 * local player's level, and update compares against it. If the level has changed, it logs a
 * message and clears AutoBot.currentScreen; a dead player is handled through resetState. Otherwise
 * AbilityTable supplies a target area and NPC. Away from that area it issues a command toward it;
 * in the area it sets the view on the NPC, sends a two-byte request through ServerPacketSender and
 * waits. A missing target logs a second message and clears currentScreen.
 */
package game.core;

public class SyncTask extends AutoPlayer {

    private int expectedState;
    private static String msgA;
    private static String msgB;
    private static String displayName;

    @Override
    public String toString() {
        return displayName;
    }

    /**
     * Must run before update, since it sets the level update checks against.
     */
    public void run() {
        super.beginRound();
        expectedState = Player.getLocal().level;
    }

    @Override
    protected void update() {
        if (Player.getLocal().level != expectedState) {
            AutoBot.log(msgA);
            AutoBot.currentScreen = null;
        } else if (isSelfDead()) {
            resetState(false);
        } else {
            // A negative result from either lookup means no target is available.
            byte slot = AbilityTable.targetArea();
            byte index = AbilityTable.targetNpc();
            if (slot >= 0 && index >= 0) {
                if (Settings2.mapId != slot) {
                    handleCommand(slot, -2, -1, -1);
                } else {
                    AbilityTable.setView(index, 0, 0);
                    ServerPacketSender.getInstance().sendTwoBytes(index, 0, -1);
                    WaitGate.awaitLongWait();
                }
            } else {
                AutoBot.log(msgB);
                AutoBot.currentScreen = null;
            }
        }
    }

    /**
     * Decodes the two log messages and the name returned by toString.
     */
    private static void initStrings() {
        msgA = decode(new byte[]{});
        msgB = decode(new byte[]{});
        displayName = decode(new byte[]{});
    }

    // Decodes an embedded string; returns "" when the trailing checksum does not match.
    private static String decode(byte[] data) {
        if (data.length < 2) return "";
        int length = data.length - 2;
        byte[] out = new byte[length];
        byte[] key = {};
        if (key.length == 0) return "";
        for (int i = 0; i < length; i++) {
            out[i] = (byte) ((data[i] & 0xff ^ i * 13 & 0xff ^ key[i * 7 + 3 & 0xf] & 0xff) - (key[i & 0xf] & 0xff)
                    & 0xff);
        }
        int hash = 0;
        for (int i = 0; i < length; i++) {
            hash = hash * 31 + (out[i] & 0xff) & 0xffff;
        }
        if (hash != ((data[length] & 0xff) << 8 | data[length + 1] & 0xff)) {
            return "";
        }
        try {
            return new String(out, 0, length, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    static {
        initStrings();
    }
}
