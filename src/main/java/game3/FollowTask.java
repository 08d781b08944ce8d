package game3;

public class FollowTask extends BotController {

    private int targetId;
    private static String label;

    static {
        initStrings();
    }

    public FollowTask(int targetId) {
        resetState();
        this.targetId = targetId;
    }

    private static void initStrings() {
        byte[] data = new byte[13];
        data[0] = -16; data[1] = 32; data[2] = -119; data[3] = -60; data[4] = -112;
        data[5] = -95; data[6] = 8; data[7] = 24; data[8] = -73; data[9] = 4;
        data[10] = 40; data[12] = -9;
        label = decodeString(data);
    }

    // Decodes an encoded string; the last two bytes hold a checksum, and a mismatch yields "".
    private static String decodeString(byte[] data) {
        int len = data.length - 2;
        byte[] out = new byte[len];
        byte[] key = new byte[16]; // 16-byte decoding key
        for (int i = 0; i < len; i++) {
            int v = data[i] & 0xFF;
            v ^= ((i * 13) & 0xFF);
            v ^= (key[(i * 7 + 3) & 0x0F] & 0xFF);
            v -= (key[i & 0x0F] & 0xFF);
            out[i] = (byte) (v & 0xFF);
        }
        int h = 0;
        for (int i = 0; i < len; i++) {
            h = (h * 31 + (out[i] & 0xFF)) & 0xFFFF;
        }
        int expected = ((data[len] & 0xFF) << 8) | (data[len + 1] & 0xFF);
        if (h != expected) return "";
        try {
            return new String(out, 0, len, "UTF-8");
        } catch (Exception ex) {
            return "";
        }
    }

    @Override
    public String toString() {
        return label;
    }

    @Override
    protected void runTick() {

        Player me = Player.getLocalPlayer();
        if (BotController.isDead(me)) {
            refreshTargets(false);
            return;
        }

        if (GameState.findByType(5) != null && (Math.abs(GameState.findByType(5).x - Player.getLocalPlayer().x) > 22 || Math.abs(GameState.findByType(5).y - Player.getLocalPlayer().y) > 22)) {
            Player.teleport(GameState.findByType(5).x, GameState.findByType(5).y);
        }

        GameState.getHud().setView(4);

        if (AutoBot.countEmptySlots() > 0) {
            for (int i = 0; i < Player.getLocalPlayer().items.length; i++) {
                Card item = Player.getLocalPlayer().items[i];

                if (targetId == -1) {
                    if (item != null) {
                        PacketSender.getInstance().sendByteValue(item.cost);
                        GameUtil.sleepMillis(10);
                    }

                } else if (item != null && item.def.typeId == targetId) {
                    PacketSender.getInstance().sendByteValue(item.cost);
                    GameUtil.sleepMillis(10);

                }

            }
        }
        GameUtil.sleepMillis(1000);
        AutoBot.currentScreen = null;
    }
}
