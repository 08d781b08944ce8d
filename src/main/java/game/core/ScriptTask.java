/*
 * Drives one character through a fixed event route, one pass per update call. Off the route maps
 * it walks to the gathering spot and, once RouteScheduler reports the party complete, heads for
 * map 157. On the route maps it first waits 15 s, then lets a special monster take precedence,
 * then works the stages, then optionally searches. phase, index and the three per-stage flag
 * arrays carry progress between passes, and cache records, per map, which combatants have been
 * counted. restart must run before the first pass, since it creates the per-map lists that the
 * search reads and appends to.
 */
package game.core;

/**
 * The event route over maps 157, 158 and 159: it waits at the gathering spot (SettingsForm4
 * scaleWidth/scaleHeight, else 72/22) until the party is together, clears the three stages in
 * order (199 on 157, 200 on 158, 198 on 159), then, when SettingsForm4.autoSave is on, keeps
 * searching the three maps for the remaining monsters tier by tier.
 */
public class ScriptTask extends AutoPlayer {
    private static String waitMessage;
    private static String notifyMessage;
    private static String logPrefix;
    private static String label;

    /**
     * Parallel arrays: stage i is cleared by performAction with stageTargets[i] while standing on
     * stageMaps[i], and mapForTarget and stateIndex encode the same pairing for the search.
     */
    private static final int[] stageMaps = {157, 158, 159};
    private static final int[] stageTargets = {199, 200, 198};

    /**
     * A positive setting overrides the default, while zero or a negative value falls back to 72;
     * startZone below does the same with 22.
     */
    private static int startMap() {
        if (SettingsForm4.scaleWidth > 0) {
            return SettingsForm4.scaleWidth;
        }
        return 72;
    }

    private static int startZone() {
        if (SettingsForm4.scaleHeight > 0) {
            return SettingsForm4.scaleHeight;
        }
        return 22;
    }

    /**
     * waitStart is the time of the first pass on a route map and starts the 15 s wait, and
     * notifyTime limits both waiting messages to one every 10 s.
     */
    private long waitStart;
    private long notifyTime;
    // 0 = start, 1 = running, 2 = finished
    private int phase;
    // index of the current stage: 0, 1, 2 for maps 157, 158, 159
    private int index;
    // targets already handled, indexed by map id
    private SyncVector[] cache = new SyncVector[1000];
    /**
     * Start of the current 30 s period in checkStuckTimeout; 0 means the period has not started.
     */
    private long stuckSince;
    /**
     * Per-stage flags indexed like stageMaps: slotFound is set when a special monster was engaged
     * on that map, stepDone when stepSequence has seen slotFound and moved on, and slotSeen when
     * the search found nothing new there.
     */
    private boolean[] slotFound;
    private boolean[] stepDone;
    private boolean[] slotSeen;

    // last logged state, so the same state is not sent twice within 5 s
    private int lastState = -1;
    private int lastFlag = -1;
    private int lastSlot = -1;
    private int lastStep = -1;
    private long lastLogTime;

    // current search target, cycles 199 -> 200 -> 198 -> 199
    private int currentState;
    // search tier; set to 4 after the first full cycle
    private int tier;

    static {
        // Runs once per class load, so every instance shares the same four messages.
        initStrings();
    }

    public ScriptTask() {
        // Three entries, one per stage map; restart clears them again.
        slotFound = new boolean[3];
        stepDone = new boolean[3];
        slotSeen = new boolean[3];
        lastState = -1;
        lastFlag = -1;
        lastSlot = -1;
        lastStep = -1;
    }

    private static void initStrings() {
        waitMessage = decodeString(new byte[0]);
        notifyMessage = decodeString(new byte[0]);
        logPrefix = decodeString(new byte[0]);
        label = decodeString(new byte[0]);
    }

