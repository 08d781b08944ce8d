package game.core;

/**
 * Guards the spot where it was started: stays on that map, zone and position, attacks only the
 * monsters that come to it and picks up their drops, and walks back when moved away.
 */
public class GuardTask extends AutoPlayer {
    private static String label;

    static {
        label = decodeString(new byte[0]);
    }

    public GuardTask() {
        super.beginRound();
        lastType = Settings2.mapId;
        currentSlot = Settings2.zoneId;
        lastX = Player.getLocal().posX;
        lastY = Player.getLocal().posY;
    }

    @Override
    protected void update() {
        if (isDead(Player.getLocal())) {
            resetState(true);
            return;
        }
        if (Settings2.mapId != lastType || Settings2.zoneId != currentSlot) {
            handleCommand(lastType, currentSlot, lastX, lastY);
            return;
        }
        Player self = Player.getLocal();
        if (Math.abs(self.posX - lastX) > 50 || Math.abs(self.posY - lastY) > 50) {
            Player.moveTo(lastX, lastY);
            return;
        }
        performAction(-1, buildFlags(Player.shiftHeld, Player.ctrlHeld, Player.altHeld));
        scanAndPick(-1);
    }

    /** Only a monster at the guarded spot is a target. */
    @Override
    protected Combatant findBestBlock(Player self, int typeId, int mask, Player leader, boolean allowSwitch) {
        return findBlockAt(lastX, lastY);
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
