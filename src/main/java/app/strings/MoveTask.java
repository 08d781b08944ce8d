package app.strings;

public class MoveTask extends Screen {

    private static String prefixText;

    private static String modeOneText;

    private static String modeOtherText;

    public int mode;

    public MoveTask() {
    }

    public void setup(int mode) {
        resetAndSync();
        currentTargetId = GameState.mapId;
        lastSelectedSlot = GameState.zoneId;
        this.mode = mode;
    }

    @Override
    public String toString() {
        return (new StringBuilder(prefixText)).append(mode != 1 ? modeOtherText : modeOneText).append(")").toString();
    }

    // Decodes an obfuscated string; returns "" if the trailing checksum does not match.
    private static String decodeString42(byte buf[]) {
        int len = buf.length - 2;
        byte out[] = new byte[len];
        byte key[] = {};
        for (int i = 0; i < len; i++) {
            byte v = buf[i];
            out[i] = (byte) (((v & 0xff ^ i * 13 & 0xff ^ key[(i * 7 + 3) & 0xf] & 0xff) - (key[i & 0xf] & 0xff)) & 0xff);
        }

        int s = 0;
        for (int i = 0; i < len; i++) {
            s = (s * 31 + (out[i] & 0xff)) & 0xffff;
        }

        int recordCs = ((buf[len] & 0xff) << 8) | (buf[len + 1] & 0xff);
        if (s != recordCs) return "";
        try {
            return new String(out, 0, len, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    static {
        initStrings();
    }

    @Override
    protected void onTick() {
        if (isPlayerDead(Player.getSelf())) {
            refreshTargets(true);
            return;
        }
        if (!Player.stayOnMap || GameState.mapId == currentTargetId && GameState.zoneId == lastSelectedSlot) {
            runAutoLoop(mode);
        } else {
            travelTo(currentTargetId, lastSelectedSlot, -1, -1);
        }
    }


    private static void initStrings() {
        prefixText = decodeString42(new byte[]{});
        modeOneText = decodeString42(new byte[]{});
        modeOtherText = decodeString42(new byte[]{});
    }
}
