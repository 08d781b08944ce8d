/*
 * Runs a repeating grind cycle as a Screen task: from a town state it requests a target through
 * action 25, travels to the state held in the target's value, fights there until the target's hp
 * reaches its hpLimit, then returns to town and starts over. The static attempts counter is shared
 * between the instance tick and the static parseStatus, which reads it from incoming status lines.
 * The task ends once the counter passes 20. The needsRestart flag routes every tick through
 * waitForRestart until a town state is reached. resetFields and setTargetTask set the base class's
 * nextState, nextSub and stateReached, which handleCommand then acts on.
 */
package game3;

public final class LevelGrindTask extends Screen {
    /**
     * Static so parseStatus can update it without an instance; any value above 20 makes the next
     * runTick close the task.
     */
    private static int attempts;
    private static String label;
    /**
     * While set, runTick does nothing but drive the character back to a town state.
     */
    private boolean needsRestart;
    /**
     * State id that restartRoute travels to; resetFields puts it back to 27.
     */
    private int pendingState = 27;
    private static String statusMarker;
    private static String[] statusMarkers;
    private static String hintKey;
    private static String attemptLogPrefix;
    private static String stageLogPrefix;
    private static String statusMarkerPrefix;
    private static String waitLogPrefix;
    private static String noPotionMsg;
    private static String lowHpMsg;
    private static String doneMsg;
    private static String suffix;
    /**
     * Read again from Player.getByIndex(0) on every tick; null means there is no target yet, which
     * the town branch handles by requesting one.
     */
    private ObjectDef target;

    public static boolean paused3;

    /**
     * Clears the counter and the base state, then forces a return to town before any fighting
     * starts.
     */
    public final void resetTask() {
        attempts = 0;
        super.resetState();
        pendingState = 27;
        target = Player.getByIndex(0);
        needsRestart = true;
        resetFields();
    }

    public final void requestRestart() {
        needsRestart = true;
        resetFields();
    }

    @Override
    public final String toString() {
        return label + attempts + suffix;
    }

    /** Reads the attempt counter from a status line; the first marker ends the task. */
    public static void parseStatus(String line) {
        // An exact match on the first marker sets attempts to 21, one past the limit of 20, so the
        // next tick shows doneMsg and pops the screen; releaseWaitA also wakes a tick blocked in
        // WaitLock.waitA.
        if (line.equals(statusMarkers[0])) {
            attempts = 21;
            WaitLock.releaseWaitA();
            return;
        }
        // The count is the trimmed text between the prefix marker and the next end marker; the end
        // is searched only after the prefix, so a prefix that contains the end marker cannot cut
        // the number short.
        int start = line.indexOf(statusMarkers[1]);
        if (start >= 0) {
            int end = line.indexOf(statusMarkers[2], start + statusMarkers[1].length());
            // With no end marker, or text that does not parse as an integer, attempts stays
            // unchanged.
            if (end < 0) {
                return;
            }
            String number = line.substring(start + statusMarkers[1].length(),
                end).trim();
            try { attempts = Integer.parseInt(number); }
            catch (NumberFormatException ignored) {}
        }
    }

