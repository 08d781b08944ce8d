/*
 * Runs a repeated task loop for a combat bot. Each tick, doAction checks the attempt count the
 * server reported, reads the current task entry from the local player's first item slot, and then
 * either works menu entries on the service map or travels to the entry's map and fights there. The
 * pendingStop flag and the movement fields (state, stance, chosenSpell, isRanged) are shared by
 * doAction, onTick and handlePendingStop, while onMessage updates the static attempts counter from
 * server text. An entry counts as complete once its originX reaches its originY, and that sends
 * the bot back toward the service map.
 */
package app.game;

/**
 * Repeated task loop: selects menu entries on the service map, travels
 * to the target's map and fights there, and stops once the attempt
 * count reported by the server exceeds 20.
 */
public final class RespawnTask extends CombatBot {

    /** Map to return to (27 by default). */
    private int state = 27;

    /** Attempt count reported by the server. */
    private static int attempts;

    /** Set when the task should head back to the service map. */
    private boolean pendingStop;

    /** Current task entry. */
    private ItemInfo target;

    /** Keywords for parsing server messages. */
    private static String[] messages;

    /** Exact message that ends all attempts. */
    private static String commandPrefix;

    /** Marker preceding the attempt count in a message. */
    private static String countMarker;

    /** End marker for parsing server messages. */
    private static String endMarker;

    /** Message logged once attempts exceed 20. */
    private static String stopMessage;

    /** Log label for starting a new attempt. */
    private static String startLogPrefix;

    /** Suffix appended to all log labels. */
    private static String logSuffix;

    /** Log label used when the current entry is complete. */
    private static String retryLogPrefix;

    /** Message logged when no free slots remain. */
    private static String noSuppliesMessage;

    /** Message logged when fewer than 6 free slots remain. */
    private static String lowSuppliesMessage;

    static {
        // initStrings must run before initMessages, because initMessages copies commandPrefix,
        // countMarker and endMarker into the messages array; in the other order the array would
        // hold nulls, which onMessage then uses in its indexOf calls.
        initStrings();
        initMessages();
    }

    /** Log label used before heading to the target's map. */
    private static String waitLogPrefix;

    /** Label prefix for the string representation. */
    private static String labelPrefix;

    // -----------------------------------------------------------------------
    // Internal helpers
    // -----------------------------------------------------------------------

    public static boolean enabled;

    /** Reset state and navigate to the return map. */
    private void restart() {
        // resetState first points stance back at map 27 with chosenSpell -2, and then onCommand is
        // asked to travel to state (27), using the same -2 second argument as the other travel
        // calls in this class.
        resetState();
        onCommand(state, -2, -1, -1);
    }

    /** Initialize the messages array after all strings are loaded. */
    private static void initMessages() {
        // onMessage relies on this order: index 0 is compared whole against the text, index 1 is
        // the marker before the count, and index 2 is the marker after it.
        messages = new String[]{
                commandPrefix,
                countMarker,
                endMarker
        };
    }

    /** Point the movement fields at the target's map. */
    private void moveToTarget() {
        // itemHeight is treated as a map ID throughout and compared with Board.mapId. A null
        // target leaves the movement fields as they were.
        if (target != null) {
            stance = target.itemHeight;
            chosenSpell = -2;
            isRanged = Board.isRangedMap(target.itemHeight);
        }
    }

    /** Pick the first skill when none is selected or the current one has type 2 or 4. */
    private void pickNextTarget() {
        // The current skill is replaced only when none is selected or its room type is 2 or 4. The
        // replacement is the first non-null entry in the skill list order, and its skill ID is
        // also sent to the server.
        if (currentTarget == null
                || (currentTarget.room.targetType == 2
                || currentTarget.room.targetType == 4)) {
            Player me = Player.local();
            for (int i = 0; i < me.skills.size(); i++) {
                Effect2 effect = (Effect2) me.skills.elementAt(i);
                if (effect != null) {
                    currentTarget = effect;
                    me.currentSkill = effect;
                    PacketSender.instance().sendShortC(
                            effect.room.skillId);
                    return;
                }
            }
        }
    }

