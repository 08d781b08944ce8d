/*
 * Drives a quest one step per tick. `tick` reads the current avatar and ends with a message once
 * `questStage` reaches 9. It takes a map id and an NPC id from `EffectTypes` and, while there is
 * no quest or the quest is on its last step, travels to that map or talks to that NPC. Every other
 * step goes to `handleAction`, which branches on `questStage` and then on `quest.step`. Each
 * branch does one thing and returns: it travels with `handleClick`, uses a card from the avatar's
 * cards by template id, starts an action once on the right map, or sends a fixed menu choice to
 * the NPC. Most branches then block on `ThreadGate.waitC`, and the next tick re-reads the quest
 * state to choose the following step.
 */
package unnamed;

public class ActionDispatchTask extends AutoBot
{
    /**
     * Option label compared with the first column of each option row of the target NPC in stages 0
     * and 8; the matching row's index becomes the menu entry to select.
     */
    private static String targetName;
    /**
     * Message shown by `tick` once `isDone` is true, before it clears `Logger2.currentScreen`.
     */
    private static String skipMessage;
    /**
     * Text returned by `toString`.
     */
    private static String description;

    static
    {
        // Runs once when the class loads, so all three strings are set before any instance's
        // `tick` or `toString` reads them.
        initStrings();
    }

    public ActionDispatchTask()
    {
        super.initTask();
    }

    /**
     * True for any stage of 9 or above, so stage 9 and stage 12 both end the task; stages 0 to 8
     * are the ones `handleAction` has cases for.
     */
    public boolean isDone(Avatar j)
    {
        if (j.questStage >= 9)
        {
            return true;
        }
        return false;
    }

    @Override
    public String toString()
    {
        return description;
    }

