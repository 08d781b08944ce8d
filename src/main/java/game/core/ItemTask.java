/*
 * Runs a give-away trade over repeated update calls. Each call checks for death and for any free
 * item, then either walks within 50 units of the player or asks for a trade at most every 500 ms.
 * Once AbilityTable.active shows the trade window, it offers up to 12 items, waits 300 ms and
 * confirms. Route mode (partner is a RouteTask and a specific type) waits up to 15 seconds and
 * reports the outcome into Settings through recordResult. Plain mode clears the offered slots
 * locally and blocks until the window closes.
 */
package game.core;

/**
 * Gives items to the named player by trade: walks to the player, opens a trade, offers up to 12
 * free inventory items (all of them, or only those of one item type) and confirms. When it was
 * pushed by a RouteTask for one item type, it waits for the trade to finish and records the
 * result in Settings for the route.
 */
public class ItemTask extends AutoPlayer {
    /**
     * Set only after a successful route trade.
     */
    private long lastRunTime = 0L;
    private String playerName;
    private int typeId;
    /**
     * Time of the last trade request; it spaces requests at least 500 ms apart.
     */
    private long lastCheckTime;
    private static String idleMessage;
    private static String interruptedMessage;
    private static String stalledMessage;
    private static String completedMessage;
    private static String anyLabelPrefix;
    private static String typeLabelPrefix;

    static {
        initStrings();
    }

    public ItemTask(String playerName, int typeId) {
        super.beginRound();
        this.playerName = playerName;
        this.typeId = typeId;
    }

    /**
     * Without a type the task offers any free item, marked by typeId -1.
     */
    public ItemTask(String playerName) {
        super.beginRound();
        this.playerName = playerName;
        this.typeId = -1;
    }

    private static void initStrings() {
        idleMessage = decodeString(new byte[0]);
        interruptedMessage = decodeString(new byte[0]);
        stalledMessage = decodeString(new byte[0]);
        completedMessage = decodeString(new byte[0]);
        anyLabelPrefix = decodeString(new byte[0]);
        typeLabelPrefix = decodeString(new byte[0]);
    }

    /**
     * Only route mode writes Settings. Success stores the type and count and resets pendingStage
     * to 0. Failure increments pendingStage and lowers pendingMode by one but never below zero, so
     * mode 2 and stage 1 become mode 1 and stage 2.
     */
    private void recordResult(boolean success, int value) {
        if (!this.isRouteActive()) {
            return;
        }
        Settings.pendingTarget = this.typeId;
        Settings.pendingCount = value;
        if (success) {
            Settings.pendingStage = 0;
            return;
        }
        Settings.pendingStage++;
        if (Settings.pendingMode > 0) {
            Settings.pendingMode--;
        }
    }

    /** Up to limit free inventory items, of the given type unless it is -1, in a 12-slot offer. */
    private Unit[] selectItems(int limit, int typeFilter) {
        Unit[] items = Player.getLocal().inventory;
        Unit[] result = new Unit[12];
        int count = 0;
        for (int i = 0; i < items.length; i++) {
            if (items[i] != null && !items[i].isNew) {
                // Once limit reaches 0, later items are skipped and the unused tail of result
                // stays null. limit must not exceed 12 or result overflows, and update caps it
                // before calling.
                if (limit > 0 && (typeFilter == -1 || items[i].type.typeId == typeFilter)) {
                    result[count++] = items[i];
                    limit--;
                }
            }
        }
        return result;
    }

    /**
     * Counts non-null slots not marked isNew, one per slot, ignoring type and stack size.
     */
    private int countFree() {
        Unit[] items = Player.getLocal().inventory;
        int count = 0;
        for (int i = 0; i < items.length; i++) {
            if (items[i] == null || items[i].isNew) {
                continue;
            }
            count++;
        }
        return count;
    }