    @Override
    protected void update() {
        // A dead character ends the pass here after the inherited resetState, before any route
        // logic runs.
        if (isDead(Player.getLocal())) {
            resetState(true);
            return;
        }
        // Not on a route map: travel there, or idle once finished
        if (!isRouteMap(Settings2.mapId)) {
            // phase 2 is only set on a route map, so leaving the route after finishing keeps the
            // 30 s trade cycle instead of walking back to the gathering spot.
            if (phase == 2) checkStuckTimeout();
            else syncPosition();
            return;
        }
        // Wait 15 s after arriving
        if (waitStart == 0) {
            // waitStart is zeroed only by restart, so the 15 s wait happens once per run rather
            // than on every arrival at a route map.
            waitStart = System.currentTimeMillis();
        }
        if (System.currentTimeMillis() - waitStart < 15000) {
            // Example: with waitStart at t=0 and notifyTime 0, the message goes out at t=0 and
            // t=10000, and the wait ends at t=15000.
            if (System.currentTimeMillis() - notifyTime >= 10000) {
                AutoBot.log(waitMessage);
                notifyTime = System.currentTimeMillis();
            }
            return;
        }
        phase = 1;
        // A special monster is engaged before any stage work, during the search too, and marks the
        // stage of the current map as found.
        if (RouteScheduler.hasSpecialMonster()) {
            RouteScheduler.engageNearestMob();
            markSlotDone();
            return;
        }
        // Stages go strictly in order, because stepDone is only ever set for index and index only
        // advances at that same point.
        if (!allStepsDone()) {
            stepSequence();
            return;
        }
        // All stages done: finish, unless searching the remaining monsters is enabled
        if (!SettingsForm4.autoSave) {
            phase = 2;
            checkStuckTimeout();
            return;
        }
        runSearch();
    }

    private boolean allStepsDone() {
        return stepDone[0] && stepDone[1] && stepDone[2];
    }

    /**
     * Off the stage maps slotIndexFor returns -1, and nothing is marked.
     */
    private void markSlotDone() {
        int slotIdx = slotIndexFor(Settings2.mapId);
        if (slotIdx >= 0) slotFound[slotIdx] = true;
    }

    /**
     * A stage completes one pass after its special monster was engaged. Example: at index 0 on map
     * 157 with slotFound[0] true, the pass sets stepDone[0], moves index to 1 and travels to 158.
     * At index 2 the last flag is set without travel, which lets allStepsDone pass.
     */
    private void stepSequence() {
        int targetMap = stageMaps[index];
        int targetType = stageTargets[index];
        if (Settings2.mapId != targetMap) {
            handleCommand(targetMap, -2, -1, -1);
            return;
        }
        logState(targetMap, Settings2.zoneId, targetType, index);
        if (slotFound[index]) {
            stepDone[index] = true;
            if (index < stageMaps.length - 1) {
                index++;
                handleCommand(stageMaps[index], -2, -1, -1);
            }
            return;
        }
        performAction(targetType, -1);
    }

    /**
     * Search order per pass: a locked combatant of the current kind and tier, else the best
     * eligible one, else record what is left on this map and move on. A map counts as exhausted
     * only when a pass there records nothing new, and the run finishes once all three maps are.
     */
    private void runSearch() {
        int targetMap = mapForTarget(currentState);
        if (Settings2.mapId != targetMap) {
            handleCommand(targetMap, -2, -1, -1);
            return;
        }
        // step is 10 + tier, so 10 or 14, which keeps it apart from the stage indexes 0 to 2 sent
        // by stepSequence.
        logState(Settings2.mapId, Settings2.zoneId, currentState, 10 + tier);
        Combatant target;
        if ((target = findLockedTarget(currentState, tier)) != null) {
            moveToBlock(target);
            performAction(-1, -1);
            return;
        }
        Combatant nearest;
        if ((nearest = findNearestEligible()) != null) {
            moveToBlock(nearest);
            performAction(-1, -1);
            return;
        }
        // Example: on 157 with two valid combatants not yet recorded, both are added and found is
        // true, so slotSeen[0] stays false and the pass still cycles to 200. The next visit skips
        // those two, and if nothing else is new, slotSeen[0] is set.
        if (!hasUnvisitedTarget()) {
            slotSeen[stateIndex(currentState)] = true;
            if (slotSeen[0] && slotSeen[1] && slotSeen[2]) {
                phase = 2;
                checkStuckTimeout();
                return;
            }
        }
        cycleState();
        handleCommand(mapForTarget(currentState), -2, -1, -1);
    }