    /**
     * `phase` is the quest map id and `target` the NPC id, both passed in by `tick`. Each call
     * performs at most one step and returns. A stage or step with no matching branch reaches
     * `break` and sends nothing, so the same tick repeats until the game state changes.
     */
    public void handleAction(Avatar j, int phase, byte target)
    {
        switch (j.questStage)
        {
            case 0:
            {
                // Looks up the NPC's option table by its id and searches for the row labelled
                // `targetName`; if no row matches, the loop ends and nothing is sent this tick.
                Chunk f = ChunkTable.entries[target];
                for (int ind = 0; ind < f.options.length; ind++)
                {
                    if (f.options[ind][0].equals(targetName))
                    {
                        EffectTypes.selectMenuEntry(target, ind, 0);
                        ThreadGate.waitC();
                        return;
                    }
                }
                break;
            }
            case 1:
            {
                // Steps 0 to 4 of stage 1 send option indices 1, 0, 1, 2, 0 in turn as a dialogue
                // sequence; only step 0 selects menu entry 0 first.
                if (j.quest.step == 0)
                {
                    EffectTypes.selectMenuEntry(target, 0, 0);
                    Client.getInstance().sendMenuChoice(target, 1, -1);
                    ThreadGate.waitC();
                    return;
                }

                if (j.quest.step == 1)
                {
                    Client.getInstance().sendMenuChoice(target, 0, -1);
                    ThreadGate.waitC();
                    return;
                }

                if (j.quest.step == 2)
                {
                    Client.getInstance().sendMenuChoice(target, 1, -1);
                    ThreadGate.waitC();
                    return;
                }

                if (j.quest.step == 3)
                {
                    Client.getInstance().sendMenuChoice(target, 2, -1);
                    ThreadGate.waitC();
                    return;
                }

                if (j.quest.step == 4)
                {
                    Client.getInstance().sendMenuChoice(target, 0, -1);
                    ThreadGate.waitC();
                    return;
                }

                break;
            }
            case 2:
            {
                if (j.quest.step == 0)
                {
                    // Uses the first non-null card whose template id is 194 and stops searching.
                    // Null slots in `cards` are skipped, and the gate is waited on even when no
                    // such card is found.
                    Card it;
                    for (int ind = 0; ind < j.cards.length; ind++)
                    {
                        it = j.cards[ind];
                        if (it != null && it.template.id == 194)
                        {
                            Client.getInstance().useCard(it.rank);
                            break;
                        }
                    }
                    ThreadGate.waitC();
                    return;
                }

                if (j.quest.step == 1)
                {
                    // Travelling and starting the action happen on separate ticks: off map 22 the
                    // task only clicks toward it and returns, and a later tick on map 22 starts
                    // the action.
                    if (MapInfo.currentMap == 22)
                    {
                        setPendingId(-1);
                        startAction(0, 1);
                    }
                    else
                    {
                        handleClick(22, -1, -1, -1);
                    }
                    return;
                }

                break;
            }
            case 3:
            {
                if (j.quest.step == 0)
                {
                    // Pauses 2 seconds, then selects entry 0 of NPC 4 and sends request (9, 0, 3)
                    // before waiting on the gate.
                    BotController.sleepQuietly(2000);
                    EffectTypes.selectMenuEntry(4, 0, 0);
                    Client.getInstance().sendRequest(9, 0, 3);
                    ThreadGate.waitC();
                    return;
                }

                if (j.quest.step == 1)
                {
                    Card it;
                    for (int ind = 0; ind < j.cards.length; ind++)
                    {
                        it = j.cards[ind];
                        // Same search as stage 2 step 0, but for template id 23.
                        if (it != null && it.template.id == 23)
                        {
                            Client.getInstance().useCard(it.rank);
                            break;
                        }
                    }
                    ThreadGate.waitC();
                    return;
                }

                if (j.quest.step == 2)
                {
                    if (MapInfo.currentMap == 23)
                    {
                        setPendingId(-1);
                        // Steps 2 and 3 of this stage both act on map 23 and differ only in the
                        // first argument to `startAction` (1 and 2).
                        startAction(1, 1);
                    }
                    else
                    {
                        handleClick(23, -1, -1, -1);
                    }
                    return;
                }

                if (j.quest.step == 3)
                {
                    if (MapInfo.currentMap == 23)
                    {
                        setPendingId(-1);
                        startAction(2, 1);
                    }
                    else
                    {
                        handleClick(23, -1, -1, -1);
                    }
                    return;
                }

                break;
            }
            case 4:
            {
                if (j.quest.step == 0)
                {
                    if (MapInfo.currentMap == 21)
                    {
                        setPendingId(-1);
                        // A first argument of -1 to `startAction` is used here and again for the
                        // first step of stages 6, 7 and 8, always with no pending id.
                        startAction(-1, 1);
                    }
                    else
                    {
                        handleClick(21, -1, -1, -1);
                    }
                    return;
                }

                if (j.quest.step == 1)
                {
                    if (MapInfo.currentMap == 21)
                    {
                        // The pending id is set before `startAction` on every such branch; here it
                        // is 209, step 2 uses 210 and stage 5 step 1 uses 211, while every other
                        // branch uses -1.
                        setPendingId(209);
                        startAction(3, 1);
                    }
                    else
                    {
                        handleClick(21, -1, -1, -1);
                    }
                    return;
                }

                if (j.quest.step == 2)
                {
                    if (MapInfo.currentMap == 23)
                    {
                        setPendingId(210);
                        startAction(4, 1);
                    }
                    else
                    {
                        handleClick(23, -1, -1, -1);
                    }
                    return;
                }

                break;
            }
            case 5:
            {
                if (j.quest.step == 0)
                {
                    if (MapInfo.currentMap == 20)
                    {
                        setPendingId(-1);
                        startAction(3, 1);
                    }
                    else
                    {
                        handleClick(20, -1, -1, -1);
                    }
                    return;
                }

                if (j.quest.step == 1)
                {
                    if (MapInfo.currentMap == 20)
                    {
                        setPendingId(211);
                        // Unlike the other branches, this one passes 54 as the action argument,
                        // together with pending id 211.
                        startAction(54, 1);
                    }
                    else
                    {
                        handleClick(20, -1, -1, -1);
                    }
                    return;
                }

                break;
            }
            case 6:
            {
                if (j.quest.step == 0)
                {
                    if (MapInfo.currentMap == 26)
                    {
                        setPendingId(-1);
                        startAction(-1, 1);
                    }
                    else
                    {
                        handleClick(26, -1, -1, -1);
                    }
                    return;
                }

                if (j.quest.step == 1)
                {
                    // Steps 1 to 3 of stage 6 click maps 2, 71 and 26 with -2 as the second
                    // argument, the same form `tick` uses to travel to the quest map. They sleep
                    // 500 ms instead of waiting on the gate.
                    handleClick(2, -2, -1, -1);
                    BotController.sleepQuietly(500);
                    return;
                }

                if (j.quest.step == 2)
                {
                    handleClick(71, -2, -1, -1);
                    BotController.sleepQuietly(500);
                    return;
                }

                if (j.quest.step == 3)
                {
                    handleClick(26, -2, -1, -1);
                    BotController.sleepQuietly(500);
                    return;
                }

                break;
            }
            case 7:
            {
                if (j.quest.step == 0)
                {
                    if (MapInfo.currentMap == 71)
                    {
                        setPendingId(-1);
                        startAction(-1, 1);
                    }
                    else
                    {
                        handleClick(71, -1, -1, -1);
                    }
                    return;
                }

                if (j.quest.step == 1)
                {
                    // Step 1 first clicks the quest map id from `tick`, then selects entry 0 and
                    // sends choice 1. Steps 2 to 15 send choices only, except steps 6 and 11,
                    // which also re-select entry 0.
                    handleClick(phase, -2, -1, -1);
                    EffectTypes.selectMenuEntry(target, 0, 0);
                    Client.getInstance().sendMenuChoice(target, 1, -1);
                    ThreadGate.waitC();
                    return;
                }

                if (j.quest.step == 2)
                {
                    Client.getInstance().sendMenuChoice(target, 0, -1);
                    ThreadGate.waitC();
                    return;
                }

                if (j.quest.step == 3)
                {
                    Client.getInstance().sendMenuChoice(target, 1, -1);
                    ThreadGate.waitC();
                    return;
                }

                if (j.quest.step == 4)
                {
                    Client.getInstance().sendMenuChoice(target, 1, -1);
                    ThreadGate.waitC();
                    return;
                }

                if (j.quest.step == 5)
                {
                    Client.getInstance().sendMenuChoice(target, 2, -1);
                    ThreadGate.waitC();
                    return;
                }

                if (j.quest.step == 6)
                {
                    EffectTypes.selectMenuEntry(target, 0, 0);
                    Client.getInstance().sendMenuChoice(target, 2, -1);
                    ThreadGate.waitC();
                    return;
                }

                if (j.quest.step == 7)
                {
                    Client.getInstance().sendMenuChoice(target, 0, -1);
                    ThreadGate.waitC();
                    return;
                }

                if (j.quest.step == 8)
                {
                    Client.getInstance().sendMenuChoice(target, 2, -1);
                    ThreadGate.waitC();
                    return;
                }

                if (j.quest.step == 9)
                {
                    Client.getInstance().sendMenuChoice(target, 2, -1);
                    ThreadGate.waitC();
                    return;
                }

                if (j.quest.step == 10)
                {
                    Client.getInstance().sendMenuChoice(target, 1, -1);
                    ThreadGate.waitC();
                    return;
                }

                if (j.quest.step == 11)
                {
                    EffectTypes.selectMenuEntry(target, 0, 0);
                    Client.getInstance().sendMenuChoice(target, 0, -1);
                    ThreadGate.waitC();
                    return;
                }

                if (j.quest.step == 12)
                {
                    Client.getInstance().sendMenuChoice(target, 1, -1);
                    ThreadGate.waitC();
                    return;
                }

                if (j.quest.step == 13)
                {
                    Client.getInstance().sendMenuChoice(target, 2, -1);
                    ThreadGate.waitC();
                    return;
                }

                if (j.quest.step == 14)
                {
                    Client.getInstance().sendMenuChoice(target, 2, -1);
                    ThreadGate.waitC();
                    return;
                }

                if (j.quest.step == 15)
                {
                    Client.getInstance().sendMenuChoice(target, 1, -1);
                    ThreadGate.waitC();
                    return;
                }

                break;
            }
            case 8:
            {
                if (j.quest.step == 0)
                {
                    if (MapInfo.currentMap == 26)
                    {
                        setPendingId(-1);
                        startAction(-1, 1);
                    }
                    else
                    {
                        handleClick(26, -1, -1, -1);
                    }
                    return;
                }

                // Every step of stage 8 after 0 clicks the quest map, opens the NPC's menu and
                // picks the `targetName` row. After the gate it sleeps 1 second more.
                handleClick(phase, -2, -1, -1);
                EffectTypes.openMenu(target);

                Chunk f = ChunkTable.entries[target];
                for (int ind = 0; ind < f.options.length; ind++)
                {
                    if (f.options[ind][0].equals(targetName))
                    {
                        EffectTypes.selectMenuEntry(target, ind, 0);
                        ThreadGate.waitC();
                        BotController.sleepQuietly(1000);
                        return;
                    }
                }
                break;
            }
            default:
            {
                break;
            }
        }
    }

