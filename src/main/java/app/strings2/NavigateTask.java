/*
 * Travels to a fixed map and zone, completes one trade round there each time a trade window is
 * open, and counts the rounds that end with the window closed. The phase field drives tick(): 0
 * travels, 1 trades, 2 hands over items, and any other value does nothing. Leaving the target map
 * or zone always drops the task back to phase 0. When Settings.vibrationEnabled is set, a finished
 * round moves to phase 2, which walks to NPC 5 and sends the matching inventory items before
 * returning to phase 1. The waiting flag is true only from entering phase 2 until that phase ends.
 */
package app.strings2;

// Travels to a fixed map and zone, repeats an exchange there and, when enabled, hands over matching inventory items.
public class NavigateTask extends BotController {
    private static String cycleMessagePrefix;
    private static String statusText;

    /**
     * Completed trade rounds, counted only when the trade window has closed after confirmation.
     */
    private int cycles = 0;
    /**
     * Used as the map id that GameState.mapId is compared with.
     */
    private final int targetX;
    /**
     * Used as the zone id that GameState.zoneId is compared with.
     */
    private final int targetY;
    /**
     * Volatile so that a thread other than the one running tick() sees each change at once.
     */
    public volatile boolean waiting = false;
    private int phase = 0;

    static {
        initStrings();
    }

    public NavigateTask(int targetX, int targetY) {
        super.reset();
        this.targetX = targetX;
        this.targetY = targetY;
        // The inherited travel target mirrors the fixed target, so onCommand() in approach() heads
        // to the same map and zone.
        this.pendingScreen = targetX;
        this.targetIndex = targetY;
    }

    // Returns whether the value occurs in the array.
    private static boolean contains(int value, final int[] array) {
        for (int i = 0; i < array.length; ++i) {
            if (array[i] == value) {
                return true;
            }
        }
        return false;
    }

    // Dispatches to the handler of the current phase.
    @Override
    protected void tick() {
        // When isAlive() is true for the current player, the task disables itself and runs no
        // phase.
        if (this.isAlive(Player.getCurrent())) {
            this.setEnabled(false);
        } else {
            switch (this.phase) {
                default:
                    break;
                case 0:
                    this.approach();
                    break;
                case 1:
                    this.resetCycle();
                    break;
                case 2:
                    this.fightMonsters();
                    break;
            }
        }
    }

    @Override
    public String toString() {
        return NavigateTask.statusText;
    }

    // Decodes an encoded string; returns "" when the checksum does not match.
    private static String decode(byte[] data) {
        // The last two bytes hold a big-endian 16-bit checksum; every byte before them is payload.
        final int length = data.length - 2;
        final byte[] out = new byte[length];
        // Decoding key (placeholder values).
        final byte[] key = new byte[16];
        for (int i = 0; i < length; ++i) {
            // Each byte is XORed with i*13 and with the key byte at (i*7+3)&15, then has the key
            // byte at i&15 subtracted, all modulo 256.
            out[i] = (byte) (((data[i] & 0xFF) ^ (i * 13 & 0xFF) ^ (key[(i * 7 + 3 & 0xF)] & 0xFF)) - (key[(i & 0xF)] & 0xFF) & 0xFF);
        }
        int j = 0;
        for (int k = 0; k < length; ++k) {
            // Rolling hash h = h*31 + byte, kept to 16 bits, compared with the stored checksum.
            j = j * 31 + (out[k] & 0xFF) & 0xFFFF;
        }
        if (j != ((data[length] & 0xFF) << 8 | (data[length + 1] & 0xFF))) {
            return "";
        }
        try {
            return new String(out, 0, length, "UTF-8");
        }
        catch (Exception ex) {
            return "";
        }
    }

