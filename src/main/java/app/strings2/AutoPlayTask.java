package app.strings2;

import java.util.Calendar;
import java.util.TimeZone;

// Runs the three-room cycle with optional return and event handling.
public class AutoPlayTask extends BotController {
    /**
     * Read by tryRoomEvent() only while false and by finishRoomEvent() only while true, so at most
     * one of the two acts in a single call.
     */
    public static boolean eventPending;
    // Minimum time between room switches while searching for targets.
    private static final long ATTACK_COOLDOWN_MS = 3000L;
    /**
     * Time-zone ID used by getCalendarField() for every hour and minute check; set by
     * initStrings().
     */
    private static String timeZoneId;
    /**
     * Third-room flag: with phase1Done and phase2Done it selects the stage, and all three set
     * means every room is done.
     */
    public static boolean levelFlagA;
    private static String msgWaitNight;

    /**
     * Set after map 157's boss was seen (phase4Done) and is gone again; moves the run to map 158.
     */
    public static boolean phase1Done;
    /**
     * Shared 30-second throttle for the status log and the event polls in both room methods.
     */
    private long lastEventTime;
    /**
     * Time of the last room switch in the hunting stage; zero lets the first switch happen at
     * once.
     */
    private long lastAttackTime = 0L;
    /**
     * Set after map 158's boss was seen (levelFlagC) and is gone again; moves the run to map 159.
     */
    public static boolean phase2Done;
    private static String levelTagPrefix;
    private static String msgCheckingRoom;
    /**
     * Throttles the waiting-for-players log to once per 10 seconds; also reset when a new cycle
     * starts.
     */
    private long lastPhaseTime;
    /**
     * Marks that a boss was present on map 157, so an empty room before the boss appears does not
     * count as cleared.
     */
    public static boolean phase4Done;
    private static String msgWaitingPlayers;
    /**
     * Same role as phase4Done, for map 158.
     */
    public static boolean levelFlagC;
    /**
     * Consumed by handleDeferred() on the next tick.
     */
    private boolean refreshRequested;

    private static String msgReturnToRoom;
    /**
     * Same role as phase4Done, for map 159.
     */
    public static boolean phase6Done;

    /**
     * Chooses runRoomPhases() when true (set by startRun()) or runRoomSequence() when false (set
     * by startCycle()), once the level room is 157.
     */
    public static boolean levelStarted;
    public static boolean flagX;
    public static boolean tradePending;
    private long levelStartTime;
    public static boolean levelRestart;

    static {
        // Runs when the class is initialised, so the strings are set before any method reads them.
        initStrings();
        levelStarted = false;
    }

    // Integer square root of the squared distance between two points.
    public static int distance(int x1, int y1, int x2, int y2) {
        // Squared distance; a zero result, or an int sum that wraps to a negative value, returns
        // 0.
        int value = (x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2);
        if (value <= 0) {
            return 0;
        }
        int prev;
        // Newton iteration for the square root, starting from half the value.
        int next = (value + 1) / 2;
        do {
            prev = next;
            // Equivalent to averaging next and value/next. For value 25: 13, then 6, then 5; the
            // last step changes by 1, so 5 is returned.
            next = next / 2 + value / (next << 1);
        } while (Math.abs(prev - next) > 1);
        return next;
    }

    // Picks the closest matching monster within range and sends its id.
    public static void attackNearestMonster() {
        // Only monsters closer than 115 can be chosen.
        int bestDist = 115;
        Transition bestUnit = null;
        Player me = Player.getCurrent();
        for (int i = 0; i < EffectTypes.monsters.size(); i++) {
            Transition unit = (Transition) EffectTypes.monsters.elementAt(i);
            int dist = AutoPlayTask.distance(me.posX, me.posY, unit.posX, unit.posY);
            // A unit qualifies if its type is wanted, or the player is in mode 1 and the type id
            // is 218, and also if more than two slots are empty, it is of kind 19, or it is
            // stackable and already held in a row.
            if ((bestDist == -1 || dist < bestDist)
                    && (GameLoop.isWanted(unit.unitType) || me.status.mode == 1 && unit.unitType.id == 218)
                    && (GameLoop.countEmptySlots() > 2
                            || unit.unitType.kind == 19
                            || unit.unitType.stackable && GameLoop.hasUnitInRow(unit.unitType.id))) {
                bestDist = dist;
                bestUnit = unit;
            }
        }
        if (bestUnit != null) {
            // The value sent is the chosen unit's speed field; nothing is sent when no monster
            // qualifies.
            PacketSender.getInstance().sendIntV(bestUnit.speed);
        }
    }