    /** Mark the task to head back and reset state. */
    public final void scheduleStop() {
        // Only sets the flag and the movement fields; the next doAction call then goes through
        // handlePendingStop to walk back.
        pendingStop = true;
        resetState();
    }

    // -----------------------------------------------------------------------
    // Core logic
    // -----------------------------------------------------------------------

    /** Main per-tick action handler. */
    @Override
    public final void doAction() {
        // This check comes before the death check, so a count above 20 ends the task even while
        // the local player is dead.
        if (attempts > 20) {
            GameLoop.log(stopMessage);
            GameLoop.popScreen();
            return;
        }
        if (isDead(Player.local())) {
            resetCombat(false);
            return;
        }
        // The entry is read again every tick, because the server can change slot 0 between ticks.
        target = Player.itemInfoAt(0);
        if (handlePendingStop()) {
            return;
        }
        // A completed entry away from the service map only raises the flag here; on the next tick
        // handlePendingStop takes the bot back.
        if (target != null
                && target.originX >= target.originY
                && !Board.isServiceMap(Board.mapId)) {
            pendingStop = true;
            return;
        }
        if (Board.isServiceMap(Board.mapId)) {
            // The logged number is one ahead of the count, so with attempts at 3 the log shows 4.
            // After the menu selection the thread blocks in waitFlagB; onMessage wakes it through
            // notifyFlagB when the exact end message arrives.
            if (target == null) {
                GameLoop.log(
                        startLogPrefix + (attempts + 1) + logSuffix
                );
                Display2.selectMenu(25, 1, 0);
                ThreadGate.waitFlagB();
                target = Player.itemInfoAt(0);
                return;
            }
            if (target.originX >= target.originY) {
                // With no free slots the task logs and returns without changing state, so it tries
                // again on every tick.
                if (GameLoop.countEmptySlots2() <= 0) {
                    GameLoop.log(noSuppliesMessage);
                    return;
                }
                GameLoop.log(
                        retryLogPrefix + attempts + logSuffix
                );
                Display2.selectMenu(25, 1, 2);
                GameHelper.sleepQuietly(1000L);
                // After the menu selection, fewer than 6 free slots ends the task by popping the
                // screen. Otherwise the entry is dropped and the bot is marked to head back.
                if (GameLoop.countEmptySlots2() < 6) {
                    GameLoop.log(lowSuppliesMessage);
                    GameLoop.popScreen();
                    return;
                }
                target = null;
                pendingStop = true;
                resetState();
                return;
            }
            GameLoop.log(
                    waitLogPrefix + attempts + logSuffix
            );
            // After the menu selection the loop waits up to 40 × 100 ms, about 4 seconds, for the
            // map to change to the target's map. If it has not changed by then, onCommand travels
            // there instead.
            Display2.selectMenu(25, 1, 3);
            moveToTarget();
            Board.update();
            int count = 0;
            while (target != null
                    && count < 40
                    && Board.mapId != target.itemHeight) {
                GameHelper.sleepQuietly(100L);
                count++;
            }
            if (target != null
                    && Board.mapId != target.itemHeight) {
                onCommand(
                        target.itemHeight, -2, -1, -1
                );
            }
        } else {
            // Away from the service map, the bot fights only when it is already on the entry's map
            // and the entry is still incomplete.
            if (target != null
                    && Board.mapId == target.itemHeight) {
                if (target.originX >= target.originY) {
                    pendingStop = true;
                    resetState();
                    return;
                }
                pickNextTarget();
                runCombatLoop(target.itemWidth, 3);
            } else if (target != null) {
                moveToTarget();
                onCommand(
                        target.itemHeight, -2, -1, -1
                );
            } else {
                // Having no entry away from the service map means there is nothing to fight, so
                // the bot flags the stop and heads for map 27.
                pendingStop = true;
                restart();
            }
        }
    }

