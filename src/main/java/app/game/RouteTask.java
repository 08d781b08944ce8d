/*
 * Combat-bot action that drives a staged route over maps 157, 158 and 159. Off those maps it
 * travels to a configured start map and zone, and enters 157 once RouteController reports the
 * group together. On a route map it waits 15 s, gives priority to a present train, then runs the
 * three stages in order, fighting on each until a train has marked that map's slot. If
 * SettingsForm4.notifyEnabled is set, it next cycles a search over flags 199, 200 and 198 for
 * unhandled targets. Finishing sets phase 2, after which RouteController is retried every 30 s.
 * The per-map caches hold vectors only after reset fills them.
 */
package app.game;

public class RouteTask extends CombatBot {
    // Decoded strings
    private static String waitMessage;
    private static String notifyMessage;
    private static String logPrefix;
    private static String label;

    /**
     * Parallel arrays: stage i travels to stateCodes[i] and fights with nextStates[i], so stage 0
     * pairs map 157 with flag 199.
     */
    private static final int[] stateCodes = {157, 158, 159};
    private static final int[] nextStates = {199, 200, 198};

    /**
     * Uses SettingsForm4.spawnInterval when positive, else 72; the result becomes the start map id
     * held in stance.
     */
    private static int findNextTarget() {
        if (SettingsForm4.spawnInterval > 0) {
            return SettingsForm4.spawnInterval;
        }
        return 72;
    }

    /**
     * Uses SettingsForm4.spawnDelay when positive, else 22; the result becomes the start zone held
     * in chosenSpell and is compared with GameState4.zoneId.
     */
    private static int defaultStartY() {
        if (SettingsForm4.spawnDelay > 0) {
            return SettingsForm4.spawnDelay;
        }
        return 22;
    }

    /**
     * Zero until the first pass on a route map. Only reset clears it, so the 15 s wait happens
     * once per reset, not after every map change.
     */
    private long waitStart;
    /**
     * One timestamp throttles both waitMessage and notifyMessage to one log per 10 s.
     */
    private long notifyTime;

    // ==================== Training Sequence Fields ====================
    private int phase;      // 0=start, 1=running, 2=finished
    private int index;      // 0,1,2 → stages 1,2,3

    // Targets already handled, indexed by map id
    private SyncVector[] cache = new SyncVector[1000];
    /**
     * Start of the current 30 s retry window in checkStuckTimeout; zero means not started.
     */
    private long stuckSince;
    /**
     * slotFound[i] is set when a train is seen on stage map i, stepDone[i] once stage i has
     * consumed that mark, and slotSeen[i] when the search finds nothing new for flag index i.
     */
    private boolean[] slotFound;
    private boolean[] stepDone;
    private boolean[] slotSeen;

    @Override
    protected void doAction() {
        // Dead: reset
        if (isDead(Player.local())) {
            resetCombat(true);
            return;
        }

        // Not on a route map: travel there, or idle once finished
        if (!isRouteState(GameState4.mapId)) {
            // Once finished, the task stays off route maps and only retries boarding; before that,
            // it heads to the start point.
            if (phase == 2) checkStuckTimeout();
            else syncPosition();
            return;
        }

        // Wait 15s after arriving
        if (waitStart == 0) {
            waitStart = System.currentTimeMillis();
        }
        // For the first 15000 ms it returns without acting, logging at most once per 10 s.
        if (System.currentTimeMillis() - waitStart < 15000) {
            if (System.currentTimeMillis() - notifyTime >= 10000) {
                GameLoop.log(waitMessage);
                notifyTime = System.currentTimeMillis();
            }
            return;
        }

        // 15s elapsed
        phase = 1;

        // A train takes precedence over stages and search: the nearest stop is picked and the
        // current map's slot is marked.
        if (RouteController.hasTrainPresent()) {
            RouteController.pickNearestStop();
            markSlotDone();
            return;
        }

        // Stage sequence (157 → 158 → 159)
        if (!allStepsDone()) {
            stepSequence();
            return;
        }

        // All stages done → finish, unless scanning nearby targets is enabled
        if (!SettingsForm4.notifyEnabled) {
            phase = 2;
            checkStuckTimeout();
            return;
        }

        runSearch();
    }

    // ==================== Training: Marking Slots ====================

