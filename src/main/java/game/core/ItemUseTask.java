/*
 * Automates one pass of sending inventory items. Each update walks near the NPC found by
 * findNpc(5) if needed, opens panel 4, and sends every item whose type id equals x, or every item
 * when x is -1, then clears AutoBot.currentScreen.
 */
package game.core;

public class ItemUseTask extends AutoPlayer {
    private int x;
    static {
        initStrings();
    }

    /**
     * x is the item type id to send, with -1 meaning all items.
     */
    public ItemUseTask(int x) {
        beginRound();
        this.x = x;
    }

    private static void initStrings() {
        byte[] bytes = new byte[13];
        bytes[0] = -16;
        bytes[1] = 32;
        bytes[2] = -119;
        bytes[3] = -60;
        bytes[4] = -112;
        bytes[5] = -95;
        bytes[6] = 8;
        bytes[7] = 24;
        bytes[8] = -73;
        bytes[9] = 4;
        bytes[10] = 40;
        bytes[11] = 0;
        bytes[12] = -9;
        label = decodeString20(bytes);
    }

    /**
     * Same decoding scheme as AttackTask.decodeString19, with a locally held key.
     */
    private static String decodeString20(byte[] data) {
        if (data.length < 2) return "";
        int len = data.length - 2;
        byte[] decoded = new byte[len];
        byte[] k = new byte[] {};
        if (k.length == 0) return "";
        for (int i = 0; i < len; i++) {
            int idx = (i * 13) & 0xFF;
            int kv = k[(i * 7 + 3) & 0xF] & 0xFF;
            decoded[i] = (byte) ((((data[i] & 0xFF) ^ idx ^ kv) - (k[i & 0xF] & 0xFF)) & 0xFF);
        }
        int hash = 0;
        for (int i = 0; i < len; i++) {
            hash = (hash * 31 + (decoded[i] & 0xFF)) & 0xFFFF;
        }
        int checksum = ((data[len] & 0xFF) << 8) | (data[len + 1] & 0xFF);
        if (hash != checksum) return "";
        try {
            return new String(decoded, 0, len, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    @Override
    public String toString() {
        return label;
    }

    @Override
    protected void update() {
        if (isDead(Player.getLocal())) {
            resetState(false);
            return;
        } else if (AbilityTable.findNpc(5) != null
                && (Math.abs(AbilityTable.findNpc(5).posX - Player.getLocal().posX) > 22
                || Math.abs(AbilityTable.findNpc(5).posY - Player.getLocal().posY) > 22)) {
            Player.moveTo(AbilityTable.findNpc(5).posX, AbilityTable.findNpc(5).posY);
        }

        AbilityTable.getInstance().openPanel(4);
        int eqid = this.x;
        // Free bag space is checked once before the loop; with none, nothing is sent.
        if (AutoBot.countEmptyBagSlots() > 0) {
            for (int i = 0; i < Player.getLocal().inventory.length; ++i) {
                Unit eq = Player.getLocal().inventory[i];

                if (eqid == -1) {
                    if (eq != null) {
                        // Each send carries the item's upgradeLevel and is followed by a 10 ms
                        // pause.
                        ServerPacketSender.getInstance().sendByteA(eq.upgradeLevel);
                        GameController.sleepMillis(10L);
                    }
                } else if (eq != null && eq.type.typeId == eqid) {
                    ServerPacketSender.getInstance().sendByteA(eq.upgradeLevel);
                    GameController.sleepMillis(10L);
                }
            }
        }

        GameController.sleepMillis(1000L);
        // With currentScreen null, GameController.resumeOrStart no longer starts the bot through
        // its screen condition.
        AutoBot.currentScreen = null;
    }

    // Decoded at runtime for obfuscation
    private static String label;
}
