package game.core;

/**
 * Clears the map the player is on: attacks the monsters of the current map, moving on to the next
 * zone when a zone is empty (AutoPlayer.performAction), and picks up what they drop.
 */
public class ExploreTask extends AutoPlayer {
    private static String label;

    static {
        label = decodeString(new byte[0]);
    }

    public ExploreTask() {
        super.beginRound();
        lastType = Settings2.mapId;
        currentSlot = Settings2.zoneId;
    }

    @Override
    protected void update() {
        if (isDead(Player.getLocal())) {
            resetState(true);
            return;
        }
        if (Settings2.mapId != lastType) {
            handleCommand(lastType, -2, -1, -1);
            return;
        }
        if (hasNearbyTarget()) {
            scanAndPick(-1);
        }
        performAction(-1, buildFlags(Player.shiftHeld, Player.ctrlHeld, Player.altHeld));
    }

    @Override
    public String toString() {
        return label;
    }

    // Decodes an obfuscated string; the last two bytes hold a checksum of the decoded text.
    private static String decodeString(byte[] data) {
        if (data.length < 2) return "";
        int length = data.length - 2;
        byte[] out = new byte[length];
        byte[] key = new byte[] {};
        if (key.length == 0) return "";
        for (int i = 0; i < length; i++) {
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
