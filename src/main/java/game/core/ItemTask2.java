/*
 * Drives the local player through a fixed chain of task stages, taking one action per update call.
 * update first checks isFinished and then reads the target area and NPC from AbilityTable. With no
 * task, or at a task's last step, it goes to that area and talks to the NPC. Otherwise dispatch
 * picks an action from taskStage and task.step. Most actions either travel with handleCommand when
 * the player is on the wrong map, or call scanAndPick and performAction once there, so one step
 * can span several calls. Dialogue choices go out through sendTwoBytes, each followed by
 * WaitGate.awaitLongWait.
 */
package game.core;

public class ItemTask2 extends AutoPlayer {

    /**
     * Menu label that stages 0 and 8 look for in the NPC's option rows.
     */
    private static String itemName;
    /**
     * Logged each time update finds the chain finished.
     */
    private static String notice;
    private static String label;

    /**
     * Calls beginRound at construction; ConnectTask2 does this in prepare instead.
     */
    public ItemTask2() {
        super();
        this.beginRound();
    }

    /**
     * Shares the checksum format of the other decoders: the last two bytes are a big-endian sum of
     * hash*31 + byte mod 65536. Short input or a mismatch yields "".
     */
    private static String decodeString8(byte[] data) {
        if (data.length < 2) return "";
        int length = data.length - 2;
        byte[] decoded = new byte[length];
        byte[] key = new byte[]{};
        if (key.length == 0) return "";
        int index;
        for(index = 0; index < length; ++index) {
            // Key bytes are picked with & 15, so only the first 16 are ever read.
            decoded[index] = (byte) ((((data[index] & 255) ^ ((index * 13) & 255) ^ (key[((index * 7) + 3) & 15] & 255)) - (key[index & 15] & 255)) & 255);
        }

        int pos = 0;
        int hash = 0;
        while(pos < length) {
            hash = ((hash * 31 + (((decoded[pos]) & 255))) & 65535);
            ++pos;
        }

        // For example, decoded bytes {1, 2} hash to 33, so the trailer must be 0x00, 0x21.
        if(hash != (((((data[length]) & 255)) << 8) | ((data[length + 1] & 255)))) {
            return "";
        }

        try {
            return new String(decoded, 0, length, "UTF-8");
        }
        catch(Exception e) {
            return "";
        }
    }

    @Override
    protected void update() {
        Player player = Player.getLocal();
        // Checked before the death and task checks. A finished chain logs and clears the screen on
        // every later call.
        if(this.isFinished(player)) {
            AutoBot.log(ItemTask2.notice);
            AutoBot.currentScreen = null;
            return;
        }

        // Area and NPC are re-read on each call, so changes in AbilityTable take effect on the
        // next tick.
        byte areaId = AbilityTable.targetArea();
        byte npcId = AbilityTable.targetNpc();
        // A dead player gets resetState(false) and no other action this call.
        if(AutoPlayer.isDead(player)) {
            this.resetState(false);
            return;
        }
        else if(player.task == null) {
            // With no task, the player first travels to the NPC's area with zone -2. Once there,
            // it sets the view, sends choice 0, waits, and resets currentSlot to -1.
            if(Settings2.mapId != areaId) {
                this.handleCommand(areaId, -2, -1, -1);
            }
            else {
                AbilityTable.setView(npcId, 0, 0);
                ServerPacketSender.getInstance().sendTwoBytes(npcId, 0, -1);
                WaitGate.awaitLongWait();
                this.currentSlot = -1;
            }
            return;
        }
        else if(player.task.step >= player.task.steps.length - 1) {
            // The last step is handled like having no task. For example, with 5 steps, step 4
            // returns to the NPC and sends choice 0.
            if(Settings2.mapId != areaId) {
                this.handleCommand(areaId, -2, -1, -1);
            }
            else {
                AbilityTable.setView(npcId, 0, 0);
                ServerPacketSender.getInstance().sendTwoBytes(npcId, 0, -1);
                WaitGate.awaitLongWait();
                this.currentSlot = -1;
            }
            return;
        }
        else {
            // Any earlier step goes through dispatch with the freshly read area and NPC.
            this.dispatch(player, areaId, npcId);
        }
    }