    /**
     * Appends every valid, unrecorded combatant of the current map to that map's list and reports
     * whether any was added. Later passes match them by position and type, so findNearestEligible
     * does not return them again until restart.
     */
    private boolean hasUnvisitedTarget() {
        boolean found = false;
        for (int i = 0; i < AbilityTable.combatants.size(); i++) {
            Combatant t = (Combatant) AbilityTable.combatants.elementAt(i);
            if (isValidTarget(t) && !isAlreadyQueued(t)) {
                cache[Settings2.mapId].addElement(t);
                found = true;
            }
        }
        return found;
    }

    /**
     * The first call starts the clock. After that the two trade calls run once per 30 s for as
     * long as calls keep coming, because stuckSince restarts after each run.
     */
    private void checkStuckTimeout() {
        if (stuckSince == 0) stuckSince = System.currentTimeMillis();
        if (System.currentTimeMillis() - stuckSince >= 30000L) {
            RouteScheduler.tryScheduledTrade();
            RouteScheduler.finishTrade();
            stuckSince = System.currentTimeMillis();
        }
    }

    /**
     * lastType, currentSlot and paused are inherited and reset on every pass, so the gathering
     * spot follows the settings while waiting. Once there with the party complete, the target
     * switches to map 157 with the same -2 zone argument used for every route trip.
     */
    private void syncPosition() {
        lastType = startMap();
        currentSlot = startZone();
        paused = Settings2.isSpecialMap(lastType);
        if (Settings2.mapId != lastType || Settings2.zoneId != currentSlot) {
            handleCommand(lastType, currentSlot, -1, -1);
        } else if (RouteScheduler.isPartyComplete()) {
            phase = 1;
            lastType = 157;
            currentSlot = -2;
            paused = true;
            handleCommand(157, -2, -1, -1);
        } else if (System.currentTimeMillis() - notifyTime >= 10000L) {
            AutoBot.log(notifyMessage);
            notifyTime = System.currentTimeMillis();
        }
    }

    private static boolean isRouteMap(int map) {
        return map == 157 || map == 158 || map == 159;
    }

    private static boolean isValidTarget(Combatant t) {
        // Zero health and states 0 and 1 count as unusable. This looser test is the one used for
        // locked targets and for recording.
        return t != null && t.health > 0 && t.state != 0 && t.state != 1;
    }

    /**
     * Stricter than isValidTarget: locked ones, the three stage kinds, kind 225, kind 202 in state
     * 8 and protected combatants are skipped. Rank 0, 1 or 2 is allowed only by its Player switch,
     * and any other rank is refused.
     */
    private static boolean isEligible(Combatant t) {
        if (!isValidTarget(t)) return false;
        if (t.locked) return false;
        if (t.typeId == 199 || t.typeId == 200 || t.typeId == 198) return false;
        if (t.typeId == 202 && t.state == 8) return false;
        if (t.typeId == 225) return false;
        if (OptionsScreen.needsProtection(t)) return false;
        if (t.rank == 0) return Player.allowedZero;
        if (t.rank == 1) return Player.allowedOne;
        if (t.rank == 2) return Player.allowedTwo;
        return false;
    }

    private boolean isAlreadyQueued(Combatant t) {
        // A map id outside the 1000 lists answers false instead of indexing past the array.
        if (t == null || Settings2.mapId < 0 || Settings2.mapId >= cache.length) return false;
        SyncVector handled = cache[Settings2.mapId];
        for (int i = 0; i < handled.size(); i++) {
            Combatant e = (Combatant) handled.elementAt(i);
            if (e != null && e.pixelX == t.pixelX && e.pixelY == t.pixelY && e.typeId == t.typeId)
                return true;
        }
        return false;
    }

    private Combatant findNearestEligible() {
        Combatant nearest = null;
        Player self = Player.getLocal();
        for (int i = 0; i < AbilityTable.combatants.size(); i++) {
            Combatant t = (Combatant) AbilityTable.combatants.elementAt(i);
            if (isEligible(t) && !isAlreadyQueued(t)) {
                // Higher rank wins outright and distance only breaks ties. Example: a rank 1 at
                // 300 px beats a rank 0 at 10 px.
                if (nearest == null || t.rank > nearest.rank
                        || t.rank == nearest.rank && MathUtil.distance(self.posX, self.posY, t.pixelX, t.pixelY) < MathUtil.distance(self.posX, self.posY, nearest.pixelX, nearest.pixelY)) {
                    nearest = t;
                }
            }
        }
        return nearest;
    }

