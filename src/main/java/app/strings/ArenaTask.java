/*
 * Drives the local character through screens 157, 158 and 159 in turn: it attacks in each one
 * until a category-19 slot appears, picks up the nearest eligible slot, and marks the section done
 * once that slot is gone. enterScreen sets the static fresh flag so onTick runs the cycling mode
 * in runPhaseA, and startAlt clears it so onTick runs the time-gated mode in runPhaseB. Both modes
 * read and reset the same six static phase flags, so every instance shares one progress state.
 * Hours and minutes come from getCalendarField in the time zone decoded at class load, and they
 * gate the scheduler calls trySendScheduled and releaseScheduled.
 */
package app.strings;

import java.util.Calendar;
import java.util.TimeZone;

// Cycles through screens 157-159, attacks targets and waits for the party
public class ArenaTask extends AutoPlayer2 {
    private long startTime;
    /**
     * Timestamp of the last throttled log; both modes use it so the idle log and the scheduler
     * calls run at most once every 30 seconds.
     */
    private long lastAction;
    /**
     * Decoded by initStrings at class load and passed to TimeZone.getTimeZone in getCalendarField.
     */
    private static String timeZoneId;
    /**
     * Set by requestCheck and consumed on the next tick by handlePendingStep.
     */
    private boolean pendingCheck;

    // Progress flags for the three sections
    public static boolean phase1Done = false;
    public static boolean phase2Done = false;
    public static boolean phase3Done = false;
    /**
     * phase4Done, phase5Done and phase6Done record that a category-19 slot was seen in sections 1,
     * 2 and 3. A section is marked done only once its flag is set and no such slot remains.
     */
    public static boolean phase4Done = false;
    public static boolean phase5Done = false;
    public static boolean phase6Done = false;

    /**
     * Time of the last move to another section in cycling mode; the task waits 3 seconds after
     * each move before acting in a section again.
     */
    private long lastRetry = 0;
    /**
     * True selects runPhaseA in onTick. enterScreen sets it, while startAlt and the static
     * initializer clear it.
     */
    public static boolean fresh = false;

    // Scheduler flags
    public static boolean pendingSchedule = false;
    /**
     * trySendScheduled acts only with pendingSchedule set and pendingRelease clear, and
     * releaseScheduled only in the opposite case, so at most one of them fires per call pair.
     */
    public static boolean pendingRelease = false;
    public static boolean paused = false;

    // Integer approximation of the distance between two points
    public static int distance(int x1, int y1, int x2, int y2) {
        // Integer square root by Newton iteration, stopping once two guesses differ by at most 1.
        // Example (0,0) to (3,4): sq=25, guess 13, then 6+0=6, then 3+2=5; |6-5|<=1 so it returns
        // 5.
        int sq = (x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2);
        // Identical points give sq=0, and the first guess would then be 0, making guess<<1 a
        // division by zero. A negative sum from int overflow also returns 0.
        if (sq <= 0) return 0;
        int guess = (sq + 1) / 2;
        while (true) {
            int prev = guess;
            guess = guess / 2 + sq / (guess << 1);
            if (Math.abs(prev - guess) <= 1) return guess;
        }
    }

    // Picks the nearest eligible slot closer than 115 and sends its id
    public static void selectTarget() {
        // A slot must be strictly closer than 115 and closer than the best found so far to replace
        // it.
        int bestDist = 115;
        Animation best = null;
        Player player = Player.getLocalPlayer();
        for (int idx = 0; idx < GameWorld.slots.size(); idx++) {
            Animation slot = (Animation) GameWorld.slots.elementAt(idx);
            int dist = distance(player.posX, player.posY, slot.targetX, slot.targetY);
            if (bestDist != -1 && dist >= bestDist) continue;
            // removePending runs only for slots that pass the distance test, and its result makes
            // the slot eligible. A kind-1 player buffer also admits item 218 without a pending
            // entry.
            boolean pending = AutoPlayer.removePending(slot.template);
            if (!pending && !(player.buffer.kind == 1 && slot.template.itemId == 218)) continue;
            boolean ok = false;
            // An eligible slot also needs more than two empty slots, or category 19, or autoLoot
            // with hasItemAt true for its item.
            if (AutoPlayer.countEmptySlots2() > 2) ok = true;
            else if (slot.template.category == 19) ok = true;
            else if (slot.template.autoLoot && AutoPlayer.hasItemAt(slot.template.itemId)) ok = true;
            if (!ok) continue;
            bestDist = dist;
            best = slot;
        }
        if (best != null) {
            // Nothing is sent when no slot qualifies.
            PacketSender.getInstance().sendWidth(best.typeId);
        }
    }

