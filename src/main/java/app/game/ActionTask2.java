/*
 * Runs a fixed scripted sequence, one action per call. doAction first checks for completion, death
 * and the route, then runStep picks an action from the pair of player.step and player.route.index.
 * Most branches do one of two things: pick a numbered choice in the secondary display slot and
 * block on ServerSync.waitFlagC, or move to a stance with onCommand and fight there once
 * Board.currentStance matches. No branch advances the step or the route index itself, so progress
 * depends on those values changing between calls. A pair with no matching branch sends nothing and
 * is tried again on the next call.
 */
package app.game;

public class ActionTask2 extends CombatBot {
    public boolean isDone(Player player) {
        // runStep has branches for steps 0 through 8, so a step of 9 or more ends the script.
        return player.step >= 9;
    }

    public ActionTask2() {
        // The inherited spell setup runs once, before any doAction call.
        super.prepareSpells();
    }

    /**
     * target is the primary slot and slot is the secondary slot, both read by doAction; target is
     * used only as a stance to return to in steps 7 and 8.
     */
    public void runStep(Player player, int target, byte slot) {
        switch (player.step) {
            case 0: {
                // Scans the table bound to the secondary slot for the first row whose first column
                // equals targetName and selects that row; if no row matches, nothing is sent and
                // the same step runs again on the next call.
                ActionTable table = ActionRegistry.tables[slot];
                for (int k = 0; k < table.rows.length; ++k) {
                    if (table.rows[k][0].equals(targetName)) {
                        Display2.selectSlot(slot, k, 0);
                        ServerSync.waitFlagC();
                        return;
                    }
                }
                break;
            }
            case 1:
                // Route indexes 0 to 4 send the choices 1, 0, 1, 2, 0 in the secondary slot; only
                // index 0 reselects row 0 first.
                if (player.route.index == 0) {
                    Display2.selectSlot(slot, 0, 0);
                    PacketSender.instance().sendTwoBytes(slot, 1, -1);
                    ServerSync.waitFlagC();
                    return;
                }
                if (player.route.index == 1) {
                    PacketSender.instance().sendTwoBytes(slot, 0, -1);
                    ServerSync.waitFlagC();
                    return;
                }
                if (player.route.index == 2) {
                    PacketSender.instance().sendTwoBytes(slot, 1, -1);
                    ServerSync.waitFlagC();
                    return;
                }
                if (player.route.index == 3) {
                    PacketSender.instance().sendTwoBytes(slot, 2, -1);
                    ServerSync.waitFlagC();
                    return;
                }
                if (player.route.index == 4) {
                    PacketSender.instance().sendTwoBytes(slot, 0, -1);
                    ServerSync.waitFlagC();
                    return;
                }
                break;
            case 2:
                if (player.route.index == 0) {
                    // Uses the first carried item whose type code is 194 and sends its weight
                    // field; the wait below runs even when no such item exists.
                    for (int k = 0; k < player.items.length; ++k) {
                        Mission item;
                        if ((item = player.items[k]) != null && item.type.code == 194) {
                            PacketSender.instance().sendByteP(item.weight);
                            break;
                        }
                    }
                    ServerSync.waitFlagC();
                    return;
                }
                if (player.route.index == 1) {
                    // Fights only once the board is at stance 22; otherwise it asks to move there
                    // and returns, so the fight starts on a later call after the move completes.
                    if (Board.currentStance == 22) {
                        attackNearbyCreatures(-1);
                        runCombatLoop(0, 1);
                        return;
                    }
                    onCommand(22, -1, -1, -1);
                    return;
                }
                break;
            case 3:
                if (player.route.index == 0) {
                    // The 2 second pause runs before selecting row 0 of slot 4, which is a fixed
                    // slot here rather than the secondary slot.
                    GameHelper.sleepQuietly(2000L);
                    Display2.selectSlot(4, 0, 0);
                    PacketSender.instance().sendByteShortOpt(9, 0, 3);
                    ServerSync.waitFlagC();
                    return;
                }
                if (player.route.index == 1) {
                    // Same lookup as in step 2, but for item type code 23.
                    for (int k = 0; k < player.items.length; ++k) {
                        Mission item;
                        if ((item = player.items[k]) != null && item.type.code == 23) {
                            PacketSender.instance().sendByteP(item.weight);
                            break;
                        }
                    }
                    ServerSync.waitFlagC();
                    return;
                }
                if (player.route.index == 2) {
                    // Indexes 2 and 3 fight at the same stance 23 and differ only in the first
                    // combat loop argument, 1 versus 2.
                    if (Board.currentStance == 23) {
                        attackNearbyCreatures(-1);
                        runCombatLoop(1, 1);
                        return;
                    }
                    onCommand(23, -1, -1, -1);
                    return;
                }
                if (player.route.index == 3) {
                    if (Board.currentStance == 23) {
                        attackNearbyCreatures(-1);
                        runCombatLoop(2, 1);
                        return;
                    }
                    onCommand(23, -1, -1, -1);
                    return;
                }
                break;
            case 4:
                if (player.route.index == 0) {
                    // The argument to attackNearbyCreatures is -1 at index 0 and 209 or 210 at the
                    // later indexes; index 2 switches from stance 21 to 23.
                    if (Board.currentStance == 21) {
                        attackNearbyCreatures(-1);
                        runCombatLoop(-1, 1);
                        return;
                    }
                    onCommand(21, -1, -1, -1);
                    return;
                }
                if (player.route.index == 1) {
                    if (Board.currentStance == 21) {
                        attackNearbyCreatures(209);
                        runCombatLoop(3, 1);
                        return;
                    }
                    onCommand(21, -1, -1, -1);
                    return;
                }
                if (player.route.index == 2) {
                    if (Board.currentStance == 23) {
                        attackNearbyCreatures(210);
                        runCombatLoop(4, 1);
                        return;
                    }
                    onCommand(23, -1, -1, -1);
                    return;
                }
                break;
            case 5:
                if (player.route.index == 0) {
                    // Both indexes fight at stance 20; the combat loop gets 3 at index 0 and 54 at
                    // index 1.
                    if (Board.currentStance == 20) {
                        attackNearbyCreatures(-1);
                        runCombatLoop(3, 1);
                        return;
                    }
                    onCommand(20, -1, -1, -1);
                    return;
                }
                if (player.route.index == 1) {
                    if (Board.currentStance == 20) {
                        attackNearbyCreatures(211);
                        runCombatLoop(54, 1);
                        return;
                    }
                    onCommand(20, -1, -1, -1);
                    return;
                }
                break;
            case 6:
                if (player.route.index == 0) {
                    if (Board.currentStance == 26) {
                        attackNearbyCreatures(-1);
                        runCombatLoop(-1, 1);
                        return;
                    }
                    onCommand(26, -1, -1, -1);
                    return;
                }
                if (player.route.index == 1) {
                    // Indexes 1 to 3 move to 2, 71 and 26 with -2 as the second argument, and
                    // pause 500 ms instead of waiting on ServerSync.
                    onCommand(2, -2, -1, -1);
                    GameHelper.sleepQuietly(500L);
                    return;
                }
                if (player.route.index == 2) {
                    onCommand(71, -2, -1, -1);
                    GameHelper.sleepQuietly(500L);
                    return;
                }
                if (player.route.index == 3) {
                    onCommand(26, -2, -1, -1);
                    GameHelper.sleepQuietly(500L);
                    return;
                }
                break;
            case 7:
                if (player.route.index == 0) {
                    if (Board.currentStance == 71) {
                        attackNearbyCreatures(-1);
                        runCombatLoop(-1, 1);
                        return;
                    }
                    onCommand(71, -1, -1, -1);
                    return;
                }
                if (player.route.index == 1) {
                    // Returns to the primary stance, then starts a second, longer chain of
                    // secondary-slot choices that runs up to index 15.
                    onCommand(target, -2, -1, -1);
                    Display2.selectSlot(slot, 0, 0);
                    PacketSender.instance().sendTwoBytes(slot, 1, -1);
                    ServerSync.waitFlagC();
                    return;
                }
                if (player.route.index == 2) {
                    PacketSender.instance().sendTwoBytes(slot, 0, -1);
                    ServerSync.waitFlagC();
                    return;
                }
                if (player.route.index == 3) {
                    PacketSender.instance().sendTwoBytes(slot, 1, -1);
                    ServerSync.waitFlagC();
                    return;
                }
                if (player.route.index == 4) {
                    PacketSender.instance().sendTwoBytes(slot, 1, -1);
                    ServerSync.waitFlagC();
                    return;
                }
                if (player.route.index == 5) {
                    PacketSender.instance().sendTwoBytes(slot, 2, -1);
                    ServerSync.waitFlagC();
                    return;
                }
                if (player.route.index == 6) {
                    // Row 0 is reselected only at indexes 1, 6 and 11; the other indexes send
                    // their choice against the current selection.
                    Display2.selectSlot(slot, 0, 0);
                    PacketSender.instance().sendTwoBytes(slot, 2, -1);
                    ServerSync.waitFlagC();
                    return;
                }
                if (player.route.index == 7) {
                    PacketSender.instance().sendTwoBytes(slot, 0, -1);
                    ServerSync.waitFlagC();
                    return;
                }
                if (player.route.index == 8) {
                    PacketSender.instance().sendTwoBytes(slot, 2, -1);
                    ServerSync.waitFlagC();
                    return;
                }
                if (player.route.index == 9) {
                    PacketSender.instance().sendTwoBytes(slot, 2, -1);
                    ServerSync.waitFlagC();
                    return;
                }
                if (player.route.index == 10) {
                    PacketSender.instance().sendTwoBytes(slot, 1, -1);
                    ServerSync.waitFlagC();
                    return;
                }
                if (player.route.index == 11) {
                    Display2.selectSlot(slot, 0, 0);
                    PacketSender.instance().sendTwoBytes(slot, 0, -1);
                    ServerSync.waitFlagC();
                    return;
                }
                if (player.route.index == 12) {
                    PacketSender.instance().sendTwoBytes(slot, 1, -1);
                    ServerSync.waitFlagC();
                    return;
                }
                if (player.route.index == 13) {
                    PacketSender.instance().sendTwoBytes(slot, 2, -1);
                    ServerSync.waitFlagC();
                    return;
                }
                if (player.route.index == 14) {
                    PacketSender.instance().sendTwoBytes(slot, 2, -1);
                    ServerSync.waitFlagC();
                    return;
                }
                if (player.route.index == 15) {
                    PacketSender.instance().sendTwoBytes(slot, 1, -1);
                    ServerSync.waitFlagC();
                    return;
                }
                break;
            case 8: {
                if (player.route.index == 0) {
                    // Every index other than 0 falls through to the code after this block, not
                    // just index 1.
                    if (Board.currentStance == 26) {
                        attackNearbyCreatures(-1);
                        runCombatLoop(-1, 1);
                        return;
                    }
                    onCommand(26, -1, -1, -1);
                    return;
                }
                // Returns to the primary stance and clears the secondary slot, then repeats the
                // targetName lookup from step 0; the extra 1 second pause follows the wait.
                onCommand(target, -2, -1, -1);
                Display2.clearSlot(slot);
                ActionTable table = ActionRegistry.tables[slot];
                for (int k = 0; k < table.rows.length; ++k) {
                    if (table.rows[k][0].equals(targetName)) {
                        Display2.selectSlot(slot, k, 0);
                        ServerSync.waitFlagC();
                        GameHelper.sleepQuietly(1000L);
                        return;
                    }
                }
                break;
            }
        }
    }

