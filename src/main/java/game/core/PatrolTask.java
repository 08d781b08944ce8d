package game.core;

public class PatrolTask extends AutoPlayer {

    @Override
    public String toString() {
        return stringB;
    }

    public void resetPosition() {
        super.beginRound();
        this.currentSlot    = Constants.heightValue;
        this.lastType = Constants.levelValue;
    }

    private boolean wasInCombat = false;
    private static long lastSearchTime = 0L;

    @Override
    protected void update() {
        long ratio = (Player.getLocal().xpGained > 0L ? Player.getLocal().xpGained : Player.getLocal().exp)
                * 100L / AbilityTable.thresholds[Player.getLocal().level];
        if (Player.getLocal().xpGained > 0L && Math.abs(ratio) <= 15L
                || Player.getLocal().xpGained <= 0L && Math.abs(ratio) >= 0L) {
            if (Player.getLocal().stage <= 10 && !this.wasInCombat) {
                if (AutoPlayer.isDead(Player.getLocal())) {
                    resetState(true);
                    return;
                }
                if (Settings2.mapId == Constants.levelValue && Settings2.zoneId == Constants.heightValue) {
                    if (Player.getLocal().posX == Constants.scoreValue && Player.getLocal().posY == Constants.lifeValue) {
                        if (System.currentTimeMillis() - PatrolTask.lastSearchTime >= 300L) {
                            SyncVector list = new SyncVector();
                            for (int pIdx = 0; pIdx < AbilityTable.players.size(); pIdx++) {
                                Player vic;
                                if ((vic = (Player) AbilityTable.players.elementAt(pIdx)).hp > 0
                                        && Math.abs(Player.getLocal().posX - vic.posX) <= 50
                                        && Math.abs(Player.getLocal().posY - vic.posY) <= 50
                                        && list.size() <= AutoPlayer.activeSkill.kind) {
                                    list.addElement(vic);
                                }
                            }
                            if (list.size() > 0) {
                                ServerPacketSender.getInstance().sendItemAssignment(new SyncVector(), list, 2);
                                PatrolTask.lastSearchTime = System.currentTimeMillis();
                            }
                        }
                        GameController.sleepMillis(100L);
                        return;
                    }
                    ServerPacketSender.getInstance().sendByteE(3);
                    if (Constants.scoreValue != -1 && Constants.lifeValue != -1) {
                        Player.moveTo(Constants.scoreValue, Constants.lifeValue);
                    } else {
                        Constants.scoreValue = Player.getLocal().posX;
                        Constants.lifeValue  = Player.getLocal().posY;
                    }
                    GameController.sleepMillis(500L);
                    return;
                }
                handleCommand(Constants.levelValue, Constants.heightValue, -1, -1);
                return;
            }
            this.wasInCombat = Player.getLocal().stage > 6;
            if (AutoPlayer.isDead(Player.getLocal())) {
                resetState(true);
                return;
            }
            if (Settings2.mapId == Constants.levelValue && Settings2.zoneId == Constants.speedValue) {
                if (Player.getLocal().posX == Constants.scoreValue && Player.getLocal().posY == Constants.lifeValue) {
                    AutoBot.sendPeriodicUpdate();
                    return;
                }
                ServerPacketSender.getInstance().sendByteE(3);
                if (Constants.scoreValue != -1 && Constants.lifeValue != -1) {
                    Player.moveTo(Constants.scoreValue, Constants.lifeValue);
                } else {
                    Constants.scoreValue = Player.getLocal().posX;
                    Constants.lifeValue  = Player.getLocal().posY;
                }
                GameController.sleepMillis(500L);
                return;
            }
            handleCommand(Constants.levelValue, Constants.speedValue, -1, -1);
            return;
        }
        ServerPacketSender.getInstance().sendByteE(0);
        AutoBot.log(menuMessageA);
        if (PatrolTask.pendingTask != null) {
            AutoBot.currentScreen = PatrolTask.pendingTask;
            PatrolTask.pendingTask = null;
            return;
        }
        AutoBot.popScreen();
    }

    private static void initStrings() {
        PatrolTask.menuMessageA = PatrolTask.decryptString(new byte[]{});
        PatrolTask.stringB = PatrolTask.decryptString(new byte[]{});
    }

    private static String decryptString(byte[] encryptedData) {
        if (encryptedData.length < 2) return "";
        int length   = encryptedData.length - 2;
        byte[] out = new byte[length];
        byte[] secondKey = {};
        if (secondKey.length == 0) return "";
        for (int i = 0; i < length; i++) {
            int combined = (encryptedData[i] & 0xFF) ^ (i * 13 & 0xFF);
            out[i] = (byte) ((combined ^ (secondKey[i * 7 + 3 & 0xF] & 0xFF)) - (secondKey[i & 0xF] & 0xFF) & 0xFF);
        }
        int sum = 0;
        for (int i = 0; i < length; i++) {
            sum = sum * 31 + (out[i] & 0xFF) & 0xFFFF;
        }
        // Checksum occupies the last two bytes of the input array
        int checksum = ((encryptedData[length] & 0xFF) << 8) | (encryptedData[length + 1] & 0xFF);
        if (sum != checksum) {
            return "";
        }
        try {
            return new String(out, 0, length, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    static {
        PatrolTask.initStrings();
        PatrolTask.lastSearchTime = 0L;
    }

    // Static fields
    private static String menuMessageA;
    private static String stringB;

    // Screen to resume once patrolling ends
    public static AutoPlayer pendingTask;
}
