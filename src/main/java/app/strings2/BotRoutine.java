/*
 * Drives an automated routine, one update() call per tick. While the current player passes isAlive
 * it only refreshes buildings. Otherwise it first travels to a configured screen, then waits 15
 * seconds on one of three step screens (157–159). It then visits those screens in order until each
 * is marked done, and afterwards cycles phase codes 199, 200 and 198, queuing units taken from
 * EffectTypes.unitList. phase goes 0, 1, 2; in phase 2 it only restocks every 30 seconds. reset3()
 * must run before update(), because it fills the per-screen buckets that the queue checks
 * dereference.
 */
package app.strings2;

public class BotRoutine
extends BotController {
    /**
     * 0 after reset3, 1 once the step screens are in use, 2 once the routine only calls
     * restockPeriodically.
     */
    private int phase;
    /**
     * Index into stepCodes and stepParams; runStepSequence stops incrementing it at 2.
     */
    private int stepIndex;
    /**
     * Cycles 199, 200, 198 through advancePhase; stepToPosition turns it into a screen and
     * phaseToIndex into a stepBlocked slot.
     */
    private int phaseCode;
    /**
     * Priority passed to findQueuedTarget; it is set to 4 the first time the phase cycle wraps
     * while it is still 0.
     */
    private int subPhase;
    private long restockTime;
    /**
     * Shared by the stall and wait messages, so together they log at most once per 10 seconds.
     */
    private long warnTime;
    private long logTime;
    /**
     * Time of the first update spent on a step screen; the 15-second wait counts from here.
     */
    private long lastActionTime7;
    /**
     * One list per GameState.screen value, holding units already recorded on that screen; it is
     * indexed directly by the screen, so hasPendingTarget needs a screen in 0..999.
     */
    private ItemList[] buckets;
    private boolean[] stepDone;
    private boolean[] stepReady;
    private boolean[] stepBlocked;
    /**
     * lastX, lastAg, lastP and lastQ hold the last values sent by logState, for its 5-second
     * duplicate check.
     */
    private int lastX;
    private int lastAg;
    private int lastP;
    private int lastQ;
    private static final int[] stepCodes;
    private static final int[] stepParams;
    private static String routineName;
    private static String waitMessage;
    private static String stallMessage;
    private static String logPrefix4;

    static {
        BotRoutine.initStrings();
        // The literals are 157, 158 and 159, the step screens; stepParams holds 199, 200 and 198,
        // so stepToPosition(stepParams[i]) == stepCodes[i] for each i.
        stepCodes = new int[]{'\u009d', '\u009e', '\u009f'};
        stepParams = new int[]{'\u00c7', '\u00c8', '\u00c6'};
    }

    public BotRoutine() {
        // The bucket entries stay null until reset3 creates them.
        this.buckets = new ItemList[1000];
        this.stepDone = new boolean[3];
        this.stepReady = new boolean[3];
        this.stepBlocked = new boolean[3];
        this.lastX = -1;
        this.lastAg = -1;
        this.lastP = -1;
        this.lastQ = -1;
    }

    /**
     * Maps phase code 199 to 157 and 200 to 158; any other code, including 198, gives 159.
     */
    private static int stepToPosition(int code) {
        if (code == 199) {
            return 157;
        }
        if (code == 200) {
            return 158;
        }
        return 159;
    }

    /**
     * Inverse of the step screen order; -1 means the screen is not a step screen, and
     * markCurrentDone ignores it.
     */
    private static int stepToIndex(int screen) {
        if (screen == 157) {
            return 0;
        }
        if (screen == 158) {
            return 1;
        }
        if (screen == 159) {
            return 2;
        }
        return -1;
    }

    private static boolean isStepPosition(int screen) {
        if (screen != 157 && screen != 158) {
            if (screen != 159) return false;
        }
        return true;
    }

    private boolean allStepsReady() {
        if (!this.stepReady[0]) return false;
        if (!this.stepReady[1]) return false;
        if (!this.stepReady[2]) return false;
        return true;
    }

    /**
     * Adds every valid unit not yet recorded to the current screen's bucket, so it records as it
     * checks; a second call with no new units returns false.
     */
    private boolean hasPendingTarget() {
        boolean found = false;
        int i = 0;
        while (i < EffectTypes.unitList.size()) {
            Unit unit;
            if (BotRoutine.isValidTarget(unit = (Unit)EffectTypes.unitList.elementAt(i)) && !this.isAlreadyQueued(unit)) {
                this.buckets[GameState.screen].addElement(unit);
                found = true;
            }
            ++i;
        }
        return found;
    }

    /**
     * Re-reads the target screen and argument from OptionsForm on each call. When the player is
     * already there and AutoPlayTask.allPlayersNear fails, it only logs; once all are near, it
     * enters phase 1 and heads for step screen 157 with argument -2.
     */
    private void resolveTarget() {
        this.pendingScreen = BotRoutine.findAnyTarget();
        this.targetIndex = BotRoutine.getTargetY();
        this.fastMode = GameState.matchesScreen(this.pendingScreen);
        if (GameState.screen == this.pendingScreen && GameState.screenArg == this.targetIndex) {
            if (!AutoPlayTask.allPlayersNear()) {
                if (System.currentTimeMillis() - this.warnTime < 10000L) return;
                GameLoop.log(stallMessage);
                this.warnTime = System.currentTimeMillis();
                return;
            }
            this.phase = 1;
            this.pendingScreen = 157;
            this.targetIndex = -2;
            this.fastMode = true;
            this.onCommand(157, -2, -1, -1);
            return;
        }
        this.onCommand(this.pendingScreen, this.targetIndex, -1, -1);
    }

    /**
     * Called after a boss attack; it marks only the step of the screen the player is on.
     */
    private void markCurrentDone() {
        int idx;
        if ((idx = BotRoutine.stepToIndex(GameState.screen)) < 0) return;
        this.stepDone[idx] = true;
    }

    /**
     * Example for stepIndex 0: away from screen 157 it commands a move there. On 157 it logs and
     * calls updateTarget(199, -1) until stepDone[0] is set. Then it marks step 0 ready, moves to
     * index 1 and commands screen 158. At index 2 it marks ready and stays.
     */
    private void runStepSequence() {
        int code = stepCodes[this.stepIndex];
        int param = stepParams[this.stepIndex];
        if (GameState.screen != code) {
            this.onCommand(code, -2, -1, -1);
            return;
        }
        this.logState(code, GameState.screenArg, param, this.stepIndex);
        if (!this.stepDone[this.stepIndex]) {
            this.updateTarget(param, -1);
            return;
        }
        this.stepReady[this.stepIndex] = true;
        if (this.stepIndex >= 2) return;
        ++this.stepIndex;
        this.onCommand(stepCodes[this.stepIndex], -2, -1, -1);
    }

    /**
     * Any code other than 199 or 200 falls into slot 2, matching stepToPosition's default.
     */
    private static int phaseToIndex(int code) {
        if (code == 199) {
            return 0;
        }
        if (code != 200) return 2;
        return 1;
    }

    /**
     * Example: 199 becomes 200, 200 becomes 198, and 198 (or anything else) wraps to 199; only on
     * that wrap can subPhase change from 0 to 4.
     */
    private void advancePhase() {
        if (this.phaseCode == 199) {
            this.phaseCode = 200;
            return;
        }
        if (this.phaseCode == 200) {
            this.phaseCode = 198;
            return;
        }
        this.phaseCode = 199;
        if (this.subPhase != 0) return;
        this.subPhase = 4;
    }

    /**
     * Duplicates are matched by x, y and kind rather than identity, so a fresh Unit object at the
     * same spot counts as queued. An out-of-range screen answers false instead of indexing the
     * array.
     */
    private boolean isAlreadyQueued(Unit unit) {
        int i;
        if (unit == null || GameState.screen < 0 || GameState.screen >= this.buckets.length) {
            return false;
        }
        ItemList bucket = this.buckets[GameState.screen];
        i = 0;
        while (i < bucket.size()) {
            Unit other;
            if ((other = (Unit)bucket.elementAt(i)) != null && other.x == unit.x && other.y == unit.y && other.kind == unit.kind) {
                return true;
            }
            ++i;
        }
        return false;
    }

    /**
     * A unit needs a positive count and a mode other than 0 or 1.
     */
    private static boolean isValidTarget(Unit unit) {
        if (unit == null) return false;
        if (unit.count <= 0) return false;
        if (unit.mode == 0) return false;
        if (unit.mode == 1) return false;
        return true;
    }

    /**
     * Rejects queued units, the phase kinds 199, 200 and 198, kind 225, kind 202 in mode 8, and
     * units SettingsForm6 reports as affected. Priorities 0, 1 and 2 are then allowed only by
     * Player.canA, canB and canC; any other priority is rejected.
     */
    private static boolean isEligibleTarget(Unit unit) {
        if (!BotRoutine.isValidTarget(unit)) return false;
        if (unit.queued) return false;
        if (unit.kind == 199) return false;
        if (unit.kind == 200) return false;
        if (unit.kind == 198) {
            return false;
        }
        if (unit.kind == 202 && unit.mode == 8) {
            return false;
        }
        if (unit.kind == 225) {
            return false;
        }
        if (SettingsForm6.isUnitAffected(unit)) {
            return false;
        }
        if (unit.priority == 0) {
            if (!Player.canA) return false;
            return true;
        }
        if (unit.priority == 1) {
            if (!Player.canB) return false;
            return true;
        }
        if (unit.priority != 2) return false;
        if (!Player.canC) return false;
        return true;
    }

    /**
     * Returns the first matching unit in list order, or null.
     */
    private Unit findQueuedTarget(int kind, int priority) {
        int j = 0;
        while (j < EffectTypes.unitList.size()) {
            Unit match;
            if (BotRoutine.isValidTarget(match = (Unit)EffectTypes.unitList.elementAt(j)) && match.queued && match.kind == kind && match.priority == priority) {
                return match;
            }
            ++j;
        }
        return null;
    }

    // Highest priority first, then the one closest to the current player.
    private Unit findBestTarget() {
        Unit best = null;
        int i = 0;
        while (i < EffectTypes.unitList.size()) {
            Unit candidate;
            // Distances are recomputed on each comparison; a candidate at exactly the same
            // distance as the current best does not replace it, so the earlier unit wins ties.
            if (BotRoutine.isEligibleTarget(candidate = (Unit)EffectTypes.unitList.elementAt(i)) && !this.isAlreadyQueued(candidate) && (best == null || candidate.priority > best.priority || candidate.priority == best.priority && MathUtil.distance(Player.getCurrent().posX, Player.getCurrent().posY, candidate.x, candidate.y) < MathUtil.distance(Player.getCurrent().posX, Player.getCurrent().posY, best.x, best.y))) {
                best = candidate;
            }
            ++i;
        }
        return best;
    }

    // Sends the state unless the same state was already sent within the last 5 seconds.
    private void logState(int screen, int arg, int code, int sub) {
        // Nothing is sent, and the duplicate state is not updated, when
        // BotController.isLeaderPresent fails.
        if (!BotController.isLeaderPresent()) {
            return;
        }
        long now = System.currentTimeMillis();
        if (screen == this.lastX && arg == this.lastAg && code == this.lastP && sub == this.lastQ && now - this.logTime < 5000L) {
            return;
        }
        this.lastX = screen;
        this.lastAg = arg;
        this.lastP = code;
        this.lastQ = sub;
        this.logTime = now;
        // The message is the prefix followed by the four values separated by spaces, for example
        // "157 3 199 0".
        PacketSender.getInstance().sendStringB(new StringBuilder(logPrefix4).append(screen).append(" ").append(arg).append(" ").append(code).append(" ").append(sub).toString());
    }

    /**
     * Tries in order: a queued unit matching the phase code and subPhase, then the best eligible
     * unit, and only then moves on to the next phase screen. The first two branches stay on the
     * current phase.
     */
    private void runPhaseChecks() {
        Unit target;
        int screen = BotRoutine.stepToPosition(this.phaseCode);
        if (GameState.screen != screen) {
            this.onCommand(screen, -2, -1, -1);
            return;
        }
        this.logState(GameState.screen, GameState.screenArg, this.phaseCode, 10 + this.subPhase);
        if ((target = this.findQueuedTarget(this.phaseCode, this.subPhase)) != null) {
            this.queueBuilding(target);
            this.updateTarget(-1, -1);
            return;
        }
        if ((target = this.findBestTarget()) != null) {
            this.queueBuilding(target);
            this.updateTarget(-1, -1);
            return;
        }
        // Only a phase whose scan records no new unit is blocked; after all three slots are
        // blocked the routine drops to phase 2. A scan that recorded units still advances the
        // phase.
        if (!this.hasPendingTarget()) {
            this.stepBlocked[BotRoutine.phaseToIndex(this.phaseCode)] = true;
            if (this.stepBlocked[0] && this.stepBlocked[1] && this.stepBlocked[2]) {
                this.phase = 2;
                this.restockPeriodically();
                return;
            }
        }
        this.advancePhase();
        screen = BotRoutine.stepToPosition(this.phaseCode);
        this.onCommand(screen, -2, -1, -1);
    }

    /**
     * The first call only starts the clock, so the AutoPlayTask calls first fire 30 seconds later
     * and then every 30 seconds.
     */
    private void restockPeriodically() {
        if (this.restockTime == 0L) {
            this.restockTime = System.currentTimeMillis();
        }
        if (System.currentTimeMillis() - this.restockTime < 30000L) return;
        AutoPlayTask.runRoomPhases();
        AutoPlayTask.finishRoomEvent();
        this.restockTime = System.currentTimeMillis();
    }

    @Override
    protected void update() {
        if (BotRoutine.isAlive(Player.getCurrent())) {
            this.refreshBuildings(true);
            return;
        }
        // Off the step screens the routine either keeps restocking (phase 2) or travels toward the
        // target through resolveTarget.
        if (!BotRoutine.isStepPosition(GameState.screen)) {
            if (this.phase == 2) {
                this.restockPeriodically();
                return;
            }
            this.resolveTarget();
            return;
        }
        if (this.lastActionTime7 == 0L) {
            this.lastActionTime7 = System.currentTimeMillis();
        }
        if (System.currentTimeMillis() - this.lastActionTime7 < 15000L) {
            if (System.currentTimeMillis() - this.warnTime < 10000L) return;
            GameLoop.log(waitMessage);
            this.warnTime = System.currentTimeMillis();
            return;
        }
        this.phase = 1;
        // A present boss takes precedence over the step sequence; attacking it is what marks the
        // current step done for runStepSequence.
        if (AutoPlayTask.hasBoss()) {
            AutoPlayTask.attackNearestMonster();
            this.markCurrentDone();
            return;
        }
        if (!this.allStepsReady()) {
            this.runStepSequence();
            return;
        }
        // With OptionsForm.hintOn off, the phase checks are skipped once all steps are ready.
        if (!OptionsForm.hintOn) {
            this.phase = 2;
            this.restockPeriodically();
            return;
        }
        this.runPhaseChecks();
    }

    @Override
    public String toString() {
        return routineName;
    }

    /**
     * Restores the start state of update(): phase 0, stepIndex 0 and phaseCode 199. It also
     * creates a fresh list for each of the 1000 buckets, clears all three step flag arrays and
     * resets the AutoPlayTask flags, with levelStarted copied from OptionsForm.hintOn.
     */
    public void reset3() {
        int i;
        super.reset();
        this.phase = 0;
        this.stepIndex = 0;
        this.phaseCode = 199;
        this.subPhase = 0;
        this.restockTime = 0L;
        this.warnTime = 0L;
        this.logTime = 0L;
        this.lastActionTime7 = 0L;
        this.lastX = -1;
        this.lastAg = -1;
        this.lastP = -1;
        this.lastQ = -1;
        this.pendingScreen = BotRoutine.findAnyTarget();
        this.targetIndex = BotRoutine.getTargetY();
        this.fastMode = GameState.matchesScreen(this.pendingScreen);
        i = 0;
        while (i < this.buckets.length) {
            this.buckets[i] = new ItemList();
            ++i;
        }
        i = 0;
        while (i < 3) {
            this.stepDone[i] = false;
            this.stepReady[i] = false;
            this.stepBlocked[i] = false;
            ++i;
        }
        AutoPlayTask.levelStarted = OptionsForm.hintOn;
        AutoPlayTask.flagX = false;
        AutoPlayTask.phase1Done = false;
        AutoPlayTask.phase2Done = false;
        AutoPlayTask.flagA = false;
        AutoPlayTask.phase4Done = false;
        AutoPlayTask.flagC = false;
        AutoPlayTask.phase6Done = false;
        if (!AutoPlayTask.levelRestart) return;
        AutoPlayTask.levelRestart = false;
    }

    /**
     * Uses OptionsForm.bonusTime when positive, otherwise 22.
     */
    private static int getTargetY() {
        if (OptionsForm.bonusTime > 0) {
            return OptionsForm.bonusTime;
        }
        return 22;
    }

    /**
     * Uses OptionsForm.spawnDelay when positive, otherwise 72.
     */
    private static int findAnyTarget() {
        if (OptionsForm.spawnDelay > 0) {
            return OptionsForm.spawnDelay;
        }
        return 72;
    }

    private static void initStrings() {
        BotRoutine.routineName = BotRoutine.decodeText(new byte[0]);
        BotRoutine.waitMessage = BotRoutine.decodeText(new byte[0]);
        BotRoutine.stallMessage = BotRoutine.decodeText(new byte[0]);
        BotRoutine.logPrefix4 = BotRoutine.decodeText(new byte[0]);
    }

    /**
     * Each output byte comes from the data byte XORed with i*13 and a key byte, minus another key
     * byte, all masked to 8 bits. A 16-bit rolling hash (h*31 + byte) over the result must equal
     * the last two data bytes read big-endian; on a mismatch, or if the UTF-8 conversion fails, it
     * returns an empty string.
     */
    private static String decodeText(byte[] data) {
        int len = data.length - 2;
        byte[] result = new byte[len];
        byte[] k = new byte[0];
        int i = 0;
        while (i < len) {
            result[i] = (byte)((data[i] & 255 ^ i * 13 & 255 ^ k[i * 7 + 3 & 15] & 255) - (k[i & 15] & 255) & 255);
            ++i;
        }
        int h = 0;
        int j = 0;
        while (j < len) {
            h = h * 31 + (result[j] & 255) & 65535;
            ++j;
        }
        if (h != ((data[len] & 255) << 8 | data[len + 1] & 255)) {
            return "";
        }
        try {
            return new String(result, 0, len, "UTF-8");
        }
        catch (Exception e) {
            return "";
        }
    }
}
