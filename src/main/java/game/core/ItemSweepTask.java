/*
 * Runs one sweep per update call. A dead player resets the state first. Otherwise the player walks
 * toward NPC 5 if either axis is more than 22 units off, panel 4 is opened, and one request per
 * matching bag unit is sent with a 10 ms gap between them. After a one-second wait it clears
 * AutoBot.currentScreen, which ends the task after that single pass.
 */
package game.core;

/**
 * Takes items out of the storage box into the inventory: next to the storage keeper it withdraws
 * every stored item, or only those of one item type, while the inventory has room, then ends.
 */
public class ItemSweepTask extends AutoPlayer {
    /**
     * -1 selects every stored unit; any other value matches unit.type.typeId.
     */
    private int typeId;
    private static String label;

    static {
        initStrings();
    }

    public ItemSweepTask(int typeId) {
        // The inherited round setup runs before typeId is stored.
        beginRound();
        this.typeId = typeId;
    }

    private static void initStrings() {
        label = decodeString(new byte[0]);
    }

    @Override
    public String toString() {
        return label;
    }

    @Override
    protected void update() {
        // A dead player only resets the state; currentScreen stays set, so the task remains in
        // place.
        if (isDead(Player.getLocal())) {
            resetState(false);
            return;
        } else if (AbilityTable.findNpc(5) != null
                && (Math.abs(AbilityTable.findNpc(5).posX - Player.getLocal().posX) > 22
                || Math.abs(AbilityTable.findNpc(5).posY - Player.getLocal().posY) > 22)) {
            // moveTo is issued and update carries on in the same call; it does not wait for
            // arrival.
            Player.moveTo(AbilityTable.findNpc(5).posX, AbilityTable.findNpc(5).posY);
        }

        AbilityTable.getInstance().openPanel(4);
        // With no empty inventory slot nothing is requested, but the task still ends below.
        if (AutoBot.countEmptyInventorySlots() > 0) {
            Unit[] stored = Player.getLocal().bag;
            for (int i = 0; i < stored.length; ++i) {
                Unit unit = stored[i];
                if (this.typeId == -1) {
                    if (unit != null) {
                        // The unit's upgradeLevel value is what the request carries.
                        ServerPacketSender.getInstance().sendByteK(unit.upgradeLevel);
                        GameController.sleepMillis(10L);
                    }
                } else if (unit != null && unit.type.typeId == this.typeId) {
                    ServerPacketSender.getInstance().sendByteK(unit.upgradeLevel);
                    GameController.sleepMillis(10L);
                }
            }
        }

        // The one-second pause runs before the task is cleared, whether or not anything was
        // requested.
        GameController.sleepMillis(1000L);
        AutoBot.currentScreen = null;
    }

    // Decodes an obfuscated string; the last two bytes hold a checksum of the decoded text.
    private static String decodeString(byte[] data) {
        if (data.length < 2) return "";
        int length = data.length - 2;
        byte[] out = new byte[length];
        byte[] key = new byte[] {};
        if (key.length == 0) return "";
        for (int i = 0; i < length; i++) {
            out[i] = (byte) (((data[i] & 0xFF) ^ (i * 13 & 0xFF) ^ (key[i * 7 + 3 & 0xF] & 0xFF)) - (key[i & 0xF] & 0xFF) & 0xFF);
        }
        int sum = 0;
        for (int i = 0; i < length; i++) {
            sum = sum * 31 + (out[i] & 0xFF) & 0xFFFF;
        }
        if (sum != ((data[length] & 0xFF) << 8 | data[length + 1] & 0xFF)) {
            return "";
        }
        try {
            return new String(out, 0, length, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }
}
