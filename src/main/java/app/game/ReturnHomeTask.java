package app.game;

public class ReturnHomeTask extends CombatBot {

    private static String label;

    static {
        initStrings();
    }

    public void initHome() {
        super.prepareSpells();
        stance = SettingsForm7.valueC;
        chosenSpell = SettingsForm7.valueA;
        lastPosX = SettingsForm7.valueD;
        lastPosY = SettingsForm7.valueE;
    }

    private static String decodeString(byte[] data) {
        int len = data.length - 2;
        byte[] decoded = new byte[len];
        byte[] key = {};
        for (int i = 0; i < len; i++) {
            int val = data[i] & 0xFF;
            int k1 = key[(i * 7 + 3) & 0x0F] & 0xFF;
            int k2 = key[i & 0x0F] & 0xFF;
            val = (val ^ (i * 13 & 0xFF) ^ k1) - k2;
            decoded[i] = (byte) (val & 0xFF);
        }
        int cs = 0;
        for (int i = 0; i < len; i++) {
            cs = (cs * 31 + (decoded[i] & 0xFF)) & 0xFFFF;
        }
        int expected = ((data[len] & 0xFF) << 8) | (data[len + 1] & 0xFF);
        if (cs != expected) return "";
        try {
            return new String(decoded, 0, len, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }
    
    @Override
    protected void doAction() {
        if (isDead(Player.getCurrent())) {
            resetCombat(true);
            return;
        }

        if (GameState4.targetStance != stance || GameState4.targetSpell != chosenSpell) {
            onCommand(stance, chosenSpell, -1, -1);
            return;
        }

        if (Player.getCurrent().posX != SettingsForm7.valueD || Player.getCurrent().posY != SettingsForm7.valueE) {
            if (SettingsForm7.valueD != -1 && SettingsForm7.valueE != -1) {
                Player.moveTo(SettingsForm7.valueD, SettingsForm7.valueE);
            } else {
                SettingsForm7.valueD = Player.getCurrent().posX;
                SettingsForm7.valueE = Player.getCurrent().posY;
            }
            GameHelper.sleepQuietly(500L);
            return;
        }

        GameLoop.requestPeriodicSync();
    }

    private static void initStrings() {
        byte[] d1 = { };
        label = decodeString(d1);
    }

    @Override
    public String toString() {
        return label;
    }
}
