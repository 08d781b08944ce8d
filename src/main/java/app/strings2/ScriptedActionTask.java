/*
 * Runs a fixed script of game actions, one step per update() call, picked by the pair player.stage
 * and player.route.index. update() does nothing once stage reaches 9, and it only refreshes
 * buildings while the player is alive. When there is no route, or the route is on its last step,
 * it moves to the first slot's state and sends option 0 for the second slot. In every other case
 * it hands off to applyStep. Most steps either send one packet and block in
 * WaitNotifier.waitOther(), or move to a given state with onCommand and, once there, attack nearby
 * and update the target.
 */
package app.strings2;

/**
 * Scripted task — performs one predetermined action per call, chosen by the
 * player's stage and route index, until the player reaches stage 9.
 */
public class ScriptedActionTask extends BotController {

    /**
     * Row name compared with the first column of an ActionGroup's rows in stages 0 and 8.
     */
    private static String targetName = decodeString52(new byte[]{

    });
    private static String skipMessage = decodeString52(new byte[]{

    });
    private static String description = decodeString52(new byte[]{

    });

    // Decodes an obfuscated string; returns "" when the checksum does not match.
    private static String decodeString52(byte[] data) {
        // The two trailing bytes of data are a big-endian 16-bit checksum and are not decoded.
        int len = data.length - 2;
        byte[] out = new byte[len];
        byte[] key = {

        };
        for (int idx = 0; idx < len; idx++) {
            // XORs each byte with idx*13 and the key byte at (idx*7+3)&0xF, then subtracts the key
            // byte at idx&0xF modulo 256; idx 2 uses key positions 1 and 2.
            out[idx] = (byte) (((data[idx] & 0xFF) ^ ((idx * 13) & 0xFF) ^ (key[(idx * 7 + 3) & 0xF] & 0xFF))
                               - (key[idx & 0xF] & 0xFF) & 0xFF);
        }
        int hash = 0;
        // A 16-bit rolling hash (h*31 + byte) of the decoded bytes must match the checksum,
        // otherwise an empty string is returned.
        for (int k = 0; k < len; k++) hash = (hash * 31 + (out[k] & 0xFF)) & 0xFFFF;
        if (hash != (((data[len] & 0xFF) << 8) | (data[len + 1] & 0xFF))) return "";
        // An exception while building the UTF-8 string also gives an empty string.
        try { return new String(out, 0, len, "UTF-8"); } catch (Exception e) { return ""; }
    }

    /**
     * The constructor only resets the inherited controller state, so each new instance starts from
     * a reset controller.
     */
    public ScriptedActionTask() {
        super.reset();
    }

    public boolean isComplete(Player player) {
        // Stages 0 to 8 are scripted, and stage 9 or higher ends the task.
        return player.stage >= 9;
    }

    @Override
    public String toString() {
        return description;
    }

