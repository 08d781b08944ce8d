/*
 * Runs a fixed, staged script for the current player, one action per tick, chosen by Player.stage
 * (0 to 8) and then by activeTask.step. Each runTick first stops the script once stage reaches 9,
 * then defers to death recovery, then handles the no-task and last-step cases, and only otherwise
 * calls handleState. Branches that send something through GameState.setSlot or PacketSender are
 * followed by WaitLock.waitC() before leaving. Fight branches first make sure the player is on the
 * required screen, travelling there with handleCommand on one tick and fighting with engageTargets
 * and handleCombat on a later one.
 */
package game3;

public class ActionHandler2 extends BotController
{
    /**
     * Compared with the first cell of each row of a chunk in stages 0 and 8 to pick the row index
     * passed to setSlot.
     */
    private static String rowKey;
    /**
     * Shown by runTick once isTerminal is true.
     */
    private static String terminalMessage;
    private static String toStringText;
    /**
     * Runs once when the class loads, so all three strings are set before any instance ticks.
     */
    static
    {
        initStrings();
    }

    public ActionHandler2()
    {
        super.resetState();
    }

    /**
     * Stages 0 to 8 are handled by handleState; stage 9 and above count as finished.
     */
    public boolean isTerminal(final Player state)
    {
        if(state.stage >= 9)
        {
            return true;
        }
        return false;
    }

    @Override
    public String toString()
    {
        return toStringText;
    }