    /**
     * These are set once by the static initializer and hold the row label searched in steps 0 and
     * 8, the log line when the script ends, and the toString label.
     */
    private static String targetName;
    private static String msgDone;
    private static String labelText;

    static {
        initStrings();
    }

    private static void initStrings() {
        targetName = decodeText5(new byte[] {});
        msgDone = decodeText5(new byte[] {});
        labelText = decodeText5(new byte[] {});
    }

    // Decodes an encoded string; returns "" when the trailing checksum does not match.
    private static String decodeText5(byte[] data) {
        // The last two bytes hold the checksum, so len counts only the payload bytes.
        int len = data.length - 2;
        byte[] out = new byte[len];
        byte[] key = {};

        // Each payload byte is XORed with k*13 and with one key byte, then has another key byte
        // subtracted, all modulo 256. Both key indexes are masked to 0..15, so for k = 2 the byte
        // uses 26, key[1] and key[2].
        for (int k = 0; k < len; k++) {
            out[k] = (byte) ((data[k] & 0xFF ^ (k * 13 & 0xFF)
                    ^ (key[(k * 7 + 3) & 0xF] & 0xFF)) - (key[k & 0xF] & 0xFF) & 0xFF);
        }

        // A rolling hash kept to 16 bits: payload {1, 2} gives 1, then 1*31+2 = 33, which matches
        // trailing bytes 0x00, 0x21.
        int sum = 0;
        for (int m = 0; m < len; m++) {
            sum = sum * 31 + (out[m] & 0xFF) & 0xFFFF;
        }

        if (sum != ((data[len] & 0xFF) << 8 | data[len + 1] & 0xFF)) {
            return "";
        }

        // Looking up a charset by name declares a checked exception, and the catch turns that case
        // into an empty string as well.
        try {
            return new String(out, 0, len, "UTF-8");
        } catch (Exception ex) {
            return "";
        }
    }

