package unnamed;

public final class TargetTask extends AutoBot {
    private SpriteInfo target;
    private int targetIndex;

    public final void reloadTarget() {
        super.sendSkillBar();
        target = Player.findSpot(1);
        if (target != null) {
            targetIndex = target.level;
            preferredMode = target.cost;
            if (MapInfo.screenId == target.cost
                    && MapInfo.step % 5 == 0) {
                selectedId = MapInfo.step;
                return;
            }
        }
        selectedId = 5;
    }

    @Override
    public void onStart() {
        target = Player.findSpot(1);
        super.onStart();
    }

    @Override
    public final void tick() {
        if (target == null) {
            if ((MapInfo.isValidScreen(MapInfo.screenId))) {
                EffectTypes.setState(25, 2, 0);
                BotController.waitQuietly(2000L);
                target = Player.findSpot(1);
                if (target == null) {
                    return;
                }
                targetIndex = target.level;
                preferredMode = target.cost;
                if (MapInfo.screenId == target.cost
                        && MapInfo.step % 5 == 0) {
                    selectedId = MapInfo.step;
                    return;
                }
                return;
            }
            handleClick(1, -2, -1, -1);
        }

        if (preferredMode >= 0) {
            if (AutoBot.isDead(Player.localPlayer())) {
                if (Player.needsRespawn)
                    AutoBot.resetQueue(true);
                return;
            }
            if (MapInfo.screenId == preferredMode
                    && MapInfo.step == selectedId) {
                if ((target == null) || (target.posX < target.posY)) {
                    runAttackLoop(targetIndex, 8);
                    if (Player.localPlayer().hp < Player.localPlayer().maxHp
                            * Player.lowHpPercent / 100) {
                        Player.localPlayer().queueAction(17);
                    }
                    if (Player.localPlayer().mana < Player.localPlayer().maxMana
                            * Player.lowManaPercent / 100) {
                        int now = (int) (System.currentTimeMillis() / 1000L);
                        // Skip the mana action while a kind-21 effect still has at least 2 seconds left
                        for (int idx = 0; idx < Player.localPlayer().spawns
                                .size(); idx++) {
                            SpawnInfo spawn;
                            if (((spawn = (SpawnInfo) Player.localPlayer().spawns
                                    .elementAt(idx)).template.kind == 21)
                                    && (spawn.seconds - (now - spawn.slot) >= 2))
                                return;
                        }
                        Player.localPlayer().queueAction(16);
                        return;
                    }
                    return;
                }
                Logger2.showMessage(stringLookup1);
                Logger2.popScreen();
                return;
            }
            handleClick(preferredMode, selectedId, lastX,
                    lastY);
            return;
        }
        Logger2.popScreen();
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
    public final String toString() {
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