    /**
     * Does at most one action per call and only reads activeTask.step, never changes it, so the
     * same branch repeats on later ticks until the step changes. A stage or step with no branch
     * does nothing. Because nothing follows the switch, the return in a branch has the same effect
     * as its break.
     */
    public void handleState(Player state,int sourceSlot,byte targetSlot)
    {
        switch(state.stage)
        {
            case 0:
            {
                // targetSlot is used directly as an index into ChunkTable.chunks.
                Chunk chunk = ChunkTable.chunks[targetSlot];
                // Linear scan for the first row whose first cell equals rowKey. That row's index
                // becomes the setSlot value. If no row matches, the loop ends, nothing is sent and
                // no wait happens.
                for(int j = 0;j < chunk.rows.length;++j)
                {
                    if(chunk.rows[j][0].equals(rowKey))
                    {
                        GameState.setSlot(targetSlot,j,0);
                        WaitLock.waitC();
                        return;
                    }
                }
                break;
            }

            case 1:
            {
                // Steps 0 to 4 send 1, 0, 1, 2, 0 as the middle argument of sendThreeBytes. Only
                // step 0 first resets the slot to row 0.
                if(state.activeTask.step == 0)
                {
                    GameState.setSlot(targetSlot,0,0);
                    PacketSender.getInstance().sendThreeBytes(targetSlot,1,-1);
                    WaitLock.waitC();
                    break;
                }

                if(state.activeTask.step == 1)
                {
                    PacketSender.getInstance().sendThreeBytes(targetSlot,0,-1);
                    WaitLock.waitC();
                    break;
                }

                if(state.activeTask.step == 2)
                {
                    PacketSender.getInstance().sendThreeBytes(targetSlot,1,-1);
                    WaitLock.waitC();
                    break;
                }

                if(state.activeTask.step == 3)
                {
                    PacketSender.getInstance().sendThreeBytes(targetSlot,2,-1);
                    WaitLock.waitC();
                    break;
                }

                if(state.activeTask.step == 4)
                {
                    PacketSender.getInstance().sendThreeBytes(targetSlot,0,-1);
                    WaitLock.waitC();
                    break;
                }

                break;
            }

            case 2:
            {
                if(state.activeTask.step == 0)
                {
                    // Sends the cost of the first inventory card whose definition id is 194. With
                    // no such card nothing is sent, but waitC is still called, so the step behaves
                    // the same apart from the missing packet.
                    for(int j = 0;j < state.inventory.length;++j)
                    {
                        Card item;
                        if((item = state.inventory[j]) != null && item.def.id == 194)
                        {
                            PacketSender.getInstance().sendByteValueN(item.cost);
                            break;
                        }
                    }
                    WaitLock.waitC();
                    break;
                }

                if(state.activeTask.step == 1)
                {
                    // The fight only starts when already on screen 22. Otherwise handleCommand is
                    // asked to go there, and a later tick with the same step lands in the fight
                    // branch.
                    if(GameConstants.screenId == 22)
                    {
                        engageTargets(-1);
                        handleCombat(0,1);
                        return;
                    }
                    handleCommand(22,-1,-1,-1);
                    break;
                }
                break;
            }

            case 3:
            {
                if(state.activeTask.step == 0)
                {
                    // Pauses 2 s on the tick thread before touching slot 4, so the whole tick is
                    // delayed.
                    GameUtil.sleepMillis(2000);
                    GameState.setSlot(4,0,0);
                    PacketSender.getInstance().sendStackedItem(9,0,3);
                    WaitLock.waitC();
                    break;
                }

                if(state.activeTask.step == 1)
                {
                    // Same search as stage 2 step 0, but for definition id 23.
                    for(int j = 0;j < state.inventory.length;++j)
                    {
                        Card item;
                        if((item = state.inventory[j]) != null && item.def.id == 23)
                        {
                            PacketSender.getInstance().sendByteValueN(item.cost);
                            break;
                        }
                    }
                    WaitLock.waitC();
                    break;
                }

                if(state.activeTask.step == 2)
                {
                    // Steps 2 and 3 both fight on screen 23 and differ only in the first
                    // handleCombat argument (1 versus 2).
                    if(GameConstants.screenId == 23)
                    {
                        engageTargets(-1);
                        handleCombat(1,1);
                        return;
                    }
                    handleCommand(23,-1,-1,-1);
                    break;
                }

                if(state.activeTask.step == 3)
                {
                    if(GameConstants.screenId == 23)
                    {
                        engageTargets(-1);
                        handleCombat(2,1);
                        return;
                    }
                    handleCommand(23,-1,-1,-1);
                    break;
                }
                break;
            }

            case 4:
            {
                if(state.activeTask.step == 0)
                {
                    // Step 0 engages with -1, while steps 1 and 2 pass a specific id (209, 210) to
                    // engageTargets along with a different handleCombat argument.
                    if(GameConstants.screenId == 21)
                    {
                        engageTargets(-1);
                        handleCombat(-1,1);
                        return;
                    }
                    handleCommand(21,-1,-1,-1);
                    break;
                }

                if(state.activeTask.step == 1)
                {
                    if(GameConstants.screenId == 21)
                    {
                        // Same screen 21 as step 0; only the engage id and combat argument change.
                        engageTargets(209);
                        handleCombat(3,1);
                        return;
                    }
                    handleCommand(21,-1,-1,-1);
                    break;
                }

                if(state.activeTask.step == 2)
                {
                    // This step fights on screen 23 rather than 21, so the player is moved there
                    // first.
                    if(GameConstants.screenId == 23)
                    {
                        engageTargets(210);
                        handleCombat(4,1);
                        return;
                    }
                    handleCommand(23,-1,-1,-1);
                    break;
                }
                break;
            }

            case 5:
            {
                if(state.activeTask.step == 0)
                {
                    // Both steps fight on screen 20; step 1 engages id 211 and passes 54 to
                    // handleCombat.
                    if(GameConstants.screenId == 20)
                    {
                        engageTargets(-1);
                        handleCombat(3,1);
                        return;
                    }

                    handleCommand(20,-1,-1,-1);
                    break;
                }

                if(state.activeTask.step == 1)
                {
                    if(GameConstants.screenId == 20)
                    {
                        engageTargets(211);
                        handleCombat(54,1);
                        return;
                    }
                    handleCommand(20,-1,-1,-1);
                    break;
                }

                break;
            }

            case 6:
            {
                if(state.activeTask.step == 0)
                {
                    // Step 0 fights on screen 26. Steps 1 to 3 only issue travel commands.
                    if(GameConstants.screenId == 26)
                    {
                        engageTargets(-1);
                        handleCombat(-1,1);
                        return;
                    }
                    handleCommand(26,-1,-1,-1);
                    break;
                }

                if(state.activeTask.step == 1)
                {
                    // Steps 1 to 3 call handleCommand with -2 as the second argument for screens
                    // 2, 71 and 26 in turn. They sleep 500 ms instead of calling waitC.
                    handleCommand(2,-2,-1,-1);
                    GameUtil.sleepMillis(500);
                    break;
                }

                if(state.activeTask.step == 2)
                {
                    handleCommand(71,-2,-1,-1);
                    GameUtil.sleepMillis(500);
                    break;
                }

                if(state.activeTask.step == 3)
                {
                    handleCommand(26,-2,-1,-1);
                    GameUtil.sleepMillis(500);
                    break;
                }

                break;
            }

            case 7:
            {
                if(state.activeTask.step == 0)
                {
                    // Fights on screen 71 before the long slot sequence below.
                    if(GameConstants.screenId == 71)
                    {
                        engageTargets(-1);
                        handleCombat(-1,1);
                        return;
                    }
                    handleCommand(71,-1,-1,-1);
                    break;
                }

                if(state.activeTask.step == 1)
                {
                    // Returns toward sourceSlot and starts a sequence on targetSlot. Steps 1 to 15
                    // send 1, 0, 1, 1, 2, 2, 0, 2, 2, 1, 0, 1, 2, 2, 1 as the middle argument.
                    // Steps 1, 6 and 11 also reset the slot to row 0 first.
                    handleCommand(sourceSlot,-2,-1,-1);
                    GameState.setSlot(targetSlot,0,0);
                    PacketSender.getInstance().sendThreeBytes(targetSlot,1,-1);
                    WaitLock.waitC();
                    break;
                }

                if(state.activeTask.step == 2)
                {
                    PacketSender.getInstance().sendThreeBytes(targetSlot,0,-1);
                    WaitLock.waitC();
                    break;
                }

                if(state.activeTask.step == 3)
                {
                    PacketSender.getInstance().sendThreeBytes(targetSlot,1,-1);
                    WaitLock.waitC();
                    break;
                }

                if(state.activeTask.step == 4)
                {
                    PacketSender.getInstance().sendThreeBytes(targetSlot,1,-1);
                    WaitLock.waitC();
                    break;
                }

                if(state.activeTask.step == 5)
                {
                    PacketSender.getInstance().sendThreeBytes(targetSlot,2,-1);
                    WaitLock.waitC();
                    break;
                }

                if(state.activeTask.step == 6)
                {
                    // Second of the three points in this sequence where the slot is reset to row 0
                    // before sending.
                    GameState.setSlot(targetSlot,0,0);
                    PacketSender.getInstance().sendThreeBytes(targetSlot,2,-1);
                    WaitLock.waitC();
                    break;
                }

                if(state.activeTask.step == 7)
                {
                    PacketSender.getInstance().sendThreeBytes(targetSlot,0,-1);
                    WaitLock.waitC();
                    break;
                }

                if(state.activeTask.step == 8)
                {
                    PacketSender.getInstance().sendThreeBytes(targetSlot,2,-1);
                    WaitLock.waitC();
                    break;
                }

                if(state.activeTask.step == 9)
                {
                    PacketSender.getInstance().sendThreeBytes(targetSlot,2,-1);
                    WaitLock.waitC();
                    break;
                }

                if(state.activeTask.step == 10)
                {
                    PacketSender.getInstance().sendThreeBytes(targetSlot,1,-1);
                    WaitLock.waitC();
                    break;
                }

                if(state.activeTask.step == 11)
                {
                    // Third and last reset to row 0 within stage 7.
                    GameState.setSlot(targetSlot,0,0);
                    PacketSender.getInstance().sendThreeBytes(targetSlot,0,-1);
                    WaitLock.waitC();
                    break;
                }

                if(state.activeTask.step == 12)
                {
                    PacketSender.getInstance().sendThreeBytes(targetSlot,1,-1);
                    WaitLock.waitC();
                    break;
                }

                if(state.activeTask.step == 13)
                {
                    PacketSender.getInstance().sendThreeBytes(targetSlot,2,-1);
                    WaitLock.waitC();
                    break;
                }

                if(state.activeTask.step == 14)
                {
                    PacketSender.getInstance().sendThreeBytes(targetSlot,2,-1);
                    WaitLock.waitC();
                    break;
                }

                if(state.activeTask.step == 15)
                {
                    PacketSender.getInstance().sendThreeBytes(targetSlot,1,-1);
                    WaitLock.waitC();
                    break;
                }

                break;
            }

            case 8:
            {
                // Only step 0 fights on screen 26; every other step of stage 8 runs the code after
                // this block.
                if(state.activeTask.step == 0)
                {
                    if(GameConstants.screenId == 26)
                    {
                        engageTargets(-1);
                        handleCombat(-1,1);
                        return;
                    }
                    handleCommand(26,-1,-1,-1);
                    break;
                }

                // Sends the player back toward sourceSlot and clears targetSlot, then repeats the
                // stage 0 row search. On a match it waits, then sleeps 1 s more. With no match it
                // falls through with nothing set.
                handleCommand(sourceSlot,-2,-1,-1);
                GameState.clearSlot(targetSlot);
                Chunk chunk = ChunkTable.chunks[targetSlot];
                for(int j = 0;j < chunk.rows.length;++j)
                {
                    if(chunk.rows[j][0].equals(rowKey))
                    {
                        GameState.setSlot(targetSlot,j,0);
                        WaitLock.waitC();
                        GameUtil.sleepMillis(1000);
                        return;
                    }
                }
                break;
            }

            default:
                break;
        }
    }

