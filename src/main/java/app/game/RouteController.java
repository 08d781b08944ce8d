/*
 * Automates play for the current player. doAction runs one step per call: it picks a route from
 * the player's level, and either fights on the stance map or, at level 90 and above, walks a
 * three-stage circuit over maps 157, 158 and 159. startFixedRoute or startNormalRoute sets stance
 * and chosenSpell, clears the shared stage flags and arms pendingReset, which the next doAction
 * consumes before anything else. Circuit progress lives in public static fields, so every instance
 * sees the same state. Time-gated side tasks (tryBoardTrain, unloadIfPending) read the clock
 * through getCalendarField and act on public flags that this class only clears.
 */
package app.game;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Each instance keeps its own timers and its pendingReset flag, while route progress is static;
 * doAction is the CombatBot override that drives everything else here.
 */
public class RouteController extends CombatBot {

    /**
     * These six strings are filled once by the static initializer through initStrings and
     * decodeString; timeZoneId selects the zone for getCalendarField, toStringPrefix starts
     * toString, and the rest are only logged.
     */
    private static String stalledMessage;
    private static String toStringPrefix;
    private static String timeZoneId;
    private static String retryMessage;
    private static String timeoutMessage;
    private static String idleMessage;
    private long startTime;
    /**
     * Millisecond time of the last 30-second housekeeping pass (a log line plus tryBoardTrain and
     * unloadIfPending); because it starts at 0, the first check fires at once.
     */
    private long lastActionTime;
    /**
     * Time of the last map switch in the rotation at the end of runFixedRoute; steps are skipped
     * for 3000 ms after it.
     */
    private long lastSwitchTime = 0;
    /**
     * Time of the last stalled-party warning; startFixedRoute and the party restart set it to now,
     * so the next warning comes at least 10 seconds later.
     */
    private long lastWarnTime;
    /**
     * One-shot flag set by requestReset and cleared by consumePendingReset on the next doAction.
     */
    private boolean pendingReset;

    /**
     * tryBoardTrain and unloadIfPending each act only while the other flag is false, and each
     * clears its own flag when it acts.
     */
    public static boolean unloadPending;
    public static boolean boardPending;

    /**
     * True after startFixedRoute, false after startNormalRoute; at level 90 and up, doAction uses
     * it to choose between runFixedRoute and runNormalRoute.
     */
    public static boolean fixedRoute = false;
    /**
     * Cleared by both start methods; nothing in this class sets it true.
     */
    public static boolean resetRequested = false;

    /**
     * Circuit state: flagN turns true when a category-19 transition shows up on map N and is
     * passed to pickNearestStop, and stageNDone turns true once that map has no such transition
     * left after flagN was set. Stages complete in the order 157, 158, 159.
     */
    public static boolean stage157Done = false;
    public static boolean stage158Done = false;
    public static boolean stage159Done = false;
    public static boolean flag157 = false;
    public static boolean flag158 = false;
    public static boolean flag159 = false;

    public static boolean alertActive;

    static {
        // Runs before any instance exists, so the message fields are ready for toString and
        // getCalendarField.
        initStrings();
    }

    // Integer square root of the squared distance, by Newton iteration.
    public static int approxDistance(int dx1, int dy1, int dx2, int dy2) {
        // Squared Euclidean distance; the Newton step p = p/2 + sq/(2p) then converges on its
        // integer square root.
        int sq = (dx1 - dx2) * (dx1 - dx2) + (dy1 - dy2) * (dy1 - dy2);
        if (sq <= 0) {
            return 0;
        }
        // Start guess is about half the square. For example, dx=3 and dy=4 give sq=25 and p=13;
        // the steps go 13, 6, 5, and since 6 and 5 differ by 1 the result is 5.
        int p = (sq + 1) / 2;
        while (true) {
            int j = p;
            p = p / 2 + sq / (p << 1);
            // Stops once two successive guesses differ by at most one, rather than waiting for an
            // exact fixed point.
            if (Math.abs(j - p) <= 1) {
                return p;
            }
        }
    }