    /** Handle a pending stop signal. Returns true if action was taken. */
    private boolean handlePendingStop() {
        // Returning true tells doAction to skip the rest of its tick. On the service map the flag
        // is cleared and false is returned, so the normal logic runs in the same tick. A transit
        // map restarts travel; any other map waits for movement and then sleeps 500 ms.
        if (!pendingStop) {
            return false;
        }
        if (Board.isServiceMap(Board.mapId)) {
            pendingStop = false;
            return false;
        }
        if (Board.isTransitMap(Board.mapId)) {
            restart();
        } else {
            waitForMove();
            GameHelper.sleepQuietly(500L);
        }
        return true;
    }

    // -----------------------------------------------------------------------
    // Message handling
    // -----------------------------------------------------------------------

    /** Process a server message and update the attempts counter. */
    public static void onMessage(String text) {
        // An exact match sets attempts to 21, which is just past the limit of 20, so the next
        // doAction stops the task; it also wakes a thread blocked in waitFlagB. Any other text is
        // searched for a number between the two markers: with count marker M and end marker E, the
        // text "M 7 E" sets attempts to 7.
        if (text.equals(messages[0])) {
            attempts = 21;
            ThreadGate.notifyFlagB();
        } else {
            int idx = text.indexOf(messages[1]);
            if (idx >= 0) {
                int end = text.indexOf(messages[2], idx + messages[1].length());
                // The end marker is searched only after the count marker, so an earlier occurrence
                // of it is skipped. Without an end marker the count stays as it was.
                if (end < 0) {
                    return;
                }
                String value = text.substring(
                        idx + messages[1].length(),
                        end
                ).trim();
                try {
                    // Text that is not a number leaves the previous count in place.
                    attempts = Integer.parseInt(value);
                } catch (NumberFormatException ex) {
                    // Ignore parse failures
                }
            }
        }
    }

