package game.core;

public class ReturnHomeTask extends AutoPlayer {
    static {
        initStrings();
    }

    public ReturnHomeTask() {
    }

    public void setTarget() {
        super.beginRound();
        this.lastType = OptionsForm3.levelValue;
        this.currentSlot = OptionsForm3.speedValue;
        this.lastX = OptionsForm3.scoreValue;
        this.lastY = OptionsForm3.lifeValue;
    }

    private static String decodeString21(byte[] data) {
        int len = data.length - 2;
        byte[] decoded = new byte[len];
        byte[] k = new byte[] {};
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
        if (isAlive(Player.getLocalPlayer())) {
            resetState(true);
            return;
        } else if (Settings2.targetType == this.lastType && Settings2.targetSlot == this.currentSlot) {
            if (Player.getLocalPlayer().posX == OptionsForm3.scoreValue && Player.getLocalPlayer().posY == OptionsForm3.lifeValue) {
                AutoBot.sendPeriodicUpdate();
                return;
            } else {
                if (OptionsForm3.scoreValue != -1 && OptionsForm3.lifeValue != -1) {
                    Player.moveTo(OptionsForm3.scoreValue, OptionsForm3.lifeValue);
                } else {
                    OptionsForm3.scoreValue = Player.getLocalPlayer().posX;
                    OptionsForm3.lifeValue = Player.getLocalPlayer().posY;
                }

                GameController.sleepMillis(500L);
            }
        } else {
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