    /**
     * Sends sendShortD for the closest transition within distance 115 of the current player that
     * passes both filters; if none qualifies, nothing is sent.
     */
    public static void pickNearestStop() {
        // Works as a range cap: only transitions strictly closer than 115 can win, and each win
        // lowers the bar.
        int shortestDist = 115;
        Transition nearest = null;
        Player myPlayer = Player.current();
        for (int j = 0; j < Display2.transitions.size(); j++) {
            Transition b = (Transition) Display2.transitions.elementAt(j);
            int p = approxDistance(myPlayer.x, myPlayer.y, b.x,
                    b.y);
            // First group: GameLoop.isExcludedItem accepts the unit type, or the player is in
            // status mode 1 and the type id is 218. Second group: more than two empty slots, or a
            // category-19 type, or a special type that GameLoop.hasUnitInRow reports.
            if ((shortestDist == -1 || p < shortestDist)
                    && (GameLoop.isExcludedItem(b.unitType)
                            || myPlayer.status.mode == 1
                            && b.unitType.id == 218)
                    && (GameLoop.countEmptySlots2() > 2
                            || b.unitType.category == 19
                            || b.unitType.special && GameLoop.hasUnitInRow(b.unitType.id))) {
                shortestDist = p;
                nearest = b;
            }
        }
        if (nearest != null) {
            PacketSender.instance().sendShortD(nearest.id);
        }
    }

    @Override
    public String toString() {
        // Prefix followed by the level band from findLastAvailable; for example, a level 47 player
        // yields the prefix plus "45".
        return new StringBuilder(toStringPrefix)
                .append(findLastAvailable()).toString();
    }

    /**
     * Chooses among active effects that pass isUsableTarget: the nearest prioritized one if any
     * exists, otherwise the highest tier, with distance breaking ties. Returns null when nothing
     * qualifies.
     */
    private ActiveEffect findBestTarget() {
        ActiveEffect sAE = null;
        ActiveEffect fallback = null;
        int as = 0;
        int bDist = 0;
        Player pe = Player.current();
        for (int j = 0; j < Display2.activeEffects.size(); j++) {
            ActiveEffect candidate = (ActiveEffect) Display2.activeEffects.elementAt(j);
            if (isUsableTarget(candidate)) {
                // Without a current player every distance is 0, so the first prioritized effect
                // found is kept, and among the rest the first one of the highest tier is kept.
                int d = pe == null ? 0
                        : MathUtil.distance(pe.x, pe.y, candidate.x,
                                candidate.y);
                if (candidate.prioritized) {
                    if (sAE == null || d < as) {
                        sAE = candidate;
                        as = d;
                    }
                } else if (fallback == null || candidate.tier > fallback.tier
                        || candidate.tier == fallback.tier
                        && d < bDist) {
                    // A tier-2 effect 50 away beats a tier-1 effect 5 away; between two tier-2
                    // effects, the closer one wins.
                    fallback = candidate;
                    bDist = d;
                }
            }
        }
        if (sAE != null) {
            return sAE;
        }
        return fallback;
    }

    /**
     * Rejects null, empty (count at most 0), state 0 or 1, anything SettingsForm5.shouldSkip
     * flags, template 225, and template 202 in state 8. A remaining prioritized effect is accepted
     * outright; any other is accepted only if its tier is 0, 1 or 2 and the matching Player toggle
     * is on.
     */
    private static boolean isUsableTarget(ActiveEffect ae) {
        if (ae == null || ae.count <= 0 || ae.state == 0 || ae.state == 1
                || SettingsForm5.shouldSkip(ae)) {
            return false;
        }
        if (ae.templateId == 202 && ae.state == 8 || ae.templateId == 225) {
            return false;
        }
        if (ae.prioritized) {
            return true;
        }
        if (ae.tier == 0) {
            return Player.tier0Enabled;
        }
        if (ae.tier == 1) {
            return Player.tier1Enabled;
        }
        if (ae.tier == 2) {
            return Player.tier2Enabled;
        }
        return false;
    }

    /**
     * Acts at most once per requestReset. It clears the flag and, when the current map is neither
     * a home nor a village map, calls CombatBot.waitForMove and returns true so doAction skips the
     * rest of that step. On home or village maps the flag is still consumed, but the step
     * continues.
     */
    private boolean consumePendingReset() {
        if (!pendingReset) {
            return false;
        }
        pendingReset = false;
        if (!Board.isHomeMap(Board.mapId) && !Board.isVillageMap(Board.mapId)) {
            CombatBot.waitForMove();
            return true;
        }
        return false;
    }

