package app.strings2;

/**
 * Controller that travels to the configured raid map and, once the raid is running,
 * attacks the configured player with the active skill.
 */
public final class RaidAutoJoin extends BotController {

    private static String description;
    private static boolean awaitingJoin;
    private static boolean awaitingLeave;

    private long phaseStartTime;     // timestamp of entering awaiting phase
    private long connectedSince;     // timestamp when we connected for constrained window
    private long lastWarnTime = 0L;     // throttle for strategy warnings
    private long lastJoinAttempt;    // throttle for moving towards the target
    private long lastPingTime;       // throttle for ping replies

     static {
        initDescription();
        awaitingJoin = false;
        awaitingLeave = false;
    }

    /** Resets internal state flags. */
    @Override
    public final void reset() {
        super.reset();
        awaitingJoin = awaitingLeave = false;
    }

    // --------------------------------------------------------------------------
    /** Returns a description of this controller. */
    @Override
    public final String toString() {
        return description;
    }

    // --- State identifiers (constants) ---
    private static final int STATE_STRATEGY = 110;   // Strategy period (pre-raid)
    private static final int STATE_RAID = 111;   // Raid in progress
    private static final int STATE_FISHING = 129;
    private static final int STATE_BANDWIDTH = 149;


    private static void initDescription() {
        final byte[] d = {};
        description = RaidAutoJoin.decodeString66(d);
    }

