/*
 * Runs a scripted sequence of in-game actions, chosen each tick from the player's stage and
 * position on the current path. onTick stops the screen once the stage reaches 9 or more, and
 * skips the tick while the player is dead. With no path, or at the path's last node, it travels to
 * the home level and then acts on the home slot. Otherwise it hands off to executeStep, which
 * switches on j.stage and then j.path.index and issues at most one action before returning. The
 * sequence therefore moves forward only when the stage or path index changes between ticks.
 */
package app.strings;

public class ActionDispatchTask extends Screen {

    /**
     * Resets the shared Screen state so that each new task starts from a clean sync.
     */
    public ActionDispatchTask() {
        super.resetAndSync();
    }
    /**
     * onTick checks this before anything else, so stages 9 and above never reach executeStep.
     */
    public boolean isFinalStage(Player j) {
        return j.stage >= 9;
    }

    @Override
    public String toString() {
        return description;
    }
    /**
     * onTick passes the home level as code and the home slot as slot. Every branch either does one
     * action and returns, or does nothing, so a step is retried on the next tick until the stage
     * or path index changes.
     */
    public void executeStep(Player j, int code, byte slot) {

        switch (j.stage) {
            // Stage 0 scans the chunk at slot for the first row whose first cell equals
            // targetName, selects that row and waits for a reply. If no row matches, nothing is
            // sent and the same step runs again on the next tick.
            case 0: {
                Chunk chunk;
                // The chunk and its row count are read once, before the loop starts.
                for (int i = 0, l = (chunk = ChunkTable.chunks[slot]).rows.length; i < l; i++) {

                    if (chunk.rows[i][0].equals(targetName)) {
                        GameState2.selectCell(slot, i, 0);
                        WaitGate2.awaitReply();
                        return;
                    }
                }
                return;
            }
            case 1: {
                // Path indices 0 to 4 send swaps toward targets 1, 0, 1, 2, 0 in that order, and
                // only index 0 selects cell (slot, 0, 0) first. Any higher index falls through to
                // break with no action.
                if (j.path.index == 0) {
                    GameState2.selectCell(slot, 0, 0);
                    PacketSender.getInstance().sendSwapSlots(slot, 1, -1);
                    WaitGate2.awaitReply();
                    return;
                } else if (j.path.index == 1) {
                    PacketSender.getInstance().sendSwapSlots(slot, 0, -1);
                    WaitGate2.awaitReply();
                    return;
                } else if (j.path.index == 2) {
                    PacketSender.getInstance().sendSwapSlots(slot, 1, -1);
                    WaitGate2.awaitReply();
                    return;
                } else if (j.path.index == 3) {
                    PacketSender.getInstance().sendSwapSlots(slot, 2, -1);
                    WaitGate2.awaitReply();
                    return;
                } else if (j.path.index == 4) {
                    PacketSender.getInstance().sendSwapSlots(slot, 0, -1);
                    WaitGate2.awaitReply();
                    return;
                }
                break;
            }
            case 2: {
                if (j.path.index == 0) {
                    // Uses the first held item whose kind code is 194, sending its costA value as
                    // the slot to use. awaitReply still runs when no such item exists.
                    Item2 myItem;
                    for (int i = 0; i < j.items.length; i++) {
                        if ((myItem = j.items[i]) != null && myItem.kind.code == 194) {
                            PacketSender.getInstance().sendUseSlot(myItem.costA);
                            break;
                        }
                    }

                    WaitGate2.awaitReply();
                    return;
                } else if (j.path.index == 1) {
                    // This check recurs through the later stages. At the required level it calls
                    // attackNearby and then attackLoop; elsewhere it sends handleCommand with that
                    // level and -1 for the other arguments, and the next tick checks again.
                    if (GameState4.currentLevel == 22) {
                        attackNearby(-1);
                        attackLoop(0, 1);
                        return;
                    } else {
                        handleCommand(22, -1, -1, -1);
                        return;
                    }
                }
                break;
            }
            case 3: {
                if (j.path.index == 0) {
                    // Pauses 2 s before selecting cell (4, 0, 0) and sending the buy option,
                    // unlike the other steps, which act at once.
                    GameUtil.sleepMs(2000L);
                    GameState2.selectCell(4, 0, 0);
                    PacketSender.getInstance().sendBuyOption(9, 0, 3);
                    WaitGate2.awaitReply();
                    return;
                } else if (j.path.index == 1) {
                    Item2 myItem;
                    for (int i = 0; i < j.items.length; i++) {
                        // Same lookup as stage 2, index 0, but for kind code 23.
                        if ((myItem = j.items[i]) != null && myItem.kind.code == 23) {
                            PacketSender.getInstance().sendUseSlot(myItem.costA);
                            break;
                        }
                    }

                    WaitGate2.awaitReply();
                    return;
                } else if (j.path.index == 2) {
                    // Indices 2 and 3 both need level 23 and differ only in their first attackLoop
                    // argument, 1 or 2.
                    if (GameState4.currentLevel == 23) {
                        attackNearby(-1);
                        attackLoop(1, 1);
                        return;
                    } else {
                        handleCommand(23, -1, -1, -1);
                        return;
                    }
                } else if (j.path.index == 3) {
                    if (GameState4.currentLevel == 23) {
                        attackNearby(-1);
                        attackLoop(2, 1);
                        return;
                    } else {
                        handleCommand(23, -1, -1, -1);
                        return;
                    }
                }
                break;
            }
            case 4: {
                if (j.path.index == 0) {
                    if (GameState4.currentLevel == 21) {
                        attackNearby(-1);
                        attackLoop(-1, 1);
                        return;
                    } else {
                        handleCommand(21, -1, -1, -1);
                        return;
                    }
                } else if (j.path.index == 1) {
                    if (GameState4.currentLevel == 21) {
                        // Most branches pass -1 to attackNearby; this one and the matching
                        // branches in stages 4 and 5 pass a specific id instead.
                        attackNearby(209);
                        attackLoop(3, 1);
                        return;
                    } else {
                        handleCommand(21, -1, -1, -1);
                        return;
                    }
                } else if (j.path.index == 2) {
                    if (GameState4.currentLevel == 23) {
                        attackNearby(210);
                        attackLoop(4, 1);
                        return;
                    } else {
                        handleCommand(23, -1, -1, -1);
                        return;
                    }
                }
                break;
            }
            case 5: {
                if (j.path.index == 0) {
                    if (GameState4.currentLevel == 20) {
                        attackNearby(-1);
                        attackLoop(3, 1);
                        return;
                    } else {
                        handleCommand(20, -1, -1, -1);
                        return;
                    }
                } else if (j.path.index == 1) {
                    if (GameState4.currentLevel == 20) {
                        // The first attackLoop argument here is 54, where other branches use small
                        // values or -1.
                        attackNearby(211);
                        attackLoop(54, 1);
                        return;
                    } else {
                        handleCommand(20, -1, -1, -1);
                        return;
                    }
                }
                break;
            }
            case 6: {
                if (j.path.index == 0) {
                    if (GameState4.currentLevel == 26) {
                        attackNearby(-1);
                        attackLoop(-1, 1);
                        return;
                    } else {
                        handleCommand(26, -1, -1, -1);
                        return;
                    }
                } else if (j.path.index == 1) {
                    // Indices 1 to 3 call handleCommand with -2 as the second argument, the form
                    // onTick uses for home travel. They then sleep 500 ms instead of waiting for a
                    // reply.
                    handleCommand(2, -2, -1, -1);
                    GameUtil.sleepMs(500L);
                    return;
                } else if (j.path.index == 2) {
                    handleCommand(71, -2, -1, -1);
                    GameUtil.sleepMs(500L);
                    return;
                } else if (j.path.index == 3) {
                    handleCommand(26, -2, -1, -1);
                    GameUtil.sleepMs(500L);
                    return;
                }
                break;
            }
            case 7: {
                if (j.path.index == 0) {
                    if (GameState4.currentLevel == 71) {
                        attackNearby(-1);
                        attackLoop(-1, 1);
                        return;
                    } else {
                        handleCommand(71, -1, -1, -1);
                        return;
                    }
                } else if (j.path.index == 1) {
                    // Index 1 first sends the home-level command, then selects cell (slot, 0, 0)
                    // and swaps. Indices 2 to 15 continue a fixed series of swap targets, and
                    // indices 6 and 11 also select cell (slot, 0, 0) first.
                    handleCommand(code, -2, -1, -1);
                    GameState2.selectCell(slot, 0, 0);
                    PacketSender.getInstance().sendSwapSlots(slot, 1, -1);
                    WaitGate2.awaitReply();
                    return;
                } else if (j.path.index == 2) {
                    PacketSender.getInstance().sendSwapSlots(slot, 0, -1);
                    WaitGate2.awaitReply();
                    return;
                } else if (j.path.index == 3) {
                    PacketSender.getInstance().sendSwapSlots(slot, 1, -1);
                    WaitGate2.awaitReply();
                    return;
                } else if (j.path.index == 4) {
                    PacketSender.getInstance().sendSwapSlots(slot, 1, -1);
                    WaitGate2.awaitReply();
                    return;
                } else if (j.path.index == 5) {
                    PacketSender.getInstance().sendSwapSlots(slot, 2, -1);
                    WaitGate2.awaitReply();
                    return;
                } else if (j.path.index == 6) {
                    GameState2.selectCell(slot, 0, 0);
                    PacketSender.getInstance().sendSwapSlots(slot, 2, -1);
                    WaitGate2.awaitReply();
                    return;
                } else if (j.path.index == 7) {
                    PacketSender.getInstance().sendSwapSlots(slot, 0, -1);
                    WaitGate2.awaitReply();
                    return;
                } else if (j.path.index == 8) {
                    PacketSender.getInstance().sendSwapSlots(slot, 2, -1);
                    WaitGate2.awaitReply();
                    return;
                } else if (j.path.index == 9) {
                    PacketSender.getInstance().sendSwapSlots(slot, 2, -1);
                    WaitGate2.awaitReply();
                    return;
                } else if (j.path.index == 10) {
                    PacketSender.getInstance().sendSwapSlots(slot, 1, -1);
                    WaitGate2.awaitReply();
                    return;
                } else if (j.path.index == 11) {
                    GameState2.selectCell(slot, 0, 0);
                    PacketSender.getInstance().sendSwapSlots(slot, 0, -1);
                    WaitGate2.awaitReply();
                    return;
                } else if (j.path.index == 12) {
                    PacketSender.getInstance().sendSwapSlots(slot, 1, -1);
                    WaitGate2.awaitReply();
                    return;
                } else if (j.path.index == 13) {
                    PacketSender.getInstance().sendSwapSlots(slot, 2, -1);
                    WaitGate2.awaitReply();
                    return;
                } else if (j.path.index == 14) {
                    PacketSender.getInstance().sendSwapSlots(slot, 2, -1);
                    WaitGate2.awaitReply();
                    return;
                } else if (j.path.index == 15) {
                    PacketSender.getInstance().sendSwapSlots(slot, 1, -1);
                    WaitGate2.awaitReply();
                    return;
                }
                break;
            }
            case 8: {
                if (j.path.index == 0) {
                    if (GameState4.currentLevel == 26) {
                        attackNearby(-1);
                        attackLoop(-1, 1);
                        return;
                    } else {
                        handleCommand(26, -1, -1, -1);
                        return;
                    }
                } else {
                    // Any non-zero index sends the home-level command, opens the chunk at slot and
                    // repeats the stage 0 row search, with an extra 1 s pause after the reply.
                    handleCommand(code, -2, -1, -1);

                    GameState2.openChunk(slot);
                    Chunk chunk;
                    for (int i = 0, l = (chunk = ChunkTable.chunks[slot]).rows.length; i < l; i++) {

                        if (chunk.rows[i][0].equals(targetName)) {
                            GameState2.selectCell(slot, i, 0);
                            WaitGate2.awaitReply();
                            GameUtil.sleepMs(1000L);
                            return;
                        }
                    }
                    return;
                }

            }
            // Both stage 8 branches return, so control never falls into default. Stages outside 0
            // to 8 take no action.
            default:
                break;
        }
    }

