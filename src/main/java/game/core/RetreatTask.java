package game.core;

public class RetreatTask extends AutoPlayer {

    private static String stringA;
    private static String stringB;
    private static String stringC;

    @Override
    protected void update() {
        if (AutoPlayer.isDead(Player.getLocal())) {
            if (Player.autoEnabled) {
                resetState(true);
                return;
            }
        } else if (Settings2.mapId == this.lastType && Settings2.zoneId == this.currentSlot) {
            autoPlay();
        } else {
            handleCommand(this.lastType, this.currentSlot, this.lastX, this.lastY);
        }
    }

    private static String decryptString(byte[] encryptedData) {
        if (encryptedData.length < 2) return "";
        int length   = encryptedData.length - 2;
        byte[] out = new byte[length];
        byte[] secondKey = {};
        if (secondKey.length == 0) return "";
        for (int i = 0; i < length; i++) {
            int combined = (encryptedData[i] & 0xFF) ^ (i * 13 & 0xFF);
            out[i] = (byte) ((combined ^ (secondKey[i * 7 + 3 & 0xF] & 0xFF)) - (secondKey[i & 0xF] & 0xFF) & 0xFF);
        }
        int sum = 0;
        for (int i = 0; i < length; i++) {
            sum = sum * 31 + (out[i] & 0xFF) & 0xFFFF;
        }
        // Checksum occupies the last two bytes of the input array
        int checksum = ((encryptedData[length] & 0xFF) << 8) | (encryptedData[length + 1] & 0xFF);
        if (sum != checksum) {
            return "";
        }
        try {
            return new String(out, 0, length, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    public void saveScreenPosition() {
        beginRound();
        this.lastType = Settings2.mapId;
        this.currentSlot    = Settings2.zoneId;
    }

    private static void initStrings() {
        stringA = decryptString(new byte[]{});
        stringB = decryptString(new byte[]{});
        stringC = decryptString(new byte[]{});
    }

    @Override
    public String toString() {
        String level;
        if (SettingsForm5.savedSpeed == 0) {
            level = stringA;
        } else {
            level = stringB;
        }
        return stringC + level + ")";
    }

    static {
        RetreatTask.initStrings();
    }
}