    /**
     * firstSlot and secondSlot come from EffectTypes in update(). secondSlot indexes
     * ActionRegistry.groups and is the slot sent with each packet. A stage or route index with no
     * branch leaves the method without any action.
     */
    public void applyStep(Player player, int firstSlot, byte secondSlot) {
        switch (player.stage) {
            case 0: {
                // Selects the first row whose first column equals targetName and then waits for
                // the reply; if no row matches, nothing is sent and no wait happens.
                ActionGroup group = ActionRegistry.groups[secondSlot];
                for (int i = 0; i < group.rows.length; i++) {
                    if (group.rows[i][0].equals(targetName)) {
                        EffectTypes.selectOption(secondSlot, i, 0);
                        WaitNotifier.waitOther();
                        return;
                    }
                }
                return;
            }

            // Route indices 0 to 4 each send one fixed option, 1, 0, 1, 2 and 0 in that order.
            // Only index 0 selects option 0 first.
            case 1:
                if (player.route.index == 0) {
                    EffectTypes.selectOption(secondSlot, 0, 0);
                    PacketSender.getInstance().sendTwoBytesA(secondSlot, 1, -1);
                    WaitNotifier.waitOther();
                    return;
                } else if (player.route.index == 1) {
                    PacketSender.getInstance().sendTwoBytesA(secondSlot, 0, -1);
                    WaitNotifier.waitOther();
                    return;
                } else if (player.route.index == 2) {
                    PacketSender.getInstance().sendTwoBytesA(secondSlot, 1, -1);
                    WaitNotifier.waitOther();
                    return;
                } else if (player.route.index == 3) {
                    PacketSender.getInstance().sendTwoBytesA(secondSlot, 2, -1);
                    WaitNotifier.waitOther();
                    return;
                } else if (player.route.index == 4) {
                    PacketSender.getInstance().sendTwoBytesA(secondSlot, 0, -1);
                    WaitNotifier.waitOther();
                    return;
                }
                break;

            case 2:
                if (player.route.index == 0) {
                    // Sends the healthLimit of the first item whose type id is 194. The wait below
                    // runs even when no such item is found and nothing was sent.
                    for (int i = 0; i < player.items.length; i++) {
                        Item2 info = player.items[i];
                        if (info != null && info.type.id == 194) {
                            PacketSender.getInstance().sendByteO(info.healthLimit);
                            break;
                        }
                    }
                    WaitNotifier.waitOther();
                    return;
                } else if (player.route.index == 1) {
                    // Movement pattern used by most later stages: if already in state 22, attack
                    // and update the target with (0, 1); otherwise onCommand moves toward the
                    // state, and the next call with the same stage and route tries again.
                    if (GameState.currentState == 22) {
                        attackNearby(-1);
                        updateTarget(0, 1);
                    } else {
                        onCommand(22, -1, -1, -1);
                    }
                    return;
                }
                break;

            case 3:
                if (player.route.index == 0) {
                    // Pauses two seconds, then selects option 0 of slot 4 and sends the fixed
                    // three-value packet before waiting.
                    GameController.sleepQuietly(2000L);
                    EffectTypes.selectOption(4, 0, 0);
                    PacketSender.getInstance().sendTwoBytesShort(9, 0, 3);
                    WaitNotifier.waitOther();
                    return;
                } else if (player.route.index == 1) {
                    // Same item search as stage 2 route 0, but for type id 23.
                    for (int i = 0; i < player.items.length; i++) {
                        Item2 info = player.items[i];
                        if (info != null && info.type.id == 23) {
                            PacketSender.getInstance().sendByteO(info.healthLimit);
                            break;
                        }
                    }
                    WaitNotifier.waitOther();
                    return;
                } else if (player.route.index == 2) {
                    // Routes 2 and 3 both fight in state 23 and differ only in the first
                    // updateTarget argument, 1 or 2.
                    if (GameState.currentState == 23) {
                        attackNearby(-1);
                        updateTarget(1, 1);
                    } else {
                        onCommand(23, -1, -1, -1);
                    }
                    return;
                } else if (player.route.index == 3) {
                    if (GameState.currentState == 23) {
                        attackNearby(-1);
                        updateTarget(2, 1);
                    } else {
                        onCommand(23, -1, -1, -1);
                    }
                    return;
                }
                break;

            case 4:
                if (player.route.index == 0) {
                    // Route 0 passes -1 to both attackNearby and updateTarget; routes 1 and 2 pass
                    // a specific value to attackNearby instead of -1.
                    if (GameState.currentState == 21) {
                        attackNearby(-1);
                        updateTarget(-1, 1);
                    } else {
                        onCommand(21, -1, -1, -1);
                    }
                    return;
                } else if (player.route.index == 1) {
                    if (GameState.currentState == 21) {
                        attackNearby(209);
                        updateTarget(3, 1);
                    } else {
                        onCommand(21, -1, -1, -1);
                    }
                    return;
                } else if (player.route.index == 2) {
                    // Unlike routes 0 and 1, which use state 21, route 2 fights in state 23.
                    if (GameState.currentState == 23) {
                        attackNearby(210);
                        updateTarget(4, 1);
                    } else {
                        onCommand(23, -1, -1, -1);
                    }
                    return;
                }
                break;

            case 5:
                if (player.route.index == 0) {
                    // Both routes use state 20. Route 1 passes a specific attack value and target
                    // 54.
                    if (GameState.currentState == 20) {
                        attackNearby(-1);
                        updateTarget(3, 1);
                    } else {
                        onCommand(20, -1, -1, -1);
                    }
                    return;
                } else if (player.route.index == 1) {
                    if (GameState.currentState == 20) {
                        attackNearby(211);
                        updateTarget(54, 1);
                    } else {
                        onCommand(20, -1, -1, -1);
                    }
                    return;
                }
                break;

            case 6:
                if (player.route.index == 0) {
                    // Route 0 fights in state 26. Routes 1 to 3 only call onCommand with -2 as the
                    // second argument, for states 2, 71 and 26, then pause half a second without
                    // waiting for a reply.
                    if (GameState.currentState == 26) {
                        attackNearby(-1);
                        updateTarget(-1, 1);
                    } else {
                        onCommand(26, -1, -1, -1);
                    }
                    return;
                } else if (player.route.index == 1) {
                    onCommand(2, -2, -1, -1);
                    GameController.sleepQuietly(500L);
                    return;
                } else if (player.route.index == 2) {
                    onCommand(71, -2, -1, -1);
                    GameController.sleepQuietly(500L);
                    return;
                } else if (player.route.index == 3) {
                    onCommand(26, -2, -1, -1);
                    GameController.sleepQuietly(500L);
                    return;
                }
                break;

            // Route 0 fights in state 71. Routes 1 to 15 each send one option for secondSlot, in
            // the order 1,0,1,1,2,2,0,2,2,1,0,1,2,2,1. Routes 1, 6 and 11 first select option 0,
            // and route 1 also moves to firstSlot before that.
            case 7:
                if (player.route.index == 0) {
                    if (GameState.currentState == 71) {
                        attackNearby(-1);
                        updateTarget(-1, 1);
                    } else {
                        onCommand(71, -1, -1, -1);
                    }
                    return;
                } else if (player.route.index == 1) {
                    onCommand(firstSlot, -2, -1, -1);
                    EffectTypes.selectOption(secondSlot, 0, 0);
                    PacketSender.getInstance().sendTwoBytesA(secondSlot, 1, -1);
                    WaitNotifier.waitOther();
                    return;
                } else if (player.route.index == 2) {
                    PacketSender.getInstance().sendTwoBytesA(secondSlot, 0, -1);
                    WaitNotifier.waitOther();
                    return;
                } else if (player.route.index == 3) {
                    PacketSender.getInstance().sendTwoBytesA(secondSlot, 1, -1);
                    WaitNotifier.waitOther();
                    return;
                } else if (player.route.index == 4) {
                    PacketSender.getInstance().sendTwoBytesA(secondSlot, 1, -1);
                    WaitNotifier.waitOther();
                    return;
                } else if (player.route.index == 5) {
                    PacketSender.getInstance().sendTwoBytesA(secondSlot, 2, -1);
                    WaitNotifier.waitOther();
                    return;
                } else if (player.route.index == 6) {
                    EffectTypes.selectOption(secondSlot, 0, 0);
                    PacketSender.getInstance().sendTwoBytesA(secondSlot, 2, -1);
                    WaitNotifier.waitOther();
                    return;
                } else if (player.route.index == 7) {
                    PacketSender.getInstance().sendTwoBytesA(secondSlot, 0, -1);
                    WaitNotifier.waitOther();
                    return;
                } else if (player.route.index == 8) {
                    PacketSender.getInstance().sendTwoBytesA(secondSlot, 2, -1);
                    WaitNotifier.waitOther();
                    return;
                } else if (player.route.index == 9) {
                    PacketSender.getInstance().sendTwoBytesA(secondSlot, 2, -1);
                    WaitNotifier.waitOther();
                    return;
                } else if (player.route.index == 10) {
                    PacketSender.getInstance().sendTwoBytesA(secondSlot, 1, -1);
                    WaitNotifier.waitOther();
                    return;
                } else if (player.route.index == 11) {
                    EffectTypes.selectOption(secondSlot, 0, 0);
                    PacketSender.getInstance().sendTwoBytesA(secondSlot, 0, -1);
                    WaitNotifier.waitOther();
                    return;
                } else if (player.route.index == 12) {
                    PacketSender.getInstance().sendTwoBytesA(secondSlot, 1, -1);
                    WaitNotifier.waitOther();
                    return;
                } else if (player.route.index == 13) {
                    PacketSender.getInstance().sendTwoBytesA(secondSlot, 2, -1);
                    WaitNotifier.waitOther();
                    return;
                } else if (player.route.index == 14) {
                    PacketSender.getInstance().sendTwoBytesA(secondSlot, 2, -1);
                    WaitNotifier.waitOther();
                    return;
                } else if (player.route.index == 15) {
                    PacketSender.getInstance().sendTwoBytesA(secondSlot, 1, -1);
                    WaitNotifier.waitOther();
                    return;
                }
                break;

            case 8: {
                // Route 0 fights in state 26. Any other route index moves to firstSlot, uses
                // secondSlot and selects the targetName row, then waits for the reply and pauses
                // one more second.
                if (player.route.index == 0) {
                    if (GameState.currentState == 26) {
                        attackNearby(-1);
                        updateTarget(-1, 1);
                    } else {
                        onCommand(26, -1, -1, -1);
                    }
                    return;
                }
                onCommand(firstSlot, -2, -1, -1);
                EffectTypes.useSlot(secondSlot);
                ActionGroup group = ActionRegistry.groups[secondSlot];
                for (int i = 0; i < group.rows.length; i++) {
                    if (group.rows[i][0].equals(targetName)) {
                        EffectTypes.selectOption(secondSlot, i, 0);
                        WaitNotifier.waitOther();
                        GameController.sleepQuietly(1000L);
                        break;
                    }
                }
                break;
            }
        }
    }

