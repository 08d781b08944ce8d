/*
 * Runs an automated hunting routine for the current avatar, one step per tick, chosen by the
 * avatar's level and by which start method ran last. tick first handles death and a one-shot reset
 * armed by startFull or startSimple. At level 90 and up it runs a three-stage sequence over maps
 * 157, 158 and 159; below that it fights on the configured map or travels there. Stage progress
 * lives in static Ready/Done flags shared by every instance, so both start methods clear them
 * before a run. Instance timers throttle repeated messages and map hops, and the gift and save
 * helpers act only at a configured hour.
 */
package unnamed;

import java.util.Calendar;
import java.util.TimeZone;

public class HuntTask extends AutoBot {
    /**
     * Time of the last map hop in the final full-cycle stage; hops closer than 3000 ms apart are
     * skipped.
     */
    private long lastWaitTime = 0L;
    /**
     * Makes tick call runHuntPhase when true and runSimpleCycle when false; startFull sets it and
     * startSimple clears it.
     */
    public static boolean fullCycle;
    /**
     * A stage's Done flag is set when a category-19 motion appears on that stage's map. Its Ready
     * flag follows once no such motion remains, and that moves the sequence on to the next map.
     */
    public static boolean phase1Ready;
    public static boolean phase2Ready;
    public static boolean phase3Ready;
    public static boolean phase1Done;
    public static boolean phase2Done;
    public static boolean phase3Done;
    public static boolean resetRequested;
    public static boolean enabled3;
    /**
     * These two flags gate trySendGift and flushPending: each helper acts only while the other
     * flag is false.
     */
    public static boolean pendingGift;
    public static boolean pendingSave;
    private static String pauseMessage;
    private static String resetMessage;
    private static String waitMessage;
    private static String idleMessage;
    private static String levelPrefix;
    private static String timeZoneId;
    /**
     * Start of the current wait at the home map in online mode; the wait message repeats every 10
     * s measured from it.
     */
    private long stageStart;
    /**
     * Last time an idle, pause or reset message was shown; each of those messages repeats at most
     * every 30 s.
     */
    private long lastActionTime10;
    private long startTime;

    /**
     * One-shot flag set by markPending and consumed on the next tick by checkPendingReset.
     */
    private boolean pendingReset;

    static {
        initStrings();
        fullCycle = false;
    }

    /**
     * A target must be non-null, have remaining above 0, have a state other than 0 or 1, and not
     * be claimed by SettingsForm6.shouldAutoUse. Template 225, and template 202 in state 8, are
     * always rejected. Priority targets then pass outright. Others pass only when their quality is
     * 0, 1 or 2 and the matching Avatar.collectTier flag is on; any other quality fails.
     */
    private static boolean isValidTarget(final Target target) {
        if (target == null || target.remaining <= 0 || target.state == 0 || target.state == 1 || SettingsForm6.shouldAutoUse(target)) {
            return false;
        }
        if ((target.templateId == 202 && target.state == 8) || target.templateId == 225) {
            return false;
        }
        if (target.priority) {
            return true;
        }
        if (target.quality == 0) {
            return Avatar.collectTier0;
        }
        if (target.quality == 1) {
            return Avatar.collectTier1;
        }
        return target.quality == 2 && Avatar.collectTier2;
    }

    // Integer approximation of the distance between two points, using an iterative square root.
    public static int distance(final int x1, final int y1, final int x2, final int y2) {
        final int distSq = (x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2);
        // This also catches a sum that wrapped negative through int overflow, and it keeps the
        // first division below from dividing by zero when distSq is 0.
        if (distSq <= 0) {
            return 0;
        }
        // Newton's iteration for the square root, starting from half of distSq rounded up. It
        // stops once consecutive estimates differ by at most 1, so the result is approximate. For
        // a 3-4 offset, distSq is 25: the guesses run 13, 6, 5, and 5 is returned.
        int val = distSq + 1 >> 1;
        int prev;
        do {
            prev = val;
            val = prev / 2 + distSq / (prev << 1);
        } while (Math.abs(prev - val) > 1);
        return val;
    }