    // Describes the task with the label of the player's level bracket.
    @Override
    public String toString() {
        // Below level 30 the label is empty, so the prefix stands alone.
        return new StringBuilder(levelTagPrefix).append(findLastEnemy()).toString();
    }

    // Prefers the nearest priority target, otherwise the highest-ranked and then nearest one.
    private Unit findTarget() {
        Unit priorityTarget = null;
        Unit fallbackTarget = null;
        int priorityDistance = 0;
        int fallbackDistance = 0;
        Player me = Player.getCurrent();
        for (int i = 0; i < EffectTypes.targets.size(); i++) {
            Unit unit = (Unit) EffectTypes.targets.elementAt(i);
            if (!isValidTarget(unit)) {
                continue;
            }
            // With no current player every distance is 0, so the first valid priority unit wins,
            // and among other units the first of the highest rank.
            int distance = me == null ? 0 : MathUtil.distance(me.posX, me.posY, unit.posX, unit.posY);
            if (unit.priority) {
                if (priorityTarget == null || distance < priorityDistance) {
                    priorityTarget = unit;
                    priorityDistance = distance;
                }
            } else if (fallbackTarget == null
                    || unit.rank > fallbackTarget.rank
                    || (unit.rank == fallbackTarget.rank && distance < fallbackDistance)) {
                fallbackTarget = unit;
                fallbackDistance = distance;
            }
        }
        // A priority target wins even when a fallback one is nearer.
        if (priorityTarget != null) {
            return priorityTarget;
        }
        return fallbackTarget;
    }

    /**
     * Rejects missing, dead and state 0 or 1 units, units reported by
     * SettingsForm6.isUnitAffected(), type 202 in state 8 and type 225. Priority units then pass,
     * ranks 0 to 2 pass only when the matching Player flag is set, and every other rank is
     * rejected.
     */
    private static boolean isValidTarget(Unit unit) {
        if (unit == null || unit.hitPoints <= 0 || unit.state == 0 || unit.state == 1 || SettingsForm6.isUnitAffected(unit)) {
            return false;
        }
        if (unit.typeId == 202 && unit.state == 8) {
            return false;
        }
        if (unit.typeId == 225) {
            return false;
        }
        if (unit.priority) {
            return true;
        }
        if (unit.rank == 0) {
            return Player.attackRank0;
        }
        if (unit.rank == 1) {
            return Player.attackRank1;
        }
        if (unit.rank == 2) {
            return Player.attackRank2;
        }
        return false;
    }

    // Handles a pending refresh once; moves to a safe spot when the current map is neither kind of safe map.
    private boolean handleDeferred() {
        if (!this.refreshRequested) {
            return false;
        }
        // Cleared before the map check, so each request is handled once even when no move is
        // needed.
        this.refreshRequested = false;
        if (GameState.isTownMap(GameState.mapId) || GameState.isSafeMap(GameState.mapId)) {
            return false;
        }
        // Returning true makes tick() skip the rest of this tick while the move runs.
        BotController.moveToSafeSpot();
        return true;
    }

    /**
     * True when any monster is of kind 19; the room stages use this as the boss test.
     */
    public static boolean hasBoss() {
        for (int i = 0; i < EffectTypes.monsters.size(); i++) {
            Transition unit = (Transition) EffectTypes.monsters.elementAt(i);
            if (unit.unitType.kind == 19) {
                return true;
            }
        }
        return false;
    }

