package unnamed;

public class ReturnToSpotTask extends AutoBot {

    private static String label;

    private static void initLabel() {
        label = decodeString(new byte[] {});
    }

    static {
        initLabel();
    }

    public void setDefaultTarget() {
        sendSkillBar();

        this.preferredMode = SettingsForm9.playerSpeed;
        this.selectedId = SettingsForm9.startLives;
        this.lastX = SettingsForm9.enemyCount;
        this.lastY = SettingsForm9.timeLimit;
    }

    // Decodes an embedded string; yields "" when the trailing checksum does not match.
    private static String decodeString(byte[] encoded) {
        final int n = encoded.length - 2;
        byte[] buf = new byte[n];
        byte[] key = {};
        for (int i = 0; i < n; i++) {
            int b = (encoded[i] & 0xFF) ^ ((i * 13) & 0xFF);
            b ^= (key[(i * 7 + 3) & 0x0F] & 0xFF);
            b = (b - (key[i & 0x0F] & 0xFF)) & 0xFF;
            buf[i] = (byte) b;
        }
        int chk = 0;
        for (int i = 0; i < n; i++) {
            chk = (chk * 31 + (buf[i] & 0xFF)) & 0xFFFF;
        }
        if (chk != (((encoded[n] & 0xFF) << 8) | (encoded[n + 1] & 0xFF))) {
            return "";
        }
        try {
            return new String(buf, 0, n, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    protected void t() {
        if (isDead(Avatar.getInstance())) {
            resetQueue(true);
            return;
        }

        if (MapInfo.currentMap != preferredMode
                || MapInfo.currentZone != selectedId) {

            handleClick(preferredMode, selectedId, -1, -1);
            return;
        }

        if (Avatar.getInstance().x == SettingsForm9.enemyCount
                && Avatar.getInstance().y == SettingsForm9.timeLimit) {

            Logger2.stopMoving();

            return;
        }

        if (SettingsForm9.enemyCount != -1 && SettingsForm9.timeLimit != -1) {
            Avatar.moveTo(SettingsForm9.enemyCount, SettingsForm9.timeLimit);
        } else {
            SettingsForm9.enemyCount = Avatar.getInstance().x;
            SettingsForm9.timeLimit = Avatar.getInstance().y;
        }

        BotController.sleepQuietly(500);

    }

    public String toString() {
        return label;
    }
}
