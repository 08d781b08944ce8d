package game3;

public class ItemHuntTask extends Screen {
    private static String failText;
    private static String labelText;
    private static int bestCount;
    private static boolean awaitingPurchase;

    static {
        initStrings();
    }

    private static void initStrings() {
        failText = decodeString(new byte[]{});
        labelText = decodeString(new byte[]{});
    }

    @Override
    protected void runTick() {
        if (Screen.isLocalDead()) {
            this.refreshTargets(true);
            return;
        }
        if (preferredTarget != GameConstants.currentScreenId) {
            this.handleCommand(24, -1, -1, -1);
            return;
        }
        if (Player.getItemCount(220) >= 150) {
            AutoBot.showMessage(failText);
            AutoBot.currentScreen = null;
            return;
        }
        if (Player.getLocalPlayer().posX != 365 || Player.getLocalPlayer().posY != 335) {
            Player.moveTo(365, 335);
            return;
        }
        if (awaitingPurchase && Player.findItemById(219) != null) {
            PacketSender packetSender = PacketSender.getInstance();
            packetSender.sendByteValueN(Player.findItemById(219).itemId);
            GameUtil.sleepMillis(1000L);
            awaitingPurchase = false;
        }
        if (Player.getItemCount(220) > bestCount) {
            bestCount = Player.getItemCount(220);
            awaitingPurchase = true;
        }
    }

    private static String decodeString(byte[] data) {
        int n = data.length - 2;
        byte[] out = new byte[n];
        byte[] key = new byte[16];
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

    @Override
    public String toString() {
        return labelText;
    }

    public void run() {
        super.resetState();
        preferredTarget = 24;
        currentTarget = 0;
        bestCount = Player.getItemCount(220);
        awaitingPurchase = true;
    }
}
