package unnamed;

public class RetreatTask extends AutoBot {
    public static AutoBot returnScreen = null;

    private boolean alarmed = false;

    public void resetPosition() {
        super.sendSkillBar();
        selectedId = SettingsForm9.startGold;
        preferredMode = SettingsForm9.playerSpeed;
    }

    private static long lastCheck = 0L;

    @Override
    protected void tick() {
        Player localPlayer = Player.localPlayer();
        long percent = (localPlayer.timeA > 0L ? (localPlayer.timeA)
                : (localPlayer.timeB)) * 100L
                / EffectTypes.levelTimes[Player.localPlayer().level];

        if (((Player.localPlayer().timeA > 0L) && (Math.abs(percent) <= 15L))
                || ((Player.localPlayer().timeA <= 0L) && (Math.abs(percent) >= 0L))) {
            if ((localPlayer.retries <= 10) && (!alarmed)) {
                if (AutoBot.isDead(localPlayer)) {
                    AutoBot.resetQueue(true);
                    return;
                }

                if (MapInfo.screenId == SettingsForm9.playerSpeed
                        && MapInfo.step == SettingsForm9.startLives) {
                    if ((Player.localPlayer().posX == SettingsForm9.enemyCount)
                            && (Player.localPlayer().posY == SettingsForm9.timeLimit)) {
                        long _time = System.currentTimeMillis();
                        if (_time - lastCheck >= 300) {
                            SyncVector targets = new SyncVector();
                            for (int idx = 0; idx < EffectTypes.players.size(); idx++) {
                                Player other = (Player) EffectTypes.players
                                        .elementAt(idx);
                                if ((other.mana > 0)
                                        && (Math.abs(Player.localPlayer().posX
                                        - other.posX) <= 50)
                                        && (Math.abs(Player.localPlayer().posY
                                        - other.posY) <= 50)
                                        && (targets.size() <= AutoBot.currentSkill.tier)) {
                                    targets.addElement(other);
                                }
                            }
                            if (targets.size() > 0) {
                                Client.getInstance().sendSelection(
                                        new SyncVector(), targets, 2);
                                lastCheck = System.currentTimeMillis();
                            }
                        }
                        BotController.sleepQuietly(100L);
                    } else {
                        Client.getInstance().sendMode(3);
                        if ((SettingsForm9.enemyCount != -1)
                                && (SettingsForm9.timeLimit != -1)) {
                            Player.moveTo(SettingsForm9.enemyCount, SettingsForm9.timeLimit);
                        } else {
                            SettingsForm9.enemyCount = Player.localPlayer().posX;
                            SettingsForm9.timeLimit = Player.localPlayer().posY;
                        }
                        BotController.sleepQuietly(500L);
                    }
                    return;
                }
                handleClick(
                        SettingsForm9.playerSpeed,
                        SettingsForm9.startLives,
                        -1, -1);
                return;
            }
            alarmed = Player.localPlayer().retries > 6;
            if (AutoBot.isDead(localPlayer)) {
                AutoBot.resetQueue(true);
                return;
            }

            if (MapInfo.screenId == SettingsForm9.playerSpeed
                    && MapInfo.step == SettingsForm9.startGold) {
                if ((Player.localPlayer().posX == SettingsForm9.enemyCount)
                        && (Player.localPlayer().posY == SettingsForm9.timeLimit)) {
                    Logger2.requestPeriodicSync();
                } else {
                    Client.getInstance().sendMode(3);
                    if ((SettingsForm9.enemyCount != -1)
                            && (SettingsForm9.timeLimit != -1)) {
                        Player.moveTo(SettingsForm9.enemyCount, SettingsForm9.timeLimit);
                    } else {
                        SettingsForm9.enemyCount = Player.localPlayer().posX;
                        SettingsForm9.timeLimit = Player.localPlayer().posY;
                    }
                    BotController.sleepQuietly(500L);
                }
                return;
            }
            handleClick(
                    SettingsForm9.playerSpeed,
                    SettingsForm9.startGold,
                    -1, -1);
        } else {
            Client.getInstance().sendMode(0);
            Logger2.showMessage(stringLookup1);
            if (returnScreen != null) {
                Logger2.currentScreen = returnScreen;
                returnScreen = null;
            } else {
                Logger2.popScreen();
            }
        }
    }

    private static String stringLookup1;
    private static String toStringText;

    private static void initStrings() {
        stringLookup1 = decodeString(new byte[]{
        });
        toStringText = decodeString(new byte[]{
        });
    }

    static {
        initStrings();
    }

    @Override
    public String toString() {
        return toStringText;
    }

    // Decodes an obfuscated string; the last two bytes hold a checksum, a mismatch yields ""
    private static String decodeString(byte[] data) {
        int n = data.length - 2;
        byte[] decoded = new byte[n];
        byte[] key = {};
        for (int idx = 0; idx < n; idx++) {
            decoded[idx] = (byte) ((((data[idx] & 0xFF) ^ ((idx * 13) & 0xFF) ^ (key[(idx * 7 + 3) & 0x0F] & 0xFF)) - (key[idx & 0x0F] & 0xFF)) & 0xFF);
        }
        int checksum = 0;
        for (int pos = 0; pos < n; pos++) {
            checksum = (checksum * 31 + (decoded[pos] & 0xFF)) & 0xFFFF;
        }
        if (checksum != (((data[n] & 0xFF) << 8) | (data[n + 1] & 0xFF))) return "";
        try { return new String(decoded, 0, n, "UTF-8"); } catch (Exception ex) { return ""; }
    }
}
