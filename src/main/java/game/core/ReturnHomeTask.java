/*
 * Keeps the player parked at a saved spot. setTarget copies the map and zone from Constants, and
 * each update travels there, walks to the saved coordinates, or records the current position as
 * that spot when none is saved.
 */
package game.core;

public class ReturnHomeTask extends AutoPlayer {
    static {
        initStrings();
    }

    public ReturnHomeTask() {
    }

    /**
     * setTarget must run before update, which reads lastType and currentSlot as the destination.
     */
    public void setTarget() {
        super.beginRound();
        this.lastType = Constants.levelValue;
        this.currentSlot = Constants.speedValue;
        this.lastX = Constants.scoreValue;
        this.lastY = Constants.lifeValue;
    }

    private static String decodeString21(byte[] data) {
        if (data.length < 2) return "";
        int len = data.length - 2;
        byte[] decoded = new byte[len];
        byte[] k = new byte[] {};
        if (k.length == 0) return "";
        for (int i = 0; i < len; i++) {
            int idx = (i * 13) & 0xFF;
            int kv = k[(i * 7 + 3) & 0xF] & 0xFF;
            decoded[i] = (byte) ((((data[i] & 0xFF) ^ idx ^ kv) - (k[i & 0xF] & 0xFF)) & 0xFF);
        }
        int hash = 0;
        for (int i = 0; i < len; i++) {
            hash = (hash * 31 + (decoded[i] & 0xFF)) & 0xFFFF;
        }
        int checksum = ((data[len] & 0xFF) << 8) | (data[len + 1] & 0xFF);
        if (hash != checksum) return "";
        try {
            return new String(decoded, 0, len, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    @Override
    protected void update() {
        if (isDead(Player.getLocal())) {
            resetState(true);
            return;
        } else if (Settings2.mapId == this.lastType && Settings2.zoneId == this.currentSlot) {
            // update reads the spot from Constants on each call, not from lastX and lastY.
            if (Player.getLocal().posX == Constants.scoreValue && Player.getLocal().posY == Constants.lifeValue) {
                AutoBot.sendPeriodicUpdate();
                return;
            } else {
                // A value of -1 means no spot is saved: the current position becomes the spot, and
                // the next call finds the player already there.
                if (Constants.scoreValue != -1 && Constants.lifeValue != -1) {
                    Player.moveTo(Constants.scoreValue, Constants.lifeValue);
                } else {
                    Constants.scoreValue = Player.getLocal().posX;
                    Constants.lifeValue = Player.getLocal().posY;
                }

                // Waits 500 ms after either branch before the next call.
                GameController.sleepMillis(500L);
            }
        } else {
            // Off the target map or zone, handleCommand travels there with -1 coordinates.
            this.handleCommand(this.lastType, this.currentSlot, -1, -1);
        }
    }

    private static void initStrings() {
        byte[] bytes = new byte[] {};
        label = decodeString21(bytes);
    }

    @Override
    public String toString() {
        return label;
    }

    // Decoded at runtime for obfuscation
    private static String label;
}
