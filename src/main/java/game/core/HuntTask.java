package game.core;

public final class HuntTask extends AutoPlayer {

    @Override
    public final String toString() {
        return stringA;
    }

    @Override
    public void onReset() {
        this.target = Player.findEntry(1);
        super.onReset();
    }

    @Override
    public final void update() {
        if (this.target == null) {
            if (Settings2.isSafeMap(Settings2.mapId)) {
                AbilityTable.setView(25, 2, 0);
                GameController.awaitSignal(2000L);
                this.target = Player.findEntry(1);
                if (this.target == null) {
                    return;
                }
                this.targetLevel = this.target.count;
                this.lastType = this.target.level;
                if (Settings2.mapId == this.target.level && Settings2.zoneId % 5 == 0) {
                    this.currentSlot = Settings2.zoneId;
                    return;
                }
                return;
            } else {
                handleCommand(1, -2, -1, -1);
            }
        }
        if (this.lastType >= 0) {
            if (AutoPlayer.isDead(Player.getLocal())) {
                if (Player.autoEnabled) {
                    AutoPlayer.resetState(true);
                }
                return;
            }
            if (Settings2.mapId == this.lastType && Settings2.zoneId == this.currentSlot) {
                if (this.target == null || this.target.rowIndex < this.target.colIndex) {
                    performAction(this.targetLevel, 8);
                    if (Player.getLocal().mp < Player.getLocal().maxMp * Player.manaThresholdPercent / 100) {
                        Player.getLocal().triggerAction(17);
                    }
                    if (Player.getLocal().hp < Player.getLocal().maxHp * Player.hpThresholdPercent / 100) {
                        int timeNow = (int) (System.currentTimeMillis() / 1000L);
                        // Skip healing while an effect of kind 21 still has at least two seconds left
                        for (int i = 0; i < Player.getLocal().effects.size(); i++) {
                            Effect2 effect = (Effect2) Player.getLocal().effects.elementAt(i);
                            if (effect.sheet.kind == 21 && effect.duration - (timeNow - effect.start) >= 2) {
                                return;
                            }
                        }
                        Player.getLocal().triggerAction(16);
                    }
                } else {
                    AutoBot.log(menuMessageA);
                    AutoBot.popScreen();
                }
            } else {
                handleCommand(this.lastType, this.currentSlot, this.lastX, this.lastY);
            }
        } else {
            AutoBot.popScreen();
        }
    }

    private static void initStrings() {
        HuntTask.menuMessageA = HuntTask.decryptString(new byte[]{});
        HuntTask.stringA = HuntTask.decryptString(new byte[]{});
    }

    public final void resetTarget() {
        super.beginRound();
        this.target = Player.findEntry(1);
        if (this.target != null) {
            this.targetLevel = this.target.count;
            this.lastType = this.target.level;
            if (Settings2.mapId == this.target.level && Settings2.zoneId % 5 == 0) {
                this.currentSlot = Settings2.zoneId;
                return;
            }
        }
        this.currentSlot = 5;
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
        HuntTask.initStrings();
    }

    private static String stringA;
    private static String menuMessageA;
    private int targetLevel;
    private EntryData target;
}
