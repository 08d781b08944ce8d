package game.core;

public class AutoActionTask extends ItemTask2 {

    private int stage;

    // Decoded strings
    private static String menuMessageA;
    private static String menuMessageB;
    private static String menuMessageC;
    // Item ids looked up by sub-state in classes 14 and 16
    private static int[] slotIdsA;
    private static int[] slotIdsB;

    public AutoActionTask() {
        super.beginRound();
        this.stage = 0;
    }

    @Override
    public boolean isFinished(Player localPlayer) {
        if (localPlayer.taskStage >= 17) {
            return true;
        }
        return false;
    }

    @Override
    public void dispatch(Player localPlayer, int targetScreen, byte mode) {
        if (localPlayer.taskStage < 9) {
            super.dispatch(localPlayer, (byte) targetScreen, mode);
            return;
        }
        switch (localPlayer.taskStage) {
            case 9: {
                if (localPlayer.jobInfo.jobId != 0) {
                    if (Settings2.mapId == 28) {
                        scanAndPick(-1);
                        performAction(-1, buildFlags(Player.homeX, Player.homeY, Player.homeZ));
                        return;
                    } else {
                        handleCommand(28, -1, -1, -1);
                        return;
                    }
                }
                int currentStage = this.stage;
                AutoBot.log(menuMessageA);
                AutoBot.currentScreen = null;
            } break;
            case 10: {
                if (localPlayer.task.step == 0) {
                    if (Settings2.mapId != 28) {
                        handleCommand(28, -1, -1, -1);
                        return;
                    } else {
                        scanAndPick(-1);
                        performAction(5, buildFlags(Player.homeX, Player.homeY, Player.homeZ));
                        return;
                    }
                } else if (localPlayer.task.step == 1) {
                    if (Settings2.mapId != 4) {
                        handleCommand(4, -1, -1, -1);
                        return;
                    } else {
                        scanAndPick(-1);
                        performAction(6, buildFlags(Player.homeX, Player.homeY, Player.homeZ));
                        return;
                    }
                } else if (localPlayer.task.step == 2) {
                    if (Settings2.mapId != 46) {
                        handleCommand(46, -1, -1, -1);
                        return;
                    } else {
                        scanAndPick(-1);
                        performAction(7, buildFlags(Player.homeX, Player.homeY, Player.homeZ));
                        return;
                    }
                }
            } break;
            case 11: {
                if (localPlayer.task.step == 0) {
                    if (Settings2.mapId != 28) {
                        handleCommand(28, -1, -1, -1);
                        return;
                    } else {
                        scanAndPick(-1);
                        performAction(-1, buildFlags(Player.homeX, Player.homeY, Player.homeZ));
                        return;
                    }
                } else if (localPlayer.task.step == 1) {
                    for (int i = 0; i < AbilityTable.players.size(); i++) {
                        Player vicPlayer;
                        if ((vicPlayer = (Player) AbilityTable.players.elementAt(i)) != null) {
                            ServerPacketSender.getInstance().sendStringN(vicPlayer.name);
                        }
                    }
                }
            } break;
            case 12: {
                if (localPlayer.task.step == 0) {
                    if (Settings2.mapId != 3) {
                        handleCommand(3, -1, -1, -1);
                        return;
                    } else {
                        scanAndPick(-1);
                        performAction(-1, buildFlags(Player.homeX, Player.homeY, Player.homeZ));
                        return;
                    }
                }

                // targetCat stays 1 only when the item is already equipped
                int targetCat = 0, targetSlot = -1;
                Unit targetUtil = null;
                if (localPlayer.task.step == 1) {
                    targetCat = 1;
                    targetSlot = (new int[]{})[localPlayer.jobInfo.jobId];
                    if ((targetUtil = localPlayer.equipped[1]) == null) {
                        targetCat = 0;
                        targetUtil = AutoBot.findInventoryUnit(targetSlot);
                    }
                } else if (localPlayer.task.step == 2) {
                    targetCat = 1;
                    targetSlot = 174;
                    if ((targetUtil = localPlayer.equipped[9]) == null) {
                        targetCat = 0;
                        targetUtil = AutoBot.findInventoryUnit(174);
                    }
                } else if (localPlayer.task.step == 3) {
                    targetCat = 1;
                    targetSlot = localPlayer.gender == 1 ? 124 : 125;
                    if ((targetUtil = localPlayer.equipped[8]) == null) {
                        targetCat = 0;
                        targetUtil = AutoBot.findInventoryUnit(targetSlot);
                    }
                }
                if (targetUtil == null) {
                    if (Settings2.mapId != 4) {
                        handleCommand(4, -1, -1, -1);
                        return;
                    } else {
                        scanAndPick(targetSlot);
                        performAction(-1, buildFlags(Player.homeX, Player.homeY, Player.homeZ));
                        return;
                    }
                }

                byte minCost = 0;
                int goldCost = 0;
                if (targetUtil.isEvenCategory()) {
                    minCost = (byte) (AbilityTable.unitCost[targetUtil.grade] / 2);
                    goldCost = AbilityTable.unitCostC[targetUtil.grade];
                } else if (targetUtil.isSpecialCategory()) {
                    minCost = (byte) (AbilityTable.unitCostB[targetUtil.grade] / 2);
                    goldCost = AbilityTable.unitCostD[targetUtil.grade];
                } else if (targetUtil.isCategoryOne()) {
                    minCost = (byte) (AbilityTable.unitCostA[targetUtil.grade] / 2);
                    goldCost = AbilityTable.unitCostE[targetUtil.grade];
                }
                if (minCost << 1 > sumUnitCost() || goldCost << 1 > localPlayer.gold) {
                    // Not enough units or gold for the upgrade
                    if (Settings2.mapId != 46) {
                        handleCommand(46, -1, -1, -1);
                        return;
                    } else {
                        scanAndPick(1);
                        performAction(-1, buildFlags(Player.homeX, Player.homeY, Player.homeZ));
                        return;
                    }
                }
                if (Settings2.mapId != 22) {
                    handleCommand(22, -2, -1, -1);
                    return;
                } else {
                    if (targetCat != 0) {
                        ServerPacketSender.getInstance().sendByteD(targetUtil.type.category);
                        WaitGate.waitLongAndCheck();
                    }
                    int targetGrade = targetUtil.grade;
                    AbilityTable.setView(6, 0, 0);
                    WaitGate.waitLongAndCheck();
                    AbilityTable.pendingUnit = targetUtil;
                    for (int attempt = 0; attempt < 2 && targetUtil.grade == targetGrade; attempt++) {
                        AbilityTable.batch = new Unit[18];
                        int count = 0, cx = 0;
                        for (int slot = 0; slot < localPlayer.inventory.length && cx < minCost; slot++) {
                            Unit unit;
                            if ((unit = localPlayer.inventory[slot]) != null && unit.type.category == 26
                                    && unit.type.tier <= 3) {
                                localPlayer.inventory[slot] = null;
                                AbilityTable.batch[count++] = unit;
                                cx += AbilityTable.unitCost[unit.type.tier];
                            }
                        }
                        do {
                            GameController.sleepMillis(1000L);
                            ServerPacketSender.getInstance().sendUnitGroup(AbilityTable.pendingUnit, AbilityTable.batch, false);
                            WaitGate.waitLongAndCheck();
                        } while (AbilityTable.batch[0] != null);
                    }
                    AbilityTable.pendingUnit = null;
                    ServerPacketSender.getInstance().sendByteO(targetUtil.upgradeLevel);
                    if (targetUtil.grade > targetGrade) {
                        WaitGate.releaseLongWait();
                        return;
                    }
                }
            } break;
            case 13: {
                if (localPlayer.task.step == 0) {
                    if (Settings2.mapId != 4) {
                        handleCommand(4, -1, -1, -1);
                        return;
                    } else {
                        scanAndPick(-1);
                        performAction(-1, buildFlags(Player.homeX, Player.homeY, Player.homeZ));
                        return;
                    }
                }
                int destination = localPlayer.task.step == 1 ? 56 : localPlayer.task.step == 2 ? 0 : 73;
                if (Settings2.mapId != destination) {
                    if (Settings2.mapId != targetScreen) {
                        handleCommand(targetScreen, -2, -1, -1);
                        return;
                    }
                    if (AbilityTable.level < 10 && localPlayer.gold >= 300 * (10 - AbilityTable.level)) {
                        AbilityTable.setView(3, 0, 0);
                        ServerPacketSender.getInstance().sendByteShort(7, 1, 10 - AbilityTable.level);
                        WaitGate.waitDefault();
                        return;
                    }
                    AbilityTable.setView(mode, 0, 0);
                    ServerPacketSender.getInstance().sendIntPair(mode, 0);
                    Settings2.resetMap();
                } else {
                    if (localPlayer.hp < localPlayer.maxHp / 2) {
                        if (localPlayer.hp > 0) {
                            localPlayer.triggerAction(16);
                        }
                    }
                    if (localPlayer.mp < localPlayer.maxMp / 2) {
                        if (localPlayer.hp > 0) {
                            localPlayer.triggerAction(17);
                        }
                    }
                    Player vicPlayer;
                    if (AbilityTable.players.size() <= 0) {
                        return;
                    }
                    if ((vicPlayer = (Player) AbilityTable.players.elementAt(0)) == null) {
                        return;
                    }
                    Cooldown cooldown = AutoPlayer.activeSkill;
                    if (MathUtil.abs(localPlayer.posX - vicPlayer.posX) > cooldown.baseWidth || MathUtil.abs(localPlayer.posY - vicPlayer.posY) > cooldown.baseHeight) {
                        if (localPlayer.task.step == 2) {
                            if (!Player.isFriend(vicPlayer)) {
                                Player.moveTo(974, 240);
                                GameController.sleepMillis(500L);
                                GameCanvas.instance.screen.onKeyReleased(-1);
                                GameController.sleepMillis(250L);
                                GameCanvas.instance.screen.onKeyPressed(-1);
                                GameController.sleepMillis(500L);
                                return;
                            }
                            Player.moveTo(vicPlayer.posX < Settings2.maxX ? vicPlayer.posX : Settings2.maxX - 50, vicPlayer.posY);
                        } else {
                            Player.moveTo(vicPlayer.posX < Settings2.maxX ? vicPlayer.posX : Settings2.maxX - 50, vicPlayer.posY);
                        }
                    }
                    AutoPlayer.selectedBlocks.removeAllElements();
                    AutoPlayer.selectedPlayers.removeAllElements();
                    AutoPlayer.selectedPlayers.addElement(vicPlayer);
                    ServerPacketSender.getInstance().sendItemAssignment(AutoPlayer.selectedBlocks, AutoPlayer.selectedPlayers, 1);
                    if (System.currentTimeMillis() - cooldown.startTimeMs >= cooldown.durationMs)
                     {
                        cooldown.startTimeMs = System.currentTimeMillis();
                        cooldown.flashing = true;
                    }
                }
            } break;
            case 14: {
                Unit item;
                if (localPlayer.level >= 15 && (item = AutoBot.findInventoryUnit(slotIdsA[localPlayer.jobInfo.jobId])) != null) {
                    AutoBot.log(menuMessageB);
                    ServerPacketSender.getInstance().sendByteO(item.upgradeLevel);
                    GameController.sleepMillis(1000L);
                }
                if (localPlayer.task.step == 0) {
                    if (Settings2.mapId != 29) {
                        handleCommand(29, -1, -1, -1);
                        return;
                    } else {
                        scanAndPick(-1);
                        performAction(-1, buildFlags(Player.homeX, Player.homeY, Player.homeZ));
                        return;
                    }
                } else if (localPlayer.task.step == 1) {
                    if (Settings2.mapId == 29)
                     {
                        if (AutoBot.countEmptyInventorySlots() > 1) {
                            if (GameController.hasEntityOfType(212)) {
                                scanAndPick(212);
                                return;
                            } else {
                                switchSlot(Settings2.zoneId);
                            }
                        } else {
                            AutoBot.log(menuMessageC);
                            AutoBot.currentScreen = null;
                        }
                    }
                    handleCommand(29, currentSlot, -1, -1);
                    return;
                } else if (localPlayer.task.step == 2) {
                    if (Settings2.mapId != 40) {
                        handleCommand(40, -1, -1, -1);
                        return;
                    } else {
                        performAction(15, buildFlags(Player.homeX, Player.homeY, Player.homeZ));
                        scanAndPick(213);
                        return;
                    }
                }
            } break;
            case 15: {
                if (localPlayer.task.step == 0) {
                    if (Settings2.mapId != 63) {
                        handleCommand(63, -1, -1, -1);
                        return;
                    } else {
                        scanAndPick(-1);
                        performAction(-1, buildFlags(Player.homeX, Player.homeY, Player.homeZ));
                        return;
                    }
                } else {
                    if (Settings2.mapId != targetScreen) {
                        handleCommand(targetScreen, -2, -1, -1);
                        return;
                    }
                    AbilityTable.setView(mode, 0, 0);
                    WaitGate.releaseLongWait();
                    AutoPlayer.recoverPosition();
                }
            } break;
            case 16: {
                Unit item;
                if (localPlayer.level >= 20 && (item = AutoBot.findInventoryUnit(slotIdsB[localPlayer.jobInfo.jobId])) != null) {
                    AutoBot.log(menuMessageB);
                    ServerPacketSender.getInstance().sendByteO(item.upgradeLevel);
                    GameController.sleepMillis(1000L);
                }
                if (localPlayer.task.step == 0) {
                    if (Settings2.mapId != 63) {
                        handleCommand(63, -1, -1, -1);
                        return;
                    } else {
                        scanAndPick(-1);
                        performAction(-1, buildFlags(Player.homeX, Player.homeY, Player.homeZ));
                        return;
                    }
                } else if (localPlayer.task.step == 1) {
                    if (Settings2.mapId != 63) {
                        handleCommand(63, -1, -1, -1);
                        return;
                    } else {
                        scanAndPick(-1);
                        performAction(23, buildFlags(Player.homeX, Player.homeY, Player.homeZ));
                        return;
                    }
                } else if (localPlayer.task.step == 2) {
                    if (Settings2.mapId != 47) {
                        handleCommand(47, -1, -1, -1);
                        return;
                    } else {
                        scanAndPick(-1);
                        performAction(24, buildFlags(Player.homeX, Player.homeY, Player.homeZ));
                        return;
                    }
                }
            } break;
            default: {
            }
        }
    }