    @Override
    protected void update() {
        // Route mode is decided once per call and steers every exit below.
        boolean isRoute = this.isRouteActive();
        boolean hasItems = this.typeId == -1 ? this.hasAnyItem() : this.countOfType(this.typeId) > 0;
        // Death is checked after hasItems is computed; a dead player just resets the state and
        // keeps the task.
        if (isDead(Player.getLocal())) {
            this.resetState(false);
            return;
        }
        // With nothing left to give, the task logs and clears currentScreen, which ends it.
        if (!hasItems) {
            AutoBot.log(idleMessage);
            AutoBot.currentScreen = null;
            return;
        }
        Player target = GameController.findPlayerByName(this.playerName);
        // If the player is not found nothing is sent, and the call still falls through to the
        // trade-window check.
        if (target != null) {
            if (Math.abs(target.posX - Player.getLocal().posX) > 50 || Math.abs(target.posY - Player.getLocal().posY) > 50) {
                Player.moveTo(target.posX, target.posY);
            } else if (System.currentTimeMillis() - this.lastCheckTime >= 500L) {
                ServerPacketSender.getInstance().sendIntI(target.playerId);
                this.lastCheckTime = System.currentTimeMillis();
            }
        }
        // The trade window is not open yet, so the next call tries again.
        if (!AbilityTable.active) {
            return;
        }
        int limit = this.typeId == -1 ? this.countFree() : this.countOfType(this.typeId);
        // countOfType counts whole stacks, so a stack of 30 gives 30 and is capped to 12.
        // selectItems still picks per slot, so that stack fills only one offer slot.
        if (limit >= 12) {
            limit = 12;
        }
        AbilityTable.getInstance().responseState = 0;
        Unit[] selected = this.selectItems(limit, this.typeId);
        int offered = this.countPresent(selected);
        // With nothing selectable, route mode ends the task while plain mode retries on the next
        // call.
        if (offered <= 0) {
            if (isRoute) {
                AutoBot.currentScreen = null;
            }
            return;
        }
        AbilityTable.tradeSlots = selected;
        // The whole 12-slot array goes out with code 0, empty slots included.
        ServerPacketSender.getInstance().sendIntAndUnits(0, AbilityTable.tradeSlots);
        AbilityTable.getInstance().phase = 1;
        long sendStart = System.currentTimeMillis();
        // A 300 ms grace period is checked every 100 ms. If the window closes meanwhile, route
        // mode records a failure without a cancel, since there is nothing left to cancel.
        while (System.currentTimeMillis() - sendStart < 300L) {
            GameController.sleepMillis(100L);
            if (!AbilityTable.active) {
                if (isRoute) {
                    this.finish(interruptedMessage, offered, false);
                }
                return;
            }
        }
        ServerPacketSender.getInstance().sendEmptyCommandU();
        AbilityTable.getInstance().phase = 1;
        // Plain mode clears the offered slots at once and waits with no time limit for the window
        // to close.
        if (!isRoute) {
            this.removeOffered(selected);
            while (AbilityTable.active) {
                GameController.sleepMillis(200L);
            }
            return;
        }
        long waitStart = System.currentTimeMillis();
        // Route mode polls every 200 ms for up to 15 seconds.
        while (AbilityTable.active && System.currentTimeMillis() - waitStart < 15000L) {
            GameController.sleepMillis(200L);
        }
        // A window still open after the wait counts as stalled: failure is recorded and the trade
        // is cancelled.
        if (AbilityTable.active) {
            this.finish(stalledMessage, offered, true);
            return;
        }
        this.removeOffered(selected);
        AutoBot.log(completedMessage);
        this.recordResult(true, offered);
        this.lastRunTime = System.currentTimeMillis();
    }

    /** The offered items have left the inventory. */
    private void removeOffered(Unit[] selected) {
        // Each offered unit's upgradeLevel is used as its index in the local inventory, and that
        // slot is cleared.
        for (int i = 0; i < 12; i++) {
            if (selected[i] != null) {
                Player.getLocal().inventory[selected[i].upgradeLevel] = null;
            }
        }
    }

    /**
     * Logs the message and records a failure. It sends the cancel only when asked and the window
     * is still open, then ends the task.
     */
    private void finish(String message, int value, boolean cancel) {
        AutoBot.log(message);
        this.recordResult(false, value);
        if (cancel && AbilityTable.active) {
            ServerPacketSender.getInstance().sendEmptyCommandC();
        }
        AutoBot.currentScreen = null;
    }

    private int countPresent(Unit[] units) {
        int count = 0;
        // A null array counts as zero offered.
        if (units == null) {
            return count;
        }
        for (int i = 0; i < units.length; i++) {
            if (units[i] != null) {
                count++;
            }
        }
        return count;
    }

    /** Free items of the type, a stackable item counting its whole stack. */
    private int countOfType(int type) {
        Unit[] items = Player.getLocal().inventory;
        int count = 0;
        for (int i = 0; i < items.length; i++) {
            Unit item = items[i];
            if (item == null || item.isNew) {
                continue;
            }
            if (item.type.typeId != type) {
                continue;
            }
            // Two plain items plus a hidden-type stack with pending 5 give 2 + 5 = 7.
            if (item.type.isHidden) {
                count += item.pending;
            } else {
                count++;
            }
        }
        return count;
    }

    private boolean hasAnyItem() {
        Unit[] items = Player.getLocal().inventory;
        for (int i = 0; i < items.length; i++) {
            if (items[i] != null && !items[i].isNew) {
                return true;
            }
        }
        return false;
    }

    private boolean isRouteActive() {
        return this.partner instanceof RouteTask && this.typeId != -1;
    }

    @Override
    public String toString() {
        // Type 7 gives typeLabelPrefix followed by "7/" and the player name; -1 gives
        // anyLabelPrefix and the name.
        return this.typeId == -1 ? new StringBuilder(anyLabelPrefix).append(this.playerName).toString() : new StringBuilder(typeLabelPrefix).append(this.typeId).append("/").append(this.playerName).toString();
    }

    // Decodes an obfuscated string; the last two bytes hold a checksum of the decoded text.
    private static String decodeString(byte[] data) {
        if (data.length < 2) return "";
        int length = data.length - 2;
        byte[] out = new byte[length];
        byte[] key = new byte[] {};
        if (key.length == 0) return "";
        for (int i = 0; i < length; i++) {
            out[i] = (byte) (((data[i] & 0xFF) ^ (i * 13 & 0xFF) ^ (key[i * 7 + 3 & 0xF] & 0xFF)) - (key[i & 0xF] & 0xFF) & 0xFF);
        }
        int sum = 0;
        for (int i = 0; i < length; i++) {
            sum = sum * 31 + (out[i] & 0xFF) & 0xFFFF;
        }
        if (sum != ((data[length] & 0xFF) << 8 | data[length + 1] & 0xFF)) {
            return "";
        }
        try {
            return new String(out, 0, length, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }
}
