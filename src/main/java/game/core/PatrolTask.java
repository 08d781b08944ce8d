package game.core;

public class PatrolTask extends Screen {

    @Override
    public String toString() {
        return stringB;
    }

    public void resetPosition() {
        super.resetState();
        this.savedSub    = OptionsForm3.speedValue;
        this.savedScreen = OptionsForm3.levelValue;
    }

    private boolean wasInCombat = false;
    private static long lastSearchTime = 0L;

    @Override
    protected void update() {
        long ratio = (Player.getLocal().timerA > 0L ? Player.getLocal().timerA : Player.getLocal().timerB)
                * 100L / GameState2.expTable[Player.getLocal().energy];
        if (Player.getLocal().timerA > 0L && Math.abs(ratio) <= 15L
                || Player.getLocal().timerA <= 0L && Math.abs(ratio) >= 0L) {
            if (Player.getLocal().stage <= 10 && !this.wasInCombat) {
                if (Screen.isDead(Player.getLocal())) {
                    handleDeath(true);
                    return;
                }
                if (GameState4.screenId == OptionsForm3.levelValue && GameState4.savedCode == OptionsForm3.heightValue) {
                    if (Player.getLocal().posX == OptionsForm3.scoreValue && Player.getLocal().posY == OptionsForm3.lifeValue) {
                        if (System.currentTimeMillis() - PatrolTask.lastSearchTime >= 300L) {
                            ObjectList list = new ObjectList();
                            for (int pIdx = 0; pIdx < GameState2.players.size(); pIdx++) {
                                Player vic;
                                if ((vic = (Player) GameState2.players.elementAt(pIdx)).hp > 0
                                        && Math.abs(Player.getLocal().posX - vic.posX) <= 50
                                        && Math.abs(Player.getLocal().posY - vic.posY) <= 50
                                        && list.size() <= Screen.cooldown.kind) {
                                    list.addElement(vic);
                                    if (vic.hp > 0
                                            && Math.abs(Player.getLocal().posX - vic.posX) <= 50
                                            && Math.abs(Player.getLocal().posY - vic.posY) <= 50) {
                                        Network.getInstance().sendItemAssignment(new ObjectList(), list, 2);
                                        PatrolTask.lastSearchTime = System.currentTimeMillis();
                                    }
                                }
                            }
                        }
                        Delay.sleepMillis(100L);
                        return;
                    }
                    Network.getInstance().sendByteE(3);
                    if (OptionsForm3.scoreValue != -1 && OptionsForm3.lifeValue != -1) {
                        Player.moveTo(OptionsForm3.scoreValue, OptionsForm3.lifeValue);
                    } else {
                        OptionsForm3.scoreValue = Player.getLocal().posX;
                        OptionsForm3.lifeValue  = Player.getLocal().posY;
                    }
                    Delay.sleepMillis(500L);
                    return;
                }
                handleCommand(OptionsForm3.levelValue, OptionsForm3.heightValue, -1, -1);
                return;
            }
            this.wasInCombat = Player.getLocal().stage > 6;
            if (Screen.isDead(Player.getLocal())) {
                handleDeath(true);
                return;
            }
            if (GameState4.screenId == OptionsForm3.levelValue && GameState4.savedCode == OptionsForm3.speedValue) {
                if (Player.getLocal().posX == OptionsForm3.scoreValue && Player.getLocal().posY == OptionsForm3.lifeValue) {
                    Logger2.sendPeriodicUpdate();
                    return;
                }
                Network.getInstance().sendByteE(3);
                if (OptionsForm3.scoreValue != -1 && OptionsForm3.lifeValue != -1) {
                    Player.moveTo(OptionsForm3.scoreValue, OptionsForm3.lifeValue);
                } else {
                    OptionsForm3.scoreValue = Player.getLocal().posX;
                    OptionsForm3.lifeValue  = Player.getLocal().posY;
                }
                Delay.sleepMillis(500L);
                return;
            }
            handleCommand(OptionsForm3.levelValue, OptionsForm3.speedValue, -1, -1);
            return;
        }
        Network.getInstance().sendByteE(0);
        Logger2.log(menuMessageA);
        if (PatrolTask.pendingTask != null) {
            Logger2.currentScreen = PatrolTask.pendingTask;
            PatrolTask.pendingTask = null;
            return;
        }
        Logger2.popScreen();
    }

    private static void initStrings() {
        PatrolTask.menuMessageA = PatrolTask.decryptString(new byte[]{});
        PatrolTask.stringB = PatrolTask.decryptString(new byte[]{});
    }

    private static String decryptString(byte[] encryptedData) {
        int length   = encryptedData.length - 2;
        byte[] out = new byte[length];
        byte[] secondKey = {};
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
    public static Screen pendingTask;
}