    /**
     * Throttles the 10-second party-wait log in cycling mode; set when a run starts and when the
     * party is found complete.
     */
    private long lastCheckTime;
    public static boolean resetFlag = false;

    static {
        // Decodes the message strings before any instance runs; fresh=false makes the time-gated
        // mode the default until enterScreen is called.
        initStrings();
        fresh = false;
    }

    /**
     * Candidates with the urgent flag win outright, nearest first; otherwise the highest tier
     * wins, with distance breaking ties. Example: an urgent candidate at 50 beats a tier-2 one at
     * 10, and without urgent ones a tier-2 at 40 beats a tier-1 at 5.
     */
    private Actor2 findBestTarget() {
        Actor2 best = null;
        Actor2 fallback = null;
        int bestDist = 0;
        int fallbackDist = 0;
        Player player = Player.getLocalPlayer();

        for (int idx = 0; idx < GameWorld.targets.size(); idx++) {
            Actor2 candidate = (Actor2) GameWorld.targets.elementAt(idx);
            if (!isCandidate(candidate)) continue;

            // With no local player every distance is 0, so the first candidate in list order wins
            // each group.
            int dist = player == null ? 0 : MathUtil.distance(player.posX, player.posY, candidate.posX, candidate.posY);

            if (candidate.urgent) {
                if (best == null || dist < bestDist) {
                    best = candidate;
                    bestDist = dist;
                }
                continue;
            }

            if (fallback == null || candidate.tier > fallback.tier
                    || (candidate.tier == fallback.tier && dist < fallbackDist)) {
                fallback = candidate;
                fallbackDist = dist;
            }
        }

        return best != null ? best : fallback;
    }

    /**
     * Rejects null, empty (count<=0), kind 0 or 1, below the Filter threshold, code 202 with kind
     * 8, and code 225. Urgent candidates then skip the tier settings, and tiers above 2 are always
     * rejected.
     */
    private static boolean isCandidate(Actor2 candidate) {
        if (candidate == null || candidate.count <= 0 || candidate.kind == 0 || candidate.kind == 1) {
            return false;
        }
        if (Filter.isBelowThreshold(candidate)) {
            return false;
        }
        if (candidate.code == 202 && candidate.kind == 8) {
            return false;
        }
        if (candidate.code == 225) {
            return false;
        }
        if (candidate.urgent) return true;

        if (candidate.tier == 0) {
            return Player.allowType0;
        }
        if (candidate.tier == 1) {
            return Player.allowType1;
        }
        if (candidate.tier == 2) {
            return Player.allowType2;
        }
        return false;
    }

    @Override
    public String toString() {
        // Below level 30 the level string is empty, leaving just the prefix.
        return new StringBuilder(levelPrefix).append(findAlivePlayer()).toString();
    }

    /**
     * One-shot step: the flag is cleared even when the screen is locked or loading, so the
     * safe-spot move is skipped then rather than retried. It returns true only when it moved, and
     * onTick then ends the tick.
     */
    private boolean handlePendingStep() {
        if (!pendingCheck) {
            return false;
        }

        pendingCheck = false;
        if (GameState.isLocked(GameState.screenId) || GameState.isLoading(GameState.screenId)) {
            return false;
        }

        AutoPlayer2.moveToSafeSpot();
        return true;
    }

    /**
     * Category 19 is the slot type whose arrival ends the attack stage of each section in both
     * modes.
     */
    public static boolean hasGuard() {
        for (int i = 0; i < GameWorld.slots.size(); i++) {
            if (((Animation) GameWorld.slots.elementAt(i)).template.category == 19) {
                return true;
            }
        }
        return false;
    }

