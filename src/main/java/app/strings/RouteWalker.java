package app.strings;

public class RouteWalker extends Screen {

    private static final int[] stepTiles;
    private static final int[] stepStates;
    // One list of already handled actors per map id
    private SyncVector[] buckets = new SyncVector[1000];

    static {
        initStrings();

        stepTiles = new int[]{157, 158, 159};
        stepStates = new int[]{199, 200, 198};
    }

    private int phase;
    private int stepIndex;
    private boolean[] found;
    private boolean[] cleared;
    private boolean[] exhausted;
    private int nextState;
    private int retries;
    private long waitStartMs;
    private long lastNoticeMs;
    private long lastLogMs;
    private int lastScreen;
    private int lastPlane;
    private int lastSlot;
    private int lastStep;

    public RouteWalker() {
        found = new boolean[3];
        cleared = new boolean[3];
        exhausted = new boolean[3];
        lastScreen = -1;
        lastPlane = -1;
        lastSlot = -1;
        lastStep = -1;
    }

    // Decodes an obfuscated string; returns "" when the trailing checksum does not match.
    private static String decodeString(byte[] obf) {
        int n = obf.length - 2;
        byte[] dec = new byte[n];
        byte[] key = new byte[]{};
        for (int i = 0; i < n; ++i) {
            dec[i] = (byte) ((obf[i] ^ ((i * 13) & 0xFF)) ^ (key[(i * 7 + 3) & 0x0F] & 0xFF));
            dec[i] = (byte) (dec[i] - (key[i & 0x0F] & 0xFF));
        }
        int sum = 0;
        for (byte b : dec) {
            sum = (sum * 31 + (b & 0xFF)) & 0xFFFF;
        }
        int cs = (obf[n] & 0xFF) << 8 | (obf[n + 1] & 0xFF);
        if (sum != cs) return "";
        try {
            return new String(dec, 0, dec.length, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    private void runCollect() {
        int targetScreen = tileForPhase(nextState);
        if (GameMap.mapId != targetScreen) {
            handleCommand(targetScreen, -2, -1, -1);
            return;
        }
        int forcedSlot = 10 + retries;
        logStatus(GameMap.mapId, GameMap.zoneId, nextState, forcedSlot);
        Actor2 forced = isSlotUsable(nextState, retries);
        if (forced != null) {
            moveToTarget(forced);
            attackLoop(-1, -1);
            return;
        }
        Actor2 canTarget = isCurrentTargetAllowed();
        if (canTarget != null) {
            moveToTarget(canTarget);
            attackLoop(-1, -1);
            return;
        }
        if (!hasPendingTarget()) {
            exhausted[stateIndex(nextState)] = true;
            if (exhausted[0] && exhausted[1] && exhausted[2]) {
                phase = 2;
                resetAfterWait();
                return;
            }
        }
        cycleState();
        handleCommand(tileForPhase(nextState), -2, -1, -1);
    }

    private void markFound() {
        int idx = indexOfTile(GameMap.mapId);
        if (idx >= 0) {
            found[idx] = true;
        }
    }

    private void advanceStep() {
        int targetScreen = stepTiles[stepIndex];
        int targetState = stepStates[stepIndex];
        if (GameMap.mapId != targetScreen) {
            handleCommand(targetScreen, -2, -1, -1);
            return;
        }
        logStatus(targetScreen, GameMap.zoneId, targetState, stepIndex);
        if (found[stepIndex]) {
            cleared[stepIndex] = true;
            if (stepIndex < 2) {
                stepIndex++;
                handleCommand(stepTiles[stepIndex], -2, -1, -1);
            }
            return;
        }
        attackLoop(targetState, -1);
    }

    private boolean hasPendingTarget() {
        boolean pending = false;
        for (int i = 0; i < GameWorld.actors.size(); i++) {
            Actor2 a = (Actor2) GameWorld.actors.elementAt(i);
            if (!isValidTarget(a)) {
                continue;
            }
            if (isDuplicate(a)) {
                continue;
            }
            buckets[GameMap.mapId].addElement(a);
            pending = true;
        }
        return pending;
    }

    private void cycleState() {
        if (nextState == 199) {
            nextState = 200;
        } else if (nextState == 200) {
            nextState = 198;
        } else {
            nextState = 199;
            if (retries == 0) {
                retries = 4;
            }
        }
    }

    private Actor2 isSlotUsable(int plane, int slot) {
        for (int i = 0; i < GameWorld.actors.size(); i++) {
            Actor2 a = (Actor2) GameWorld.actors.elementAt(i);
            if (!isValidTarget(a)) {
                continue;
            }
            if (!a.marked) {
                continue;
            }
            if (a.kind == plane && a.tier == slot) {
                return a;
            }
        }
        return null;
    }

    private Actor2 isCurrentTargetAllowed() {
        Actor2 best = null;
        for (int i = 0; i < GameWorld.actors.size(); i++) {
            Actor2 a = (Actor2) GameWorld.actors.elementAt(i);
            if (!isEligible(a)) {
                continue;
            }
            if (isDuplicate(a)) {
                continue;
            }
            // Prefer the highest tier, then the one closest to the player
            if (best == null
                    || a.tier > best.tier
                    || (a.tier == best.tier && MathUtil.distance(Player.local().x, Player.local().y, a.posX, a.posY)
                    < MathUtil.distance(Player.local().x, Player.local().y, best.posX, best.posY))) {
                best = a;
            }
        }
        return best;
    }

    private static boolean isValidTarget(Actor2 a) {
        if (a == null) {
            return false;
        }
        if (a.hp <= 0) {
            return false;
        }
        if (a.state == 0 || a.state == 1) {
            return false;
        }
        return true;
    }

    private static boolean isEligible(Actor2 a) {
        if (!isValidTarget(a)) {
            return false;
        }
        if (a.marked) {
            return false;
        }
        if (a.kind == 199 || a.kind == 200 || a.kind == 198) {
            return false;
        }
        if ((a.kind == 202 && a.state == 8) || a.kind == 225) {
            return false;
        }
        if (SettingsForm4.isBelowThreshold(a)) {
            return false;
        }
        if (a.tier == 0) {
            return Player.tier0Enabled;
        }
        if (a.tier == 1) {
            return Player.tier1Enabled;
        }
        if (a.tier == 2) {
            return Player.tier2Enabled;
        }
        return false;
    }

    private boolean isDuplicate(Actor2 a) {
        if (a == null) {
            return false;
        }
        if (GameMap.mapId < 0 || GameMap.mapId >= buckets.length) {
            return false;
        }
        SyncVector bucket = buckets[GameMap.mapId];
        for (int i = 0; i < bucket.size(); i++) {
            Actor2 other = (Actor2) bucket.elementAt(i);
            if (other == null) {
                continue;
            }
            if (other.posX == a.posX && other.posY == a.posY && other.kind == a.kind) {
                return true;
            }
        }
        return false;
    }

    private static int stateIndex(int state) {
        if (state == 199) {
            return 0;
        }
        if (state == 200) {
            return 1;
        }
        return 2;
    }

    private static int indexOfTile(int screen) {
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

    private static int tileForPhase(int state) {
        if (state == 199) {
            return 157;
        }
        if (state == 200) {
            return 158;
        }
        return 159;
    }

    private static boolean isTileInSet(int s) {
        if (s == 157) {
            return true;
        }
        if (s == 158) {
            return true;
        }
        if (s == 159) {
            return true;
        }
        return false;
    }

    // Sends a status line, at most every 5 seconds while the values stay the same
    private void logStatus(int screen, int plane, int slot, int step) {
        if (!Screen.isReportingEnabled()) {
            return;
        }
        long now = System.currentTimeMillis();
        if (screen == lastScreen && plane == lastPlane && slot == lastSlot && step == lastStep) {
            if (now - lastLogMs < 5000) {
                return;
            }
        }
        lastScreen = screen;
        lastPlane = plane;
        lastSlot = slot;
        lastStep = step;
        lastLogMs = now;
        String msg = logPrefix + screen + " " + plane + " " + slot + " " + step;
        PacketSender.getInstance().sendChat(msg);
    }

    private long idleStartMs;

    private void moveToStart() {
        targetMap = findPlayerTarget();
        targetZone = getStartLevel();
        targetKnown = GameMap.isKnownMap(targetMap);
        if (GameMap.mapId == targetMap && GameMap.zoneId == targetZone) {
            if (!ArenaTask.allPlayersPresent()) {
                if (System.currentTimeMillis() - lastNoticeMs >= 10000L) {
                    AutoPlayer.log(waitMessage);
                    lastNoticeMs = System.currentTimeMillis();
                }
                return;
            }
            phase = 1;
            targetMap = 157;
            targetZone = -2;
            targetKnown = true;
            handleCommand(157, -2, -1, -1);
        } else {
            handleCommand(targetMap, targetZone, -1, -1);
        }
    }

    @Override
    protected void onTick() {
        if (isPlayerDead(Player.local())) {
            refreshTargets(true);
            return;
        }

        if (!isTileInSet(GameMap.mapId)) {
            if (phase == 2) {
                resetAfterWait();
                return;
            }
            moveToStart();
            return;
        }

        if (idleStartMs == 0) {
            idleStartMs = System.currentTimeMillis();
        }
        if (System.currentTimeMillis() - idleStartMs < 15000L) {
            if (System.currentTimeMillis() - lastNoticeMs >= 10000L) {
                AutoPlayer.log(idleMessage);
                lastNoticeMs = System.currentTimeMillis();
            }
            return;
        }

        phase = 1;

        if (ArenaTask.hasGuard()) {
            ArenaTask.selectTarget();
            markFound();
            return;
        }
        if (!allDone()) {
            advanceStep();
            return;
        }
        if (SettingsForm3.musicOn) {
            runCollect();
            return;
        }
        phase = 2;
        resetAfterWait();
    }

    private boolean allDone() {
        if (cleared[0] && cleared[1] && cleared[2]) {
            return true;
        }
        return false;
    }

    private void resetAfterWait() {
        if (waitStartMs == 0) {
            waitStartMs = System.currentTimeMillis();
        }
        if (System.currentTimeMillis() - waitStartMs < 30000L) {
            return;
        }
        ArenaTask.trySendScheduled();
        ArenaTask.releaseScheduled();
        waitStartMs = System.currentTimeMillis();
    }

    private static String idleMessage;
    private static String waitMessage;
    private static String logPrefix;

    @Override
    public String toString() {
        return description;
    }

    private static String description;

    private static void initStrings() {
        idleMessage = decodeString(new byte[]{});
        waitMessage = decodeString(new byte[]{});
        logPrefix = decodeString(new byte[]{});
        description = decodeString(new byte[]{});
    }

    private static int findPlayerTarget() {
        if (SettingsForm3.maxHeight > 0) {
            return SettingsForm3.maxHeight;
        }
        return 72;
    }

    private static int getStartLevel() {
        if (SettingsForm3.minHeight > 0) {
            return SettingsForm3.minHeight;
        }
        return 22;
    }

    public void reset() {
        super.resetAndSync();
        phase = 0;
        stepIndex = 0;
        nextState = 199;
        retries = 0;
        waitStartMs = 0;
        lastNoticeMs = 0;
        lastLogMs = 0;
        idleStartMs = 0;
        lastScreen = -1;
        lastPlane = -1;
        lastSlot = -1;
        lastStep = -1;
        targetMap = findPlayerTarget();
        targetZone = getStartLevel();
        targetKnown = GameMap.isKnownMap(targetMap);
        for (int i = 0; i < buckets.length; i++) {
            buckets[i] = new SyncVector();
        }
        for (int i = 0; i < 3; i++) {
            found[i] = false;
            cleared[i] = false;
            exhausted[i] = false;
        }
        ArenaTask.fresh = SettingsForm3.musicOn;
        ArenaTask.paused = false;
        ArenaTask.phase1Done = false;
        ArenaTask.phase2Done = false;
        ArenaTask.phase3Done = false;
        ArenaTask.phase4Done = false;
        ArenaTask.phase5Done = false;
        ArenaTask.phase6Done = false;
        if (ArenaTask.resetFlag) {
            ArenaTask.resetFlag = false;
        }
    }
}
