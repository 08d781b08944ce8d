/*
 * Chooses and runs a farming route from the local player's level, stepped by update().
 * getLevelTargetCell maps level bands to a map id; below 90 the character travels to that map and
 * acts there. At 90 and above it works through maps 157, 158 and 159 using static step flags,
 * which every instance shares. startHubRoute and startLevelRoute pick the loop variant, reset
 * those flags and arm a one-shot position check that the next update consumes before anything
 * else. While idle or waiting, runRouteLoop and runRetreatLoop also drive a clock-based trade
 * through tryScheduledTrade and finishTrade, using a calendar in the timeZoneId zone.
 */
package game.core;

import java.util.Calendar;
import java.util.TimeZone;

public class RouteScheduler extends AutoPlayer {

    /**
     * Set by startLevelRoute to the start time.
     */
    private long lastCheckTime;
    private static String timeZoneId;
    private static String retreatMessage;
    private static String cancelMessage;
    private static String waitMessage;
    private static String idleMessage;
    private static String descriptionPrefix;

    /**
     * One 30 s throttle shared by the idle, retreat and cancel logs and the trade checks that run
     * with them.
     */
    private long lastWarnTime2;
    /**
     * Time of the last map hop in the final loop stage; 0 after startHubRoute, so the first hop is
     * not delayed.
     */
    private long lastAttemptTime = 0L;
    /**
     * Throttles the party-wait log to once per 10 s and is refreshed when a new round of the loop
     * starts.
     */
    private long lastRouteTime;

    /**
     * Armed outside this class; cleared once tryScheduledTrade has sent the assignment.
     */
    public static boolean tradeScheduled;
    public static boolean tradePending;
    /**
     * Chooses runRouteLoop (true, set by startHubRoute) or runRetreatLoop (false, set by
     * startLevelRoute) at level 90 and above.
     */
    public static boolean useLoopRoute = false;
    /**
     * stepOne, stepTwo and stepThree mark maps 157, 158 and 159 as finished, while stepFour,
     * stepSix and stepFive mark that a category-19 monster was seen on those same maps.
     */
    public static boolean stepOneDone;
    public static boolean stepTwoDone;
    public static boolean stepThreeDone;
    public static boolean stepFourDone;
    public static boolean stepSixDone;
    public static boolean stepFiveDone;
    public static boolean isBusyFlag;
    public static boolean resetFlag;

    /**
     * Armed by either start method and cleared by the first handlePendingCheck call.
     */
    private boolean pendingCheck;

    static {
        initStrings();
    }

    // Integer square root of the squared distance, by Newton's iteration.
    public static int approxDistance(int x1, int y1, int x2, int y2) {
        int distSq;
        // A result of 0 or less covers equal points and also a sum that overflowed into negative
        // values.
        if ((distSq = (x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2)) <= 0) return 0;
        int estimate = (distSq + 1) / 2;
        int previous;
        do {
            previous = estimate;
            // Integer Newton step, about (e + d/e)/2: for (0,0) to (3,4), d = 25, and the estimate
            // goes 13, 6, 5, stopping when the change is at most 1.
            estimate = estimate / 2 + distSq / (estimate << 1);
        } while (Math.abs(previous - estimate) > 1);
        return estimate;
    }

    public static void engageNearestMob() {
        // Starting at 115 means only motions nearer than 115 can be picked.
        int bestDist = 115;
        Motion bestSlot = null;
        Player player = Player.getLocal();
        for (int index = 0; index < AbilityTable.motions.size(); index++) {
            Motion slot = (Motion) AbilityTable.motions.elementAt(index);
            int dist = approxDistance(player.posX, player.posY, slot.x, slot.targetY);
            // A motion qualifies if it is a valid target (or type 218 for job 1), and if more than
            // two inventory slots are free, or it is category 19, or it is hidden and the player
            // holds a unit of that type at level.
            if ((bestDist == -1 || dist < bestDist) && (AutoBot.isValidTarget(slot.unitType) || player.jobInfo.jobId == 1 && slot.unitType.typeId == 218) && (AutoBot.countEmptyInventorySlots() > 2 || slot.unitType.category == 19 || slot.unitType.isHidden && AutoBot.hasUnitAtLevel(slot.unitType.typeId))) {
                bestDist = dist;
                bestSlot = slot;
            }
        }
        if (bestSlot != null) {
            ServerPacketSender.getInstance().sendShortF(bestSlot.id);
        }
    }

    public String toString() {
        return new StringBuilder(descriptionPrefix).append(findLastTarget()).toString();
    }

