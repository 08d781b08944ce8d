package app.game;

public class PickupTask extends CombatBot {

    // item type filter, -1 for any
    private int itemType;

    private static String label;

    static {
        initStrings();
    }

	public PickupTask(int itemType) {
		prepareSpells();
        this.itemType = itemType;
	}

    private static void initStrings() {
        byte[] d = new byte[13];
        d[0] = (byte)-16; d[1] = (byte)32; d[2] = (byte)-119; d[3] = (byte)-60; d[4] = (byte)-112; d[5] = (byte)-95; d[6] = (byte)8; d[7] = (byte)24; d[8] = (byte)-73; d[9] = (byte)4; d[10] = (byte)40; d[12] = (byte)-9;
        label = decodeString(d);
    }

    private static String decodeString(byte[] data) {
        int len = data.length - 2;
        byte[] decoded = new byte[len];
        byte[] key = {};
        for (int i = 0; i < len; i++) {
            int val = data[i] & 0xFF;
            int k1 = key[(i * 7 + 3) & 0x0F] & 0xFF;
            int k2 = key[i & 0x0F] & 0xFF;
            val = (val ^ (i * 13 & 0xFF) ^ k1) - k2;
            decoded[i] = (byte) (val & 0xFF);
        }
        int cs = 0;
        for (int i = 0; i < len; i++) {
            cs = (cs * 31 + (decoded[i] & 0xFF)) & 0xFFFF;
        }
        int expected = ((data[len] & 0xFF) << 8) | (data[len + 1] & 0xFF);
        if (cs != expected) return "";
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
    protected void doAction() {
        if (isDead(Player.getCurrent())) {
            resetCombat(false);
            return;
        }

        if (Display2.findPlayerByType(5) != null && (Math.abs(Display2.findPlayerByType(5).posX - Player.getCurrent().posX) > 22 || Math.abs(Display2.findPlayerByType(5).posY - Player.getCurrent().posY) > 22)) {
            Player.moveTo(Display2.findPlayerByType(5).posX, Display2.findPlayerByType(5).posY);
        }

        Display2.getScreen().setPage(4);

        if(GameLoop.countEmptySlots() > 0) {
            for (int i = 0; i < Player.getCurrent().items.length; i++) {
                Mission item = Player.getCurrent().items[i];
                if (itemType == -1) {
                    if (item != null) {
                        PacketSender.instance().sendByteValue(item.weight);
                        GameHelper.sleepQuietly(10L);
                    }
                } else {
                    if (item != null && item.type.id == itemType) {
                        PacketSender.instance().sendByteValue(item.weight);
                        GameHelper.sleepQuietly(10L);
                    }
                }
            }
        }

        GameHelper.sleepQuietly(1000);
        GameLoop.currentScreen = null;
    }
}
