package game3;

public class RecoverItemTask extends Screen {
    private static String fallbackPath;
    private static String labelText;

    static {
        initStrings();
    }

    @Override
    public String toString() {
        return labelText;
    }

    @Override
    protected void runTick() {
        if (Player.getLocalPlayer().health <= 0) {
            this.refreshTargets(true);
            return;
        }
        if (Player.getLocalPlayer().findItemSlot(267) != -1) {
            AutoBot.showMessage(fallbackPath);
            AutoBot.currentScreen = null;
            return;
        }
        if (Player.getLocalPlayer().findItemSlot(266) == -1) {
            GameState.queueAction(20, 0, 0);
            PacketSender.getInstance().sendThreeBytes(20, 0, 0);
            GameUtil.sleepMillis(1000L);
            return;
        }
        if (GameState.findEntityById(20) != null) {
            Player.moveTo(GameState.findEntityById(20).posX, GameState.findEntityById(20).posY + 168);
        }
        GameUtil.sleepMillis(500L);
        PacketSender packetSender = PacketSender.getInstance();
        packetSender.sendByteValueN(Player.findItemById(266).itemId);
        GameUtil.sleepMillis(2500L);
    }

    public final void finishStep() {
        super.resetState();
    }

    private static String decodeString(byte[] data) {
        int n = data.length - 2;
        byte[] out = new byte[n];
        byte[] key = new byte[]{};
        int k = 0;
        while (k < n) {
            out[k] = (byte) (((data[k] & 0xFF)
                    ^ ((k * 13) & 0xFF)
                    ^ (key[(k * 7 + 3) & 0x0F] & 0xFF))
                    - (key[k & 0x0F] & 0xFF) & 0xFF);
            k++;
        }
        int checksum = 0;
        for (int m = 0; m < n; m++) {
            checksum = checksum * 31 + (out[m] & 0xFF) & 0xFFFF;
        }
        if (checksum != (((data[n] & 0xFF) << 8) | (data[n + 1] & 0xFF))) {
            return "";
        }
        try {
            return new String(out, 0, n, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    private static void initStrings() {
        fallbackPath = decodeString(new byte[]{});
        labelText = decodeString(new byte[]{});
    }
}