    /**
     * Locked candidates always win, nearest first; otherwise the highest rank wins, with distance
     * breaking ties. A null player makes every distance 0.
     */
    private Combatant findBestTarget2() {
        Combatant priority = null;
        Combatant fallback = null;
        int priorityDist = 0;
        int fallbackDist = 0;
        Player player = Player.getLocal();
        for (int index = 0; index < AbilityTable.combatants.size(); index++) {
            Combatant candidate;
            if (isValidTarget(candidate = (Combatant) AbilityTable.combatants.elementAt(index))) {
                int dist = player == null ? 0 : MathUtil.distance(player.posX, player.posY, candidate.pixelX, candidate.pixelY);
                if (candidate.locked) {
                    if (priority == null || dist < priorityDist) {
                        priority = candidate;
                        priorityDist = dist;
                    }
                } else if (fallback == null || candidate.rank > fallback.rank || candidate.rank == fallback.rank && dist < fallbackDist) {
                    fallback = candidate;
                    fallbackDist = dist;
                }
            }
        }
        if (priority != null) {
            return priority;
        }
        return fallback;
    }

    private static boolean isValidTarget(Combatant target) {
        // Null targets, those with no health, and states 0 and 1 are rejected before any other
        // check.
        if (target != null && target.health > 0 && target.state != 0 && target.state != 1) {
            if (OptionsScreen.needsProtection(target)) {
                return false;
            }
            if (target.typeId == 202 && target.state == 8 || target.typeId == 225) {
                return false;
            }
            // Locked targets skip the rank filter; ranks 0 to 2 follow the player's allow flags,
            // and any other rank is refused.
            if (target.locked) {
                return true;
            }
            if (target.rank == 0) {
                return Player.allowedZero;
            }
            if (target.rank == 1) {
                return Player.allowedOne;
            }
            if (target.rank == 2) {
                return Player.allowedTwo;
            }
            return false;
        } else {
            return false;
        }
    }

    /**
     * Returns true only when the check ran outside a town or safe map, so update() skips the rest
     * of that tick after recovering position.
     */
    private boolean handlePendingCheck() {
        if (!pendingCheck) {
            return false;
        }
        pendingCheck = false;
        if (!Settings2.isTownMap(Settings2.mapId) && !Settings2.isSafeMap(Settings2.mapId)) {
            AutoPlayer.recoverPosition();
            return true;
        }
        return false;
    }

    public static boolean hasSpecialMonster() {
        for (int i = 0; i < AbilityTable.motions.size(); i++) {
            if (((Motion) AbilityTable.motions.elementAt(i)).unitType.category == 19) {
                return true;
            }
        }
        return false;
    }

    public static boolean isPartyComplete() {
        // An empty or one-member party counts as complete.
        if (AbilityTable.partyMembers.size() <= 1) {
            return true;
        }
        for (int index = 0; index < AbilityTable.partyMembers.size(); index++) {
            Peer member;
            // Each other member with a player object must appear by name among the visible
            // players; members without one are skipped.
            if ((member = (Peer) AbilityTable.partyMembers.elementAt(index)).player != null && member.player != Player.getLocal()) {
                String name = member.player.name;
                int found = 0;
                for (int index2 = 0; index2 < AbilityTable.players.size(); index2++) {
                    if (((Player) AbilityTable.players.elementAt(index2)).name.equals(name)) {
                        found = 1;
                        break;
                    }
                }
                if (found == 0) {
                    return false;
                }
            }
        }
        return true;
    }

    public void startHubRoute() {
        super.beginRound();
        // A configured hub map is used only when hints are on and scaleWidth is positive;
        // otherwise 157 with sub-target -2.
        super.lastType = SettingsForm4.hintsOn && SettingsForm4.scaleWidth > 0 ? SettingsForm4.scaleWidth : 157;
        super.currentSlot = SettingsForm4.hintsOn && SettingsForm4.scaleWidth > 0 ? SettingsForm4.scaleHeight : -2;
        paused = Settings2.isSpecialMap(super.lastType);
        useLoopRoute = true;
        stepOneDone = false;
        stepTwoDone = false;
        stepThreeDone = false;
        stepFourDone = false;
        stepSixDone = false;
        stepFiveDone = false;
        lastAttemptTime = 0L;
        lastRouteTime = System.currentTimeMillis();
        if (resetFlag) {
            resetFlag = false;
        }
        // The next update checks position before routing.
        setPendingCheck();
    }