    /**
     * Text compared against the first cell of each chunk row in stages 0 and 8.
     */
    private static String targetName;
    /**
     * Logged when onTick sees the final stage.
     */
    private static String blockedMessage2;
    /**
     * Returned by toString as this task's label.
     */
    private static String description;

    static {
        // Every string is decoded once, when the class loads.
        initStrings();
    }    private static void initStrings() {
        targetName = decryptString(new byte[]{});
        blockedMessage2 = decryptString(new byte[]{});
        description = decryptString(new byte[]{});
    }

    // Decodes an embedded string; yields "" when its checksum does not match.
    private static String decryptString(byte[] data) {
        // The last two bytes of data hold a big-endian checksum, and every byte before them is
        // payload.
        int len = data.length - 2;
        byte[] out = new byte[len];
        byte[] key = {};
        for (int idx = 0; idx < len; idx++) {
            // Each payload byte is XORed with the low byte of idx*13 and with key[(idx*7+3) &
            // 0xF], and then key[idx & 0xF] is subtracted modulo 256. Worked example: at idx = 2
            // the byte is XORed with 26 and key[1], and then key[2] is subtracted.
            out[idx] = (byte) ((data[idx] & 0xFF ^ (idx * 13) & 0xFF ^ key[(idx * 7 + 3) & 0xF] & 0xFF) - (key[idx & 0xF] & 0xFF) & 0xFF);
        }

        int hash = 0;

        for (int k = 0; k < len; k++) {
            // A base-31 rolling hash, truncated to 16 bits at every step. Worked example: payload
            // bytes 65 and 66 give 65, then 65*31 + 66 = 2081.
            hash = (hash * 31 + (out[k] & 0xFF)) & 0xFFFF;
        }

        // A checksum mismatch returns an empty string instead of partly decoded text.
        if (hash != ((data[len] & 0xFF) << 8 | data[len + 1] & 0xFF)) {
            return "";
        }

        try {
            // The decoded bytes are read as UTF-8, and a failure there also yields an empty
            // string.
            return new String(out, 0, len, "UTF-8");
        } catch (Exception ex) {
            return "";
        }
    }