    // True when every other party member is on the current map.
    public static boolean allPlayersNear() {
        // With zero or one member there is no one to wait for.
        if (EffectTypes.partyMembers.size() <= 1) {
            return true;
        }
        for (int i = 0; i < EffectTypes.partyMembers.size(); i++) {
            Chat chat = (Chat) EffectTypes.partyMembers.elementAt(i);
            // Empty entries and the current player are skipped.
            if (chat.player == null || chat.player == Player.getCurrent()) {
                continue;
            }
            String name = chat.player.name;
            boolean found = false;
            for (int j = 0; j < EffectTypes.mapPlayers.size(); j++) {
                Player p = (Player) EffectTypes.mapPlayers.elementAt(j);
                // Members are matched to map players by exact name only.
                if (p.name.equals(name)) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                return false;
            }
        }
        return true;
    }

    // Starts the run with the configured return map, or map 157 by default, and clears all room flags.
    public void startRun() {
        super.reset();
        // With musicOn and a positive spawnDelay, that value is the return map and bonusTime its
        // zone index; otherwise map 157 with index -2. runRoomPhases() repeats the same choice, so
        // the two must match.
        super.pendingScreen = OptionsForm.musicOn && OptionsForm.spawnDelay > 0
                ? OptionsForm.spawnDelay
                : 157;
        super.targetIndex = OptionsForm.musicOn && OptionsForm.spawnDelay > 0 ? OptionsForm.bonusTime : -2;
        // Travel speed mode is taken from the return map chosen above.
        fastMode = GameState.isFastMap(super.pendingScreen);
        // Routes tick() to runRoomPhases() for players at level 90 or above.
        AutoPlayTask.levelStarted = true;
        AutoPlayTask.phase1Done = false;
        AutoPlayTask.phase2Done = false;
        AutoPlayTask.levelFlagA = false;
        AutoPlayTask.phase4Done = false;
        AutoPlayTask.levelFlagC = false;
        AutoPlayTask.phase6Done = false;
        this.lastAttackTime = 0L;
        this.lastPhaseTime = System.currentTimeMillis();
        if (AutoPlayTask.levelRestart) {
            AutoPlayTask.levelRestart = false;
        }
        // The next tick first leaves any map that is neither a town nor a safe map.
        this.requestRefresh();
    }

    private static void initStrings() {
        timeZoneId = decode(new byte[]{});
        msgWaitNight = decode(new byte[]{});
        msgReturnToRoom = decode(new byte[]{});
        msgWaitingPlayers = decode(new byte[]{});
        msgCheckingRoom = decode(new byte[]{});
        levelTagPrefix = decode(new byte[]{});
    }