    private static void initStrings() {
        timeZoneId = decryptString(new byte[]{});
        retreatMessage = decryptString(new byte[]{});
        cancelMessage = decryptString(new byte[]{});
        waitMessage = decryptString(new byte[]{});
        idleMessage = decryptString(new byte[]{});
        descriptionPrefix = decryptString(new byte[]{});
    }

    // Decodes an obfuscated string constant; the last two bytes hold a checksum of the plain text.
    private static String decryptString(byte[] data) {
        if (data.length < 2) return "";
        int len = data.length - 2;
        byte[] plain = new byte[len];
        byte[] key = new byte[0];
        if (key.length == 0) return "";
        for (int idx = 0; idx < len; idx++) {
            plain[idx] = (byte) ((data[idx] & 0xFF ^ (idx * 13) & 0xFF ^ key[(idx * 7 + 3) & 15] & 0xFF) - (key[idx & 15] & 0xFF) & 0xFF);
        }
        int checksum = 0;
        for (int k = 0; k < len; k++) {
            checksum = (checksum * 31 + (plain[k] & 0xFF)) & 0xFFFF;
        }
        if (checksum != ((data[len] & 0xFF) << 8 | data[len + 1] & 0xFF)) {
            return "";
        } else {
            try {
                return new String(plain, 0, len, "UTF-8");
            } catch (Exception ex) {
                return "";
            }
        }
    }

    public static String findLastTarget() {
        // Uses the same level bands as getLevelTargetCell, with 70 to 89 sharing one label; below
        // 30 the label is an empty string.
        if (Player.getLocal().level >= 30 && Player.getLocal().level <= 39) {
            return "35";
        } else if (Player.getLocal().level >= 40 && Player.getLocal().level <= 49) {
            return "45";
        } else if (Player.getLocal().level >= 50 && Player.getLocal().level <= 59) {
            return "55";
        } else if (Player.getLocal().level >= 60 && Player.getLocal().level <= 69) {
            return "65";
        } else if (Player.getLocal().level >= 70 && Player.getLocal().level <= 89) {
            return "75";
        } else {
            return Player.getLocal().level >= 90 ? "95" : "";
        }
    }

    public final void setPendingCheck() {
        pendingCheck = true;
    }

    protected void update() {
        if (isDead(Player.getLocal())) {
            resetState(false);
            return;
        }
        if (handlePendingCheck()) {
            return;
        }
        // Without hints, a party larger than one gets this command on every update.
        if (!SettingsForm4.hintsOn && AbilityTable.partyMembers.size() > 1) {
            ServerPacketSender.getInstance().sendEmptyCommandR();
        }
        // Only levels 90 and above map to 157, so only they run the three-map loop.
        if (getLevelTargetCell() == 157) {
            if (useLoopRoute) {
                runRouteLoop();
            } else {
                runRetreatLoop();
            }
        } else if (Settings2.mapId == super.lastType) {
            performAction(-1, buildFlags(Player.allowedZero, Player.allowedOne, Player.allowedTwo));
        } else {
            handleCommand(super.lastType, super.currentSlot, -1, -1);
        }
    }

    /**
     * Level 45, for example, gives map 94; below 30 the result is -1.
     */
    public static int getLevelTargetCell() {
        if (Player.getLocal().level >= 30 && Player.getLocal().level <= 39) {
            return 91;
        } else if (Player.getLocal().level >= 40 && Player.getLocal().level <= 49) {
            return 94;
        } else if (Player.getLocal().level >= 50 && Player.getLocal().level <= 59) {
            return 105;
        } else if (Player.getLocal().level >= 60 && Player.getLocal().level <= 69) {
            return 114;
        } else if (Player.getLocal().level >= 70 && Player.getLocal().level <= 89) {
            return 125;
        } else {
            return Player.getLocal().level >= 90 ? 157 : -1;
        }
    }

    public static int getCalendarField(int field) {
        Calendar instance;
        (instance = Calendar.getInstance()).setTimeZone(TimeZone.getTimeZone(RouteScheduler.timeZoneId));
        return instance.get(field);
    }

    public static void tryScheduledTrade() {
        int hour = getCalendarField(11);
        int minute = getCalendarField(12);
        // Fires in one minute of the day: with rowCount 5, at 06:01. Clearing tradeScheduled stops
        // it from firing again.
        if (tradeScheduled && !tradePending && hour == SettingsForm4.rowCount + 1 && minute == 1) {
            SyncVector list;
            (list = new SyncVector()).addElement(Player.getLocal());
            ServerPacketSender.getInstance().sendItemAssignment(new SyncVector(), list, 2);
            tradeScheduled = false;
            AutoBot.popScreen();
        }
    }