    /**
     * Each field is built by its own decodeText call, in the order they are declared.
     */
    private static void initStrings()
    {
        rowKey = decodeText(new byte[] {
        });

        terminalMessage =decodeText(new byte[]{
        });

        toStringText =decodeText(new byte[] {
        });
    }

    // XOR-decodes an obfuscated string; the last two bytes hold a 16-bit hash of the result
    private static String decodeText(byte[] data)
    {
        // The last two input bytes are a check value, so the output is two bytes shorter than the
        // input.
        byte[] chars = new byte[data.length - 2];
        byte[] key = {};

        for (int i = 0; i < chars.length; i++)
        {
            chars[i] = (byte) ((data[i] & 0xFF ^ i * 13 & 0xFF ^ key[i * 7 + 3 & 0xF] & 0xFF) - (key[i & 0xF] & 0xFF) & 0xFF);
        }

        // Rolling 16-bit hash of the output bytes. For example, bytes {65, 66} give 65, then
        // (65*31+66) & 0xFFFF = 2081 = 0x0821.
        int hash = 0;
        for (int i = 0; i < chars.length; i++)
        {
            hash = (hash * 31 + (chars[i] & 0xFF)) & 0xFFFF;
        }

        byte secondLast = data[chars.length];
        byte last = data[chars.length + 1];

        // The check value is read big-endian, so 0x0821 must be stored as 0x08 then 0x21. On a
        // mismatch the caller gets an empty string rather than an exception.
        if (hash != ((secondLast & 0xFF) << 8 | last & 0xFF)) {
            return "";
        }

        try
        {
            // Any failure while building the string also yields an empty string.
            return new String(chars,0,chars.length,"UTF-8");
        } catch (Exception e)
        {
            return "";
        }
    }


