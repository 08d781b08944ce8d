package unnamed;

public class UseItemsTask extends AutoBot {

    private static String label;

    private int itemType;

    private static void initLabel() {
        byte[] encoded = new byte[] {
            (byte) 0xF0, (byte) 0x20, (byte) 0x89, (byte) 0xC4, (byte) 0x90, (byte) 0xA1, (byte) 0x08,
            (byte) 0x18, (byte) 0xB7, (byte) 0x04, (byte) 0x28, (byte) 0x00, (byte) 0xF7 };
        label = decodeString(encoded);
    }

    static {
        initLabel();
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

    public String toString() {
        return label;
    }

    public UseItemsTask(int itemType) {
        sendSkillBar();
        this.itemType = itemType;
    }

    protected void t() {
        if (isDead(Avatar.getInstance())) {
            resetQueue(false);
            return;
        }

        if (EffectTypes.getAvatar(5) != null
                && (Math.abs(EffectTypes.getAvatar(5).x - Avatar.getInstance().x) > 22 || Math
                        .abs(EffectTypes.getAvatar(5).y - Avatar.getInstance().y) > 22)) {
            Avatar.moveTo(EffectTypes.getAvatar(5).x, EffectTypes.getAvatar(5).y);
        }

        EffectTypes.getInstance().select(4);

        if (Logger2.countItems() > 0) {

            for (int j = 0; j < Avatar.getInstance().inventory.length; j++) {
                Card card = Avatar.getInstance().inventory[j];

                if (itemType == -1) {
                    if (card != null) {
                        Client.getInstance().useItem(card.rank);
                        BotController.sleepQuietly(10);
                    }
                } else {
                    if (card != null && card.type.id == itemType) {
                        Client.getInstance().useItem(card.rank);
                        BotController.sleepQuietly(10);
                    }
                }
            }
        }

        BotController.sleepQuietly(1000);

        Logger2.currentScreen = null;

    }

}