    public static void finishTrade() {
        // Runs only once the scheduled send is done, then clears the pending flag so it finishes a
        // single time.
        if (tradePending && !tradeScheduled) {
            AutoBot.popScreen();
            GameController.sleepMillis(1000L);
            GameController.resumeOrStart();
            tradePending = false;
        }
    }

    private void runRouteLoop() {
        // Running out of stamina inside the three maps clears every flag, so the route starts over
        // from map 157.
        if ((Settings2.mapId == 157 || Settings2.mapId == 158 || Settings2.mapId == 159) && Player.stamina == 0 && (stepOneDone || stepTwoDone || stepThreeDone || stepFourDone || stepSixDone || stepFiveDone)) {
            stepOneDone = false;
            stepTwoDone = false;
            stepThreeDone = false;
            stepFourDone = false;
            stepSixDone = false;
            stepFiveDone = false;
        }
        // On each map, an action runs until a category-19 monster appears; that sets the map's
        // seen flag, and the map counts as finished once no such monster remains.
        if (!stepOneDone && !stepTwoDone && !stepThreeDone) {
            if (Settings2.mapId != 157) {
                handleCommand(157, -2, -1, -1);
            } else if (!hasSpecialMonster() && stepFourDone) {
                stepOneDone = true;
                GameController.sleepMillis(250L);
            } else if (!stepFourDone && !hasSpecialMonster()) {
                performAction(199, -1);
            } else if (hasSpecialMonster()) {
                stepFourDone = true;
                engageNearestMob();
            }
        } else if (stepOneDone && !stepTwoDone) {
            if (Settings2.mapId != 158) {
                handleCommand(158, -2, -1, -1);
            } else if (!hasSpecialMonster() && stepSixDone) {
                stepTwoDone = true;
                GameController.sleepMillis(250L);
            } else if (!stepSixDone && !hasSpecialMonster()) {
                performAction(200, -1);
            } else if (hasSpecialMonster()) {
                stepSixDone = true;
                engageNearestMob();
            }
        } else if (stepOneDone && stepTwoDone && !stepThreeDone) {
            if (Settings2.mapId != 159) {
                handleCommand(159, -2, -1, -1);
            } else if (stepFiveDone && !hasSpecialMonster()) {
                stepThreeDone = true;
                GameController.sleepMillis(250L);
            } else if (!stepFiveDone && !hasSpecialMonster()) {
                performAction(198, -1);
            } else if (hasSpecialMonster()) {
                stepFiveDone = true;
                engageNearestMob();
            }
        } else if (stepOneDone && stepTwoDone && stepThreeDone) {
            long now = System.currentTimeMillis();
            if (Settings2.mapId != 157 && Settings2.mapId != 158 && Settings2.mapId != 159) {
                if (SettingsForm4.hintsOn) {
                    // The configured hub defaults to 157 with sub-target -2 when scaleWidth is not
                    // positive.
                    int targetScreen = SettingsForm4.scaleWidth > 0 ? SettingsForm4.scaleWidth : 157;
                    int targetSub = SettingsForm4.scaleWidth > 0 ? SettingsForm4.scaleHeight : -2;
                    if (Settings2.mapId != targetScreen) {
                        handleCommand(targetScreen, targetSub, -1, -1);
                    } else if (isPartyComplete()) {
                        stepThreeDone = false;
                        stepOneDone = false;
                        stepTwoDone = false;
                        stepFourDone = false;
                        stepSixDone = false;
                        stepFiveDone = false;
                        lastRouteTime = now;
                        handleCommand(157, -2, -1, -1);
                    } else {
                        if (now - lastRouteTime >= 10000L) {
                            AutoBot.log(RouteScheduler.waitMessage);
                            lastRouteTime = now;
                        }
                    }
                } else {
                    if (AbilityTable.partyMembers.size() > 1) {
                        ServerPacketSender.getInstance().sendEmptyCommandR();
                    }
                    if (now - lastWarnTime2 >= 30000L) {
                        AutoBot.log(RouteScheduler.idleMessage);
                        lastWarnTime2 = now;
                        tryScheduledTrade();
                        finishTrade();
                    }
                }
            } else if (now - lastAttemptTime < 3000L) {
                return;
            } else {
                if (hasSpecialMonster()) {
                    engageNearestMob();
                } else {
                    Combatant bestTarget;
                    if ((bestTarget = findBestTarget2()) != null) {
                        moveToBlock(bestTarget);
                        performAction(-1, -1);
                    } else {
                        // Cycles 157, 158, 159 and back to 157 when no target is left.
                        int next = Settings2.mapId == 157 ? 158 : Settings2.mapId == 158 ? 159 : 157;
                        lastAttemptTime = now;
                        handleCommand(next, -2, -1, -1);
                    }
                }
            }
        }
    }

