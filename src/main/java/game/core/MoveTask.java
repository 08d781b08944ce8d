/*
 * Runs one AutoPlayer round in a chosen mode while holding a spot: setMode starts the round and
 * saves the current map and zone in the inherited lastType and currentSlot. Each update resets the
 * round when the local player is dead. When Player.autoReturn is set and the player has left the
 * saved spot, it travels back; otherwise it passes the tick to handleAction with the mode.
 */
package game.core;

/**
 * Runs the player-versus-player strategy of the selected mode (AutoPlayer.handleAction), first
 * going back to the map and zone where it was started when the player is to keep that spot.
 */
public class MoveTask extends AutoPlayer {
    private static String prefix;
    private static String onLabel;
    private static String offLabel;

    static {
        initStrings();
    }

    public int mode;

    private static void initStrings() {
        prefix = decodeString(new byte[0]);
        onLabel = decodeString(new byte[0]);
        offLabel = decodeString(new byte[0]);
    }

    public void setMode(int mode) {
        super.beginRound();
        // The saved spot is wherever the player stands when setMode runs, so calling it again
        // moves the spot.
        lastType = Settings2.mapId;
        currentSlot = Settings2.zoneId;
        this.mode = mode;
    }

    @Override
    public String toString() {
        return new StringBuilder(prefix).append(mode == 1 ? onLabel : offLabel).append(")").toString();
    }

    @Override
    protected void update() {
        if (isDead(Player.getLocal())) {
            resetState(true);
            return;
        }
        if (Player.autoReturn && (Settings2.mapId != lastType || Settings2.zoneId != currentSlot)) {
            // Returning here skips handleAction, so the mode acts again only once both map and
            // zone match the saved spot.
            handleCommand(lastType, currentSlot, -1, -1);
            return;
        }
        handleAction(mode);
    }

    // Decodes an obfuscated string; the last two bytes hold a checksum of the decoded text.
    private static String decodeString(byte[] data) {
        if (data.length < 2) return "";
        int length = data.length - 2;
        byte[] out = new byte[length];
        byte[] key = new byte[] {};
        if (key.length == 0) return "";
        for (int i = 0; i < length; i++) {
            // Each output byte is the input byte XORed with i*13 and one key byte, minus another
            // key byte, kept to eight bits; the & 0xF masks keep both key indexes within 0 to 15.
            out[i] = (byte) (((data[i] & 0xFF) ^ (i * 13 & 0xFF) ^ (key[i * 7 + 3 & 0xF] & 0xFF)) - (key[i & 0xF] & 0xFF) & 0xFF);
        }
        int sum = 0;
        for (int i = 0; i < length; i++) {
            sum = sum * 31 + (out[i] & 0xFF) & 0xFFFF;
        }
        if (sum != ((data[length] & 0xFF) << 8 | data[length + 1] & 0xFF)) {
            return "";
        }
        try {
            return new String(out, 0, length, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }
}