    // Decodes an encoded string; returns "" when the checksum does not match.
    private static String decode(byte[] data) {
        // The last two bytes hold a big-endian 16-bit checksum; every byte before them is payload.
        int len = data.length - 2;
        byte[] out = new byte[len];
        byte[] key = new byte[0];
        for (int i = 0; i < len; i++) {
            // Each byte is XORed with i*13 and with the key byte at (i*7+3)&15, then has the key
            // byte at i&15 subtracted, all modulo 256.
            out[i] = (byte) (((data[i] & 0xFF) ^ ((i * 13) & 0xFF) ^ (key[(i * 7 + 3) & 0xF] & 0xFF))
                    - (key[i & 0xF] & 0xFF) & 0xFF);
        }
        int h = 0;
        for (int i = 0; i < len; i++) {
            // Rolling hash h = h*31 + byte, kept to 16 bits.
            h = (h * 31 + (out[i] & 0xFF)) & 0xFFFF;
        }
        int expected = ((data[len] & 0xFF) << 8) | (data[len + 1] & 0xFF);
        if (h != expected) {
            return "";
        }
        try {
            return new String(out, 0, len, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    // Returns the label of the player's level bracket, or "" below level 30.
    public static String findLastEnemy() {
        // Same ranges as levelRoom(); for example level 82 falls in 70 to 89 and gives "75". Both
        // methods must change together.
        if (Player.getCurrent().level >= 30 && Player.getCurrent().level <= 39) {
            return "35";
        }
        if (Player.getCurrent().level >= 40 && Player.getCurrent().level <= 49) {
            return "45";
        }
        if (Player.getCurrent().level >= 50 && Player.getCurrent().level <= 59) {
            return "55";
        }
        if (Player.getCurrent().level >= 60 && Player.getCurrent().level <= 69) {
            return "65";
        }
        if (Player.getCurrent().level >= 70 && Player.getCurrent().level <= 89) {
            return "75";
        }
        return Player.getCurrent().level >= 90 ? "95" : "";
    }

    // Marks a refresh as pending for the next tick.
    public final void requestRefresh() {
        this.refreshRequested = true;
    }

    // Runs the room sequence on map 157, otherwise moves to the level map and picks targets there.
    @Override
    protected void tick() {
        // When isAlive() is true for the current player, the task disables itself and stops.
        if (this.isAlive(Player.getCurrent())) {
            this.setEnabled(false);
            return;
        }

        if (this.handleDeferred()) {
            return;
        }

        // Without musicOn, a party of more than one gets an empty Q packet on every tick.
        if (!OptionsForm.musicOn && EffectTypes.partyMembers.size() > 1) {
            PacketSender.getInstance().sendEmptyQ();
        }

        // levelRoom() returns 157 only at level 90 or above, so only those players run the
        // three-room stages.
        if (this.levelRoom() == 157) {
            if (AutoPlayTask.levelStarted) {
                this.runRoomPhases();
                return;
            }

            this.runRoomSequence();
            return;
        }

        // On the pending map, targets are updated from the blocking-building check for the three
        // rank flags.
        if (GameState.mapId == this.pendingScreen) {
            this.updateTarget(-1, this.hasBlockingBuilding(
                    Player.attackRank0, Player.attackRank1, Player.attackRank2));
            return;
        }

        // Otherwise the task keeps travelling to the pending map and index.
        this.onCommand(this.pendingScreen, this.targetIndex, -1, -1);
    }

    // Returns the map id for the player's level bracket, or -1 below level 30.
    public static int levelRoom() {
        // Map per level bracket; 157 is also the first of the three rooms.
        if (Player.getCurrent().level >= 30 && Player.getCurrent().level <= 39) {
            return 91;
        }
        if (Player.getCurrent().level >= 40 && Player.getCurrent().level <= 49) {
            return 94;
        }
        if (Player.getCurrent().level >= 50 && Player.getCurrent().level <= 59) {
            return 105;
        }
        if (Player.getCurrent().level >= 60 && Player.getCurrent().level <= 69) {
            return 114;
        }
        if (Player.getCurrent().level >= 70 && Player.getCurrent().level <= 89) {
            return 125;
        }
        return Player.getCurrent().level >= 90 ? 157 : -1;
    }

    /**
     * Field 11 is Calendar.HOUR_OF_DAY (0 to 23) and 12 is Calendar.MINUTE, read in the zone named
     * by timeZoneId.
     */
    public static int getCalendarField(int field) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(TimeZone.getTimeZone(timeZoneId));
        return calendar.get(field);
    }

    public static void tryRoomEvent() {
        int currentHour = AutoPlayTask.getCalendarField(11);
        int currentMinute = AutoPlayTask.getCalendarField(12);
        // Fires only in minute 1 of hour cellWidth+1, e.g. at 21:01 when cellWidth is 20. Clearing
        // tradePending makes it act once even if polled twice in that minute.
        if (AutoPlayTask.tradePending && !AutoPlayTask.eventPending
                && currentHour == OptionsForm.cellWidth + 1
                && currentMinute == 1) {
            ItemList items = new ItemList();
            items.addElement(Player.getCurrent());
            // Sends an empty list and a list holding only the current player, with mode 2.
            PacketSender.getInstance().sendSlots(new ItemList(), items, 2);
            AutoPlayTask.tradePending = false;
            GameLoop.popScreen();
        }
    }

    public static void finishRoomEvent() {
        // Acts only after the trade step is done; pops the screen, waits a second, restarts the
        // bot check and clears the flag.
        if (AutoPlayTask.eventPending && !AutoPlayTask.tradePending) {
            GameLoop.popScreen();
            GameController.sleepQuietly(1000L);
            GameController.checkAndStartBot();
            AutoPlayTask.eventPending = false;
        }
    }

    // Walks through maps 157, 158 and 159 in turn, then keeps hunting there or waits at the return map.
    private void runRoomPhases() {
        // In any of the three rooms with an event countdown of 0, every set flag is cleared, so
        // the run starts again at map 157.
        if ((GameState.mapId == 157 || GameState.mapId == 158 || GameState.mapId == 159) && Player.eventCountdown == 0
                && (AutoPlayTask.phase1Done || AutoPlayTask.phase2Done || AutoPlayTask.levelFlagA
                        || AutoPlayTask.phase4Done || AutoPlayTask.levelFlagC || AutoPlayTask.phase6Done)) {
            AutoPlayTask.phase1Done = false;
            AutoPlayTask.phase2Done = false;
            AutoPlayTask.levelFlagA = false;
            AutoPlayTask.phase4Done = false;
            AutoPlayTask.levelFlagC = false;
            AutoPlayTask.phase6Done = false;
        }

        // First stage: travel to 157, update targets with 199 until a boss appears, attack it, and
        // mark the room done once it is gone.
        if (!AutoPlayTask.phase1Done && !AutoPlayTask.phase2Done && !AutoPlayTask.levelFlagA) {
            if (GameState.mapId != 157) {
                this.onCommand(157, -2, -1, -1);
                return;
            }
            if (!AutoPlayTask.hasBoss() && AutoPlayTask.phase4Done) {
                AutoPlayTask.phase1Done = true;
                GameController.sleepQuietly(250L);
                return;
            }
            if (!AutoPlayTask.phase4Done && !AutoPlayTask.hasBoss()) {
                this.updateTarget(199, -1);
                return;
            }
            if (AutoPlayTask.hasBoss()) {
                AutoPlayTask.phase4Done = true;
                AutoPlayTask.attackNearestMonster();
            }
        } else if (AutoPlayTask.phase1Done && !AutoPlayTask.phase2Done) {
            if (GameState.mapId != 158) {
                this.onCommand(158, -2, -1, -1);
                return;
            }
            if (!AutoPlayTask.hasBoss() && AutoPlayTask.levelFlagC) {
                AutoPlayTask.phase2Done = true;
                GameController.sleepQuietly(250L);
                return;
            }
            if (!AutoPlayTask.levelFlagC && !AutoPlayTask.hasBoss()) {
                this.updateTarget(200, -1);
                return;
            }
            if (AutoPlayTask.hasBoss()) {
                AutoPlayTask.levelFlagC = true;
                AutoPlayTask.attackNearestMonster();
            }
        } else if (AutoPlayTask.phase1Done && AutoPlayTask.phase2Done && !AutoPlayTask.levelFlagA) {
            if (GameState.mapId != 159) {
                this.onCommand(159, -2, -1, -1);
                return;
            }
            if (AutoPlayTask.phase6Done && !AutoPlayTask.hasBoss()) {
                AutoPlayTask.levelFlagA = true;
                GameController.sleepQuietly(250L);
                return;
            }
            if (!AutoPlayTask.phase6Done && !AutoPlayTask.hasBoss()) {
                this.updateTarget(198, -1);
                return;
            }
            if (AutoPlayTask.hasBoss()) {
                AutoPlayTask.phase6Done = true;
                AutoPlayTask.attackNearestMonster();
            }
        } else if (AutoPlayTask.phase1Done && AutoPlayTask.phase2Done && AutoPlayTask.levelFlagA) {
            long now = System.currentTimeMillis();
            if (GameState.mapId == 157 || GameState.mapId == 158 || GameState.mapId == 159) {
                // The cooldown blocks attacks and target picks as well as switches, since it
                // returns before both.
                if (now - this.lastAttackTime < ATTACK_COOLDOWN_MS) {
                    return;
                }
                if (AutoPlayTask.hasBoss()) {
                    AutoPlayTask.attackNearestMonster();
                    return;
                }
                Unit target = this.findTarget();
                if (target != null) {
                    this.moveToBuilding(target);
                    this.updateTarget(-1, -1);
                    return;
                }
                // With nothing left to fight the task rotates 157 to 158 to 159 and back to 157.
                int next;
                if (GameState.mapId == 157) {
                    next = 158;
                } else if (GameState.mapId == 158) {
                    next = 159;
                } else {
                    next = 157;
                }
                // The cooldown timestamp is updated only on a room switch.
                this.lastAttackTime = now;
                this.onCommand(next, -2, -1, -1);
            } else if (OptionsForm.musicOn) {
                int screen = OptionsForm.spawnDelay > 0 ? OptionsForm.spawnDelay : 157;
                int target = OptionsForm.spawnDelay > 0 ? OptionsForm.bonusTime : -2;
                if (GameState.mapId != screen) {
                    this.onCommand(screen, target, -1, -1);
                    return;
                }
                // Once the whole party is on the map, every flag is cleared and the run heads back
                // to map 157.
                if (AutoPlayTask.allPlayersNear()) {
                    AutoPlayTask.phase1Done = false;
                    AutoPlayTask.phase2Done = false;
                    AutoPlayTask.levelFlagA = false;
                    AutoPlayTask.phase4Done = false;
                    AutoPlayTask.levelFlagC = false;
                    AutoPlayTask.phase6Done = false;
                    this.lastPhaseTime = now;
                    this.onCommand(157, -2, -1, -1);
                } else if (now - this.lastPhaseTime >= 10000L) {
                    GameLoop.log(AutoPlayTask.msgWaitingPlayers);
                    this.lastPhaseTime = now;
                }
            } else {
                // Away from the rooms without musicOn: empty Q packets for a party, and a log plus
                // event poll every 30 seconds.
                if (EffectTypes.partyMembers.size() > 1) {
                    PacketSender.getInstance().sendEmptyQ();
                }
                if (now - this.lastEventTime >= 30000L) {
                    GameLoop.log(AutoPlayTask.msgCheckingRoom);
                    this.lastEventTime = now;
                    AutoPlayTask.tryRoomEvent();
                    AutoPlayTask.finishRoomEvent();
                }
            }
        }
    }

    // Starts the task at the map for the player's level bracket and clears all room flags.
    public void startCycle() {
        super.reset();
        // Below level 30 levelRoom() gives -1, which becomes the pending map.
        this.pendingScreen = this.levelRoom();
        fastMode = GameState.isFastMap(this.levelRoom());
        super.targetIndex = -2;
        // False routes tick() to runRoomSequence() for players at level 90 or above.
        AutoPlayTask.levelStarted = false;
        this.levelStartTime = System.currentTimeMillis();
        AutoPlayTask.phase1Done = false;
        AutoPlayTask.phase2Done = false;
        AutoPlayTask.levelFlagA = false;
        AutoPlayTask.phase4Done = false;
        AutoPlayTask.levelFlagC = false;
        AutoPlayTask.phase6Done = false;
        if (AutoPlayTask.levelRestart) {
            AutoPlayTask.levelRestart = false;
        }
        this.requestRefresh();
    }

    // Runs the three-map sequence; on the last map it waits during the configured hour window.
    private void runRoomSequence() {
        // Hour and minute are read on every call, for the waiting window in the third stage.
        int currentHour = AutoPlayTask.getCalendarField(11);
        int currentMinute = AutoPlayTask.getCalendarField(12);
        if ((GameState.mapId == 157 || GameState.mapId == 158 || GameState.mapId == 159) && Player.eventCountdown == 0
                && (AutoPlayTask.phase1Done || AutoPlayTask.phase2Done || AutoPlayTask.levelFlagA
                        || AutoPlayTask.phase4Done || AutoPlayTask.levelFlagC || AutoPlayTask.phase6Done)) {
            AutoPlayTask.phase1Done = false;
            AutoPlayTask.phase2Done = false;
            AutoPlayTask.levelFlagA = false;
            AutoPlayTask.phase4Done = false;
            AutoPlayTask.levelFlagC = false;
            AutoPlayTask.phase6Done = false;
            // Also resets the pending map to 157 when the flags are cleared.
            super.pendingScreen = 157;
        }

        if (!AutoPlayTask.phase1Done && !AutoPlayTask.phase2Done && !AutoPlayTask.levelFlagA) {
            if (GameState.mapId != 157) {
                this.onCommand(157, -2, -1, -1);
                return;
            }
            if (!AutoPlayTask.hasBoss() && AutoPlayTask.phase4Done) {
                AutoPlayTask.phase1Done = true;
                GameController.sleepQuietly(250L);
                return;
            }
            if (!AutoPlayTask.phase4Done && !AutoPlayTask.hasBoss()) {
                this.updateTarget(199, -1);
                return;
            }
            if (AutoPlayTask.hasBoss()) {
                AutoPlayTask.phase4Done = true;
                AutoPlayTask.attackNearestMonster();
            }
        } else if (AutoPlayTask.phase1Done && !AutoPlayTask.phase2Done && !AutoPlayTask.levelFlagA) {
            if (GameState.mapId != 158) {
                this.onCommand(158, -2, -1, -1);
                return;
            }
            if (!AutoPlayTask.hasBoss() && AutoPlayTask.levelFlagC) {
                AutoPlayTask.phase2Done = true;
                GameController.sleepQuietly(250L);
                return;
            }
            if (!AutoPlayTask.levelFlagC && !AutoPlayTask.hasBoss()) {
                this.updateTarget(200, -1);
                return;
            }
            if (AutoPlayTask.hasBoss()) {
                AutoPlayTask.levelFlagC = true;
                AutoPlayTask.attackNearestMonster();
            }
        } else if (AutoPlayTask.phase1Done && AutoPlayTask.phase2Done && !AutoPlayTask.levelFlagA) {
            if (GameState.mapId != 159) {
                this.onCommand(159, -2, -1, -1);
                return;
            }
            if (AutoPlayTask.phase6Done && !AutoPlayTask.hasBoss()) {
                AutoPlayTask.levelFlagA = true;
                GameController.sleepQuietly(250L);
                return;
            }
            if (!AutoPlayTask.phase6Done && !AutoPlayTask.hasBoss()) {
                // Window from hour cellWidth to minute cellHeight of the next hour; with cellWidth
                // 20 and cellHeight 5 that is 20:00 to 21:04.
                if (currentHour == OptionsForm.cellWidth
                        || (currentHour == OptionsForm.cellWidth + 1 && currentMinute < OptionsForm.cellHeight)) {
                    // Inside the window, a countdown of 61 or more means waiting and polling
                    // events every 30 seconds instead of updating targets.
                    if (Player.eventCountdown >= 61) {
                        long now2 = System.currentTimeMillis();
                        if (now2 - this.lastEventTime >= 30000L) {
                            GameLoop.log(AutoPlayTask.msgWaitNight);
                            this.lastEventTime = now2;
                            AutoPlayTask.tryRoomEvent();
                            AutoPlayTask.finishRoomEvent();
                        }
                    } else {
                        this.updateTarget(198, -1);
                        return;
                    }
                } else {
                    // Outside the window the targets are updated, then the boss check below runs
                    // in the same call.
                    this.updateTarget(198, -1);
                }
            }
            if (AutoPlayTask.hasBoss()) {
                AutoPlayTask.phase6Done = true;
                AutoPlayTask.attackNearestMonster();
            }
        } else if (AutoPlayTask.phase1Done && AutoPlayTask.phase2Done && AutoPlayTask.levelFlagA) {
            // All rooms done: return to map 157 if outside the rooms, else log and poll events
            // every 30 seconds.
            if (GameState.mapId != 157 && GameState.mapId != 158 && GameState.mapId != 159) {
                this.onCommand(157, -2, -1, -1);
                return;
            }
            long now2 = System.currentTimeMillis();
            if (now2 - this.lastEventTime >= 30000L) {
                GameLoop.log(AutoPlayTask.msgReturnToRoom);
                this.lastEventTime = now2;
                AutoPlayTask.tryRoomEvent();
                AutoPlayTask.finishRoomEvent();
            }
        }
    }

}