    @Override
    protected void runTick()
    {
        Player state;

        // Checked first, so a finished script only shows the message and clears
        // AutoBot.currentScreen, without reading slots or sending anything.
        if(isTerminal(state = Player.getCurrent()))
        {
            AutoBot.showMessage(terminalMessage);
            AutoBot.currentScreen = null;
            return;
        }

        byte sourceSlot = GameState.getSourceSlot();
        byte targetSlot = GameState.getTargetSlot();

        // A dead player gets target recovery instead of any script step for this tick.
        if(isDead(state))
        {
            refreshTargets(false);
            return;
        }

        // With no active task, the first tick only travels to sourceSlot. Once there, it resets
        // targetSlot to row 0, sends 0, waits and clears currentTarget to -1.
        if((state.activeTask == null))
        {
            if(GameConstants.screenId != sourceSlot)
            {
                handleCommand(sourceSlot,-2,-1,-1);
                return;
            }

            GameState.setSlot(targetSlot,0,0);
            PacketSender.getInstance().sendThreeBytes(targetSlot,0,-1);
            WaitLock.waitC();
            currentTarget = -1;
            return;
        }

        // The final step never reaches handleState. With five steps, steps 0 to 3 are dispatched
        // there, and step 4 (or anything higher) gets the same travel-and-reset handling as having
        // no task.
        if((state.activeTask.step >= (state.activeTask.steps.length - 1)))
        {
            if(GameConstants.screenId != sourceSlot)
            {
                handleCommand(sourceSlot,-2,-1,-1);
                return;
            }

            GameState.setSlot(targetSlot,0,0);
            PacketSender.getInstance().sendThreeBytes(targetSlot,0,-1);
            WaitLock.waitC();
            currentTarget = -1;
            return;
        }
        handleState(state,sourceSlot,targetSlot);
    }
}