    // At the target, walks up to NPC 5 if needed and sends every matching inventory item.
    private void fightMonsters() {
        // Off the target map or zone, the handover is skipped and the task goes back to
        // travelling.
        if (GameState.mapId == this.targetX && GameState.zoneId == this.targetY) {
            // On a map that is neither a town nor a safe map the handover is skipped and trading
            // resumes.
            if (!GameState.isTownMap(GameState.mapId) && !GameState.isSafeMap(GameState.mapId)) {
                this.waiting = false;
                this.phase = 1;
                return;
            }
            // A gap of more than 22 on either axis triggers a walk and a return, so later ticks
            // check again until the player is close; with no NPC 5 present the walk is skipped.
            if (EffectTypes.findNpc(5) != null && (Math.abs(EffectTypes.findNpc(5).posX - Player.getCurrent().posX) > 22 || Math.abs(EffectTypes.findNpc(5).posY - Player.getCurrent().posY) > 22)) {
                Player.walkTo(EffectTypes.findNpc(5).posX, EffectTypes.findNpc(5).posY);
                return;
            }
            EffectTypes.getInstance().openTab(4);
            // An empty id list means every inventory item matches.
            final int[] sell = Settings.parseHeroIds();
            // Items are sent only while at least one free slot remains at the start.
            if (GameLoop.countFreeSlots() > 0) {
                final Item2[] items = Player.getCurrent().inventory;
                for (int i = 0; i < items.length; ++i) {
                    final Item2 item;
                    if ((item = items[i]) != null) {
                        if (sell.length == 0 || NavigateTask.contains(item.template.id, sell)) {
                            // The item's healthLimit field is the value sent; the 10 ms pause
                            // spaces out the packets.
                            PacketSender.getInstance().sendByteA(item.healthLimit);
                            GameController.sleepQuietly(10L);
                        }
                    }
                }
            }
            GameController.sleepQuietly(1000L);
            this.waiting = false;
            this.phase = 1;
            return;
        }
        this.waiting = false;
        this.phase = 0;
    }

    private static void initStrings() {
        NavigateTask.cycleMessagePrefix = decode(new byte[]{});
        NavigateTask.statusText = decode(new byte[]{});
    }

    // Moves to the target map and zone, then switches to the exchange phase.
    private void approach() {
        if (GameState.mapId == this.targetX && GameState.zoneId == this.targetY) {
            this.phase = 1;
            return;
        }
        this.onCommand(this.targetX, this.targetY, -1, -1);
    }

    // Runs one exchange at the target, counts it and, when enabled, switches to the item phase.
    private void resetCycle() {
        if (GameState.mapId != this.targetX || GameState.zoneId != this.targetY) {
            this.phase = 0;
            return;
        }
        // Nothing happens until a trade window is open, so each tick retries.
        if (!EffectTypes.tradeOpen) {
            return;
        }
        // Clears the counter and offers twelve empty slots before marking the local side as state
        // 1.
        EffectTypes.getInstance().tradeCounter = 0;
        EffectTypes.tradeItems = new Item2[12];
        PacketSender.getInstance().sendIntItems(0, EffectTypes.tradeItems);
        EffectTypes.getInstance().tradeState = 1;
        long now = System.currentTimeMillis();
        // Waits up to 10 seconds for the partner to reach state 1, giving up if the window closes.
        while (EffectTypes.getInstance().partnerTradeState != 1) {
            GameController.sleepQuietly(100L);
            if (!EffectTypes.tradeOpen) {
                return;
            }
            if (System.currentTimeMillis() - now > 10000L) {
                return;
            }
        }
        now = System.currentTimeMillis();
        // Holds for two seconds after the partner's state change, aborting if the window closes.
        while (System.currentTimeMillis() - now < 2000L) {
            GameController.sleepQuietly(100L);
            if (!EffectTypes.tradeOpen) {
                return;
            }
        }
        // Confirms and marks state 2, then waits up to 10 seconds for the window to close.
        PacketSender.getInstance().sendEmptyT();
        EffectTypes.getInstance().tradeState = 2;
        now = System.currentTimeMillis();
        while (EffectTypes.tradeOpen) {
            GameController.sleepQuietly(100L);
            if (System.currentTimeMillis() - now > 10000L) {
                break;
            }
        }
        // A window still open after the wait is not counted, and the next tick with the window
        // open starts a new round.
        if (EffectTypes.tradeOpen) {
            return;
        }
        ++this.cycles;
        GameLoop.log(new StringBuilder(cycleMessagePrefix).append(this.cycles).append(")").toString());
        // Only with this setting does a round lead to the item handover; otherwise phase stays 1.
        if (Settings.vibrationEnabled) {
            this.waiting = true;
            this.phase = 2;
        }
    }
}