    // Check if all party members are present by comparing names
    public static boolean allPlayersPresent() {
        // A party of one or none counts as complete. Members without a player, and the local
        // player, are skipped; the others are matched by name against the visible players.
        if (GameWorld.members.size() <= 1) return true;
        for (int i = 0; i < GameWorld.members.size(); i++) {
            PartyMember member = (PartyMember) GameWorld.members.elementAt(i);
            if (member.player == null || member.player == Player.getLocalPlayer()) continue;
            String playerName = member.player.name;
            boolean found = false;
            for (int k = 0; k < GameWorld.players.size(); k++) {
                if (((Player) GameWorld.players.elementAt(k)).name.equals(playerName)) {
                    found = true;
                    break;
                }
            }
            if (!found) return false; // at least one party member is missing
        }
        return true;
    }

    /**
     * Starts cycling mode. If vibrateOn is set with a positive maxHeight, the target is maxHeight
     * with slot minHeight; otherwise it is screen 157 with slot -2.
     */
    public void enterScreen() {
        super.resetAndSync();
        super.currentTargetId = (SettingsForm3.vibrateOn && SettingsForm3.maxHeight > 0) ? SettingsForm3.maxHeight : 157;
        super.lastSelectedSlot = (SettingsForm3.vibrateOn && SettingsForm3.maxHeight > 0) ? SettingsForm3.minHeight : -2;
        isBlocked = GameState.getScreen(super.currentTargetId);
        fresh = true;
        // Reset all step flags
        phase1Done = false;
        phase2Done = false;
        phase3Done = false;
        phase4Done = false;
        phase5Done = false;
        phase6Done = false;
        lastRetry = 0;
        // Starting the clock now delays the first party-wait log by 10 seconds.
        lastCheckTime = System.currentTimeMillis();
        if (resetFlag) {
            resetFlag = false;
        }
        // Makes the first tick move to the safe spot before anything else.
        requestCheck();
    }

    /**
     * Runs from the static initializer, so the time zone and message strings are set before any
     * call to getCalendarField, toString or the logs.
     */
    private static void initStrings() {
        timeZoneId = decodeStr(new byte[]{});
        msgPhase = decodeStr(new byte[]{});
        msgRetry = decodeStr(new byte[]{});
        msgWait = decodeStr(new byte[]{});
        msgIdle = decodeStr(new byte[]{});
        levelPrefix = decodeStr(new byte[]{});
    }

    /**
     * The last two bytes of data hold a big-endian 16-bit checksum. Each earlier byte is XORed
     * with k*13 and one key byte, then has another key byte subtracted, with key indices masked to
     * 0..15.
     */
    private static String decodeStr(byte[] data) {
        int len = data.length - 2;
        byte[] out = new byte[len];
        byte[] key = {};

        for (int k = 0; k < len; k++) {
            out[k] = (byte)((data[k] & 0xFF ^ (k * 13) & 0xFF ^ key[(k * 7 + 3) & 0x0F] & 0xFF) - (key[k & 0x0F] & 0xFF) & 0xFF);
        }

        int sum = 0;
        for (int m = 0; m < len; m++) {
            // Rolling hash times 31, kept to 16 bits; a mismatch with the trailing bytes returns
            // an empty string.
            sum = (sum * 31 + (out[m] & 0xFF)) & 0xFFFF;
        }
        if (sum != ((data[len] & 0xFF) << 8 | data[len + 1] & 0xFF)) {
            return "";
        }
        try {
            return new String(out, 0, len, "UTF-8");
        } catch (Exception ex) {
            return "";
        }
    }

    /**
     * Maps level brackets to a label: 30-39 gives "35", up through 70-89 gives "75" and 90 or more
     * gives "95". Below 30 it returns an empty string; the brackets match getLevelMapId.
     */
    public static String findAlivePlayer() {
        if (Player.getLocalPlayer().level >= 30 && Player.getLocalPlayer().level <= 39) return "35";
        if (Player.getLocalPlayer().level >= 40 && Player.getLocalPlayer().level <= 49) return "45";
        if (Player.getLocalPlayer().level >= 50 && Player.getLocalPlayer().level <= 59) return "55";
        if (Player.getLocalPlayer().level >= 60 && Player.getLocalPlayer().level <= 69) return "65";
        if (Player.getLocalPlayer().level >= 70 && Player.getLocalPlayer().level <= 89) return "75";
        if (Player.getLocalPlayer().level >= 90) return "95";
        return "";
    }