    @Override
    public String toString() {
        // Every instance returns the same decoded label.
        return labelText;
    }

    @Override
    protected void doAction() {
        Player player = Player.current();
        // This check runs before the death test, so a finished script logs and clears the screen
        // even when the player is dead.
        if (isDone(player)) {
            GameLoop.log(msgDone);
            GameLoop.currentScreen = null;
            return;
        }

        // Both slots are read on every call; primary is used as a stance id and secondary as a
        // display slot.
        byte primary = Display2.primarySlot();
        byte secondary = Display2.secondarySlot();
        if (isDead(player)) {
            resetCombat(false);
            return;
        }

        // With no route, the task returns to the primary stance, then picks choice 0 in row 0 of
        // the secondary slot and resets chosenSpell to -1.
        if (player.route == null) {
            if (Board.currentStance != primary) {
                onCommand(primary, -2, -1, -1);
                return;
            }
            Display2.selectSlot(secondary, 0, 0);
            PacketSender.instance().sendTwoBytes(secondary, 0, -1);
            ServerSync.waitFlagC();
            chosenSpell = -1;
            return;
        }

        // The same fallback applies on the last route element. With 17 steps, index 15 still
        // reaches runStep but index 16 takes this path, so step 7 needs at least 17 route steps to
        // reach its index 15 branch.
        if (player.route.index >= player.route.steps.length - 1) {
            if (Board.currentStance != primary) {
                onCommand(primary, -2, -1, -1);
                return;
            }
            Display2.selectSlot(secondary, 0, 0);
            PacketSender.instance().sendTwoBytes(secondary, 0, -1);
            ServerSync.waitFlagC();
            chosenSpell = -1;
            return;
        }

        // The byte primary widens to the int target parameter.
        runStep(player, primary, secondary);
    }
}