    /**
     * Picks the motion whose end point is nearest the avatar, starting from a cap of 115, so
     * motions at 115 or more are never chosen. A motion qualifies if its source is huntable per
     * Logger2.isHuntable, or in profile mode 1 has template 218. It must also meet one of three
     * conditions: more than two slots are empty, the source is category 19, or the source is
     * special and has a unit in zone. Does nothing when no motion qualifies.
     */
    public static void attackClosest() {
        int bestDistance = 115;
        Motion closest = null;
        final Avatar avatar = Avatar.current();
        for (int i = 0; i < GameWorld.motions.size(); ++i) {
            final Motion motion = (Motion) GameWorld.motions.elementAt(i);
            final int distance = distance(avatar.posX, avatar.posY, motion.endX, motion.endY);
            if ((bestDistance == -1 || distance < bestDistance) && (Logger2.isHuntable(motion.sourceType) || (avatar.profile.mode == 1 && motion.sourceType.templateId == 218)) && (Logger2.countEmptySlots2() > 2 || motion.sourceType.category == 19 || (motion.sourceType.special && Logger2.hasUnitInZone(motion.sourceType.templateId)))) {
                bestDistance = distance;
                closest = motion;
            }
        }
        if (closest != null) {
            Client.getInstance().attack(closest.kind);
        }
    }

    /**
     * Gives levelPrefix plus the band label; for a level-47 avatar that is levelPrefix followed by
     * "45".
     */
    @Override
    public String toString() {
        return levelPrefix + pickLastTarget();
    }

    /**
     * Returns the nearest valid priority target if there is one. Otherwise it returns the valid
     * non-priority target with the highest quality, breaking ties by distance. With no avatar
     * every distance is 0, so among equals the first in list order wins. An empty or all-invalid
     * list gives null.
     */
    private Target findTarget() {
        Target target = null;
        Target target2 = null;
        int priorityDistance = 0;
        int otherDistance = 0;
        final Avatar avatar = Avatar.current();
        for (int i = 0; i < GameWorld.targets.size(); ++i) {
            final Target target3 = (Target) GameWorld.targets.elementAt(i);
            if (isValidTarget(target3)) {
                final int dist = (avatar == null) ? 0 : MathUtil.distance(avatar.posX, avatar.posY, target3.posX, target3.posY);
                if (target3.priority) {
                    if (target == null || dist < priorityDistance) {
                        target = target3;
                        priorityDistance = dist;
                    }
                } else if (target2 == null || target3.quality > target2.quality || (target3.quality == target2.quality && dist < otherDistance)) {
                    target2 = target3;
                    otherDistance = dist;
                }
            }
        }
        if (target != null) {
            return target;
        }
        return target2;
    }

    /**
     * Always clears the flag. Returns true, which ends tick for this round, only after calling
     * AutoBot.waitForMove, and that happens only outside special and event maps.
     */
    private boolean checkPendingReset() {
        if (!this.pendingReset) {
            return false;
        }
        this.pendingReset = false;
        if (!MapInfo.isSpecialMap(MapInfo.mapId) && !MapInfo.isEventMap(MapInfo.mapId)) {
            AutoBot.waitForMove();
            return true;
        }
        return false;
    }

    /**
     * Reports whether any motion's source is category 19; the stage logic uses this to set both
     * the Done and the Ready flags.
     */
    public static boolean anyBossPresent() {
        for (int i = 0; i < GameWorld.motions.size(); ++i) {
            if (((Motion) GameWorld.motions.elementAt(i)).sourceType.category == 19) {
                return true;
            }
        }
        return false;
    }