    public final void requestCheck() {
        pendingCheck = true;
    }

    @Override
    protected void onTick() {
        // Order per tick: a dead player only refreshes targets, then the pending safe-spot step,
        // then the party retreat, then movement or fighting.
        if (isPlayerDead(Player.getLocalPlayer())) {
            refreshTargets(false);
            return;
        }
        if (handlePendingStep()) {
            return;
        }
        // When not waiting for the party, a retreat is sent on every tick while the party has more
        // than one member.
        if (!SettingsForm3.vibrateOn && GameWorld.members.size() > 1) {
            PacketSender.getInstance().sendRetreat();
        }
        // The section phases run only at level 90 or above, the one bracket mapped to 157; lower
        // levels fight on currentTargetId or travel to it.
        if (getLevelMapId() == 157) {
            if (fresh) {
                runPhaseA();
            } else {
                runPhaseB();
            }
        } else if (GameState.screenId == super.currentTargetId) {
            attackLoop(-1, buildFlags(Player.allowType0, Player.allowType1, Player.allowType2));
        } else {
            handleCommand(super.currentTargetId, super.lastSelectedSlot, -1, -1);
        }
    }

    /**
     * Below level 30 it returns -1, which never matches 157.
     */
    public static int getLevelMapId() {
        if (Player.getLocalPlayer().level >= 30 && Player.getLocalPlayer().level <= 39) return 91;
        if (Player.getLocalPlayer().level >= 40 && Player.getLocalPlayer().level <= 49) return 94;
        if (Player.getLocalPlayer().level >= 50 && Player.getLocalPlayer().level <= 59) return 105;
        if (Player.getLocalPlayer().level >= 60 && Player.getLocalPlayer().level <= 69) return 114;
        if (Player.getLocalPlayer().level >= 70 && Player.getLocalPlayer().level <= 89) return 125;
        if (Player.getLocalPlayer().level >= 90) return 157;
        return -1;
    }