    private boolean allStepsDone() {
        return stepDone[0] && stepDone[1] && stepDone[2];
    }

    /** Map current map to slot index and mark as done. */
    private void markSlotDone() {
        // slotIndexFor returns -1 off maps 157–159, in which case nothing is marked.
        int slotIdx = slotIndexFor(GameState4.mapId);
        if (slotIdx >= 0) slotFound[slotIdx] = true;
    }

    // ==================== Search ====================

    /** Sequential staged sequence: 157 → 158 → 159. */
    private void stepSequence() {
        int targetState = stateCodes[index];
        int targetFlag  = nextStates[index];

        // If the player is not on this stage's map, it issues onCommand toward it and retries on a
        // later pass.
        if (GameState4.mapId != targetState) {
            onCommand(targetState, -2, -1, -1);
            return;
        }

        logState(targetState, GameState4.zoneId, targetFlag, index);

        // A stage advances only after a train has marked its map. At index 2 the index stays put,
        // and the next pass sees allStepsDone as true because stages 0 and 1 were finished
        // earlier.
        if (slotFound[index]) {
            stepDone[index] = true;
            if (index < stateCodes.length - 1) {
                index++;
                onCommand(stateCodes[index], -2, -1, -1);
            }
            return;
        }

        runCombatLoop(targetFlag, -1);
    }

    /** 199 → 200 → 198, tier 0 → 4, repeat. */
    private void runSearch() {
        // Maps the search flag to a route map: 199 gives 157, 200 gives 158, and anything else
        // gives 159.
        int targetLocation = stateToTile(currentState);

        if (GameState4.mapId != targetLocation) {
            onCommand(targetLocation, -2, -1, -1);
            return;
        }

        // The step value 10 + tier (10 or 14) keeps search log entries apart from stage entries
        // 0–2.
        logState(GameState4.mapId, GameState4.zoneId, currentState, 10 + tier);

        ActiveEffect target;
        // A flagged target matching the current flag and tier comes first; otherwise the best
        // eligible target not yet cached is chosen.
        if ((target = isFlagBlocked(currentState, tier)) != null) {
            walkTo(target);
            runCombatLoop(-1, -1);
            return;
        }

        ActiveEffect fall;
        if ((fall = isFollowingTarget()) != null) {
            walkTo(fall);
            runCombatLoop(-1, -1);
            return;
        }
        // hasUnvisitedTarget also adds every new valid target to this map's cache. A flag counts
        // as exhausted only when none were new, and all three exhausted flags finish the run.
        if (!hasUnvisitedTarget()) {
            slotSeen[stateIndex(currentState)] = true;
            if (slotSeen[0] && slotSeen[1] && slotSeen[2]) { phase = 2; checkStuckTimeout(); return; }
        }

        // Advances to the next flag and travels to its map, so each search pass covers one flag.
        cycleState();
        int flag = stateToTile(currentState);
        onCommand(flag, -2, -1, -1);
    }

    private boolean hasUnvisitedTarget() {
        boolean found = false;
        for (int i = 0; i < Display2.targets.size(); i++) {
            ActiveEffect t = (ActiveEffect) Display2.targets.elementAt(i);
            if (isValidTarget(t) && !isAlreadyQueued(t)) {
                // Indexed by the current map id, so this map's vector must exist; reset creates
                // all 1000.
                cache[GameState4.mapId].addElement(t);
                found = true;
            }
        }
        return found;
    }

    // ==================== Helpers ====================

    private void checkStuckTimeout() {
        // The first call starts the clock. Every 30000 ms after that, it tries boarding and
        // unloading, then restarts the window.
        if (stuckSince == 0) stuckSince = System.currentTimeMillis();
        if (System.currentTimeMillis() - stuckSince >= 30000L) {
            RouteController.tryBoardTrain();
            RouteController.unloadIfPending();
            stuckSince = System.currentTimeMillis();
        }
    }

    private void syncPosition() {
        // The inherited stance, chosenSpell and isRanged fields hold the start map, the start zone
        // and that map's ranged flag.
        stance = findNextTarget();
        chosenSpell = defaultStartY();
        isRanged = GameState4.isRangedMap(stance);

        if (GameState4.mapId != stance || GameState4.zoneId != chosenSpell) {
            onCommand(stance, chosenSpell, -1, -1);
        } else if (RouteController.allInSameGroup()) {
            phase = 1;
            stance = 157;
            chosenSpell = -2;
            isRanged = true;
            onCommand(157, -2, -1, -1);
        } else if (System.currentTimeMillis() - notifyTime >= 10000L) {
            GameLoop.log(notifyMessage);
            notifyTime = System.currentTimeMillis();
        }
    }

