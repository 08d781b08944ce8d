package unnamed;

public class AssistTask extends AutoBot {
    private static String label;

    private static long lastAssistTime = 0;

    static {
        initStrings();
    }

    public void setup() {
        super.sendSkillBar();
        this.preferredMode = SettingsForm9.playerSpeed;
        this.selectedId = SettingsForm9.startGold;
        this.lastX = SettingsForm9.enemyCount;
        this.lastY = SettingsForm9.timeLimit;
    }

    public String toString() {
        return label;
    }

    @Override
    protected void tick() {
        if (isDead(Avatar.getSelf())) {
            this.resetQueue(true);
            return;
        }
        if (MapInfo.mapId != this.preferredMode || MapInfo.zoneId != this.selectedId) {
            this.handleClick(this.preferredMode, this.selectedId, -1, -1);
            return;
        }
        if (Avatar.getSelf().posX != SettingsForm9.enemyCount || Avatar.getSelf().posY != SettingsForm9.timeLimit) {
            if (SettingsForm9.enemyCount != -1 && SettingsForm9.timeLimit != -1) {
                Avatar.moveTo(SettingsForm9.enemyCount, SettingsForm9.timeLimit);
            } else {
                SettingsForm9.enemyCount = Avatar.getSelf().posX;
                SettingsForm9.timeLimit = Avatar.getSelf().posY;
            }
            BotController.sleepQuietly(500L);
            return;
        }
        assistNearbyPlayers();
        TaskManager.requestPeriodicSync();
    }

    private static void initStrings() {
        label = decodeText19(new byte[] { });
    }

    // Decodes a stored string; the last two bytes hold a checksum, and a mismatch yields "".
    private static String decodeText19(byte[] data) {
        byte[] key = new byte[] { };
        int length = data.length - 2;
        byte[] out = new byte[length];
        for (int k = 0; k < length; k++) {
            out[k] = (byte)(((data[k] & 0xFF) ^ ((k * 13 + 0) & 0xFF) ^ (key[(k * 7 + 3) & 15] & 0xFF)) - (key[k & 15] & 0xFF) & 0xFF);
        }
        int computed = 0;
        for (int i = 0; i < length; i++) computed = (computed * 31 + (out[i] & 0xFF)) & 0xFFFF;
        if (computed != (((data[length] & 0xFF) << 8) | (data[length + 1] & 0xFF))) return "";
        try { return new String(out, 0, length, "UTF-8"); } catch (Exception e) { return ""; }
    }

    private void assistNearbyPlayers() {
        if (System.currentTimeMillis() - lastAssistTime < 300L) {
            return;
        }
        int count = this.currentSkill != null ? this.currentSkill.targetLimit : 1;
        SyncVector targets = new SyncVector();
        Avatar self = Avatar.getSelf();
        for (int i = 0; i < EffectTypes.players.size() && targets.size() < count; i++) {
            Avatar other = (Avatar) EffectTypes.players.elementAt(i);
            if (other != null &&
                    other.charId != self.charId &&
                    other.hp > 0 &&
                    other.actionState != 14 && other.actionState != 5 && other.actionState != 15 &&
                    other.charType == 3 &&
                    Math.abs(self.posX - other.posX) <= 50 &&
                    Math.abs(self.posY - other.posY) <= 50 &&
                    !TaskManager.isKnownPlayer(other.name) &&
                    !ItemListScreen.containsItem(other.name)) {
                targets.addElement(other);
            }
        }
        if (targets.size() > 0) {
            Client.getInstance().sendTargets(new SyncVector(), targets, 2);
            lastAssistTime = System.currentTimeMillis();
        }
    }
}
