package game3;

public class AutoScreen
        extends BotController {
    public void matchesFlags(int itemId, int phase) {
        super.resetState();
        this.itemId = itemId;
        this.preferredTarget = GameConstants.homeMap;
        this.currentTarget = GameConstants.homeZone;
        this.phase = phase;
    }

    @Override
    protected void runTick() {
        if (isDead(Player.getInstance())) {
            if (Player.autoReturn) {
                refreshTargets(false);
            }
            return;
        }
        if (Player.getInstance().holdingItem && Player.autoCollect) {
            collectHoldingItem();
            return;
        }
        if (preferredTarget == GameConstants.homeMap && currentTarget == GameConstants.homeZone) {
            if (AutoBot.countEmptySlots2() <= 5) {
                if (hasMatchingUnit()) {
                    useItems();
                    GameUtil.sleepMillis(200L);
                }
                return;
            }
            if (phase == 0)
                if (AutoBot.hasUnitOnRow(itemId)) {
                    Building building = findLastEnemy();
                    if (building == null) {
                        Card card = AutoBot.findBotById(itemId);
                        PacketSender sender = PacketSender.getInstance();
                        sender.sendByteValueN(card.cost);
                        GameUtil.sleepMillis(300L);
                    } else {
                        handleCombat(itemType, hasBlockingEnemy(Player.attackMode, Player.attackRange, Player.attackFilter));
                    }
                } else {
                    AutoBot.showMessage(notice);
                    AutoBot.currentScreen = null;
                }
            if (phase == 1) {
                if (AutoBot.hasUnitOnRow(itemId)) {
                    Card card = AutoBot.findBotById(itemId);
                    PacketSender sender = PacketSender.getInstance();
                    sender.sendByteValueN(card.cost);
                    GameUtil.sleepMillis(25L);
                } else {
                    AutoBot.showMessage(notice);
                    AutoBot.currentScreen = null;
                }
            }
        } else {
            handleCommand(preferredTarget, currentTarget, -1, -1);
        }
    }

    boolean hasMatchingUnit() {
        Player player = Player.getInstance();
        for (int i = 0; i < player.cards.length; i++) {
            Card card = player.cards[i];
            for (int j = 0; j < AutoBot.blockedIds.length; j++) {
                if (card != null && AutoBot.blockedIds[j] > 0) {
                    if (card.def.id == AutoBot.blockedIds[j] && !card.selected) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    @Override
    public String toString() {
        return title;
    }

    private static String title;
    private static String notice;

    static {
        initStrings();
        new SyncVector();
    }

    private static void initStrings() {
        notice = decodeText(new byte[]{});
        title = decodeText(new byte[]{});
    }

    // Decodes an obfuscated string; returns "" when the trailing checksum does not match.
    private static String decodeText(byte[] data) {
        int length = data.length - 2;
        byte[] decoded = new byte[length];
        byte[] key = {};
        for (int j = 0; j < length; j++) {
            decoded[j] = (byte) ((data[j] & 0xFF ^ j * 13 & 0xFF ^ key[(j * 7 + 3 & 0xF)] & 0xFF) - (key[(j & 0xF)] & 0xFF) & 0xFF);
        }
        int hash = 0;
        for (int j = 0; j < length; j++) {
            hash = hash * 31 + (decoded[j] & 0xFF) & 0xFFFF;
        }
        if (hash != ((data[length] & 0xFF) << 8 | data[(length + 1)] & 0xFF)) {
            return "";
        }
        try {
            return new String(decoded, 0, length, "UTF-8");
        } catch (Exception ex) {
        }
        return "";
    }

    private int itemId;
    private int phase;
    public static int itemType;

    private static Building findLastEnemy() {
        Building lastEnemy = null;
        for (int i = 0; i < GameState.buildings.size(); i++) {
            Building building = (Building) GameState.buildings.elementAt(i);
            if (building.status != 0 && building.status != 1) {
                if (building.kind == itemType) {
                    lastEnemy = building;
                }
            }
        }
        return lastEnemy;
    }

    void useItems() {
        Player player = Player.getInstance();
        for (int i = 0; i < player.cards.length; i++) {
            Card card = player.cards[i];
            for (int j = 0; j < AutoBot.blockedIds.length; j++) {
                if (card != null && AutoBot.blockedIds[j] > 0) {
                    if (card.def.id == AutoBot.blockedIds[j] && !card.selected) {
                        PacketSender sender = PacketSender.getInstance();
                        sender.sendByteValueB(card.cost);
                        GameUtil.sleepMillis(50L);
                    }
                }
            }
        }
    }
}