    /** Initialize all message strings from encrypted byte arrays. */
    private static void initStrings() {
        // Every string is decoded once, when the class loads.
        commandPrefix = decodeString(new byte[]{});
        countMarker = decodeString(new byte[]{});
        byte[] endMarkerEncoded = new byte[81];
        endMarkerEncoded[0] = (byte) (0xEE & 0xFF);
        endMarkerEncoded[1] = (byte) (0xA5 & 0xFF);
        endMarkerEncoded[2] = (byte) (0x0D & 0xFF);
        endMarkerEncoded[3] = (byte) (0x13 & 0xFF);
        endMarkerEncoded[4] = (byte) (0xC1 & 0xFF);
        endMarkerEncoded[5] = (byte) (0xC7 & 0xFF);
        endMarkerEncoded[6] = (byte) (0xCE & 0xFF);
        endMarkerEncoded[7] = (byte) (0xAA & 0xFF);
        endMarkerEncoded[8] = (byte) (0x37 & 0xFF);
        endMarkerEncoded[9] = (byte) (0xD8 & 0xFF);
        endMarkerEncoded[10] = (byte) (0x79 & 0xFF);
        endMarkerEncoded[11] = (byte) (0xE7 & 0xFF);
        endMarkerEncoded[12] = (byte) (0xBA & 0xFF);
        endMarkerEncoded[13] = (byte) (0x81 & 0xFF);
        endMarkerEncoded[14] = (byte) (0x4E & 0xFF);
        endMarkerEncoded[15] = (byte) (0xD9 & 0xFF);
        endMarkerEncoded[16] = (byte) (0xEB & 0xFF);
        endMarkerEncoded[17] = (byte) (0x81 & 0xFF);
        endMarkerEncoded[18] = (byte) (0xF9 & 0xFF);
        endMarkerEncoded[19] = (byte) (0xDD & 0xFF);
        endMarkerEncoded[20] = (byte) (0xFC & 0xFF);
        endMarkerEncoded[21] = (byte) (0x58 & 0xFF);
        endMarkerEncoded[22] = (byte) (0x9E & 0xFF);
        endMarkerEncoded[23] = (byte) (0xF9 & 0xFF);
        endMarkerEncoded[24] = (byte) (0xE9 & 0xFF);
        endMarkerEncoded[25] = (byte) (0xE0 & 0xFF);
        endMarkerEncoded[26] = (byte) (0xA0 & 0xFF);
        endMarkerEncoded[27] = (byte) (0x47 & 0xFF);
        endMarkerEncoded[28] = (byte) (0x4A & 0xFF);
        endMarkerEncoded[29] = (byte) (0x4B & 0xFF);
        endMarkerEncoded[30] = (byte) (0x12 & 0xFF);
        endMarkerEncoded[31] = (byte) (0x96 & 0xFF);
        endMarkerEncoded[32] = (byte) (0xCE & 0xFF);
        endMarkerEncoded[33] = (byte) (0x0A & 0xFF);
        endMarkerEncoded[34] = (byte) (0x5F & 0xFF);
        endMarkerEncoded[35] = (byte) (0x88 & 0xFF);
        endMarkerEncoded[36] = (byte) (0x04 & 0xFF);
        endMarkerEncoded[38] = (byte) (0xFE & 0xFF);
        endMarkerEncoded[39] = (byte) (0xBD & 0xFF);
        endMarkerEncoded[40] = (byte) (0x03 & 0xFF);
        endMarkerEncoded[41] = (byte) (0x58 & 0xFF);
        endMarkerEncoded[42] = (byte) (0x04 & 0xFF);
        endMarkerEncoded[43] = (byte) (0xFC & 0xFF);
        endMarkerEncoded[44] = (byte) (0xE8 & 0xFF);
        endMarkerEncoded[45] = (byte) (0x61 & 0xFF);
        endMarkerEncoded[46] = (byte) (0x48 & 0xFF);
        endMarkerEncoded[47] = (byte) (0x7F & 0xFF);
        endMarkerEncoded[48] = (byte) (0x0B & 0xFF);
        endMarkerEncoded[49] = (byte) (0xEF & 0xFF);
        endMarkerEncoded[50] = (byte) (0x6F & 0xFF);
        endMarkerEncoded[51] = (byte) (0xA8 & 0xFF);
        endMarkerEncoded[52] = (byte) (0x24 & 0xFF);
        endMarkerEncoded[53] = (byte) (0x6B & 0xFF);
        endMarkerEncoded[54] = (byte) (0x8F & 0xFF);
        endMarkerEncoded[55] = (byte) (0x05 & 0xFF);
        endMarkerEncoded[56] = (byte) (0x4E & 0xFF);
        endMarkerEncoded[57] = (byte) (0x4B & 0xFF);
        endMarkerEncoded[58] = (byte) (0x3A & 0xFF);
        endMarkerEncoded[59] = (byte) (0xEF & 0xFF);
        endMarkerEncoded[60] = (byte) (0x2A & 0xFF);
        endMarkerEncoded[61] = (byte) (0xEF & 0xFF);
        endMarkerEncoded[62] = (byte) (0x69 & 0xFF);
        endMarkerEncoded[63] = (byte) (0x95 & 0xFF);
        endMarkerEncoded[64] = (byte) (0x7A & 0xFF);
        endMarkerEncoded[65] = (byte) (0x52 & 0xFF);
        endMarkerEncoded[66] = (byte) (0x05 & 0xFF);
        endMarkerEncoded[67] = (byte) (0x0B & 0xFF);
        endMarkerEncoded[68] = (byte) (0x81 & 0xFF);
        endMarkerEncoded[69] = (byte) (0xBE & 0xFF);
        endMarkerEncoded[70] = (byte) (0x49 & 0xFF);
        endMarkerEncoded[71] = (byte) (0x6B & 0xFF);
        endMarkerEncoded[72] = (byte) (0xEC & 0xFF);
        endMarkerEncoded[73] = (byte) (0x77 & 0xFF);
        endMarkerEncoded[74] = (byte) (0xEF & 0xFF);
        endMarkerEncoded[75] = (byte) (0xD4 & 0xFF);
        endMarkerEncoded[76] = (byte) (0x5D & 0xFF);
        endMarkerEncoded[77] = (byte) (0x80 & 0xFF);
        endMarkerEncoded[78] = (byte) (0xBB & 0xFF);
        endMarkerEncoded[79] = (byte) (0x75 & 0xFF);
        endMarkerEncoded[80] = (byte) (0xE0 & 0xFF);
        endMarker = decodeString(endMarkerEncoded);
        stopMessage = decodeString(new byte[]{});
        startLogPrefix = decodeString(new byte[]{});
        logSuffix = decodeString(new byte[]{});
        noSuppliesMessage = decodeString(new byte[]{});
        retryLogPrefix = decodeString(new byte[]{});
        lowSuppliesMessage = decodeString(new byte[]{});
        waitLogPrefix = decodeString(new byte[]{});
        labelPrefix = decodeString(new byte[]{});
    }

