package game3;

public class HomeTask extends BotController {

    private static String label;

    static {
        initStrings();
    }

    public void setHome() {
        super.resetState();
        this.preferredTarget = SettingsForm7.stepValue;
        this.currentTarget = SettingsForm7.startValue;
        this.lastX = SettingsForm7.limitValue;
        this.lastY = SettingsForm7.delayValue;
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
    protected void runTick() {

        Player me = Player.getLocalPlayer();
        if (isDead(me)) {
            refreshTargets(true);
            return;
        }

        if (GameConstants.MODE_ATTACK == preferredTarget && GameConstants.MODE_TARGET == currentTarget) {
            if (Player.getLocalPlayer().x == SettingsForm7.limitValue && Player.getLocalPlayer().y == SettingsForm7.delayValue) {
                AutoBot.refreshPeriodically();

            } else {
                if (SettingsForm7.limitValue != -1 && SettingsForm7.delayValue != -1) {
                    Player.teleport(SettingsForm7.limitValue, SettingsForm7.delayValue);
                } else {
                    SettingsForm7.limitValue = Player.getLocalPlayer().x;
                    SettingsForm7.delayValue = Player.getLocalPlayer().y;
                }
                GameUtil.sleepMillis(500);
            }
        } else {
            handleCommand(preferredTarget, currentTarget, -1, -1);
        }
    }

    private static void initStrings() {
        label = decodeString(new byte[] {});
    }

    @Override
    public String toString() {
        return label;
    }
}
