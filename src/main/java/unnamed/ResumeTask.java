package unnamed;

public class ResumeTask extends AutoBot {
    public void rememberPosition() {
        sendSkillBar();
        preferredMode = MapInfo.screenId;
        selectedId = MapInfo.step;
    }

    @Override
    protected void tick() {
        Player localPlayer = Player.localPlayer();
        if (AutoBot.isDead(localPlayer)) {
            if (Player.needsRespawn)
                AutoBot.resetQueue(true);
            return;
        }
        if (MapInfo.screenId == preferredMode && MapInfo.step == selectedId) {
            updateCombat();
            return;
        }
        handleClick(preferredMode, selectedId, lastX, lastY);
    }

    private static String stringLookup1;
    private static String stringLookup2;
    private static String stringLookup3;

    private static void initStrings() {
        stringLookup1 = decodeString(new byte[]{
        });
        stringLookup2 = decodeString(new byte[]{
        });
        stringLookup3 = decodeString(new byte[]{
        });
    }

    static {
        initStrings();
    }

    @Override
    public String toString() {
        String label = SettingsForm7.soundIndex == 0 ? stringLookup1 : stringLookup2;
        return new StringBuilder(stringLookup3).append(label).append(")").toString();
    }

    // Decodes an obfuscated string; the last two bytes hold a checksum, a mismatch yields ""
    private static String decodeString(byte[] data) {
        int n = data.length - 2;
        byte[] decoded = new byte[n];
        byte[] key = {};
        for (int idx = 0; idx < n; idx++) {
            decoded[idx] = (byte) ((((data[idx] & 0xFF) ^ ((idx * 13) & 0xFF) ^ (key[(idx * 7 + 3) & 0x0F] & 0xFF)) - (key[idx & 0x0F] & 0xFF)) & 0xFF);
        }
        int checksum = 0;
        for (int pos = 0; pos < n; pos++) {
            checksum = (checksum * 31 + (decoded[pos] & 0xFF)) & 0xFFFF;
        }
        if (checksum != (((data[n] & 0xFF) << 8) | (data[n + 1] & 0xFF))) return "";
        try { return new String(decoded, 0, n, "UTF-8"); } catch (Exception ex) { return ""; }
    }
}
