package app.strings2;

public class AutoFightAction extends BotController {
    private int targetId;
    // 0: use the item until a matching unit is found, then fight it; 1: keep using the item
    private int mode;
    private static String label;
    private static String missingTargetMessage;
    public static int targetType;

    static {
        initStrings();
    }

    static {
        new ItemList();
    }

    @Override
    protected void update() {
        if (isAlive(Player.getInstance())) {
            if (Player.autoReturn) {
                refreshBuildings(false);
                return;
            }
            return;
        }

        if (Player.getInstance().inParty && Player.followParty) {
            sendToRally();
            return;
        }

        if (pendingScreen != GameState.mapId || targetIndex != GameState.zoneId) {
            onCommand(pendingScreen, targetIndex, -1, -1);
            return;
        }

        if (GameLoop.countEmptySlots() <= 5) {
            if (hasTargetUnit()) {
                collectNearby();
                GameController.sleepQuietly(200L);
            }
            return;
        }

        if (mode == 0) {
            if (GameLoop.hasUnitInRow(targetId)) {
                Unit lastEnemy = findLastEnemy();
                if (lastEnemy == null) {
                    PacketSender.getInstance().sendByteO(GameLoop.findPlayer(targetId).index);
                    GameController.sleepQuietly(300L);
                } else {
                    boolean isBlocked = hasBlockingBuilding(Player.huntRange, Player.huntMode, Player.huntFilter);
                    updateTarget(targetType, isBlocked);
                }
            } else {
                GameLoop.log(missingTargetMessage);
                GameLoop.currentScreen = null;
            }
        }
        if (mode == 1) {
            if (GameLoop.hasUnitInRow(targetId)) {
                PacketSender.getInstance().sendByteO(GameLoop.findPlayer(targetId).index);
                GameController.sleepQuietly(25L);
            } else {
                GameLoop.log(missingTargetMessage);
                GameLoop.currentScreen = null;
            }
        }
    }

    /**
     * Resets the action and sets the item and the kind of action in the current map and zone.
     *
     * @param targetId the item ID
     * @param mode     the kind of action
     */
    public void configure(int targetId, int mode) {
        super.reset();
        this.targetId = targetId;
        this.pendingScreen = GameState.mapId;
        this.targetIndex = GameState.zoneId;
        this.mode = mode;
    }

    boolean hasTargetUnit() {
        Player player = Player.getInstance();
        for (int i = 0; i < player.inventory.length; i++) {
            Item2 item = player.inventory[i];
            for (int k = 0; k < GameLoop.blockedIds.length; k++) {
                if (item != null && GameLoop.blockedIds[k] > 0 && item.type.id == GameLoop.blockedIds[k]) {
                    if (!item.isNew) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Returns the last unit whose status is neither 0 nor 1 and whose template matches the target type.
     *
     * @return the last matching unit, or null if none found
     */
    private static Unit findLastEnemy() {
        Unit result = null;
        for (int i = 0; i < EffectTypes.units.size(); i++) {
            Unit unit;
            if ((unit = (Unit)EffectTypes.units.elementAt(i)).status != 0
                    && unit.status != 1
                    && unit.templateId == targetType) {
                result = unit;
            }
        }
        return result;
    }

    void collectNearby() {
        Item2 item;
        Player player = Player.getInstance();
        for (int i = 0; i < player.inventory.length; i++) {
            item = player.inventory[i];
            for (int k = 0; k < GameLoop.blockedIds.length; k++) {
                if (item != null && GameLoop.blockedIds[k] > 0 && item.type.id == GameLoop.blockedIds[k]) {
                    if (!item.isNew) {
                        PacketSender.getInstance().sendByteB(item.index);
                        GameController.sleepQuietly(50L);
                    }
                }
            }
        }
    }

    @Override
    public String toString() {
        return label;
    }

    private static void initStrings() {
        missingTargetMessage = decodeString59(new byte[]{});
        label = decodeString59(new byte[]{});
    }

    private static String decodeString59(byte[] encoded) {
        int n = encoded.length - 2;
        byte[] decoded = new byte[n];
        byte[] key = new byte[]{};
        for (int k = 0; k < n; ++k) {
            int b = encoded[k] & 0xFF;
            int t1 = (k * 13) & 0xFF;
            decoded[k] = (byte) ((b ^ t1 ^ (key[(k * 7 + 3) & 0x0F] & 0xFF)) - (key[k & 0x0F] & 0xFF) & 0xFF);
        }
        int checksum = 0;
        for (int m = 0; m < n; ++m) {
            checksum = (checksum * 31 + (decoded[m] & 0xFF)) & 0xFFFF;
        }
        if (checksum != ((encoded[n] & 0xFF) << 8 | (encoded[n + 1] & 0xFF))) return "";
        try {
            return new String(decoded, 0, n, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }
}