    private static void initStrings() {
        ItemTask2.itemName = ItemTask2.decodeString8(new byte[]{});
        ItemTask2.notice = ItemTask2.decodeString8(new byte[]{});
        ItemTask2.label = ItemTask2.decodeString8(new byte[]{});
    }

    /**
     * Stage 9 and any higher value count as finished.
     */
    public boolean isFinished(Player player) {
        return player.taskStage >= 9 ? true : false;
    }

    static {
        ItemTask2.initStrings();
    }

    @Override
    public String toString() {
        return ItemTask2.label;
    }

    /**
     * Stages and steps with no branch here fall through and send nothing. The next update calls
     * dispatch again with whatever stage and step the player then has.
     */
    public void dispatch(Player player, int areaId, byte npcId) {
        switch(player.taskStage) {
            case 0: {
                // The first row whose first column equals itemName is opened. If none matches,
                // nothing is sent this call.
                Chunk menu = Command2.menus[npcId];
                int row;
                for(row = 0; row < menu.options.length; ++row) {
                    if(menu.options[row][0].equals(ItemTask2.itemName)) {
                        AbilityTable.setView(npcId, row, 0);
                        WaitGate.awaitLongWait();
                        return;
                    }
                }

                return;
            }
            case 1: {
                // Stage 1 is a fixed sequence of choices by step: 1, 0, 1, 2, 0. Step 0 also sets
                // the view first; for example, step 3 sends choice 2.
                if(player.task.step == 0) {
                    AbilityTable.setView(npcId, 0, 0);
                    ServerPacketSender.getInstance().sendTwoBytes(npcId, 1, -1);
                    WaitGate.awaitLongWait();
                    return;
                }
                if(player.task.step == 1) {
                    ServerPacketSender.getInstance().sendTwoBytes(npcId, 0, -1);
                    WaitGate.awaitLongWait();
                    return;
                }
                if(player.task.step == 2) {
                    ServerPacketSender.getInstance().sendTwoBytes(npcId, 1, -1);
                    WaitGate.awaitLongWait();
                    return;
                }
                if(player.task.step == 3) {
                    ServerPacketSender.getInstance().sendTwoBytes(npcId, 2, -1);
                    WaitGate.awaitLongWait();
                    return;
                }
                if(player.task.step == 4) {
                    ServerPacketSender.getInstance().sendTwoBytes(npcId, 0, -1);
                    WaitGate.awaitLongWait();
                    return;
                }
                return;
            }
            case 3: {
                if(player.task.step == 0) {
                    // Waits 2 s, then uses view 4 and sendByteShort(9, 0, 3) whatever npcId is.
                    GameController.sleepMillis(2000L);
                    AbilityTable.setView(4, 0, 0);
                    ServerPacketSender.getInstance().sendByteShort(9, 0, 3);
                    WaitGate.awaitLongWait();
                    return;
                }
                if(player.task.step == 1) {
                    int index;
                    // Sends the upgradeLevel of the first unit of type 23 and stops scanning. With
                    // no such unit, nothing is sent but the wait still runs.
                    for(index = 0; index < player.inventory.length; ++index) {
                        Unit unit = player.inventory[index];
                        if(unit != null) {
                            if(unit.type.typeId == 23) {
                                ServerPacketSender.getInstance().sendByteO(unit.upgradeLevel);
                                break;
                            }
                        }
                    }

                    WaitGate.awaitLongWait();
                    return;
                }
                if(player.task.step == 2) {
                    // Steps 2 and 3 both need map 23. Off it, handleCommand travels there; on it,
                    // the player scans with -1, then runs action 1 for step 2 or action 2 for step
                    // 3.
                    if(Settings2.mapId == 23) {
                        this.scanAndPick(-1);
                        this.performAction(1, 1);
                        return;
                    }
                    this.handleCommand(23, -1, -1, -1);
                    return;
                }
                if(player.task.step == 3) {
                    if(Settings2.mapId == 23) {
                        this.scanAndPick(-1);
                        this.performAction(2, 1);
                        return;
                    }
                    this.handleCommand(23, -1, -1, -1);
                    return;
                }
                return;
            }
            case 5: {
                if(player.task.step == 0) {
                    // Stage 5 works on map 20. Step 0 scans with -1 then runs action 3; step 1
                    // scans with 211 then runs action 54.
                    if(Settings2.mapId == 20) {
                        this.scanAndPick(-1);
                        this.performAction(3, 1);
                        return;
                    }
                    this.handleCommand(20, -1, -1, -1);
                    return;
                }
                if(player.task.step == 1) {
                    if(Settings2.mapId == 20) {
                        this.scanAndPick(211);
                        this.performAction(54, 1);
                        return;
                    }
                    this.handleCommand(20, -1, -1, -1);
                    return;
                }
                return;
            }
            case 8: {
                if(player.task.step == 0) {
                    // Step 0 of stage 8 acts on map 26, using action -1.
                    if(Settings2.mapId == 26) {
                        this.scanAndPick(-1);
                        this.performAction(-1, 1);
                        return;
                    }
                    this.handleCommand(26, -1, -1, -1);
                    return;
                }
                // Any later step of stage 8 goes back to the NPC area, opens its menu, selects the
                // itemName row, and waits an extra 1 s. If the row is missing, the travel and
                // openMenu still happened.
                this.handleCommand(areaId, -2, -1, -1);
                AbilityTable.openMenu(npcId);
                Chunk menu = Command2.menus[npcId];
                int row;
                for(row = 0; row < menu.options.length; ++row) {
                    if(menu.options[row][0].equals(ItemTask2.itemName)) {
                        AbilityTable.setView(npcId, row, 0);
                        WaitGate.awaitLongWait();
                        GameController.sleepMillis(1000L);
                        return;
                    }
                }

                return;
            }
            case 4: {
                // Stage 4 uses map 21 for steps 0 and 1 (scan -1 then action -1, scan 209 then
                // action 3). Step 2 uses map 23 (scan 210, action 4).
                if(player.task.step == 0) {
                    if(Settings2.mapId == 21) {
                        this.scanAndPick(-1);
                        this.performAction(-1, 1);
                        return;
                    }
                    this.handleCommand(21, -1, -1, -1);
                    return;
                }
                if(player.task.step == 1) {
                    if(Settings2.mapId == 21) {
                        this.scanAndPick(209);
                        this.performAction(3, 1);
                        return;
                    }
                    this.handleCommand(21, -1, -1, -1);
                    return;
                }
                if(player.task.step == 2) {
                    if(Settings2.mapId == 23) {
                        this.scanAndPick(210);
                        this.performAction(4, 1);
                        return;
                    }
                    this.handleCommand(23, -1, -1, -1);
                    return;
                }
                return;
            }
            case 6: {
                if(player.task.step == 0) {
                    // Step 0 of stage 6 acts on map 26 with action -1.
                    if(Settings2.mapId == 26) {
                        this.scanAndPick(-1);
                        this.performAction(-1, 1);
                        return;
                    }
                    this.handleCommand(26, -1, -1, -1);
                    return;
                }
                if(player.task.step == 1) {
                    // Steps 1 to 3 each move with zone -2, to maps 2, 71 and 26 in turn, and sleep
                    // 500 ms. The stage advances only when the game moves task.step.
                    this.handleCommand(2, -2, -1, -1);
                    GameController.sleepMillis(500L);
                    return;
                }
                if(player.task.step == 2) {
                    this.handleCommand(71, -2, -1, -1);
                    GameController.sleepMillis(500L);
                    return;
                }
                if(player.task.step == 3) {
                    this.handleCommand(26, -2, -1, -1);
                    GameController.sleepMillis(500L);
                    return;
                }
                return;
            }
            case 7: {
                if(player.task.step == 0) {
                    // Step 0 of stage 7 acts on map 71 with action -1.
                    if(Settings2.mapId == 71) {
                        this.scanAndPick(-1);
                        this.performAction(-1, 1);
                        return;
                    }
                    this.handleCommand(71, -1, -1, -1);
                    return;
                }
                if(player.task.step == 1) {
                    // Step 1 returns to the NPC area and opens the dialogue with choice 1. Steps 2
                    // to 15 each send one choice, and steps 6 and 11 set the view again before
                    // theirs.
                    this.handleCommand(areaId, -2, -1, -1);
                    AbilityTable.setView(npcId, 0, 0);
                    ServerPacketSender.getInstance().sendTwoBytes(npcId, 1, -1);
                    WaitGate.awaitLongWait();
                    return;
                }
                if(player.task.step == 2) {
                    ServerPacketSender.getInstance().sendTwoBytes(npcId, 0, -1);
                    WaitGate.awaitLongWait();
                    return;
                }
                if(player.task.step == 3) {
                    ServerPacketSender.getInstance().sendTwoBytes(npcId, 1, -1);
                    WaitGate.awaitLongWait();
                    return;
                }
                if(player.task.step == 4) {
                    ServerPacketSender.getInstance().sendTwoBytes(npcId, 1, -1);
                    WaitGate.awaitLongWait();
                    return;
                }
                if(player.task.step == 5) {
                    ServerPacketSender.getInstance().sendTwoBytes(npcId, 2, -1);
                    WaitGate.awaitLongWait();
                    return;
                }
                if(player.task.step == 6) {
                    AbilityTable.setView(npcId, 0, 0);
                    ServerPacketSender.getInstance().sendTwoBytes(npcId, 2, -1);
                    WaitGate.awaitLongWait();
                    return;
                }
                if(player.task.step == 7) {
                    ServerPacketSender.getInstance().sendTwoBytes(npcId, 0, -1);
                    WaitGate.awaitLongWait();
                    return;
                }
                if(player.task.step == 8) {
                    ServerPacketSender.getInstance().sendTwoBytes(npcId, 2, -1);
                    WaitGate.awaitLongWait();
                    return;
                }
                if(player.task.step == 9) {
                    ServerPacketSender.getInstance().sendTwoBytes(npcId, 2, -1);
                    WaitGate.awaitLongWait();
                    return;
                }
                if(player.task.step == 10) {
                    ServerPacketSender.getInstance().sendTwoBytes(npcId, 1, -1);
                    WaitGate.awaitLongWait();
                    return;
                }
                if(player.task.step == 11) {
                    AbilityTable.setView(npcId, 0, 0);
                    ServerPacketSender.getInstance().sendTwoBytes(npcId, 0, -1);
                    WaitGate.awaitLongWait();
                    return;
                }
                if(player.task.step == 12) {
                    ServerPacketSender.getInstance().sendTwoBytes(npcId, 1, -1);
                    WaitGate.awaitLongWait();
                    return;
                }
                if(player.task.step == 13) {
                    ServerPacketSender.getInstance().sendTwoBytes(npcId, 2, -1);
                    WaitGate.awaitLongWait();
                    return;
                }
                if(player.task.step == 14) {
                    ServerPacketSender.getInstance().sendTwoBytes(npcId, 2, -1);
                    WaitGate.awaitLongWait();
                    return;
                }
                if(player.task.step == 15) {
                    ServerPacketSender.getInstance().sendTwoBytes(npcId, 1, -1);
                    WaitGate.awaitLongWait();
                    return;
                }
                return;
            }
            case 2: {
                if(player.task.step == 0) {
                    int index = 0;
                    // Same scan as stage 3, step 1, but for type 194. Only the first match is
                    // sent, and the wait runs either way.
                    while(index < player.inventory.length) {
                        Unit unit = player.inventory[index];
                        if(unit != null) {
                            if(unit.type.typeId == 194) {
                                ServerPacketSender.getInstance().sendByteO(unit.upgradeLevel);
                                break;
                            }
                        }

                        ++index;
                    }

                    WaitGate.awaitLongWait();
                    return;
                }
                if(player.task.step == 1) {
                    // Step 1 needs map 22, where it scans with -1 and runs action 0.
                    if(Settings2.mapId == 22) {
                        this.scanAndPick(-1);
                        this.performAction(0, 1);
                        return;
                    }
                    this.handleCommand(22, -1, -1, -1);
                    return;
                }
                return;
            }
        }
    }
}
