package app.strings;

public final class StartupSequence extends Screen {

    private long sequenceStartMs;
    private long lastActionMs = 0;
    private boolean loginDone;
    private static boolean inSequence = false;
    private static boolean finished = false;
    public boolean readyFlag;
    public int pendingIndex;

    @Override
    protected final void onTick() {
        if (isPlayerDead()) {
            if (GameMap.mapId != 111) {
                refreshTargets(true);
            } else if (SettingsForm2.autoStart && readyFlag) {
            }
        } else if (!inSequence && !finished) {
            if (GameMap.mapId == 110) {
                inSequence = true;
                finished = false;
                sequenceStartMs = System.currentTimeMillis();
                return;
            } else if (GameMap.mapId != SettingsForm2.duration || GameMap.zoneId != SettingsForm2.interval) {
                if (GameMap.mapId != 111 && GameMap.mapId != 129 && GameMap.mapId != 149) {
                    handleCommand(SettingsForm2.duration, SettingsForm2.interval, -1, -1);
                    return;
                }
                GameUtil.sleepMs(1000);
                moveToSafeSpot();
            } else {
                if (!loginDone) {
                    GameWorld.requestAction(5, 1, 0);
                    if (WaitGate.waitForMediumSignal()) {
                        loginDone = true;
                        GameUtil.sleepMs(1000);
                    }
                }
                if (pendingIndex > 0) {
                    PacketSender.getInstance().sendOption(pendingIndex);
                    pendingIndex = -1;
                }
            }
        } else if (inSequence && !finished) {
            if (GameMap.mapId == 111) {
                inSequence = true;
                finished = true;
                return;
            } else if (GameMap.mapId == 110) {
                Player e = null;
                if ((e = GameWorld.getEntity(0)) != null && Player.local().x == e.x && Player.local().y == e.y) {
                    if (System.currentTimeMillis() - lastActionMs >= 2000) {
                        PacketSender.getInstance().sendShortNamed((short) 3, String.valueOf(SettingsForm2.delay));
                        MainCanvas.clearAllKeys();
                        GameUtil.sleepMs(3000);
                        lastActionMs = System.currentTimeMillis();
                        return;
                    }
                } else {
                    if (e != null) {
                        Player.walkTo(e.x, e.y);
                    }
                    GameUtil.sleepMs(1000);
                    lastActionMs = System.currentTimeMillis();
                    return;
                }
            } else if (System.currentTimeMillis() - sequenceStartMs <= 30000) {
                return;
            } else {
                inSequence = false;
                finished = false;
                return;
            }
        } else {
            if (!inSequence || !finished || GameMap.mapId == 111) {
                return;
            } else {
                inSequence = false;
                finished = false;
                GameUtil.sleepMs(1000);
                return;
            }
        }
    }

    // Decodes an obfuscated string; returns "" when the trailing checksum does not match.
    private static String decodeString49(byte[] obf) {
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

    private static String description;

    @Override
    public final String toString() {
        return description;
    }

    private static void initStrings() {
        description = decodeString49(new byte[]{});
    }

    @Override
    public final void resetAndSync() {
        super.resetAndSync();
        inSequence = false;
        finished = false;
        pendingIndex = -1;
        readyFlag = false;
        loginDone = false;
    }

    static {
        initStrings();
    }
}