    private static int sumUnitCost() {
        Unit[] inventory = Player.getLocal().inventory;
        int sum = 0;
        for (int slot = 0; slot < inventory.length; slot++) {
            Unit unit;
            if ((unit = inventory[slot]) != null && unit.type.category == 26 && unit.type.tier <= 4) {
                sum += AbilityTable.unitCost[unit.type.tier];
            }
        }
        return sum;
    }

    private static String toStringText;

    static {
        AutoActionTask.initStrings();
        slotIdsA = new int[]{-1, 41, 50, 59, 68, 77, 86};
        slotIdsB = new int[]{-1, 42, 51, 60, 69, 78, 87};
    }

    private static void initStrings() {
        menuMessageA = AutoActionTask.decryptString(new byte[]{});
        menuMessageB = AutoActionTask.decryptString(new byte[]{});
        menuMessageC = AutoActionTask.decryptString(new byte[]{});
        toStringText = AutoActionTask.decryptString(new byte[]{});
    }

    @Override
    public String toString() {
        return toStringText;
    }

    // -----------------------------------------------------------------------
    // String decryption — utility method
    // -----------------------------------------------------------------------
    private static String decryptString(byte[] encryptedData) {
        if (encryptedData.length < 2) return "";
        int length   = encryptedData.length - 2;
        byte[] out = new byte[length];
        byte[] secondKey = {};
        if (secondKey.length == 0) return "";
        for (int i = 0; i < length; i++) {
            int combined = (encryptedData[i] & 0xFF) ^ (i * 13 & 0xFF);
            out[i] = (byte) ((combined ^ (secondKey[i * 7 + 3 & 0xF] & 0xFF)) - (secondKey[i & 0xF] & 0xFF) & 0xFF);
        }
        int sum = 0;
        for (int i = 0; i < length; i++) {
            sum = sum * 31 + (out[i] & 0xFF) & 0xFFFF;
        }
        // Checksum occupies the last two bytes of the input array
        int checksum = ((encryptedData[length] & 0xFF) << 8) | (encryptedData[length + 1] & 0xFF);
        if (sum != checksum) {
            return "";
        }
        try {
            return new String(out, 0, length, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }
}
