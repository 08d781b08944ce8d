/*
 * Travels to a fixed map and zone and repeatedly runs a dialog-driven exchange there. When
 * GameSettings.vibrationEnabled is on, each completed exchange is followed by a card-action step
 * near NPC 5. tick dispatches on state3: 0 travels, 1 runs the exchange and 2 uses cards. Steps 1
 * and 2 send state3 back to 0 when the avatar is off the target map or zone. busy is set on
 * entering step 2 and cleared when that step ends.
 */
package unnamed;

public class RouteTask2 extends AutoBot {
    // Decodes an obfuscated string; returns "" when the trailing checksum does not match.
    private static String decodeString(byte[] src) {
        // Uses the same scheme as in HuntTask: the last two bytes are a big-endian checksum over
        // the decoded bytes, and a mismatch gives "".
        int n = src.length - 2;
        byte[] result = new byte[n];
        // placeholder key
        byte[] key = new byte[16];
        for (int i = 0; i < n; i++) {
            int v = src[i] & 0xFF;
            v ^= (i * 13) & 0xFF;
            v ^= key[(i * 7 + 3) & 15] & 0xFF;
            v -= key[i & 15] & 0xFF;
            result[i] = (byte) (v & 0xFF);
        }
        int ck = 0;
        for (int i = 0; i < n; i++) ck = (ck * 31 + (result[i] & 0xFF)) & 0xFFFF;
        int cl = ((src[n] & 0xFF) << 8) | (src[n+1] & 0xFF);
        if (ck != cl) return "";
        try { return new String(result, 0, n, "UTF-8"); } catch (Exception e) { return ""; }
    }
    private int state3;
    private static String label;
    private int cycleCount;
    private static String cycleMessage;
    private final int targetX;
    private final int targetY;
    /**
     * Volatile, so a read from another thread sees the latest write.
     */
    public volatile boolean busy;

    static {
        cycleMessage = decodeString(new byte[]{});
        label = decodeString(new byte[]{});
    }

    /**
     * x is used as the map id and y as the zone, both for the step checks and as preferredMode and
     * selectedId.
     */
    public RouteTask2(int x, int y) {
        this.state3 = 0;
        this.cycleCount = 0;
        this.busy = false;
        super.sendSkillBar();
        this.targetX = x;
        this.targetY = y;
        super.preferredMode = x;
        super.selectedId = y;
    }

    /**
     * A linear scan; an empty array gives false.
     */
    private static boolean contains(int val, int[] arr) {
        for (int i = 0; i < arr.length; ++i) {
            if (arr[i] == val) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void tick() {
        if (isDead(Avatar.current())) {
            resetQueue(false);
            return;
        }
        final int state3 = this.state3;
        switch (state3) {
            case 0: {
                this.moveToTarget();
                return;
            }
            case 1: {
                this.runCycle();
                return;
            }
            case 2: {
                this.attackTarget();
                break;
            }
        }
    }

    @Override
    public String toString() {
        return label;
    }

    private void attackTarget() {
        if (MapInfo.mapId != this.targetX || MapInfo.zoneId != this.targetY) {
            this.busy = false;
            this.state3 = 0;
            return;
        }
        // Outside special and event maps, cards are skipped and the task goes straight back to the
        // exchange.
        if (!MapInfo.isSpecialMap(MapInfo.mapId) && !MapInfo.isEventMap(MapInfo.mapId)) {
            this.busy = false;
            this.state3 = 1;
            return;
        }
        // More than 22 units from NPC 5 on either axis means the avatar moves toward it and
        // retries on the next tick.
        if (GameWorld.findNpc(5) != null && (Math.abs(GameWorld.findNpc(5).posX - Avatar.current().posX) > 22 || Math.abs(GameWorld.findNpc(5).posY - Avatar.current().posY) > 22)) {
            Avatar.moveTo(GameWorld.findNpc(5).posX, GameWorld.findNpc(5).posY);
            return;
        }
        GameWorld.instance().selectTab(4);
        final int[] levelIds = GameSettings.levelIds();
        // Card actions are sent only while an empty slot exists. Each card whose template is in
        // levelIds is used, or every card when the list is empty, with 10 ms between sends.
        if (Logger2.countEmptySlots() > 0) {
            final Card[] cards = Avatar.current().cards;
            for (int i = 0; i < cards.length; ++i) {
                Card card;
                if ((card = cards[i]) != null && (levelIds.length == 0 || contains(card.type.templateId, levelIds))) {
                    Client.getInstance().sendCardAction(card.rank);
                    BotController.sleepQuietly(10L);
                }
            }
        }
        BotController.sleepQuietly(1000L);
        this.busy = false;
        this.state3 = 1;
    }

    private void moveToTarget() {
        if (MapInfo.mapId == this.targetX && MapInfo.zoneId == this.targetY) {
            this.state3 = 1;
            return;
        }
        handleClick(this.targetX, this.targetY, -1, -1);
    }

    private void runCycle() {
        if (MapInfo.mapId != this.targetX || MapInfo.zoneId != this.targetY) {
            this.state3 = 0;
            return;
        }
        // The exchange runs only while a dialog is open; otherwise the same step is retried on the
        // next tick.
        if (!GameWorld.dialogOpen) {
            return;
        }
        GameWorld.instance().resultCode = 0;
        GameWorld.slotItems = new Card[12];
        // Requests 12 fresh item slots, then waits up to 10 s for ackPhase 1 and pauses 2 s before
        // confirming. If the dialog closes or a wait times out, the method returns without
        // counting, and the next tick starts over.
        Client.getInstance().requestItems(0, GameWorld.slotItems);
        GameWorld.instance().phase = 1;
        long waitStart = System.currentTimeMillis();
        while (GameWorld.instance().ackPhase != 1) {
            BotController.sleepQuietly(100L);
            if (!GameWorld.dialogOpen) {
                return;
            }
            if (System.currentTimeMillis() - waitStart > 10000L) {
                return;
            }
        }
        long pauseStart = System.currentTimeMillis();
        while (System.currentTimeMillis() - pauseStart < 2000L) {
            BotController.sleepQuietly(100L);
            if (!GameWorld.dialogOpen) {
                return;
            }
        }
        Client.getInstance().sendConfirm();
        GameWorld.instance().phase = 2;
        waitStart = System.currentTimeMillis();
        while (GameWorld.dialogOpen) {
            BotController.sleepQuietly(100L);
            if (System.currentTimeMillis() - waitStart > 10000L) {
                break;
            }
        }
        // A dialog still open after 10 s counts as a failed round.
        if (GameWorld.dialogOpen) {
            return;
        }
        ++this.cycleCount;
        Logger2.showMessage(cycleMessage + this.cycleCount + ")");
        if (GameSettings.vibrationEnabled) {
            this.busy = true;
            this.state3 = 2;
        }
    }
}
