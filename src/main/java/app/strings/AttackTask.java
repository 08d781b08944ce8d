package app.strings;

public class AttackTask extends Screen {

    private static String labelText;

    private static long lastAttackTime;

    public AttackTask() {
    }

    @Override
    public String toString() {
        return labelText;
    }

    public void reset() {
        resetAndSync();
        currentTargetId = SettingsForm7.retryCount;
        lastSelectedSlot = SettingsForm7.maxLength;
        savedX = SettingsForm7.timeLimit;
        savedY = SettingsForm7.rowCount;
    }

    @Override
    protected void onTick() {
        if (isPlayerDead(Player.getSelf())) {
            refreshTargets(true);
            return;
        }
        if (GameState.mapId != currentTargetId || GameState.zoneId != lastSelectedSlot) {
            travelTo(currentTargetId, lastSelectedSlot, -1, -1);
        } else if (Player.getSelf().x != SettingsForm7.timeLimit || Player.getSelf().y != SettingsForm7.rowCount) {
            // Remember the current position as the spot when none is set yet
            if (SettingsForm7.timeLimit == -1 || SettingsForm7.rowCount == -1) {
                SettingsForm7.timeLimit = Player.getSelf().x;
                SettingsForm7.rowCount = Player.getSelf().y;
            } else {
                Player.moveTo(SettingsForm7.timeLimit, SettingsForm7.rowCount);
            }
            GameUtil.sleepMs(500L);
        } else {
            attackNearby();
            AutoPlayer.sendPeriodicUpdate();
        }
    }

    private static void initStrings() {
        labelText = decodeString43(new byte[]{});
    }

    // Decodes an obfuscated string; returns "" if the trailing checksum does not match.
    private static String decodeString43(byte buf[]) {
        int len = buf.length - 2;
        byte out[] = new byte[len];
        byte key[] = {};
        for (int i = 0; i < len; i++) {
            byte v = buf[i];
            out[i] = (byte) (((v & 0xff ^ i * 13 & 0xff ^ key[(i * 7 + 3) & 0xf] & 0xff) - (key[i & 0xf] & 0xff)) & 0xff);
        }

        int s = 0;
        for (int i = 0; i < len; i++) {
            s = (s * 31 + (out[i] & 0xff)) & 0xffff;
        }

        int recordCs = ((buf[len] & 0xff) << 8) | (buf[len + 1] & 0xff);
        if (s != recordCs) return "";
        try {
            return new String(out, 0, len, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    private void attackNearby() {
        if (System.currentTimeMillis() - lastAttackTime < 300L) {
            return;
        }
        int maxK = activeSkill != null ? activeSkill.maxTargets : 1;
        SyncVector ids = new SyncVector();
        Player self = Player.getSelf();
        for (int i = 0; i < GameWorld.players.size() && ids.size() < maxK; i++) {
            Player p;
            if ((p = (Player) GameWorld.players.elementAt(i)) == null || p.id == self.id || p.hp <= 0 || p.status == 14 || p.status == 5 || p.status == 15 || p.type != 3 || Math.abs(self.x - p.x) > 50 || Math.abs(self.y - p.y) > 50 || AutoPlayer.isFriend(p.name) || ItemListScreen.containsItem(p.name)) {
                continue;
            }
            ids.addElement(p);
        }

        if (ids.size() > 0) {
            PacketSender.getInstance().sendPlacement(new SyncVector(), ids, 2);
            lastAttackTime = System.currentTimeMillis();
        }
    }

    static {
        initStrings();
    }
}