    /**
     * Field 11 is Calendar.HOUR_OF_DAY and 12 is Calendar.MINUTE. An ID that TimeZone does not
     * recognise yields GMT.
     */
    public static int getCalendarField(int field) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(TimeZone.getTimeZone(timeZoneId));
        return calendar.get(field);
    }

    // Try auto-scheduling at configured time
    public static void trySendScheduled() {
        // Fires only in minute 1 of the hour after boardWidth; for example, boardWidth 20 means
        // 21:01. Callers run it at most every 30 seconds, which gives up to two chances in that
        // minute.
        int hour = getCalendarField(11);
        int minute = getCalendarField(12);
        if (pendingSchedule && !pendingRelease && hour == SettingsForm3.boardWidth + 1 && minute == 1) {
            SyncVector order = new SyncVector();
            order.addElement(Player.getLocalPlayer());
            // Sends an empty vector and a one-element order holding the local player, with mode 2;
            // clearing pendingSchedule afterwards keeps it from firing again.
            PacketSender.getInstance().sendPlacement(new SyncVector(), order, 2);
            pendingSchedule = false;
            AutoPlayer.popScreen();
        }
    }

    // Auto-release from scheduler
    public static void releaseScheduled() {
        // Pops the screen, waits one second, calls startOrCancel, then clears the flag so the
        // release happens once.
        if (pendingRelease && !pendingSchedule) {
            AutoPlayer.popScreen();
            GameUtil.sleepMs(1000L);
            GameUtil.startOrCancel();
            pendingRelease = false;
        }
    }

    // ===== Cycling mode: cycle through all 3 sections, loop back =====
    private void runPhaseA() {
        // Running out of energy inside a section after any progress clears every flag and restarts
        // from section 1.
        if ((GameState.screenId == 157 || GameState.screenId == 158 || GameState.screenId == 159) && Player.energy == 0
                && (phase1Done || phase2Done || phase3Done || phase4Done || phase5Done || phase6Done)) {
            phase1Done = false;
            phase2Done = false;
            phase3Done = false;
            phase4Done = false;
            phase5Done = false;
            phase6Done = false;
        }

        // Each section follows the same steps: travel there, attack with its code (199, 200 or
        // 198) until a category-19 slot appears, then set its seen flag and pick up a slot. Once
        // that slot is gone, the section is marked done, followed by a 250 ms pause.
        if (!phase1Done && !phase2Done && !phase3Done) {
            // Section 1 (screen 157)
            if (GameState.screenId != 157) {
                handleCommand(157, -2, -1, -1);
            } else if (!hasGuard() && phase4Done) {
                phase1Done = true;
                GameUtil.sleepMs(250);
            } else if (!phase4Done && !hasGuard()) {
                attackLoop(199, -1);
            } else if (hasGuard()) {
                phase4Done = true;
                selectTarget();
            }
        } else if (phase1Done && !phase2Done) {
            // Section 2 (screen 158)
            if (GameState.screenId != 158) {
                handleCommand(158, -2, -1, -1);
            } else if (!hasGuard() && phase5Done) {
                phase2Done = true;
                GameUtil.sleepMs(250);
            } else if (!phase5Done && !hasGuard()) {
                attackLoop(200, -1);
            } else if (hasGuard()) {
                phase5Done = true;
                selectTarget();
            }
        } else if (phase1Done && phase2Done && !phase3Done) {
            // Section 3 (screen 159)
            if (GameState.screenId != 159) {
                handleCommand(159, -2, -1, -1);
            } else if (phase6Done && !hasGuard()) {
                phase3Done = true;
                GameUtil.sleepMs(250);
            } else if (!phase6Done && !hasGuard()) {
                attackLoop(198, -1);
            } else if (hasGuard()) {
                phase6Done = true;
                selectTarget();
            }
        } else if (phase1Done && phase2Done && phase3Done) {
            // All three sections done
            long now = System.currentTimeMillis();

            // Inside a section: at most every 3 seconds take a guard or target, else move on
            if (GameState.screenId == 157 || GameState.screenId == 158 || GameState.screenId == 159) {
                // lastRetry changes only when moving on, so after each move the task waits 3
                // seconds and then acts on every tick until no slot or target remains.
                if (now - lastRetry >= 3000) {
                    if (hasGuard()) {
                        selectTarget();
                    } else {
                        Actor2 target = findBestTarget();
                        if (target != null) {
                            moveToTarget(target);
                            attackLoop(-1, -1);
                        } else {
                            // No targets — move to the next section
                            int nextScreen = (GameState.screenId == 157) ? 158
                                    : (GameState.screenId == 158) ? 159 : 157;
                            lastRetry = now;
                            handleCommand(nextScreen, -2, -1, -1);
                        }
                    }
                }
                return;
            }

            // Outside the sections: wait for the party, or idle and run the scheduler
            if (SettingsForm3.vibrateOn) {
                // Party-wait mode: go to the configured screen, and once all members are present
                // clear every flag and head to 157 to begin a new cycle.
                int mapId = SettingsForm3.maxHeight > 0 ? SettingsForm3.maxHeight : 157;
                int slotVal = SettingsForm3.maxHeight > 0 ? SettingsForm3.minHeight : -2;
                if (GameState.screenId != mapId) {
                    handleCommand(mapId, slotVal, -1, -1);
                } else if (allPlayersPresent()) {
                    phase1Done = false;
                    phase2Done = false;
                    phase3Done = false;
                    phase4Done = false;
                    phase5Done = false;
                    phase6Done = false;
                    lastCheckTime = now;
                    handleCommand(157, -2, -1, -1);
                } else {
                    // While members are missing, the wait message is logged at most every 10
                    // seconds.
                    if (now - lastCheckTime >= 10000) {
                        AutoPlayer.log(msgWait);
                        lastCheckTime = now;
                    }
                }
            } else {
                // Without party waiting, the task stays out of the sections, sending retreats and
                // running the scheduler every 30 seconds.
                if (GameWorld.members.size() > 1) {
                    PacketSender.getInstance().sendRetreat();
                }
                if (now - lastAction >= 30000) {
                    AutoPlayer.log(msgIdle);
                    lastAction = now;
                    trySendScheduled();
                    releaseScheduled();
                }
            }
        }
    }

    /**
     * These message strings and levelPrefix are filled by initStrings at class load.
     */
    private static String msgPhase;
    private static String msgRetry;
    private static String msgWait;
    private static String msgIdle;
    private static String levelPrefix;

    // Start at the level's map in time-gated mode
    public void startAlt() {
        // Starts time-gated mode at the map for the player's level; fresh=false routes onTick to
        // runPhaseB.
        super.resetAndSync();
        super.currentTargetId = getLevelMapId();
        isBlocked = GameState.getScreen(getLevelMapId());
        super.lastSelectedSlot = -2;
        fresh = false;
        startTime = System.currentTimeMillis();
        phase1Done = false;
        phase2Done = false;
        phase3Done = false;
        phase4Done = false;
        phase5Done = false;
        phase6Done = false;
        if (resetFlag) {
            resetFlag = false;
        }
        requestCheck();
    }

    // ===== Time-gated mode: section 3 waits during the configured hours =====
    private void runPhaseB() {
        // Hour and minute are read once per tick, before any branch, and are used only by section
        // 3.
        int hour = getCalendarField(11);
        int minute = getCalendarField(12);
        if ((GameState.screenId == 157 || GameState.screenId == 158 || GameState.screenId == 159) && Player.energy == 0
                && (phase1Done || phase2Done || phase3Done || phase4Done || phase5Done || phase6Done)) {
            phase1Done = false;
            phase2Done = false;
            phase3Done = false;
            phase4Done = false;
            phase5Done = false;
            phase6Done = false;
            // Unlike cycling mode, an energy reset here also points currentTargetId back to 157.
            super.currentTargetId = 157;
        }

        if (!phase1Done && !phase2Done && !phase3Done) {
            if (GameState.screenId != 157) {
                handleCommand(157, -2, -1, -1);
            } else if (!hasGuard() && phase4Done) {
                phase1Done = true;
                GameUtil.sleepMs(250);
            } else if (!phase4Done && !hasGuard()) {
                attackLoop(199, -1);
            } else if (hasGuard()) {
                phase4Done = true;
                selectTarget();
            }
        } else if (phase1Done && !phase2Done && !phase3Done) {
            if (GameState.screenId != 158) {
                handleCommand(158, -2, -1, -1);
            } else if (!hasGuard() && phase5Done) {
                phase2Done = true;
                GameUtil.sleepMs(250);
            } else if (!phase5Done && !hasGuard()) {
                attackLoop(200, -1);
            } else if (hasGuard()) {
                phase5Done = true;
                selectTarget();
            }
        } else if (phase1Done && phase2Done && !phase3Done) {
            if (GameState.screenId != 159) {
                handleCommand(159, -2, -1, -1);
            } else if (phase6Done && !hasGuard()) {
                phase3Done = true;
                GameUtil.sleepMs(250);
            } else {
                if (!phase6Done && !hasGuard()) {
                    // The window runs from boardWidth:00 until boardHeight minutes past the next
                    // hour; for example, 20 and 30 cover 20:00 to 21:29. Inside it the task
                    // attacks only below 61 energy and otherwise idles with the scheduler.
                    if (hour == SettingsForm3.boardWidth || (hour == SettingsForm3.boardWidth + 1 && minute < SettingsForm3.boardHeight)) {
                        if (Player.energy < 61) {
                            attackLoop(198, -1);
                            return;
                        }
                        if (System.currentTimeMillis() - lastAction >= 30000) {
                            AutoPlayer.log(msgPhase);
                            lastAction = System.currentTimeMillis();
                            trySendScheduled();
                            releaseScheduled();
                        }
                    } else {
                        attackLoop(198, -1);
                    }
                }
                // The slot check runs in the same tick after an attack, except when the low-energy
                // branch has already returned.
                if (hasGuard()) {
                    phase6Done = true;
                    selectTarget();
                }
            }
        } else if (phase1Done && phase2Done && phase3Done) {
            // After all three sections, the flags stay set until an energy reset. Meanwhile the
            // task returns to 157 if outside the sections, and otherwise logs and runs the
            // scheduler every 30 seconds.
            if (GameState.screenId != 157 && GameState.screenId != 158 && GameState.screenId != 159) {
                handleCommand(157, -2, -1, -1);
            } else if (System.currentTimeMillis() - lastAction >= 30000) {
                AutoPlayer.log(msgRetry);
                lastAction = System.currentTimeMillis();
                trySendScheduled();
                releaseScheduled();
            }
        }
    }
}