    @Override
    public final void runTick() {
        // Stop once the attempt counter passes 20
        if (attempts > 20) {
            AutoBot.showMessage(doneMsg);
            AutoBot.popScreen();
            return;
        }
        // A dead local player only refreshes the targets (refreshTargets(false)); nothing else
        // runs this tick.
        if (isDead(Player.getLocal())) {
            refreshTargets(false);
            return;
        }
        target = Player.getByIndex(0);

        // While a restart is pending, the tick ends here unless waitForRestart has just reached
        // town.
        if (waitForRestart()) return;

        // A target that has reached its limit away from town starts the trip back; the following
        // ticks go through waitForRestart.
        if (target != null
            && target.hp >= target.hpLimit
            && !GameConstants.isTown(GameConstants.currentState)) {
            needsRestart = true;
            return;
        }

        if (GameConstants.isTown(GameConstants.currentState)) {
            // With no target in town, it requests one with action (25,1,0) and blocks in
            // WaitLock.waitA before reading the target again.
            if (target == null) {
                AutoBot.showMessage(stageLogPrefix + (attempts + 1) + suffix);
                GameState.sendAction(25, 1, 0);
                WaitLock.waitA();
                target = Player.getByIndex(0);
                return;
            }
            if (target.hp >= target.hpLimit) {
                // A full target needs at least one free slot before action (25,1,2); after the 1 s
                // pause, fewer than 6 free slots ends the task.
                if (AutoBot.countEmptySlots2() <= 0) {
                    AutoBot.showMessage(noPotionMsg);
                    return;
                }
                AutoBot.showMessage(attemptLogPrefix + attempts + suffix);
                GameState.sendAction(25, 1, 2);
                GameUtil.sleepMillis(1000);
                if (AutoBot.countEmptySlots2() < 6) {
                    AutoBot.showMessage(lowHpMsg);
                    AutoBot.popScreen();
                    return;
                }
                // Dropping the target and flagging a restart makes the next town tick request a
                // new target.
                target = null;
                needsRestart = true;
                resetFields();
                return;
            }
            // The target is still below its limit, so it sends action (25,1,3) and heads for the
            // target's state.
            AutoBot.showMessage(waitLogPrefix + attempts + suffix);
            GameState.sendAction(25, 1, 3);
            // Wait up to 4 s for the target state, then request it explicitly
            setTargetTask();
            GameConstants.refreshScreen();
            for (int i = 0;
                target != null && i < 40 && GameConstants.currentState != target.value;
                i++) {
                GameUtil.sleepMillis(100);
            }
            // Still not in the target state after the polling, so handleCommand is asked to route
            // there.
            if (target != null && GameConstants.currentState != target.value) {
                handleCommand(target.value, -2, -1, -1);
            }
            return;
        }

        // In the target's state: a full target sends it back to town; otherwise a skill is picked
        // and combat runs with the target's count and 3.
        if (target != null && GameConstants.currentState == target.value) {
            if (target.hp >= target.hpLimit) {
                needsRestart = true;
                resetFields();
                return;
            }
            selectNearestTarget();
            handleCombat(target.count, 3);
            return;
        }

        if (target != null) {
            setTargetTask();
            handleCommand(target.value, -2, -1, -1);
            return;
        }
        // Outside town with no target, it routes to pendingState, which resetFields has just set
        // to 27.
        needsRestart = true;
        restartRoute();
    }

    /** Returns true while a pending restart still has to reach the town state. */
    private boolean waitForRestart() {
        if (!needsRestart) return false;
        // Reaching town clears the flag and returns false, so the same tick goes straight on to
        // the town handling.
        if (GameConstants.isTown(GameConstants.currentState)) {
            needsRestart = false;
            return false;
        }
        // From a menu state it routes out actively; any other state is treated as a transition and
        // waited out for 500 ms.
        if (GameConstants.isMenu(GameConstants.currentState)) {
            restartRoute();
            return true;
        }
        // Mid-transition: sit it out.
        waitForRespawn();
        GameUtil.sleepMillis(500);
        return true;
    }

    private void restartRoute() {
        resetFields();
        handleCommand(pendingState, -2, -1, -1);
    }

    /**
     * Picks the local player's first skill unless the active one is of another
     * kind than 2 or 4.
     */
    private void selectNearestTarget() {
        if (activeAbility != null
            && activeAbility.stage.kind != 2
            && activeAbility.stage.kind != 4) return;
        // The first non-null entry in the local skill list wins and its stage index is sent; an
        // empty or all-null list leaves the selection unchanged.
        Player local = Player.getLocal();
        for (int i = 0; i < local.skills.size(); i++) {
            Cooldown cd = (Cooldown) local.skills.elementAt(i);
            if (cd != null) {
                activeAbility = cd;
                local.selectedSkill = cd;
                PacketSender.getInstance().sendShortValueC(cd.stage.index);
                break;
            }
        }
    }