    // --------------------------------------------------------------------------
    /**
     * Main loop iteration logic.
     * Handles state transitions for raid entry, strategy phases, and combat support.
     */
    @Override
    protected final void update() {

        // 1) If dead - wait for respawn
        if (isPlayerDead()) {
            if (GameState.mapId == STATE_RAID) {                   // still raiding?
                // wait for respawn (no movements allowed)
                return;
            } else {
                refreshBuildings(true);
                return;
            }
        }

        // 2) handle Phases (Join / Stay / etc.)
        if (awaitingJoin || awaitingLeave) {
            if (awaitingJoin && !awaitingLeave) {            // Waiting for the raid to start
                if (GameState.mapId == STATE_RAID) {               // Arrived at constrained window
                    awaitingJoin = true;
                    awaitingLeave = true;
                    connectedSince = System.currentTimeMillis();
                    return;
                }
                if (GameState.mapId == STATE_STRATEGY) {                 // Still in strategy period
                    Player target;
                    if ((target = EffectTypes.getPlayer(0)) != null
                            && Player.getLocal().posX == target.posX
                            && Player.getLocal().posY == target.posY) {
                        // Throttled packet with the configured time limit (Type 3)
                        if (System.currentTimeMillis() - lastWarnTime >= 3000L) {
                            PacketSender.getInstance().sendShortStringB((short) 3, String.valueOf(SettingsForm3.timeLimit));
                            Actions.clearKeys();
                            GameController.sleepQuietly(3000L);
                            lastWarnTime = System.currentTimeMillis();
                        }
                    } else {
                        if (target != null) {// move to the marker's coordinates
                            Player.moveTo(target.posX, target.posY);
                        }
                        GameController.sleepQuietly(1000L);
                        lastWarnTime = System.currentTimeMillis();
                    }
                    return;
                }
                if (System.currentTimeMillis() - phaseStartTime > 30_000L) {      // Timeout - reset flags
                    awaitingJoin = awaitingLeave = false;
                }
                return;

            } else if (awaitingJoin && awaitingLeave) {         // Participating within constrained window
                if (GameState.mapId != STATE_RAID) {               // Forced out (battle ended?)
                    awaitingJoin = awaitingLeave = false;
                    connectedSince = System.currentTimeMillis();
                    GameController.sleepQuietly(2000);
                    return;
                }
                if (System.currentTimeMillis() - connectedSince >= 59_000L) {// After 59s in the raid, attack

                    // Find the configured player
                    Player target = null;
                    for (int i = 0; i < EffectTypes.players.size(); i++) {
                        Player p = (Player) EffectTypes.players.elementAt(i);
                        if (p.name.equals(SettingsForm3.playerName)) {
                            target = p;
                            break;
                        }
                    }
                    if (target == null) {
                        if (System.currentTimeMillis() - connectedSince > 300_000L) {
                            awaitingJoin = awaitingLeave = false;
                            connectedSince = System.currentTimeMillis();
                            GameController.sleepQuietly(2000);
                        }
                        return;
                    }

                    // Offensive interaction logic
                    if (activeSkill != null && target.hp > 0) {           // Skill attack if a skill is active and the target is alive
                        AbilitySlot skill = activeSkill;
                        Player source = Player.getLocal();

                        if (skill.info.castType == 2) {  // Self-cast skills
                            PacketSender.getInstance().sendShortD(skill.info.skillId);
                            PacketSender.getInstance().sendGoldInfo();
                        } else {// Targeted interaction with distance logic
                            if (skill.info.castType == 1 || skill.info.castType == 3) {
                                boolean farAway =
                                        MathUtil.absolute(source.posX - target.posX) > skill.baseCooldown + 30
                                                || MathUtil.absolute(source.posY - target.posY) > skill.baseFrames + 30;
                                if (farAway) {
                                    if (System.currentTimeMillis() - lastJoinAttempt > 1500) {
                                        moveToUnit(target, 50L);
                                        lastJoinAttempt = System.currentTimeMillis();
                                    }
                                }
                            }

                            selectedBuildings.removeAllElements();
                            selectedUnits.removeAllElements();
                            selectedUnits.addElement(target);

                            PacketSender.getInstance().sendShortD(skill.info.skillId);
                            PacketSender.getInstance().sendSlots(selectedBuildings, selectedUnits, 2);


                        }

                        if (System.currentTimeMillis() - skill.startedAt >= skill.cooldownMillis + 50L) {
                            skill.startedAt = System.currentTimeMillis();
                            skill.flashing = true;

                            if (!GameLoop.autoRevive) {
                                source.playEffect(EffectTypes.effects[skill.info.skillId], 0);
                            }
                        }

                        lastActionTime = System.currentTimeMillis();
                    }
                    return;
                }
            }
            return;
        }

        if (GameState.mapId == STATE_STRATEGY) {            // Strategy period started - wait for the raid
            awaitingJoin = true;
            awaitingLeave = false;
            phaseStartTime = System.currentTimeMillis();
            return;
        }

        if (GameState.mapId == SettingsForm3.gridWidth && GameState.zoneId == SettingsForm3.gridHeight) {    // Already on the configured raid map

            Player target;
            if ((target = EffectTypes.getPlayer(0)) != null
                    && Player.getLocal().posX == target.posX
                    && Player.getLocal().posY == target.posY) {

                // Send the configured player name when that player is present (Type 2)
                for (int i = 0; i < EffectTypes.players.size(); i++) {
                    Player p = (Player) EffectTypes.players.elementAt(i);
                    if (SettingsForm3.playerName.equals(p.name)) {
                        if (System.currentTimeMillis() - lastPingTime >= 5000L) {
                            PacketSender.getInstance().sendShortStringB((short) 2, SettingsForm3.playerName);
                            Actions.clearKeys();
                            lastPingTime = System.currentTimeMillis();
                        }
                        return;
                    }
                }
            } else {
                if (target != null) {// move to the marker's coordinates
                    Player.moveTo(target.posX, target.posY);
                }
                GameController.sleepQuietly(1000L);
            }
            return;
        }
        if (GameState.mapId == STATE_RAID ||
                GameState.mapId == STATE_FISHING ||
                GameState.mapId == STATE_BANDWIDTH) {
            GameController.sleepQuietly(1000);
            moveToSafeSpot();
            return;
        }

        // Overworld: initiate travel to constrained raid
        onCommand(SettingsForm3.gridWidth, SettingsForm3.gridHeight, -1, -1);


    }

    private static String decodeString66(byte[] payload) {
        int len = payload.length - 2;
        byte[] raw = new byte[len];
        byte[] key = {};

        for (int i = 0; i < len; i++) {
            int v = (payload[i] & 0xFF) ^ ((i * 13) & 0xFF);
            v = (v ^ (key[(i * 7 + 3) & 15] & 0xFF)) - (key[i & 15] & 0xFF);
            raw[i] = (byte) (v & 0xFF);
        }

        // 16-bit checksum of the decoded bytes
        int check = 0;
        for (int i = 0; i < len; i++) {
            check = check * 31 + (raw[i] & 0xFF);
            check &= 0xFFFF;
        }

        int expected = ((payload[len] & 0xFF) << 8) |
                (payload[len + 1] & 0xFF);

        if (check != expected) {
            return "";
        }

        try {
            return new String(raw, 0, len, "UTF-8");
        } catch (Exception ignored) {
            return "";
        }
    }

}
