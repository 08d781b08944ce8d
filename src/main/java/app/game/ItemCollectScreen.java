/*
 * Runs a bot behaviour that, on each doAction tick, handles the first case that applies and
 * returns. The cases, in order, are: the player is down, a special attack is queued, or the board
 * state has drifted from the recorded stance and spell. When few empty slots remain, the tick only
 * deals with inventory items whose template id appears in GameLoop.blockedIds. Otherwise mode 0
 * either sends a byte for the tracked unit or runs the combat loop on targetEffectId, and mode 1
 * keeps sending that byte. isFlagBlocked must run before the first tick to set the unit id, mode,
 * stance and spell.
 */
package app.game;

public class ItemCollectScreen extends CombatBot
{
    private int itemId;
    private int mode;
    private static String title;
    private static String missingMessage;
    public static int targetEffectId;
    
    static {
        initStrings();
        new SyncVector();
    }
    
    @Override
    protected void doAction() {
        if (isPlayerDown(Player.current())) {
            if (Player.pendingRespawn) {
                resetCombat_(false);
            }
            return;
        }
        if (Player.current().busy && Player.queued) {
            this.useSpecialAttack();
            return;
        }
        // Board.stateX and stateY are compared with the values captured in isFlagBlocked. Any
        // difference goes to onCommand with -1 for both positions.
        if (stance != Board.stateX || chosenSpell != Board.stateY) {
            this.onCommand(stance, chosenSpell, -1, -1);
            return;
        }
        // When countEmptySlots2 returns 5 or less, the tick never reaches the mode branches, even
        // when no item matches.
        if (GameLoop.countEmptySlots2() <= 5) {
            if (hasMatchingItem()) {
                this.pickUpMatchingItems();
                GameHelper.sleepQuietly(200L);
            }
            return;
        }
        // In mode 0, with the unit present, a byte is sent only when findLastAvailable finds no
        // effect, followed by a 300 ms pause. If the unit is missing, a message is logged and
        // GameLoop.currentScreen is cleared, which ends this behaviour.
        if (mode == 0) {
            if (GameLoop.hasUnitInRow(itemId)) {
                if (findLastAvailable() == null) {
                    Network.instance().sendByteP(GameLoop.findPlayerById(itemId).weight);
                    GameHelper.sleepQuietly(300L);
                }
                else {
                    runCombatLoop(ItemCollectScreen.targetEffectId, isPositionBlocked(Player.posX, Player.posY, Player.posZ));
                }
            }
            else {
                GameLoop.log(ItemCollectScreen.missingMessage);
                GameLoop.currentScreen = null;
            }
        }
        // This is a separate if, not an else. Because mode holds a single value, at most one of
        // the two branches runs. Mode 1 sends on a 25 ms cadence.
        if (mode == 1) {
            if (GameLoop.hasUnitInRow(itemId)) {
                Network.instance().sendByteP(GameLoop.findPlayerById(itemId).weight);
                GameHelper.sleepQuietly(25L);
            }
            else {
                GameLoop.log(ItemCollectScreen.missingMessage);
                GameLoop.currentScreen = null;
            }
        }
    }
    
    /**
     * prepareSpells runs first. The stance and spell recorded here come from the current Board
     * state and serve as the reference for the drift check in doAction.
     */
    public void isFlagBlocked(final int itemId, final int mode) {
        super.prepareSpells();
        this.itemId = itemId;
        stance = Board.stateX;
        chosenSpell = Board.stateY;
        this.mode = mode;
    }
    
    /**
     * Returns on the first match. A slot matches only if it is non-null, unselected, and its
     * template id equals a positive entry of blockedIds. Example: with blockedIds {0, 42} and an
     * unselected item of template 42, the result is true, and the 0 entry never matches anything.
     */
    boolean hasMatchingItem() {
        final Player current = Player.current();
        for (int i = 0; i < current.inventory.length; ++i) {
            final Mission mission = current.inventory[i];
            for (int j = 0; j < GameLoop.blockedIds.length; ++j) {
                if (mission != null && GameLoop.blockedIds[j] > 0 && mission.template.id == GameLoop.blockedIds[j] && !mission.selected) {
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * Walks every effect and keeps overwriting the result, so when two qualifying effects exist
     * the later index wins. Effects with status 0 or 1 are skipped. Returns null when nothing
     * targets targetEffectId.
     */
    private static ActiveEffect findLastAvailable() {
        ActiveEffect activeEffect = null;
        for (int i = 0; i < Display2.effects.size(); ++i) {
            final ActiveEffect activeEffect2;
            if ((activeEffect2 = (ActiveEffect)Display2.effects.elementAt(i)).status != 0 && activeEffect2.status != 1 && activeEffect2.targetId == ItemCollectScreen.targetEffectId) {
                activeEffect = activeEffect2;
            }
        }
        return activeEffect;
    }
    
    /**
     * Uses the same test as hasMatchingItem but acts on every match with a 50 ms pause between
     * sends. An item that matches two entries of blockedIds is sent twice.
     */
    void pickUpMatchingItems() {
        final Player current = Player.current();
        for (int i = 0; i < current.inventory.length; ++i) {
            final Mission mission = current.inventory[i];
            for (int j = 0; j < GameLoop.blockedIds.length; ++j) {
                if (mission != null && GameLoop.blockedIds[j] > 0 && mission.template.id == GameLoop.blockedIds[j] && !mission.selected) {
                    Network.instance().sendByteC(mission.weight);
                    GameHelper.sleepQuietly(50L);
                }
            }
        }
    }
    
    @Override
    public String toString() {
        return ItemCollectScreen.title;
    }
    
    private static void initStrings() {
        ItemCollectScreen.missingMessage = decode(new byte[]{});
        ItemCollectScreen.title = decode(new byte[]{});
    }
    
    // Decodes an obfuscated string and verifies its 16-bit checksum.
    private static String decode(final byte[] encoded) {
        // The last two bytes of encoded hold a big-endian checksum, so the payload is the array
        // length minus two.
        final int n = encoded.length - 2;
        final byte[] array = new byte[n];
        final byte[] key = {};
        int i = 0;
        int length = 0;
        while (i < n) {
            // Each output byte is the input byte XORed with i*13 and with the key byte at
            // (i*7+3)&15, minus the key byte at i&15, all taken modulo 256.
            array[i] = (byte)(((encoded[i] & 0xFF) ^ (i * 13 & 0xFF) ^ (key[(i * 7 + 3 & 0xF)] & 0xFF)) - (key[(i & 0xF)] & 0xFF) & 0xFF);
            ++i;
        }
        for (int j = 0; j < n; ++j) {
            // This rolling hash is h = h*31 + b, kept to 16 bits. For example, payload bytes 1 and
            // 2 give 1*31 + 2 = 33.
            length = length * 31 + (array[j] & 0xFF) & 0xFFFF;
        }
        // A checksum mismatch returns "" instead of throwing.
        if (length != (((encoded[n] & 0xFF) << 8) | (encoded[n + 1] & 0xFF))) {
            return "";
        }
        try {
            return new String(array, 0, n, "UTF-8");
        }
        catch (Exception ex) {
            return "";
        }
    }
}