    @Override
    protected void update() {
        // Player.current() is read again on each call, so every step is chosen from the latest
        // stage and route.
        Player player = Player.current();
        if (isComplete(player)) {
            GameLoop.log(skipMessage);
            GameLoop.currentScreen = null;
            return;
        }

        // Both slots are read again on each call and passed down to applyStep.
        byte firstSlot = EffectTypes.getFirstSlot();
        byte secondSlot = EffectTypes.getSecondSlot();

        // While the player is alive, buildings are refreshed and no script step runs.
        if (isAlive(player)) {
            refreshBuildings(false);
            return;
        } else if (player.route == null) {
            if (GameState.currentState != firstSlot) {
                onCommand(firstSlot, -2, -1, -1);
            } else {
                EffectTypes.selectOption(secondSlot, 0, 0);
                PacketSender.getInstance().sendTwoBytesA(secondSlot, 0, -1);
                WaitNotifier.waitOther();
                targetIndex = -1;
            }
            return;
        } else if (player.route.index >= player.route.steps.length - 1) {
            if (GameState.currentState != firstSlot) {
                onCommand(firstSlot, -2, -1, -1);
            } else {
                EffectTypes.selectOption(secondSlot, 0, 0);
                PacketSender.getInstance().sendTwoBytesA(secondSlot, 0, -1);
                WaitNotifier.waitOther();
                targetIndex = -1;
            }
            return;
        }

        // Only reached when the stage is below 9, the player is not alive and the route has steps
        // left.
        applyStep(player, firstSlot, secondSlot);
    }
}