    public void startLevelRoute() {
        super.beginRound();
        super.lastType = getLevelTargetCell();
        paused = Settings2.isSpecialMap(getLevelTargetCell());
        super.currentSlot = -2;
        useLoopRoute = false;
        // Marks when this route was started.
        lastCheckTime = System.currentTimeMillis();
        stepOneDone = false;
        stepTwoDone = false;
        stepThreeDone = false;
        stepFourDone = false;
        stepSixDone = false;
        stepFiveDone = false;
        if (resetFlag) {
            resetFlag = false;
        }
        setPendingCheck();
    }

    private void runRetreatLoop() {
        int hour = getCalendarField(11);
        int minute = getCalendarField(12);
        if ((Settings2.mapId == 157 || Settings2.mapId == 158 || Settings2.mapId == 159) && Player.stamina == 0 && (stepOneDone || stepTwoDone || stepThreeDone || stepFourDone || stepSixDone || stepFiveDone)) {
            stepOneDone = false;
            stepTwoDone = false;
            stepThreeDone = false;
            stepFourDone = false;
            stepSixDone = false;
            stepFiveDone = false;
            // Unlike the hub loop, this also points the base target back to map 157.
            super.lastType = 157;
        }

        if (!stepOneDone && !stepTwoDone && !stepThreeDone) {
            if (Settings2.mapId != 157) {
                handleCommand(157, -2, -1, -1);
            } else if (!hasSpecialMonster() && stepFourDone) {
                stepOneDone = true;
                GameController.sleepMillis(250L);
            } else if (!stepFourDone && !hasSpecialMonster()) {
                performAction(199, -1);
            } else if (hasSpecialMonster()) {
                stepFourDone = true;
                engageNearestMob();
            }
        } else if (stepOneDone && !stepTwoDone && !stepThreeDone) {
            if (Settings2.mapId != 158) {
                handleCommand(158, -2, -1, -1);
            } else if (!hasSpecialMonster() && stepSixDone) {
                stepTwoDone = true;
                GameController.sleepMillis(250L);
            } else if (!stepSixDone && !hasSpecialMonster()) {
                performAction(200, -1);
            } else if (hasSpecialMonster()) {
                stepSixDone = true;
                engageNearestMob();
            }
        } else if (stepOneDone && stepTwoDone && !stepThreeDone) {
            if (Settings2.mapId != 159) {
                handleCommand(159, -2, -1, -1);
                return;
            } else if (stepFiveDone && !hasSpecialMonster()) {
                stepThreeDone = true;
                GameController.sleepMillis(250L);
                return;
            } else if (!stepFiveDone && !hasSpecialMonster()) {
                // Inside the configured time window the last step waits for stamina instead of acting.
                if (hour == SettingsForm4.rowCount || hour == SettingsForm4.rowCount + 1 && minute < SettingsForm4.colCount) {
                    // With rowCount 5 and colCount 30 the window runs from 05:00 to 06:29; inside
                    // it, the action runs only while stamina is below 61, and otherwise the loop
                    // logs and checks trades every 30 s.
                    if (Player.stamina < 61) {
                        performAction(198, -1);
                        return;
                    } else {
                        if (System.currentTimeMillis() - lastWarnTime2 >= 30000L) {
                            AutoBot.log(RouteScheduler.retreatMessage);
                            lastWarnTime2 = System.currentTimeMillis();
                            tryScheduledTrade();
                            finishTrade();
                        }
                    }
                } else {
                    performAction(198, -1);
                }
            }
            // Reached only when the map-159 branch did not return, so a monster appearing during
            // the window or after the action is still noted and engaged.
            if (hasSpecialMonster()) {
                stepFiveDone = true;
                engageNearestMob();
            }
        } else if (stepOneDone && stepTwoDone && stepThreeDone) {
            if (Settings2.mapId != 157 && Settings2.mapId != 158 && Settings2.mapId != 159) {
                handleCommand(157, -2, -1, -1);
            } else if (System.currentTimeMillis() - lastWarnTime2 >= 30000L) {
                AutoBot.log(RouteScheduler.cancelMessage);
                lastWarnTime2 = System.currentTimeMillis();
                tryScheduledTrade();
                finishTrade();
            }
        }
    }
}