    /** A valid locked target of the given kind and tier. */
    private Combatant findLockedTarget(int typeId, int rank) {
        for (int i = 0; i < AbilityTable.combatants.size(); i++) {
            Combatant t = (Combatant) AbilityTable.combatants.elementAt(i);
            if (isValidTarget(t) && t.locked && t.typeId == typeId && t.rank == rank)
                return t;
        }
        return null;
    }

    /**
     * Any kind other than 199 or 200 maps to 159, which covers 198; stateIndex below treats it the
     * same way with index 2.
     */
    private static int mapForTarget(int typeId) {
        if (typeId == 199) return 157;
        if (typeId == 200) return 158;
        return 159;
    }

    private static int stateIndex(int typeId) {
        if (typeId == 199) return 0;
        if (typeId == 200) return 1;
        return 2;
    }

    /**
     * Example: 199 -> 200 -> 198 -> 199, and on that first return tier goes from 0 to 4, where
     * later cycles leave it. Any unexpected value restarts at 199.
     */
    private void cycleState() {
        if (currentState == 199) {
            currentState = 200;
        } else if (currentState == 200) {
            currentState = 198;
        } else {
            currentState = 199;
            if (tier == 0) tier = 4;
        }
    }

    private static int slotIndexFor(int map) {
        if (map == 157) return 0;
        if (map == 158) return 1;
        if (map == 159) return 2;
        return -1;
    }

    /** Tells the party the current state, when this player leads it. */
    private void logState(int map, int zone, int state, int step) {
        if (!AutoPlayer.isLeaderActive()) return;
        long now = System.currentTimeMillis();
        // lastState, lastFlag, lastSlot and lastStep hold map, zone, state and step. An identical
        // tuple within 5 s is dropped: one sent at t=0 blocks a repeat at t=3000 but not at
        // t=5000, and any changed field sends at once.
        if (map == lastState && zone == lastFlag && state == lastSlot && step == lastStep
                && now - lastLogTime < 5000) return;
        lastState = map;
        lastFlag = zone;
        lastSlot = state;
        lastStep = step;
        lastLogTime = now;
        // The text is logPrefix followed by the four numbers, separated by single spaces.
        ServerPacketSender.getInstance().sendStringB(new StringBuilder(logPrefix).append(map).append(" ").append(zone).append(" ").append(state).append(" ").append(step).toString());
    }

    @Override
    public String toString() {
        return label;
    }

    /**
     * Must run before update. Besides zeroing progress, it builds a fresh handled list for each of
     * the 1000 map ids and clears the shared RouteScheduler step flags, so a new run starts at
     * stage 0 with nothing recorded.
     */
    public void restart() {
        super.beginRound();
        phase = 0;
        index = 0;
        currentState = 199;
        tier = 0;
        waitStart = 0;
        notifyTime = 0;
        lastLogTime = 0;
        stuckSince = 0;
        lastState = -1;
        lastFlag = -1;
        lastSlot = -1;
        lastStep = -1;

        lastType = startMap();
        currentSlot = startZone();
        paused = Settings2.isSpecialMap(lastType);

        for (int j = 0; j < cache.length; j++) cache[j] = new SyncVector();
        for (int j = 0; j < 3; j++) {
            slotFound[j] = false;
            stepDone[j] = false;
            slotSeen[j] = false;
        }

        // useLoopRoute is copied from the search switch at the moment of restart.
        RouteScheduler.useLoopRoute = SettingsForm4.autoSave;
        RouteScheduler.isBusyFlag = false;
        RouteScheduler.stepOneDone = false;
        RouteScheduler.stepTwoDone = false;
        RouteScheduler.stepThreeDone = false;
        RouteScheduler.stepFourDone = false;
        RouteScheduler.stepSixDone = false;
        RouteScheduler.stepFiveDone = false;
        if (RouteScheduler.resetFlag) {
            RouteScheduler.resetFlag = false;
        }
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
