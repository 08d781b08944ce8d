package unnamed;

public class GatherTask extends AutoBot {
    private long lastRunTime = 0L;
    private String playerName;
    private int kind;
    private long lastCheckTime6;
    private static String idleMessage;
    private static String interruptedMessage;
    private static String stalledMessage;
    private static String completedMessage;
    private static String unindexedLabelPrefix;
    private static String indexedLabelPrefix;

    static {
        initStrings();
    }

    public GatherTask(String playerName, int kind) {
        super.sendSkillBar();
        this.playerName = playerName;
        this.kind = kind;
    }

    public GatherTask(String player) {
        super.sendSkillBar();
        this.playerName = player;
        this.kind = -1;
    }

    private void recordResult(boolean success, String message, int value) {
        if (!this.isRouteActive()) {
            return;
        }
        GameSettings.pendingIndex = this.kind;
        GameSettings.pendingX = value;
        if (success) {
            GameSettings.pendingY = 0;
            return;
        }
        GameSettings.pendingY++;
        if (GameSettings.frameCounter > 0) {
            GameSettings.frameCounter--;
        }
    }
public Card[] isNearbyBlocked(int limit, int categoryFilter) {
        Card[] items = Avatar.getSelf().items;
        Card[] result = new Card[12];
        int count = 0;
        for (int i = 0; i < items.length; i++) {
            if (items[i] != null && !items[i].locked) {
                if (limit > 0 && (categoryFilter == -1 || items[i].type.category == categoryFilter)) {
                    result[count++] = items[i];
                    limit--;
                }
            }
        }
        return result;
    }
    private int isLeaderNear() {
        Card[] items = Avatar.getSelf().items;
        int count = 0;
        for (int i = 0; i < items.length; i++) {
            if (items[i] == null || items[i].locked) {
                continue;
            }
            count++;
        }
        return count;
    }
    @Override
    protected void tick() {
        boolean isRoute = this.isRouteActive();
        boolean hasItems = (this.kind == -1) ? this.hasAnyItem() : (this.countByKind(this.kind) > 0);
        if (isDead(Avatar.getSelf())) {
            this.resetQueue(false);
            return;
        }
        if (hasItems) {
            Card[] selected = new Card[12];
            Avatar target = BotController.findPlayerByName(this.playerName);
            if (target != null) {
                if (Math.abs(target.posX - Avatar.getSelf().posX) > 50 || Math.abs(target.posY - Avatar.getSelf().posY) > 50) {
                    Avatar.moveTo(target.posX, target.posY);
                } else if (System.currentTimeMillis() - this.lastCheckTime6 >= 500L && (this.lastRunTime == 0L || System.currentTimeMillis() - this.lastRunTime >= 0L)) {
                    Client.getInstance().requestTrade(target.charId);
                    this.lastCheckTime6 = System.currentTimeMillis();
                }
            }
            if (EffectTypes.tradeOpen) {
                int limit;
                limit = (this.kind == -1) ? isLeaderNear() : this.countByKind(this.kind);
                limit = (limit >= 12) ? 12 : limit;

                EffectTypes.getTradePanel().offerStep = 0;

                selected = this.isNearbyBlocked(limit, this.kind);
                int fulfilled = this.countPresent(selected);
                if (fulfilled <= 0) {
                    if (isRoute) {
                        TaskManager.currentScreen = null;
                    }
                    return;
                }
                EffectTypes.tradeItems = selected;
                Client.getInstance().offerItems(0, EffectTypes.tradeItems);

                EffectTypes.getTradePanel().lockState = 1;

                long sendStart = System.currentTimeMillis();
                while (System.currentTimeMillis() - sendStart < 300L) {
                    BotController.sleepQuietly(100L);
                    if (!EffectTypes.tradeOpen) {
                        if (isRoute) {
                            this.finish(interruptedMessage, fulfilled, false);
                        }
                        return;
                    }
                }
                Client.getInstance().confirmTrade();
                EffectTypes.getTradePanel().lockState = 1;

                if (!isRoute) {
                    for (int i = 0; i < 12; i++) {
                        if (selected[i] != null) {
                            int k = selected[i].slot;
                            Avatar.getSelf().items[k] = null;
                        }
                    }
                }

                if (isRoute) {
                    long waitStart = System.currentTimeMillis();
                    while (EffectTypes.tradeOpen && System.currentTimeMillis() - waitStart < 15000L) {
                        BotController.sleepQuietly(200L);
                    }
                    if (EffectTypes.tradeOpen) {
                        this.finish(stalledMessage, fulfilled, true);
                        return;
                    }
                    for (int i = 0; i < 12; i++) {
                        if (selected[i] != null) {
                            int k = selected[i].slot;
                            Avatar.getSelf().items[k] = null;
                        }
                    }
                    this.recordResult(true, completedMessage, fulfilled);
                    this.lastRunTime = System.currentTimeMillis();
                } else {
                    while (EffectTypes.tradeOpen) {
                        BotController.sleepQuietly(200L);
                    }
                }
            }
        } else {
            TaskManager.showMessage(idleMessage);
            TaskManager.currentScreen = null;
        }
    }
    private void finish(String message, int value, boolean cancel) {
        this.recordResult(false, message, value);
        if (cancel && EffectTypes.tradeOpen) {
            EffectTypes.getTradePanel().cancelTrade();
        }
        TaskManager.currentScreen = null;
    }
    private int countPresent(Card[] cards) {
        int count = 0;
        if (cards == null) {
            return count;
        }
        for (int i = 0; i < cards.length; i++) {
            if (cards[i] != null) {
                count++;
            }
        }
        return count;
    }
    private int countByKind(int kind) {
        Card[] items = Avatar.getSelf().items;
        int count = 0;
        for (int i = 0; i < items.length; i++) {
            Card item = items[i];
            if (item == null || item.locked) {
                continue;
            }
            if (item.type.category != kind) {
                continue;
            }
            if (item.type.stackable) {
                count += item.maxHp;
            } else {
                count++;
            }
        }
        return count;
    }
    private boolean hasAnyItem() {
        Card[] items = Avatar.getSelf().items;
        for (int i = 0; i < items.length; i++) {
            if (items[i] != null && !items[i].locked) {
                return true;
            }
        }
        return false;
    }
    private boolean isRouteActive() {
        return this.partner instanceof RouteTask && this.kind != -1;
    }
    public String toString() {
        return this.kind == -1 ? new StringBuilder(unindexedLabelPrefix).append(this.playerName).toString() : new StringBuilder(indexedLabelPrefix).append(this.kind).append("/").append(this.playerName).toString();
    }
    // Decodes a stored string; the last two bytes hold a checksum, and a mismatch yields "".
    private static String decodeText20(byte[] data) {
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

    private static void initStrings() {
        interruptedMessage = decodeText20(new byte[] { });
        stalledMessage = decodeText20(new byte[] { });
        completedMessage = decodeText20(new byte[] { });
        idleMessage = decodeText20(new byte[] { });
        unindexedLabelPrefix = decodeText20(new byte[] { });
        indexedLabelPrefix = decodeText20(new byte[] { });
    }
}