    /**
     * True when any visible transition has unit type category 19; both circuit methods use it to
     * tell when a stage's target appears and when it is gone.
     */
    public static boolean hasTrainPresent() {
        for (int j = 0; j < Display2.transitions.size(); j++) {
            if ((((Transition) Display2.transitions.elementAt(j)).unitType.category) == 19) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks that every party member other than the current player is among the visible players,
     * matched by name. A party of zero or one counts as together, and members with no player
     * object are ignored.
     */
    public static boolean allInSameGroup() {
        if (Display2.partyMembers.size() <= 1) {
            return true;
        }
        for (int i = 0; i < Display2.partyMembers.size(); i++) {
            PartyMember pm = (PartyMember) Display2.partyMembers.elementAt(i);
            if (pm.player != null && pm.player != Player.current()) {
                String n = pm.player.name;
                boolean f = false;
                for (int k = 0; k < Display2.players.size(); k++) {
                    Player gp = (Player) Display2.players.elementAt(k);
                    if (gp.name.equals(n)) {
                        f = true;
                        break;
                    }
                }
                if (!f) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Stance and chosenSpell come from the custom map settings when that option is enabled with a
     * positive map id; otherwise they are map 157 and -2. Clears all stage flags and arms
     * pendingReset, so the first doAction goes through consumePendingReset.
     */
    public void startFixedRoute() {
        super.prepareSpells();
        super.stance = SettingsForm4.customMapEnabled
                && SettingsForm4.customMapId > 0 ? SettingsForm4.customMapId
                        : 157;
        super.chosenSpell = SettingsForm4.customMapEnabled
                && SettingsForm4.customMapId > 0 ? SettingsForm4.customZoneId
                        : -2;
        isRanged = Board.isRangedMap(super.stance);
        fixedRoute = true;
        stage157Done = false;
        stage158Done = false;
        stage159Done = false;
        flag157 = false;
        flag158 = false;
        flag159 = false;
        lastSwitchTime = 0;
        // Delays the first stalled-party warning in runFixedRoute by a full 10 seconds.
        lastWarnTime = System.currentTimeMillis();
        if (resetRequested) {
            resetRequested = false;
        }
        requestReset();
    }

    /**
     * Called once from the static initializer; each field gets whatever decodeString returns,
     * which is an empty string when the checksum does not match.
     */
    private static void initStrings() {
        timeZoneId = decodeString(new byte[]{});
        retryMessage = decodeString(new byte[]{});
        timeoutMessage = decodeString(new byte[]{});
        stalledMessage = decodeString(new byte[]{});
        idleMessage = decodeString(new byte[]{});
        toStringPrefix = decodeString(new byte[]{});
    }

    // Decodes an obfuscated string; the last two bytes hold a checksum of the decoded data.
    private static String decodeString(byte[] raw) {
        int dataLen = raw.length - 2;
        byte[] buf = new byte[dataLen];
        byte[] k = new byte[]{};
        // Each byte is XORed with (13·i) mod 256 and with key byte (7i+3) mod 16, then has key
        // byte i mod 16 subtracted, mod 256.
        for (int i = 0; i < dataLen; i++) {
            int v = raw[i] & 0xFF;
            v ^= (i * 13) & 0xFF;
            v ^= k[(i * 7 + 3) & 15] & 0xFF;
            v = (v - (k[i & 15] & 0xFF)) & 0xFF;
            buf[i] = (byte) v;
        }
        // Rolling h = (h·31 + b) mod 65536 over the decoded bytes, compared with the two trailing
        // raw bytes read big-endian.
        int expected = 0;
        for (int i = 0; i < dataLen; i++) {
            expected = (expected * 31 + (buf[i] & 0xFF)) & 0xFFFF;
        }
        int actual = ((raw[dataLen] & 0xFF) << 8) | (raw[dataLen + 1] & 0xFF);
        if (expected != actual) {
            return "";
        }
        // A charset failure also yields an empty string, so callers never get null.
        try {
            return new String(buf, 0, dataLen, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Maps the current level to a band label: 30–39 gives "35", 40–49 gives "45", 50–59 gives
     * "55", 60–69 gives "65", 70–89 gives "75", 90 and up gives "95", and below 30 gives an empty
     * string. The bands match routeForLevel.
     */
    public static String findLastAvailable() {
        if (Player.current().level >= 30 && Player.current().level <= 39) {
            return "35";
        }
        if (Player.current().level >= 40 && Player.current().level <= 49) {
            return "45";
        }
        if (Player.current().level >= 50 && Player.current().level <= 59) {
            return "55";
        }
        if (Player.current().level >= 60 && Player.current().level <= 69) {
            return "65";
        }
        if (Player.current().level >= 70 && Player.current().level <= 89) {
            return "75";
        }
        if (Player.current().level >= 90) {
            return "95";
        }
        return "";
    }

    /**
     * Only arms the flag; the reset itself happens on the next doAction through
     * consumePendingReset.
     */
    public void requestReset() {
        pendingReset = true;
    }

    /**
     * A dead player resets combat and ends the step, and a pending reset can also end it. Without
     * a custom map, a party larger than one triggers sendQueryQ on every step. Level 90 and up
     * runs a circuit; lower levels fight on the stance map through runCombatLoop, or travel there
     * with onCommand until Board.mapId matches.
     */
    @Override
    protected void doAction() {
        if (isDead(Player.current())) {
            resetCombat(false);
            return;
        }
        if (consumePendingReset()) {
            return;
        }
        if (!SettingsForm4.customMapEnabled) {
            if (Display2.partyMembers.size() > 1) {
                PacketSender.instance().sendQueryQ();
            }
        }
        if (routeForLevel() == 157) {
            if (fixedRoute) {
                runFixedRoute();
            } else {
                runNormalRoute();
            }
        } else {
            if (Board.mapId == super.stance) {
                runCombatLoop(-1, isPositionBlocked(Player.tier0Enabled, Player.tier1Enabled,
                        Player.tier2Enabled));
            } else {
                onCommand(super.stance, super.chosenSpell, -1, -1);
            }
        }
    }

    /**
     * Map id for the current level band: 30–39 gives 91, 40–49 gives 94, 50–59 gives 105, 60–69
     * gives 114, 70–89 gives 125, 90 and up gives 157, and below 30 gives -1. doAction treats 157
     * as the signal to run a circuit.
     */
    public static int routeForLevel() {
        if (Player.current().level >= 30 && Player.current().level <= 39) {
            return 91;
        }
        if (Player.current().level >= 40 && Player.current().level <= 49) {
            return 94;
        }
        if (Player.current().level >= 50 && Player.current().level <= 59) {
            return 105;
        }
        if (Player.current().level >= 60 && Player.current().level <= 69) {
            return 114;
        }
        if (Player.current().level >= 70 && Player.current().level <= 89) {
            return 125;
        }
        if (Player.current().level >= 90) {
            return 157;
        }
        return -1;
    }

    /**
     * Reads one Calendar field in the time zone named by timeZoneId; callers pass 11
     * (Calendar.HOUR_OF_DAY, 0–23) and 12 (Calendar.MINUTE).
     */
    public static int getCalendarField(int n) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeZone(TimeZone.getTimeZone(timeZoneId));
        return cal.get(n);
    }

    /**
     * Fires only during the single minute eventHour+1:01 (for example, 21:01 when eventHour is
     * 20), and only while boardPending is set and unloadPending is not. It sends sendItemLists
     * with an empty first list, the current player in the second and 2 as the last argument, then
     * clears boardPending so it fires once per arming.
     */
    public static void tryBoardTrain() {
        int i = getCalendarField(11);
        int k = getCalendarField(12);
        if (boardPending && !unloadPending && i == SettingsForm4.eventHour + 1
                && k == 1) {
            SyncVector v = new SyncVector();
            v.addElement(Player.current());
            PacketSender.instance().sendItemLists(new SyncVector(), v, 2);
            boardPending = false;
            GameLoop.popScreen();
        }
    }

    /**
     * Runs whenever unloadPending is set and boardPending is not: it pops the screen, waits one
     * second, calls GameHelper.tryStartWorker, then clears the flag.
     */
    public static void unloadIfPending() {
        if (unloadPending && !boardPending) {
            GameLoop.popScreen();
            GameHelper.sleepQuietly(1000);
            GameHelper.tryStartWorker();
            unloadPending = false;
        }
    }

    /**
     * Each call does one step and returns; the static stage flags let the next call resume where
     * this one stopped.
     */
    private void runFixedRoute() {
        if ((Board.mapId == 157 || Board.mapId == 158 || Board.mapId == 159)) {
            // Player.progress of 0 on a circuit map while any stage state is set is taken as a new
            // run, so all flags restart from map 157.
            if (Player.progress == 0
                    && (stage157Done || stage158Done || stage159Done
                            || flag157 || flag158 || flag159)) {
                stage157Done = false;
                stage158Done = false;
                stage159Done = false;
                flag157 = false;
                flag158 = false;
                flag159 = false;
            }
        }
        // Every stage follows the same pattern. Travel to the map first. With no category-19
        // transition yet, fight through runCombatLoop. Once one appears, set flagN and pass it to
        // pickNearestStop. When it is gone after flagN was set, mark the stage done and pause 250
        // ms.
        if (!stage157Done && !stage158Done && !stage159Done) {
            if (Board.mapId != 157) {
                onCommand(157, -2, -1, -1);
                return;
            }
            if (!hasTrainPresent() && flag157) {
                stage157Done = true;
                GameHelper.sleepQuietly(250);
                return;
            }
            if (!flag157 && !hasTrainPresent()) {
                runCombatLoop(199, -1);
                return;
            }
            if (hasTrainPresent()) {
                flag157 = true;
                pickNearestStop();
                return;
            }
        } else if (stage157Done && !stage158Done) {
            if (Board.mapId != 158) {
                onCommand(158, -2, -1, -1);
                return;
            }
            if (!hasTrainPresent() && flag158) {
                stage158Done = true;
                GameHelper.sleepQuietly(250);
                return;
            }
            if (!flag158 && !hasTrainPresent()) {
                runCombatLoop(200, -1);
                return;
            }
            if (hasTrainPresent()) {
                flag158 = true;
                pickNearestStop();
                return;
            }
        } else if (stage157Done && stage158Done && !stage159Done) {
            if (Board.mapId != 159) {
                onCommand(159, -2, -1, -1);
                return;
            }
            if (flag159 && !hasTrainPresent()) {
                stage159Done = true;
                GameHelper.sleepQuietly(250);
                return;
            }
            if (!flag159 && !hasTrainPresent()) {
                runCombatLoop(198, -1);
                return;
            }
            if (hasTrainPresent()) {
                flag159 = true;
                pickNearestStop();
                return;
            }
        } else if (stage157Done && stage158Done && stage159Done) {
            // All three stages are done. Off the circuit maps, the bot either waits at the custom
            // map for the party or idles; on them, it keeps fighting and rotates maps.
            long now = System.currentTimeMillis();
            if (Board.mapId != 157 && Board.mapId != 158 && Board.mapId != 159) {
                if (SettingsForm4.customMapEnabled) {
                    int fallbackLevel = SettingsForm4.customMapId > 0 ? SettingsForm4.customMapId : 157;
                    int fallbackSpellId = SettingsForm4.customMapId > 0 ? SettingsForm4.customZoneId
                            : -2;
                    if (Board.mapId != fallbackLevel) {
                        onCommand(fallbackLevel, fallbackSpellId, -1, -1);
                        return;
                    }
                    // With a custom map, the circuit restarts only once allInSameGroup reports the
                    // whole party visible; otherwise stalledMessage is logged at most every 10
                    // seconds.
                    if (allInSameGroup()) {
                        stage157Done = false;
                        stage158Done = false;
                        stage159Done = false;
                        flag157 = false;
                        flag158 = false;
                        flag159 = false;
                        lastWarnTime = now;
                        onCommand(157, -2, -1, -1);
                        return;
                    } else {
                        if (now - lastWarnTime >= 10000) {
                            GameLoop.log(stalledMessage);
                            lastWarnTime = now;
                        }
                        return;
                    }
                }
                // Without a custom map the bot only idles: it sends a party query each step, and
                // every 30 seconds it logs one line and makes one tryBoardTrain and one
                // unloadIfPending attempt.
                if (Display2.partyMembers.size() > 1) {
                    PacketSender.instance().sendQueryQ();
                }
                if (now - lastActionTime >= 30000) {
                    GameLoop.log(idleMessage);
                    lastActionTime = now;
                    tryBoardTrain();
                    unloadIfPending();
                }
            } else {
                // For 3000 ms after a map switch every step returns here, which keeps the rotation
                // from moving on before anything on the new map is checked.
                if (now - lastSwitchTime < 3000) {
                    return;
                }
                if (hasTrainPresent()) {
                    pickNearestStop();
                    return;
                }
                ActiveEffect t = findBestTarget();
                if (t != null) {
                    walkTo(t);
                    runCombatLoop(-1, -1);
                } else {
                    // With no usable target, the map rotates 157, 158, 159, then back to 157.
                    int next = Board.mapId == 157 ? 158
                            : (Board.mapId == 158 ? 159 : 157);
                    lastSwitchTime = now;
                    onCommand(next, -2, -1, -1);
                }
            }
        }
    }

    /**
     * Stance becomes the routeForLevel map and chosenSpell becomes -2; at level 90 and up, this
     * selects runNormalRoute. Clears the stage flags and arms pendingReset.
     */
    public void startNormalRoute() {
        super.prepareSpells();
        super.stance = routeForLevel();
        isRanged = Board.isRangedMap(routeForLevel());
        super.chosenSpell = -2;
        fixedRoute = false;
        startTime = System.currentTimeMillis();
        stage157Done = false;
        stage158Done = false;
        stage159Done = false;
        flag157 = false;
        flag158 = false;
        flag159 = false;
        if (resetRequested) {
            resetRequested = false;
        }
        requestReset();
    }

    /**
     * Same three-stage circuit as runFixedRoute, but the last stage honours an event window, and
     * once all stages are done it only stays on the circuit maps and runs the 30-second
     * housekeeping.
     */
    private void runNormalRoute() {
        int hour = getCalendarField(11);
        int minute = getCalendarField(12);
        if ((Board.mapId == 157 || Board.mapId == 158 || Board.mapId == 159)) {
            if ((Player.progress == 0)
                    && (stage157Done || stage158Done || stage159Done
                            || flag157 || flag158 || flag159)) {
                stage157Done = false;
                stage158Done = false;
                stage159Done = false;
                flag157 = false;
                flag158 = false;
                flag159 = false;
                // Also points stance back at 157 when a new run starts.
                this.stance = 157;
            }
        }
        if (!stage157Done && !stage158Done && !stage159Done) {
            if (Board.mapId != 157) {
                onCommand(157, -2, -1, -1);
                return;
            }
            if (!hasTrainPresent() && flag157) {
                stage157Done = true;
                GameHelper.sleepQuietly(250);
                return;
            } else if (!flag157 && !hasTrainPresent()) {
                runCombatLoop(199, -1);
                return;
            } else if (hasTrainPresent()) {
                flag157 = true;
                pickNearestStop();
                return;
            }
        } else if (stage157Done && !stage158Done && !stage159Done) {
            if (Board.mapId != 158) {
                onCommand(158, -2, -1, -1);
                return;
            }
            if (!hasTrainPresent() && flag158) {
                stage158Done = true;
                GameHelper.sleepQuietly(250);
                return;
            } else if (!flag158 && !hasTrainPresent()) {
                runCombatLoop(200, -1);
                return;
            } else if (hasTrainPresent()) {
                flag158 = true;
                pickNearestStop();
                return;
            }
        } else if (stage157Done && stage158Done && !stage159Done) {
            if (Board.mapId != 159) {
                onCommand(159, -2, -1, -1);
                return;
            }
            if (flag159 && !hasTrainPresent()) {
                stage159Done = true;
                GameHelper.sleepQuietly(250);
                return;
            } else if (!flag159 && !hasTrainPresent()) {
                // Fights unless the time falls in the window from eventHour:00 to
                // eventHour+1:eventMinute. With eventHour 20 and eventMinute 15, the bot fights at
                // 19:59 and 21:20 but not at 20:30 or 21:10. Inside the window it still fights
                // while Player.progress is below 61; otherwise it does housekeeping every 30
                // seconds.
                if (hour != SettingsForm4.eventHour
                        && (hour != SettingsForm4.eventHour + 1 || minute >= SettingsForm4.eventMinute)) {
                    runCombatLoop(198, -1);
                } else if (Player.progress < 61) {
                    runCombatLoop(198, -1);
                    return;
                } else {
                    long now = System.currentTimeMillis();
                    if (now - lastActionTime >= 30000) {
                        GameLoop.log(retryMessage);
                        lastActionTime = now;
                        tryBoardTrain();
                        unloadIfPending();
                    }
                }
            }
            // Reached after the fight and wait paths above that don't return, so a category-19
            // transition that appeared meanwhile is taken up in the same step.
            if (hasTrainPresent()) {
                flag159 = true;
                pickNearestStop();
                return;
            }
        } else if (stage157Done && stage158Done && stage159Done) {
            // Once done, the bot returns to map 157 if it is elsewhere; otherwise it stays and
            // runs the 30-second housekeeping.
            if ((Board.mapId != 157 && Board.mapId != 158 && Board.mapId != 159)) {
                onCommand(157, -2, -1, -1);
                return;
            }
            long now = System.currentTimeMillis();
            if (now - lastActionTime >= 30000) {
                GameLoop.log(timeoutMessage);
                lastActionTime = now;
                tryBoardTrain();
                unloadIfPending();
            }
        }
    }
}