    /**
     * True with at most one session. Otherwise every session avatar other than the current one
     * must have a name that exactly matches an entry in GameWorld.partyMembers. Sessions with no
     * avatar are ignored.
     */
    public static boolean allAllied() {
        if (GameWorld.sessions.size() <= 1) {
            return true;
        }
        for (int i = 0; i < GameWorld.sessions.size(); ++i) {
            final Session session;
            if ((session = (Session) GameWorld.sessions.elementAt(i)).avatar != null) {
                final Avatar other;
                if (session.avatar != Avatar.current()) {
                    final String name = (other = session.avatar).name;
                    boolean found = false;
                    for (int j = 0; j < GameWorld.partyMembers.size(); ++j) {
                        if (((Avatar) GameWorld.partyMembers.elementAt(j)).name.equals(name)) {
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Uses SettingsForm5.boxWidth as the map and boxHeight as the zone when online mode is on and
     * boxWidth is positive; otherwise map 157 with zone -2. It then clears all stage flags and the
     * hop timer, and arms the one-shot reset for the first tick.
     */
    public void startFull() {
        super.sendSkillBar();
        super.preferredMode = (SettingsForm5.onlineEnabled && SettingsForm5.boxWidth > 0) ? SettingsForm5.boxWidth : 157;
        super.selectedId = ((SettingsForm5.onlineEnabled && SettingsForm5.boxWidth > 0) ? SettingsForm5.boxHeight : -2);
        targetMap = MapInfo.lookup(super.preferredMode);
        HuntTask.fullCycle = true;
        phase1Ready = false;
        phase2Ready = false;
        phase3Ready = false;
        phase1Done = false;
        phase2Done = false;
        phase3Done = false;
        lastWaitTime = 0L;
        stageStart = System.currentTimeMillis();
        if (HuntTask.resetRequested) {
            HuntTask.resetRequested = false;
        }
        this.markPending();
    }

    /**
     * Runs once from the static initializer, before fullCycle is assigned, and fills the message
     * and time zone fields.
     */
    private static void initStrings() {
        HuntTask.timeZoneId = decodeString(new byte[]{});
        HuntTask.pauseMessage = decodeString(new byte[]{});
        HuntTask.resetMessage = decodeString(new byte[]{});
        HuntTask.waitMessage = decodeString(new byte[]{});
        HuntTask.idleMessage = decodeString(new byte[]{});
        HuntTask.levelPrefix = decodeString(new byte[]{});
    }

    // Decodes an obfuscated string; returns "" when the trailing checksum does not match.
    private static String decodeString(final byte[] src) {
        // The last two bytes of src are a big-endian 16-bit checksum. Each other byte is XORed
        // with i*13 and with key byte (i*7+3)&15, then reduced by key byte i&15, all masked to 8
        // bits.
        final int length = src.length - 2;
        final byte[] result = new byte[length];
        final byte[] key = {};
        for (int i = 0; i < length; ++i) {
            result[i] = (byte)(((src[i] & 0xFF) ^ (i * 13 & 0xFF) ^ (key[i * 7 + 3 & 0xF] & 0xFF)) - (key[i & 0xF] & 0xFF) & 0xFF);
        }
        int checksum = 0;
        for (int j = 0; j < length; ++j) {
            // A rolling hash modulo 65536 over the decoded bytes. For decoded bytes 65 and 66 it
            // gives 65*31+66 = 2081 = 0x0821, so the trailer would have to be 0x08 0x21.
            checksum = (checksum * 31 + (result[j] & 0xFF) & 0xFFFF);
        }
        if (checksum != (((src[length] & 0xFF) << 8) | (src[length + 1] & 0xFF))) {
            return "";
        }
        try {
            return new String(result, 0, length, "UTF-8");
        }
        catch (Exception ex) {
            return "";
        }
    }

    /**
     * Maps the level to a band label: 30–39 gives "35", and so on up to 60–69 giving "65". The
     * band 70–89 gives "75", 90 and up gives "95", and below 30 gives "".
     */
    public static String pickLastTarget() {
        if (Avatar.current().level >= 30 && Avatar.current().level <= 39) {
            return "35";
        }
        if (Avatar.current().level >= 40 && Avatar.current().level <= 49) {
            return "45";
        }
        if (Avatar.current().level >= 50 && Avatar.current().level <= 59) {
            return "55";
        }
        if (Avatar.current().level >= 60 && Avatar.current().level <= 69) {
            return "65";
        }
        if (Avatar.current().level >= 70 && Avatar.current().level <= 89) {
            return "75";
        }
        if (Avatar.current().level >= 90) {
            return "95";
        }
        return "";
    }

    public final void markPending() {
        this.pendingReset = true;
    }

    /**
     * Runs in this order: a dead avatar clears the queue; then the pending reset may take this
     * tick; then, with online mode off, the avatar leaves any multi-session group. After that,
     * level 90 and up runs the stage cycle, the configured map runs the attack loop, and anywhere
     * else travels toward that map.
     */
    @Override
    protected void tick() {
        if (isDead(Avatar.current())) {
            resetQueue(false);
            return;
        }
        if (this.checkPendingReset()) {
            return;
        }
        if (!SettingsForm5.onlineEnabled && GameWorld.sessions.size() > 1) {
            Client.getInstance().leaveGroup();
        }
        // getLevelPosition returns 157 only for level 90 and up.
        if (getLevelPosition() == 157) {
            if (HuntTask.fullCycle) {
                this.runHuntPhase();
            }
            else {
                this.runSimpleCycle();
            }
        }
        else if (MapInfo.mapId == super.preferredMode) {
            this.runAttackLoop(-1, isNearProtected(Avatar.collectTier0, Avatar.collectTier1, Avatar.collectTier2));
        }
        else {
            handleClick(super.preferredMode, super.selectedId, -1, -1);
        }
    }

    /**
     * Uses the same bands as pickLastTarget but returns map ids: level 30 gives 91, level 75 gives
     * 125, level 90 and up gives 157. Below 30 it returns -1.
     */
    public static int getLevelPosition() {
        if (Avatar.current().level >= 30 && Avatar.current().level <= 39) {
            return 91;
        }
        if (Avatar.current().level >= 40 && Avatar.current().level <= 49) {
            return 94;
        }
        if (Avatar.current().level >= 50 && Avatar.current().level <= 59) {
            return 105;
        }
        if (Avatar.current().level >= 60 && Avatar.current().level <= 69) {
            return 114;
        }
        if (Avatar.current().level >= 70 && Avatar.current().level <= 89) {
            return 125;
        }
        if (Avatar.current().level >= 90) {
            return 157;
        }
        return -1;
    }

    /**
     * Callers pass 11 and 12, which are Calendar.HOUR_OF_DAY and Calendar.MINUTE, read in
     * timeZoneId. An ID that TimeZone does not recognise falls back to GMT.
     */
    public static int getCalendarField(final int field) {
        final Calendar instance;
        (instance = Calendar.getInstance()).setTimeZone(TimeZone.getTimeZone(HuntTask.timeZoneId));
        return instance.get(field);
    }

    /**
     * Fires when pendingGift is set, pendingSave is clear, the hour equals SettingsForm5.minSpeed
     * + 1 and the minute is 1. For example, minSpeed 5 means 06:01. It sends a group update whose
     * second list holds the current avatar, clears pendingGift and pops a screen. Callers run it
     * at most every 30 s, so the one-minute window is checked only a couple of times.
     */
    public static void trySendGift() {
        final int calendarField = getCalendarField(11);
        final int calendarField2 = getCalendarField(12);
        if (HuntTask.pendingGift && !HuntTask.pendingSave && calendarField == SettingsForm5.minSpeed + 1 && calendarField2 == 1) {
            final SyncVector vector;
            (vector = new SyncVector()).addElement(Avatar.current());
            Client.getInstance().sendGroupUpdate(new SyncVector(), vector, 2);
            HuntTask.pendingGift = false;
            Logger2.popScreen();
        }
    }

    /**
     * Pops a screen, waits 1 s, calls startIfReady, and only then clears pendingSave.
     */
    public static void flushPending() {
        if (HuntTask.pendingSave && !HuntTask.pendingGift) {
            Logger2.popScreen();
            BotController.sleepQuietly(1000L);
            BotController.startIfReady();
            HuntTask.pendingSave = false;
        }
    }

    /**
     * Each stage travels to its map (157, then 158, then 159) and runs the attack loop with that
     * stage's code (199, 200, 198) until a category-19 motion appears. The stage then sets Done
     * and attacks the nearest motion. Once Done and no such motion remains, it sets Ready and
     * pauses 250 ms. After all three stages it roams the maps or waits at home.
     */
    private void runHuntPhase() {
        // On a stage map with no remaining time, any progress is discarded so the run starts again
        // from map 157.
        if ((MapInfo.mapId == 157 || MapInfo.mapId == 158 || MapInfo.mapId == 159) && Avatar.remainingTime == 0 && (HuntTask.phase1Ready || HuntTask.phase2Ready || HuntTask.phase3Ready || HuntTask.phase1Done || HuntTask.phase2Done || HuntTask.phase3Done)) {
            HuntTask.phase1Ready = false;
            HuntTask.phase2Ready = false;
            HuntTask.phase3Ready = false;
            HuntTask.phase1Done = false;
            HuntTask.phase2Done = false;
            HuntTask.phase3Done = false;
        }
        if (!HuntTask.phase1Ready && !HuntTask.phase2Ready && !HuntTask.phase3Ready) {
            if (MapInfo.mapId != 157) {
                handleClick(157, -2, -1, -1);
            }
            else if (!anyBossPresent() && HuntTask.phase1Done) {
                HuntTask.phase1Ready = true;
                BotController.sleepQuietly(250L);
            }
            else if (!HuntTask.phase1Done && !anyBossPresent()) {
                this.runAttackLoop(199, -1);
            }
            else if (anyBossPresent()) {
                HuntTask.phase1Done = true;
                attackClosest();
            }
        }
        else if (HuntTask.phase1Ready && !HuntTask.phase2Ready) {
            if (MapInfo.mapId != 158) {
                handleClick(158, -2, -1, -1);
            }
            else if (!anyBossPresent() && HuntTask.phase2Done) {
                HuntTask.phase2Ready = true;
                BotController.sleepQuietly(250L);
            }
            else if (!HuntTask.phase2Done && !anyBossPresent()) {
                this.runAttackLoop(200, -1);
            }
            else if (anyBossPresent()) {
                HuntTask.phase2Done = true;
                attackClosest();
            }
        }
        else if (HuntTask.phase1Ready && HuntTask.phase2Ready && !HuntTask.phase3Ready) {
            if (MapInfo.mapId != 159) {
                handleClick(159, -2, -1, -1);
            }
            else if (HuntTask.phase3Done && !anyBossPresent()) {
                HuntTask.phase3Ready = true;
                BotController.sleepQuietly(250L);
            }
            else if (!HuntTask.phase3Done && !anyBossPresent()) {
                this.runAttackLoop(198, -1);
            }
            else if (anyBossPresent()) {
                HuntTask.phase3Done = true;
                attackClosest();
            }
        }
        else if (HuntTask.phase1Ready && HuntTask.phase2Ready && HuntTask.phase3Ready) {
            // All three stages are ready: off the stage maps the task waits at home; on them it
            // keeps hunting.
            final long currentTimeMillis = System.currentTimeMillis();
            if (MapInfo.mapId != 157 && MapInfo.mapId != 158 && MapInfo.mapId != 159) {
                if (SettingsForm5.onlineEnabled) {
                    final int homeMap = (SettingsForm5.boxWidth > 0) ? SettingsForm5.boxWidth : 157;
                    final int homeZone = (SettingsForm5.boxWidth > 0) ? SettingsForm5.boxHeight : -2;
                    if (MapInfo.mapId == homeMap) {
                        // Once every other session member is in the party, the flags are cleared,
                        // the wait timer restarts and stage 1 begins at map 157. Until then the
                        // wait message repeats every 10 s.
                        if (allAllied()) {
                            HuntTask.phase1Ready = false;
                            HuntTask.phase2Ready = false;
                            HuntTask.phase3Ready = false;
                            HuntTask.phase1Done = false;
                            HuntTask.phase2Done = false;
                            HuntTask.phase3Done = false;
                            this.stageStart = currentTimeMillis;
                            handleClick(157, -2, -1, -1);
                        }
                        else if (currentTimeMillis - this.stageStart >= 10000L) {
                            Logger2.showMessage(HuntTask.waitMessage);
                            this.stageStart = currentTimeMillis;
                        }
                    }
                    else {
                        handleClick(homeMap, homeZone, -1, -1);
                    }
                }
                else {
                    // Offline, the avatar leaves any group. Every 30 s it shows the idle message
                    // and gives the gift and save helpers a chance.
                    if (GameWorld.sessions.size() > 1) {
                        Client.getInstance().leaveGroup();
                    }
                    if (currentTimeMillis - this.lastActionTime10 >= 30000L) {
                        Logger2.showMessage(HuntTask.idleMessage);
                        this.lastActionTime10 = currentTimeMillis;
                        trySendGift();
                        flushPending();
                    }
                }
            }
            else {
                // A hop within the last 3 s skips the whole tick, which gives the new map time to
                // fill.
                if (currentTimeMillis - this.lastWaitTime < 3000L) {
                    return;
                }
                if (anyBossPresent()) {
                    attackClosest();
                    return;
                }
                // With no boss present, a valid target is walked to and attacked first. Only when
                // none exists does the avatar hop 157→158→159→157.
                final Target target = findTarget();
                if (target != null) {
                    tryWalkTo(target);
                    this.runAttackLoop(-1, -1);
                    return;
                }
                int nextMap;
                if (MapInfo.mapId == 157) {
                    nextMap = 158;
                }
                else if (MapInfo.mapId == 158) {
                    nextMap = 159;
                }
                else {
                    nextMap = 157;
                }
                // The timer is set only on a hop, so attacking never delays the next check.
                this.lastWaitTime = currentTimeMillis;
                handleClick(nextMap, -2, -1, -1);
            }
        }
    }

    /**
     * Targets the map for the avatar's level band with zone -2, turns the full cycle off, clears
     * every stage flag, and arms the one-shot reset.
     */
    public void startSimple() {
        super.sendSkillBar();
        super.preferredMode = getLevelPosition();
        targetMap = MapInfo.lookup(getLevelPosition());
        super.selectedId = -2;
        HuntTask.fullCycle = false;
        this.startTime = System.currentTimeMillis();
        phase1Ready = false;
        phase2Ready = false;
        phase3Ready = false;
        phase1Done = false;
        phase2Done = false;
        phase3Done = false;
        if (HuntTask.resetRequested) {
            HuntTask.resetRequested = false;
        }
        this.markPending();
    }

    /**
     * Uses the same three stages as runHuntPhase, but stage 3 holds off attacking during a
     * configured time window. After stage 3 the avatar stays on the stage maps until the
     * remaining-time reset at the top clears the flags.
     */
    private void runSimpleCycle() {
        final int calendarField = getCalendarField(11);
        final int calendarField2 = getCalendarField(12);
        if ((MapInfo.mapId == 157 || MapInfo.mapId == 158 || MapInfo.mapId == 159) && Avatar.remainingTime == 0 && (HuntTask.phase1Ready || HuntTask.phase2Ready || HuntTask.phase3Ready || HuntTask.phase1Done || HuntTask.phase2Done || HuntTask.phase3Done)) {
            HuntTask.phase1Ready = false;
            HuntTask.phase2Ready = false;
            HuntTask.phase3Ready = false;
            HuntTask.phase1Done = false;
            HuntTask.phase2Done = false;
            HuntTask.phase3Done = false;
            // The reset also points preferredMode back at map 157.
            super.preferredMode = 157;
        }
        if (!HuntTask.phase1Ready && !HuntTask.phase2Ready && !HuntTask.phase3Ready) {
            if (MapInfo.mapId != 157) {
                handleClick(157, -2, -1, -1);
            }
            else if (!anyBossPresent() && HuntTask.phase1Done) {
                HuntTask.phase1Ready = true;
                BotController.sleepQuietly(250L);
            }
            else if (!HuntTask.phase1Done && !anyBossPresent()) {
                this.runAttackLoop(199, -1);
            }
            else if (anyBossPresent()) {
                HuntTask.phase1Done = true;
                attackClosest();
            }
        }
        else if (HuntTask.phase1Ready && !HuntTask.phase2Ready && !HuntTask.phase3Ready) {
            if (MapInfo.mapId != 158) {
                handleClick(158, -2, -1, -1);
            }
            else if (!anyBossPresent() && HuntTask.phase2Done) {
                HuntTask.phase2Ready = true;
                BotController.sleepQuietly(250L);
            }
            else if (!HuntTask.phase2Done && !anyBossPresent()) {
                this.runAttackLoop(200, -1);
            }
            else if (anyBossPresent()) {
                HuntTask.phase2Done = true;
                attackClosest();
            }
        }
        else if (HuntTask.phase1Ready && HuntTask.phase2Ready && !HuntTask.phase3Ready) {
            if (MapInfo.mapId != 159) {
                handleClick(159, -2, -1, -1);
                return;
            }
            if (HuntTask.phase3Done && !anyBossPresent()) {
                HuntTask.phase3Ready = true;
                BotController.sleepQuietly(250L);
                return;
            }
            if (!HuntTask.phase3Done && !anyBossPresent()) {
                // The avatar attacks unless the hour equals minSpeed, or the hour equals minSpeed
                // + 1 with the minute below maxSpeed. With minSpeed 20 and maxSpeed 15 it holds
                // from 20:00 through 21:14 and attacks again at 21:15.
                if (calendarField != SettingsForm5.minSpeed && (calendarField != SettingsForm5.minSpeed + 1 || calendarField2 >= SettingsForm5.maxSpeed)) {
                    this.runAttackLoop(198, -1);
                }
                else {
                    // With under 61 left on remainingTime, the hold is skipped and the avatar
                    // attacks anyway.
                    if (Avatar.remainingTime < 61) {
                        this.runAttackLoop(198, -1);
                        return;
                    }
                    if (System.currentTimeMillis() - this.lastActionTime10 >= 30000L) {
                        Logger2.showMessage(HuntTask.pauseMessage);
                        this.lastActionTime10 = System.currentTimeMillis();
                        trySendGift();
                        flushPending();
                    }
                }
            }
            // Nothing returns after the attack loop or the pause, so a category-19 motion that
            // appears meanwhile sets Done in this same tick.
            if (anyBossPresent()) {
                HuntTask.phase3Done = true;
                attackClosest();
            }
        }
        else if (HuntTask.phase1Ready && HuntTask.phase2Ready && HuntTask.phase3Ready) {
            // Off the stage maps the avatar returns to 157. On them it shows the reset message
            // every 30 s and tries the gift and save helpers.
            if (MapInfo.mapId != 157 && MapInfo.mapId != 158 && MapInfo.mapId != 159) {
                handleClick(157, -2, -1, -1);
            }
            else if (System.currentTimeMillis() - this.lastActionTime10 >= 30000L) {
                Logger2.showMessage(HuntTask.resetMessage);
                this.lastActionTime10 = System.currentTimeMillis();
                trySendGift();
                flushPending();
            }
        }
    }
}
