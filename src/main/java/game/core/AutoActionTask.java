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
        super.resetState();
        this.stage = 0;
    }

    @Override
    public boolean isFinished(Player localPlayer) {
        if (localPlayer.classIndex >= 17) {
            return true;
        }
        return false;
    }

    @Override
    public void dispatch(Player localPlayer, int targetScreen, byte mode) {
        if (localPlayer.classIndex < 9) {
            super.dispatch(localPlayer, (byte) targetScreen, mode);
            return;
        }
        switch (localPlayer.classIndex) {
            case 9: {
                if (localPlayer.subState.value != 0) {
                    if (Settings2.screenId == 28) {
                        setPendingCode(-1);
                        performAction(-1, positionCode(Player.homeX, Player.homeY, Player.homeZ));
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
                if (localPlayer.screenState.value == 0) {
                    if (Settings2.screenId != 28) {
                        handleCommand(28, -1, -1, -1);
                        return;
                    } else {
                        setPendingCode(-1);
                        performAction(5, positionCode(Player.homeX, Player.homeY, Player.homeZ));
                        return;
                    }
                } else if (localPlayer.screenState.value == 1) {
                    if (Settings2.screenId != 4) {
                        handleCommand(4, -1, -1, -1);
                        return;
                    } else {
                        setPendingCode(-1);
                        performAction(6, positionCode(Player.homeX, Player.homeY, Player.homeZ));
                        return;
                    }
                } else if (localPlayer.screenState.value == 2) {
                    if (Settings2.screenId != 46) {
                        handleCommand(46, -1, -1, -1);
                        return;
                    } else {
                        setPendingCode(-1);
                        performAction(7, positionCode(Player.homeX, Player.homeY, Player.homeZ));
                        return;
                    }
                }
            } break;
            case 11: {
                if (localPlayer.screenState.value == 0) {
                    if (Settings2.screenId != 28) {
                        handleCommand(28, -1, -1, -1);
                        return;
                    } else {
                        setPendingCode(-1);
                        performAction(-1, positionCode(Player.homeX, Player.homeY, Player.homeZ));
                        return;
                    }
                } else if (localPlayer.screenState.value == 1) {
                    for (int i = 0; i < AbilityTable.players.size(); i++) {
                        Player vicPlayer;
                        if ((vicPlayer = (Player) AbilityTable.players.elementAt(i)) != null) {
                            ServerPacketSender.getInstance().sendStringN(vicPlayer.name);
                        }
                    }
                }
            } break;
            case 12: {
                if (localPlayer.screenState.value == 0) {
                    if (Settings2.screenId != 3) {
                        handleCommand(3, -1, -1, -1);
                        return;
                    } else {
                        setPendingCode(-1);
                        performAction(-1, positionCode(Player.homeX, Player.homeY, Player.homeZ));
                        return;
                    }
                }

                // targetCat stays 1 only when the item is already equipped
                int targetCat = 0, targetSlot = -1;
                Item2 targetUtil = null;
                if (localPlayer.screenState.value == 1) {
                    targetCat = 1;
                    targetSlot = (new int[]{})[localPlayer.subState.value];
                    if ((targetUtil = localPlayer.equipped[1]) == null) {
                        targetCat = 0;
                        targetUtil = AutoBot.getPlayerById(targetSlot);
                    }
                } else if (localPlayer.screenState.value == 2) {
                    targetCat = 1;
                    targetSlot = 174;
                    if ((targetUtil = localPlayer.equipped[9]) == null) {
                        targetCat = 0;
                        targetUtil = AutoBot.getPlayerById(174);
                    }
                } else if (localPlayer.screenState.value == 3) {
                    targetCat = 1;
                    targetSlot = localPlayer.gender == 1 ? 124 : 125;
                    if ((targetUtil = localPlayer.equipped[8]) == null) {
                        targetCat = 0;
                        targetUtil = AutoBot.getPlayerById(targetSlot);
                    }
                }
                if (targetUtil == null) {
                    if (Settings2.screenId != 4) {
                        handleCommand(4, -1, -1, -1);
                        return;
                    } else {
                        setPendingCode(targetSlot);
                        performAction(-1, positionCode(Player.homeX, Player.homeY, Player.homeZ));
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
                    if (Settings2.screenId != 46) {
                        handleCommand(46, -1, -1, -1);
                        return;
                    } else {
                        setPendingCode(1);
                        performAction(-1, positionCode(Player.homeX, Player.homeY, Player.homeZ));
                        return;
                    }
                }
                if (Settings2.screenId != 22) {
                    handleCommand(22, -2, -1, -1);
                    return;
                } else {
                    if (targetCat != 0) {
                        ServerPacketSender.getInstance().sendByteD(targetUtil.info.category);
                        WaitGate.waitLongAndCheck();
                    }
                    int targetGrade = targetUtil.grade;
                    AbilityTable.setScreenState(6, 0, 0);
                    WaitGate.waitLongAndCheck();
                    AbilityTable.pendingUnit = targetUtil;
                    for (int attempt = 0; attempt < 2 && targetUtil.grade == targetGrade; attempt++) {
                        AbilityTable.unitBatch = new Item2[18];
                        int count = 0, cx = 0;
                        for (int slot = 0; slot < localPlayer.inventory.length && cx < minCost; slot++) {
                            Item2 unit;
                            if ((unit = localPlayer.inventory[slot]) != null && unit.info.category == 26
                                    && unit.info.tier <= 3) {
                                localPlayer.inventory[slot] = null;
                                AbilityTable.unitBatch[count++] = unit;
                                cx += AbilityTable.unitCost[unit.info.tier];
                            }
                        }
                        do {
                            GameController.sleepMillis(1000L);
                            ServerPacketSender.getInstance().sendUnitGroup(AbilityTable.pendingUnit, AbilityTable.unitBatch, false);
                            WaitGate.waitLongAndCheck();
                        } while (AbilityTable.unitBatch[0] != null);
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
                if (localPlayer.screenState.value == 0) {
                    if (Settings2.screenId != 4) {
                        handleCommand(4, -1, -1, -1);
                        return;
                    } else {
                        setPendingCode(-1);
                        performAction(-1, positionCode(Player.homeX, Player.homeY, Player.homeZ));
                        return;
                    }
                }
                int destination = localPlayer.screenState.value == 1 ? 56 : localPlayer.screenState.value == 2 ? 0 : 73;
                if (Settings2.screenId != destination) {
                    if (Settings2.screenId != targetScreen) {
                        handleCommand(targetScreen, -2, -1, -1);
                        return;
                    }
                    if (AbilityTable.level < 10 && localPlayer.gold >= 300 * (10 - AbilityTable.level)) {
                        AbilityTable.setScreenState(3, 0, 0);
                        ServerPacketSender.getInstance().sendByteShort(7, 1, 10 - AbilityTable.level);
                        WaitGate.waitDefault();
                        return;
                    }
                    AbilityTable.setScreenState(mode, 0, 0);
                    ServerPacketSender.getInstance().sendIntPair(mode, 0);
                    Settings2.resetPath();
                } else {
                    if (localPlayer.hp < localPlayer.maxHp / 2) {
                        if (localPlayer.hp > 0) {
                            localPlayer.useSkill(16);
                        }
                    }
                    if (localPlayer.mp < localPlayer.maxMp / 2) {
                        if (localPlayer.hp > 0) {
                            localPlayer.useSkill(17);
                        }
                    }
                    Player vicPlayer;
                    if (AbilityTable.players.size() <= 0) {
                        return;
                    }
                    if ((vicPlayer = (Player) AbilityTable.players.elementAt(0)) == null) {
                        return;
                    }
                    Cooldown cooldown = Screen.cooldown;
                    if (MathUtil.abs(localPlayer.posX - vicPlayer.posX) > cooldown.baseWidth || MathUtil.abs(localPlayer.posY - vicPlayer.posY) > cooldown.baseHeight) {
                        if (localPlayer.screenState.value == 2) {
                            if (!Player.isFriend(vicPlayer)) {
                                Player.moveTo(974, 240);
                                GameController.sleepMillis(500L);
                                MainMenu.instance.screen.onKeyReleased(-1);
                                GameController.sleepMillis(250L);
                                MainMenu.instance.screen.onKeyPressed(-1);
                                GameController.sleepMillis(500L);
                                return;
                            }
                            Player.moveTo(vicPlayer.posX < Settings2.maxX ? vicPlayer.posX : Settings2.maxX - 50, vicPlayer.posY);
                        } else {
                            Player.moveTo(vicPlayer.posX < Settings2.maxX ? vicPlayer.posX : Settings2.maxX - 50, vicPlayer.posY);
                        }
                    }
                    Screen.selectedBlocks.removeAllElements();
                    Screen.selectedPlayers.removeAllElements();
                    Screen.selectedPlayers.addElement(vicPlayer);
                    ServerPacketSender.getInstance().sendItemAssignment(Screen.selectedBlocks, Screen.selectedPlayers, 1);
                    if (System.currentTimeMillis() - cooldown.startTimeMs >= cooldown.durationMs)
                     {
                        cooldown.startTimeMs = System.currentTimeMillis();
                        cooldown.flashing = true;
                    }
                }
            } break;
            case 14: {
                Item2 item;
                if (localPlayer.energy >= 15 && (item = AutoBot.getPlayerById(slotIdsA[localPlayer.subState.value])) != null) {
                    AutoBot.log(menuMessageB);
                    ServerPacketSender.getInstance().sendByteO(item.upgradeLevel);
                    GameController.sleepMillis(1000L);
                }
                if (localPlayer.screenState.value == 0) {
                    if (Settings2.screenId != 29) {
                        handleCommand(29, -1, -1, -1);
                        return;
                    } else {
                        setPendingCode(-1);
                        performAction(-1, positionCode(Player.homeX, Player.homeY, Player.homeZ));
                        return;
                    }
                } else if (localPlayer.screenState.value == 1) {
                    if (Settings2.screenId == 29)
                     {
                        if (AutoBot.countEmptySlots2() > 1) {
                            if (GameController.hasEntityOfType(212)) {
                                setPendingCode(212);
                                return;
                            } else {
                                restoreCode(Settings2.savedCode);
                            }
                        } else {
                            AutoBot.log(menuMessageC);
                            AutoBot.currentScreen = null;
                        }
                    }
                    handleCommand(29, savedSub, -1, -1);
                    return;
                } else if (localPlayer.screenState.value == 2) {
                    if (Settings2.screenId != 40) {
                        handleCommand(40, -1, -1, -1);
                        return;
                    } else {
                        performAction(15, positionCode(Player.homeX, Player.homeY, Player.homeZ));
                        setPendingCode(213);
                        return;
                    }
                }
            } break;
            case 15: {
                if (localPlayer.screenState.value == 0) {
                    if (Settings2.screenId != 63) {
                        handleCommand(63, -1, -1, -1);
                        return;
                    } else {
                        setPendingCode(-1);
                        performAction(-1, positionCode(Player.homeX, Player.homeY, Player.homeZ));
                        return;
                    }
                } else {
                    if (Settings2.screenId != targetScreen) {
                        handleCommand(targetScreen, -2, -1, -1);
                        return;
                    }
                    AbilityTable.setScreenState(mode, 0, 0);
                    WaitGate.releaseLongWait();
                    Screen.clearSelection();
                }
            } break;
            case 16: {
                Item2 item;
                if (localPlayer.energy >= 20 && (item = AutoBot.getPlayerById(slotIdsB[localPlayer.subState.value])) != null) {
                    AutoBot.log(menuMessageB);
                    ServerPacketSender.getInstance().sendByteO(item.upgradeLevel);
                    GameController.sleepMillis(1000L);
                }
                if (localPlayer.screenState.value == 0) {
                    if (Settings2.screenId != 63) {
                        handleCommand(63, -1, -1, -1);
                        return;
                    } else {
                        setPendingCode(-1);
                        performAction(-1, positionCode(Player.homeX, Player.homeY, Player.homeZ));
                        return;
                    }
                } else if (localPlayer.screenState.value == 1) {
                    if (Settings2.screenId != 63) {
                        handleCommand(63, -1, -1, -1);
                        return;
                    } else {
                        setPendingCode(-1);
                        performAction(23, positionCode(Player.homeX, Player.homeY, Player.homeZ));
                        return;
                    }
                } else if (localPlayer.screenState.value == 2) {
                    if (Settings2.screenId != 47) {
                        handleCommand(47, -1, -1, -1);
                        return;
                    } else {
                        setPendingCode(-1);
                        performAction(24, positionCode(Player.homeX, Player.homeY, Player.homeZ));
                        return;
                    }
                }
            } break;
            default: {
            }
        }
    }

    private static int sumUnitCost() {
        Item2[] inventory = Player.getLocal().inventory;
        int sum = 0;
        for (int slot = 0; slot < inventory.length; slot++) {
            Item2 unit;
            if ((unit = inventory[slot]) != null && unit.info.category == 26 && unit.info.tier <= 4) {
                sum += AbilityTable.unitCost[unit.info.tier];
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