    // ==================== Helpers ====================

    private static boolean isRouteState(int flag) {
        return (flag == 157 || flag == 158 || flag == 159);
    }

    private static boolean isValidTarget(ActiveEffect t) {
        // Excludes null entries, targets with hp 0 or less, and kinds 0 and 1.
        return t != null && t.hp > 0 && t.kind != 0 && t.kind != 1;
    }

    /**
     * Adds further filters for the search fallback: no flagged targets, no route-flag templates
     * 199/200/198, no template 202 of kind 8, no template 225, and nothing rejected by
     * SettingsForm5. Tiers 0–2 follow the Player.attackTier toggles, and any other tier is
     * rejected.
     */
    private static boolean isEligible(ActiveEffect t) {
        if (!isValidTarget(t)) return false;
        if (t.flagged) return false;
        if (t.templateId == 199 || t.templateId == 200 || t.templateId == 198) return false;
        if (t.templateId == 202 && t.kind == 8) return false;
        if (t.templateId == 225) return false;
        // Settings filter
        if (SettingsForm5.shouldSkip(t)) return false;
        if (t.tier == 0) return Player.attackTier0;
        if (t.tier == 1) return Player.attackTier1;
        if (t.tier == 2) return Player.attackTier2;
        return false;
    }

    private boolean isAlreadyQueued(ActiveEffect t) {
        // A null target or an out-of-range map id counts as not queued.
        if (t == null || GameState4.mapId < 0 || GameState4.mapId >= cache.length) return false;
        SyncVector sv = cache[GameState4.mapId];
        for (int i = 0; i < sv.size(); i++) {
            ActiveEffect e = (ActiveEffect) sv.elementAt(i);
            // Two entries count as the same target when they share position and templateId; object
            // identity is not compared.
            if (e != null && e.x == t.x && e.y == t.y && e.templateId == t.templateId)
                return true;
        }
        return false;
    }

    private ActiveEffect isFollowingTarget() {
        ActiveEffect nearest = null;
        for (int i = 0; i < Display2.targets.size(); i++) {
            ActiveEffect t = (ActiveEffect) Display2.targets.elementAt(i);
            if (isEligible(t) && !isAlreadyQueued(t)) {
                // The highest tier wins, and ties go to the shorter MathUtil.distance from the
                // player. For example, tier 1 at distance 9 beats tier 0 at distance 2.
                if (nearest == null || t.tier > nearest.tier
                        || t.tier == nearest.tier && MathUtil.distance(Player.local().tileX, Player.local().tileY, t.x, t.y) < MathUtil.distance(Player.local().tileX, Player.local().tileY, nearest.x, nearest.y)) {
                    nearest = t;
                }
            }
        }
        return nearest;
    }

    /** Finds a valid flagged target with the given template id and tier. */
    private ActiveEffect isFlagBlocked(int flag, int tier) {
        for (int i = 0; i < Display2.targets.size(); i++) {
            ActiveEffect t = (ActiveEffect) Display2.targets.elementAt(i);
            // Returns the first match in Display2.targets order, not the nearest.
            if (isValidTarget(t) && t.flagged && t.templateId == flag && t.tier == tier)
                return t;
        }
        return null;
    }

    private static int stateToTile(int flag) {
        if (flag == 199) return 157;
        if (flag == 200) return 158;
        return 159;
    }

    /**
     * Index into slotSeen; any flag other than 199 and 200 shares slot 2 with 198.
     */
    private static int stateIndex(int flag) {
        if (flag == 199) return 0;
        if (flag == 200) return 1;
        return 2;
    }

    private void cycleState() {
        if (currentState == 199) {
            currentState = 200;
        } else if (currentState == 200) {
            currentState = 198;
        } else {
            currentState = 199;
            // From then on, isFlagBlocked looks for tier-4 flagged targets, and the logs show step
            // 14.
            if (tier == 0) tier = 4;
        }
    }