    @Override
    protected void onTick() {

        Player j = Player.getLocalPlayer();

        if (isFinalStage(j)) {
            Logger2.log(blockedMessage2);
            // Clearing Logger2.currentScreen takes this task out of the active screen slot.
            Logger2.currentScreen = null;
            return;
        }

        // Both values come from GameState2 on every tick, and executeStep receives them as code
        // and slot.
        byte startSlot = GameState2.homeLevel();
        byte endSlot = GameState2.homeSlot();

        // While the player is dead, the tick only refreshes targets and makes no step progress.
        if (isPlayerDead(j)) {
            refreshTargets(false);
            return;
        }

        // Without a path, the task first travels to the home level with the -2 form of
        // handleCommand. Once there, it selects and swaps in the home slot and resets
        // lastSelectedSlot to -1.
        if (j.path == null) {

            if (GameState4.currentLevel != startSlot) {
                handleCommand(startSlot, -2, -1, -1);
                return;
            } else {
                GameState2.selectCell(endSlot, 0, 0);
                PacketSender.getInstance().sendSwapSlots(endSlot, 0, -1);
                WaitGate2.awaitReply();
                this.lastSelectedSlot = -1;
                return;
            }
        }

        // Reaching the last node counts the same as having no path. With an empty nodes array the
        // bound is -1, so this branch is always taken.
        if (j.path.index >= j.path.nodes.length - 1) {

            if (GameState4.currentLevel != startSlot) {
                handleCommand(startSlot, -2, -1, -1);
                return;
            } else {
                GameState2.selectCell(endSlot, 0, 0);
                PacketSender.getInstance().sendSwapSlots(endSlot, 0, -1);
                WaitGate2.awaitReply();
                this.lastSelectedSlot = -1;
                return;
            }

        }

        executeStep(j, startSlot, endSlot);
    }

}