    /**
     * Decodes the three class-level strings from byte arrays, in field order.
     */
    private static void initStrings()
    {
        targetName = decodeString(new byte[]{});
        skipMessage = decodeString(new byte[]{});
        description = decodeString(new byte[]{});
    }

    /**
     * Treats all but the last two bytes as payload and those two as a big-endian 16-bit checksum.
     * Each payload byte is XORed with `(i*13)&0xff` and with the key byte at index `(i*7+3)&0xf`,
     * then the key byte at `i&0xf` is subtracted modulo 256. The checksum is `cs*31 + byte`, kept
     * to 16 bits: for example, bytes 1 and 2 give 1*31+2 = 33. A checksum mismatch or a UTF-8
     * failure returns an empty string.
     */
    private static String decodeString(byte[] data) {
        int len = data.length - 2;
        byte[] out = new byte[len];
        byte[] key = new byte[0];
        for (int i = 0; i < len; i++) {
            int enc = data[i] & 0xff;
            int shift = (i * 13) & 0xff;
            int keyVal = key[(i * 7 + 3) & 0xf] & 0xff;
            int dec = (enc ^ shift);
            dec = (dec ^ keyVal) & 0xff;
            int keyStream = key[i & 0xf] & 0xff;
            out[i] = (byte) ((dec - keyStream) & 0xff);
        }
        int cs = 0;
        for (int i = 0; i < len; i++) {
            cs = (cs * 31 + (out[i] & 0xff)) & 0xffff;
        }
        int expected = ((data[len] & 0xff) << 8) | (data[len + 1] & 0xff);
        if (cs != expected) return "";
        try {
            return new String(out, 0, len, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * The order of checks matters. A finished quest shows its message before any other work, and
     * death resets the queue before any travel. A missing quest and a quest on its last step both
     * go to the NPC on the quest map; only the other steps reach `handleAction`.
     */
    @Override
    protected void tick()
    {
        Avatar j = Avatar.current();

        if (isDone(j))
        {
            Logger2.showMessage(skipMessage);
            Logger2.currentScreen = null;
            return;
        }

        byte todo = EffectTypes.questMapId();
        byte target = EffectTypes.questNpcId();

        // The quest map and NPC ids are read before this check but are not used when the avatar is
        // dead.
        if (isDead(j))
        {
            resetQueue(false);
            return;
        }

        if (j.quest == null)
        {
            if (MapInfo.currentMap != todo)
            {
                // Off the quest map, the task only travels this tick; talking happens on a later
                // tick once the map matches.
                handleClick(todo, -2, -1, -1);
                return;
            }
            else
            {
                EffectTypes.selectMenuEntry(target, 0, 0);
                Client.getInstance().sendMenuChoice(target, 0, -1);
                ThreadGate.waitC();
                // Clears the selected id after the dialogue so that later travel does not carry a
                // stale target.
                selectedId = -1;
                return;
            }
        }
        // With 5 steps, step 4 takes this branch while steps 0 to 3 go to `handleAction`.
        if (j.quest.step >= j.quest.steps.length - 1)  // exclude last action
        {
            if (MapInfo.currentMap != todo)
            {
                handleClick(todo, -2, -1, -1);
                return;
            }
            else
            {
                EffectTypes.selectMenuEntry(target, 0, 0);
                Client.getInstance().sendMenuChoice(target, 0, -1);
                ThreadGate.waitC();
                selectedId = -1;
                return;
            }
        }

        handleAction(j, todo, target);
    }
}
