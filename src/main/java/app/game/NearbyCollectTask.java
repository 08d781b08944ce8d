/*
 * Combat-bot action for a living local player. It walks back toward entity 5 when that entity is
 * more than 22 tiles away on either axis, then selects panel 4. If GameLoop reports at least one
 * empty slot, it sends one packet per carried item: every item when targetType is -1, otherwise
 * only items whose type id equals targetType. Each pass ends with a one-second pause and clears
 * GameLoop.currentScreen. If the player is dead, it only calls resetCombat(false).
 */
package app.game;

public class NearbyCollectTask extends CombatBot {
    private static String label;
    private int targetType;

    static {
        NearbyCollectTask.initStrings();
    }

    /**
     * prepareSpells runs before targetType is stored; a targetType of -1 selects every non-null
     * item.
     */
    public NearbyCollectTask(int targetType) {
        this.prepareSpells();
        this.targetType = targetType;
    }

    /**
     * Decodes a stored string with a keyed byte transform and a 16-bit checksum (c*31 + b) in the
     * final two big-endian bytes. A mismatch or a decoding failure gives an empty string.
     */
    private static String decodeString(byte[] data) {
        int m = data.length - 2;
        byte[] r = new byte[m];
        byte[] k = {};
        for (int j = 0; j < m; ++j) {
            r[j] = (byte)(((data[j] & 0xFF) ^ j * 13 & 0xFF ^ k[j * 7 + 3 & 0xF] & 0xFF) - (k[j & 0xF] & 0xFF) & 0xFF);
        }
        int c = 0;
        for (int j = 0; j < m; ++j) {
            c = c * 31 + (r[j] & 0xFF) & 0xFFFF;
        }
        int stored = (data[m] & 0xFF) << 8 | data[m + 1] & 0xFF;
        if (c != stored) {
            return "";
        }
        try {
            return new String(r, 0, m, "UTF-8");
        }
        catch (Exception e) {
            return "";
        }
    }

    /**
     * Returns the label decoded in the static initializer.
     */
    public String toString() {
        return label;
    }

    @Override
    protected void doAction() {
        if (isDead(Player.local())) {
            super.resetCombat(false);
            return;
        }
        // The check is per axis, not Euclidean: an offset of 22 on both axes stays put, while 23
        // on either axis triggers moveTo.
        if (Display2.getEntity(5) != null && (Math.abs(Display2.getEntity(5).tileX - Player.local().tileX) > 22 || Math.abs(Display2.getEntity(5).tileY - Player.local().tileY) > 22)) {
            Player.moveTo(Display2.getEntity(5).tileX, Display2.getEntity(5).tileY);
        }
        Display2.instance().selectPanel(4);
        // Items are sent only when at least one slot is free; otherwise the pass just pauses and
        // clears the screen.
        if (GameLoop.countEmptySlots2() > 0) {
            int i = 0;
            while (i < Player.local().items.length) {
                Mission item = Player.local().items[i];
                if (this.targetType == -1) {
                    if (item != null) {
                        // Each packet carries the item's weight field, with a 10 ms pause between
                        // sends.
                        PacketSender.instance().sendByteM(item.weight);
                        GameHelper.sleepQuietly(10L);
                    }
                } else if (item != null && item.type.id == this.targetType) {
                    PacketSender.instance().sendByteM(item.weight);
                    GameHelper.sleepQuietly(10L);
                }
                ++i;
            }
        }
        GameHelper.sleepQuietly(1000L);
        GameLoop.currentScreen = null;
    }

    private static void initStrings() {
        label = NearbyCollectTask.decodeString(new byte[]{});
    }
}
