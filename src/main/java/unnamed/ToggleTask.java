package unnamed;

public class ToggleTask extends AutoBot {
    private static String labelPrefix;
    private static String activeLabel;
    private static String inactiveLabel;
    public int state;

    static {
        initStrings();
    }

    public void setup(int state) {
        super.sendSkillBar();
        this.preferredMode = MapInfo.mapId;

        this.selectedId = MapInfo.zoneId;
        this.state = state;
    }
    public String toString() {
        StringBuilder labelBuilder = new StringBuilder(labelPrefix);
        labelBuilder.append(state == 1 ? activeLabel : inactiveLabel);
        labelBuilder.append(")");
        return labelBuilder.toString();
    }
    @Override
    protected void tick() {
        if (isDead(Avatar.getSelf())) {
            this.resetQueue(true);
            return;
        }
        if (Avatar.returnToMap && (MapInfo.mapId != this.preferredMode || MapInfo.zoneId != this.selectedId)) {
            this.handleClick(this.preferredMode, this.selectedId, -1, -1);
            return;
        }
        this.performAction(this.state);
    }

    private static void initStrings() {
        labelPrefix = decodeText18(new byte[] { });
        activeLabel = decodeText18(new byte[] { });
        inactiveLabel = decodeText18(new byte[] { });
    }

    // Decodes a stored string; the last two bytes hold a checksum, and a mismatch yields "".
    private static String decodeText18(byte[] data) {
        byte[] key = new byte[] { };
        int length = data.length - 2;
        byte[] out = new byte[length];
        for (int k = 0; k < length; k++) {
            out[k] = (byte)(((data[k] & 0xFF) ^ ((k * 13 + 0) & 0xFF) ^ (key[(k * 7 + 3) & 15] & 0xFF)) - (key[k & 15] & 0xFF) & 0xFF);
        }
        int computed = 0;
        for (int i = 0; i < length; i++) computed = (computed * 31 + (out[i] & 0xFF)) & 0xFFFF;
        if (computed != (((data[length] & 0xFF) << 8) | (data[length + 1] & 0xFF))) return "";
        try { return new String(out, 0, length, "UTF-8"); } catch (Exception e) { return ""; }
    }
}