    private void setTargetTask() {
        if (target != null) {
            nextState = target.value;
            nextSub = -2;
            // stateReached starts true when the character already stands in the target's state.
            stateReached = GameConstants.isOnState(target.value);
        }
    }

    private void resetFields() {
        pendingState = 27;
        nextState = pendingState;
        nextSub = -2;
        stateReached = false;
    }

    @Override
    public final void onSessionStart() {
        target = Player.getByIndex(0);
        // Combat is resumed only when outside menu and town, with a target below its limit; every
        // other case starts with a trip back to town.
        if (GameConstants.isMenu(GameConstants.currentState)
            || GameConstants.isTown(GameConstants.currentState)
            || target == null
            || target.hp >= target.hpLimit) {
            needsRestart = true;
            resetFields();
        } else {
            setTargetTask();
        }
    }

    /** Decodes an obfuscated string; the last two bytes carry a checksum. */
    private static String decodeString(byte[] data) {
        int length = data.length - 2;
        byte[] decoded  = new byte[length];
        byte[] key = new byte[] { };
        for (int i = 0; i < length; i++) {
            int value = 0;
            value = (data[i] & 0xFF) ^ (0xD * i & 0xFF);
            value ^= key[(7 * i + 3) & 0xF] & 0xFF;
            decoded[i] = (byte) ((value - (key[i & 0xF] & 0xFF)) & 0xFF);
        }
        int checksum = 0;
        // A 16-bit rolling hash with multiplier 31 over the decoded bytes must equal the last two
        // input bytes read big-endian: decoded {1, 2} gives 1, then 1*31+2 = 33, matching trailing
        // bytes 0x00 0x21; on a mismatch the result is empty.
        for (int i = 0; i < length; i++) checksum = ((checksum * 31) + (decoded[i] & 0xFF)) & 0xFFFF;
        int expected = ((data[length] & 0xFF) << 8) | (data[length+1] & 0xFF);
        if (checksum != expected) return "";
        try { return new String(decoded, 0, length, "UTF-8"); } catch (Exception e) { return ""; }
    }

    private static void initMessages() {
        // parseStatus relies on this order: index 0 is the end-of-task line, 1 is the count prefix
        // and 2 is the count terminator.
        statusMarkers  = new String[] { hintKey, statusMarkerPrefix, statusMarker };
    }

    static {
        // initMessages copies the decoded strings into statusMarkers, so initStrings must run
        // first.
        initStrings();
        initMessages();
    }

    private static void initStrings() {
        hintKey = decodeString(new byte[] { });
        statusMarkerPrefix = decodeString(new byte[] { });
        statusMarker = decodeString(new byte[] { -18, -91, 13, 19, -63, -57, -50, -86, 55, -40, 121, -25, -70, -127, 78, -39, -21, -127, -7, -35, -4, 88, -98, -7, -23, -32, -96, 71, 74, 75, 18, -106, -50, 10, 95, -120, 4, 0, -2, -67, 3, 88, 4, -4, -24, 97, 72, 127, 11, -17, 111, -88, 36, 107, -113, 5, 78, 75, 58, -17, 42, -17, 105, -107, 122, 82, 5, 11, -127, -66, 73, 107, -20, 119, -17, -44, 93, -128, -69, 117, -32 });
        doneMsg = decodeString(new byte[] { });
        stageLogPrefix = decodeString(new byte[] { });
        suffix = decodeString(new byte[] { });
        noPotionMsg = decodeString(new byte[] { });
        attemptLogPrefix = decodeString(new byte[] { });
        lowHpMsg = decodeString(new byte[] { });
        waitLogPrefix = decodeString(new byte[] { });
        label = decodeString(new byte[] { });
    }
}