    /**
     * Only the three route maps have slots; every other map returns -1.
     */
    private static int slotIndexFor(int flag) {
        if (flag == 157) return 0;
        if (flag == 158) return 1;
        if (flag == 159) return 2;
        return -1;
    }

    /**
     * Suppresses a log whose four values all match the previous one within 5000 ms; a changed
     * value or an older entry is sent with logPrefix.
     */
    private void logState(int flag, int dir, int s, int i) {
        if (!CombatBot.isLogEnabled()) return;
        long now = System.currentTimeMillis();
        if (flag == lastState && dir == lastFlag && s == lastSlot && i == lastStep
                && now - lastLogTime < 5000) return;
        lastState = flag;
        lastFlag = dir;
        lastSlot = s;
        lastStep = i;
        lastLogTime = now;
        PacketSender.instance().sendStringB(new StringBuilder(logPrefix).append(flag).append(" ").append(dir).append(" ").append(s).append(" ").append(i).toString());
    }

    // State deduplication (logging)
    private int lastState = -1;
    private int lastFlag = -1;
    private int lastSlot = -1;
    private int lastStep = -1;
    private long lastLogTime;

    // Current route flag, cycles 199 → 200 → 198 → 199
    private int currentState;

    // Search tier; set to 4 after the first full cycle
    private int tier;

    /**
     * Allocates only the three flag arrays; cache vectors, state, tier and timers come from reset.
     */
    public RouteTask() {
        slotFound = new boolean[3];
        stepDone = new boolean[3];
        slotSeen = new boolean[3];
        lastState = -1;
        lastFlag = -1;
        lastSlot = -1;
        lastStep = -1;
    }

    static {
        initStrings();
    }
    private static void initStrings() {
        waitMessage = decodeString(new byte[]{});
        notifyMessage = decodeString(new byte[]{});
        logPrefix = decodeString(new byte[]{});
        label = decodeString(new byte[]{});
    }

    /**
     * Inverts the keyed byte transform, checks the 16-bit c*31 + b checksum against the big-endian
     * trailer, and returns an empty string on a mismatch or a decoding failure.
     */
    private static String decodeString(byte[] data) {
        int m = data.length - 2;
        byte[] r = new byte[m];
        byte[] k = {};
        for (int j = 0; j < m; j++) {
            r[j] = (byte)(((data[j] & 0xFF) ^ (j * 13 & 0xFF) ^ (k[j * 7 + 3 & 0xF] & 0xFF)) - (k[j & 0xF] & 0xFF) & 0xFF);
        }
        int c = 0;
        for (int j = 0; j < m; j++) {
            c = c * 31 + (r[j] & 0xFF) & 0xFFFF;
        }
        int stored = (data[m] & 0xFF) << 8 | (data[m + 1] & 0xFF);
        if (c != stored) {
            return "";
        }
        try {
            return new String(r, 0, m, "UTF-8");
        } catch (Exception e) {
        }
        return "";
    }

    /**
     * Returns the label decoded once in the static initializer.
     */
    public String toString() {
        return label;
    }

    /**
     * Restores every per-run field and the start target, refills the per-map caches and clears the
     * shared RouteController stage flags. fixedRoute copies SettingsForm4.notifyEnabled, the same
     * setting that enables the search phase.
     */
    public void reset() {
        super.prepareSpells();
        phase = 0;
        index = 0;
        // The search starts at flag 199 (map 157) with tier 0.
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

        // Initialize target and spell
        stance = findNextTarget();
        chosenSpell = defaultStartY();
        isRanged = GameState4.isRangedMap(stance);

        // Fresh empty vectors discard targets cached in earlier runs.
        for (int j = 0; j < cache.length; j++) cache[j] = new SyncVector();
        for (int j = 0; j < 3; j++) { slotFound[j] = false; stepDone[j] = false; slotSeen[j] = false; }

        RouteController.fixedRoute = SettingsForm4.notifyEnabled;
        RouteController.alertActive = false;
        RouteController.stage157Done = false;
        RouteController.stage158Done = false;
        RouteController.stage159Done = false;
        RouteController.flag157 = false;
        RouteController.flag158 = false;
        RouteController.flag159 = false;

        if (RouteController.resetRequested) {
            RouteController.resetRequested = false;
        }
    }
}
