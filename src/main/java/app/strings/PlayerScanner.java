package app.strings;

public class PlayerScanner extends Screen {

    private int filterType;

    public PlayerScanner(int i) {
        resetAndSync();
        filterType = i;
    }

    // Decodes an obfuscated string; returns "" when the trailing checksum does not match.
    private static String decodeString48(byte[] obf) {
        int n = obf.length - 2;
        byte[] dec = new byte[n];
        byte[] key = new byte[]{};
        for (int i = 0; i < n; ++i) {
            dec[i] = (byte) ((obf[i] ^ ((i * 13) & 0xFF)) ^ (key[(i * 7 + 3) & 0x0F] & 0xFF));
            dec[i] = (byte) (dec[i] - (key[i & 0x0F] & 0xFF));
        }
        int sum = 0;
        for (byte b : dec) {
            sum = (sum * 31 + (b & 0xFF)) & 0xFFFF;
        }
        int cs = (obf[n] & 0xFF) << 8 | (obf[n + 1] & 0xFF);
        if (sum != cs) return "";
        try {
            return new String(dec, 0, dec.length, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    @Override
    protected void onTick() {
        if (isPlayerDead(Player.local())) {
            refreshTargets(false);
            return;
        } else if (GameWorld.getEntity(5) == null
                || (Math.abs(GameWorld.getEntity(5).x - Player.local().x) <= 22
                && Math.abs(GameWorld.getEntity(5).y - Player.local().y) <= 22)) {
            // Already close enough
        } else {
            Player.walkTo(GameWorld.getEntity(5).x, GameWorld.getEntity(5).y);
        }
        GameWorld.current().setMode(4);
        if (AutoPlayer.countEmptySlots2() > 0) {
            for (int i = 0; i < Player.local().buildings.length; i++) {
                Building e;
                e = Player.local().buildings[i];
                if (filterType == -1) {
                    if (e == null) {
                        continue;
                    }
                    PacketSender.getInstance().sendCodeB(e.id);
                    GameUtil.sleepMs(10);
                } else if (e == null || e.info.typeId != filterType) {
                    continue;
                } else {
                    PacketSender.getInstance().sendCodeB(e.id);
                    GameUtil.sleepMs(10);
                }
            }
        }
        GameUtil.sleepMs(1000);
        AutoPlayer.currentScreen2 = null;
    }

    private static String description;

    private static void initStrings() {
        description = decodeString48(new byte[]{});
    }

    static {
        initStrings();
    }

    @Override
    public String toString() {
        return description;
    }
}