    /** String representation showing the current attempt count. */
    @Override
    public final String toString() {
        // For example, with attempts at 5 this yields labelPrefix + "5" + logSuffix.
        return labelPrefix + attempts + logSuffix;
    }

    // -----------------------------------------------------------------------
    // Lifecycle
    // -----------------------------------------------------------------------

    /** Reset all task state for a new session. */
    public final void reset() {
        // Sets pendingStop so that the first tick after a reset walks back to the service map
        // before any new attempt begins.
        attempts = 0;
        super.prepareSpells();
        state = 27;
        target = Player.itemInfoAt(0);
        pendingStop = true;
        resetState();
    }

    /** XOR decode an obfuscated string. */
    private static String decodeString(byte[] data) {
        // The last two bytes hold a big-endian 16-bit check value, built over the decoded bytes as
        // value × 31 + byte, kept mod 65536. A mismatch or a failed UTF-8 conversion returns an
        // empty string.
        int len = data.length - 2;
        byte[] buf = new byte[len];
        byte[] key = new byte[]{};
        for (int i = 0; i < len; i++) {
            int v = (((data[i] & 0xFF) ^ ((i * 13) & 0xFF)) ^ (key[((i * 7) + 3) & 15] & 0xFF)) & 0xFF;
            v -= key[i & 15] & 0xFF;
            buf[i] = (byte) (v & 0xFF);
        }
        int checksum = 0;
        for (int i = 0; i < len; i++) {
            checksum = (checksum * 31 + (buf[i] & 0xFF)) & 0xFFFF;
        }
        int stored = ((data[len] & 0xFF) << 8) | (data[len + 1] & 0xFF);
        if (checksum != stored) {
            return "";
        }
        String s;
        try {
            s = new String(buf, 0, len, "UTF-8");
        } catch (Exception e) {
            return "";
        }
        return s;
    }

    /** Point the movement fields back at the return map. */
    private void resetState() {
        // stance receives 27 as a map ID, the same role itemHeight plays in moveToTarget, and
        // isRanged is cleared because map 27 is not checked with isRangedMap.
        state = 27;
        stance = state;
        chosenSpell = -2;
        isRanged = false;
    }

    /** Refresh the target and the movement fields. */
    @Override
    public final void onTick() {
        // Only a regular map (neither transit nor service) with an incomplete entry keeps the
        // target's map. For example, originX 3 and originY 5 count as incomplete, so moveToTarget
        // runs. Every other case flags the stop and points the movement fields back at map 27.
        target = Player.itemInfoAt(0);
        if (!Board.isTransitMap(Board.mapId)
                && !Board.isServiceMap(Board.mapId)
                && target != null
                && target.originX < target.originY) {
            moveToTarget();
        } else {
            pendingStop = true;
            resetState();
        }
    }
}
