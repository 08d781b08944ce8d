package unnamed;

public class ActionDispatcher extends BotBase {
    private int state2;

    private final static int[] itemIdsLow;
    private final static int[] itemIdsHigh;

    public ActionDispatcher() {
        super.reset();
        state2 = 0;
    }

    @Override
    public boolean isDone(Player player) {
        if (player.phase >= 17)
            return true;
        return false;
    }

    @Override
    public void handleAction(Player player, int screenId, byte action) {
        if (player.phase < 9) {
            super.handleAction(player, (byte) screenId, action);
            return;
        }

        switch (player.phase) {
            case 9: {
                if (player.subState.value != 0) {
                    if (MapInfo.screenId == 28) {
                        setPendingValue(-1);
                        setNextAction(-1, chooseAction(Player.homeKey,
                                Player.homeRow, Player.homeCol));
                        return;
                    }
                    goToScreen(28, -1, -1, -1);
                    return;
                } else {
                    int savedState = state2;
                    Logger2.showMessage(stringLookup1);
                    Logger2.currentScreen = null;
                }
                return;
            }
            case 10: {
                if (player.menuState.value == 0) {
                    if (MapInfo.screenId == 28) {
                        setPendingValue(-1);
                        setNextAction(5, chooseAction(Player.homeKey,
                                Player.homeRow, Player.homeCol));
                        return;
                    }
                    goToScreen(28, -1, -1, -1);
                    return;
                }

                if (player.menuState.value == 1) {
                    if (MapInfo.screenId == 4) {
                        setPendingValue(-1);
                        setNextAction(6, chooseAction(Player.homeKey,
                                Player.homeRow, Player.homeCol));
                        return;
                    }
                    goToScreen(4, -1, -1, -1);
                    return;
                }
                if (player.menuState.value == 2) {
                    if (MapInfo.screenId == 46) {
                        setPendingValue(-1);
                        setNextAction(7, chooseAction(Player.homeKey,
                                Player.homeRow, Player.homeCol));
                        return;
                    }
                    goToScreen(46, -1, -1, -1);
                    return;
                }
                break;
            }
            case 11: {
                if (player.menuState.value == 0) {
                    if (MapInfo.screenId == 28) {
                        setPendingValue(-1);
                        setNextAction(-1, chooseAction(Player.homeKey,
                                Player.homeRow, Player.homeCol));
                        return;
                    }
                    goToScreen(28, -1, -1, -1);
                    return;
                }

                if (player.menuState.value == 1) {
                    for (int idx = 0; idx < EffectTypes.players.size(); idx++) {
                        Player other;
                        if ((other = (Player) EffectTypes.players.elementAt(idx)) != null) {
                            Client.getInstance().sendRemove(other.id);
                        }
                    }
                }
                break;
            }
            case 12: {
                if (player.menuState.value == 0) {
                    {
                        if (MapInfo.screenId == 3) {
                            setPendingValue(-1);
                            setNextAction(-1, chooseAction(Player.homeKey,
                                    Player.homeRow, Player.homeCol));
                            return;
                        }
                        goToScreen(3, -1, -1, -1);
                        return;
                    }
                } else {
                    boolean isWingItem = false;
                    int itemId = -1;
                    Card item = null;
                    if (player.menuState.value == 1) {
                        isWingItem = true;
                        itemId = (new int[]{})[player.subState.value];

                        item = player.equipped[1];
                        if (item == null) {
                            isWingItem = false;
                            item = Logger2.findUnitById(itemId);
                        }
                    } else if (player.menuState.value == 2) {
                        isWingItem = true;
                        itemId = 174;

                        item = player.equipped[9];
                        if (item == null) {
                            isWingItem = false;
                            item = Logger2.findUnitById(174);
                        }
                    } else if (player.menuState.value == 3) {
                        isWingItem = true;
                        itemId = player.team == 1 ? 124 : 125;

                        item = player.equipped[8];
                        if (item == null) {
                            isWingItem = false;
                            item = Logger2.findUnitById(itemId);
                        }
                    }

                    if (item == null) {
                        if (MapInfo.screenId == 4) {
                            setPendingValue(itemId);
                            setNextAction(-1, chooseAction(Player.homeKey,
                                    Player.homeRow, Player.homeCol));
                            return;
                        }
                        goToScreen(4, -1, -1, -1);
                        return;
                    }

                    byte costPts = 0;
                    int costPrice = 0;
                    if (item.isEvenBasic()) {
                        costPts = (byte) (EffectTypes.sizesBasic[item.tier] / 2);
                        costPrice = EffectTypes.costBasic[item.tier];
                    } else {
                        if (item.isOddClass()) {
                            costPts = (byte) (EffectTypes.sizesOdd[item.tier] / 2);
                            costPrice = EffectTypes.costOdd[item.tier];
                        } else {
                            if (item.isTypeOne()) {
                                costPts = (byte) (EffectTypes.sizesOne[item.tier] / 2);
                                costPrice = EffectTypes.costOne[item.tier];
                            }
                        }
                    }

                    if ((costPts << 1) <= countSmallItems() && (costPrice << 1) <= player.gold) {
                        if (MapInfo.screenId != 22) {
                            goToScreen(22, -2, -1, -1);
                            return;
                        }
                        if (isWingItem) {
                            Client.getInstance().sendUse(item.type.kind);
                            ThreadGate.waitTimed();
                        }
                        int startTier = item.tier;
                        EffectTypes.setState(6, 0, 0);
                        ThreadGate.waitTimed();
                        EffectTypes.dragItem = item;

                        for (int attempt = 0; attempt < 2 && item.tier == startTier; attempt++) {
                            EffectTypes.dragStack = new Card[18];

                            int count = 0;
                            int total = 0;
                            for (int slot = 0; slot < player.inventory.length && total < costPts; slot++) {
                                Card candidate;
                                if ((candidate = player.inventory[slot]) != null && candidate.type.kind == 26 && candidate.type.level <= 3) {
                                    player.inventory[slot] = null;
                                    EffectTypes.dragStack[count++] = candidate;
                                    total += EffectTypes.sizesBasic[candidate.type.level];
                                }
                            }

                            // Resend until the server has taken the whole stack
                            do {
                                BotController.sleepQuietly(1000L);
                                Client.getInstance().sendTransfer(EffectTypes.dragItem, EffectTypes.dragStack, false);
                                ThreadGate.waitTimed();
                            } while (EffectTypes.dragStack[0] != null);
                        }

                        EffectTypes.dragItem = null;

                        Client.getInstance().sendChoose(item.rank);
                        if (item.tier > startTier) {
                            ThreadGate.waitC();
                        }
                        break;
                    }

                    if (MapInfo.screenId == 46) {
                        setPendingValue(1);
                        setNextAction(-1, chooseAction(Player.homeKey,
                                Player.homeRow, Player.homeCol));
                        return;
                    }
                    goToScreen(46, -1, -1, -1);
                }
                return;
            }
            case 13: {
                if (player.menuState.value == 0) {
                    if (MapInfo.screenId == 4) {
                        setPendingValue(-1);
                        setNextAction(-1, chooseAction(Player.homeKey,
                                Player.homeRow, Player.homeCol));
                        return;
                    }
                    goToScreen(4, -1, -1, -1);
                    return;
                }

                int expected = player.menuState.value == 1 ? 56 : player.menuState.value == 2 ? 0 : 73;
                if (MapInfo.screenId != expected) {
                    if (MapInfo.screenId != screenId) {
                        goToScreen(screenId, -2, -1, -1);
                        return;
                    }
                    if (EffectTypes.shopLevel < 10 && player.gold >= 300 * (10 - EffectTypes.shopLevel)) {
                        EffectTypes.setState(3, 0, 0);
                        Client.getInstance().sendCommand(7, 1, 10 - EffectTypes.shopLevel);
                        ThreadGate.waitTwoSeconds();
                        return;
                    }
                    EffectTypes.setState(action, 0, 0);
                    Client.getInstance().sendAction(action, 0);
                    MapInfo.advance();
                    return;
                }

                if (player.mana < (player.maxMana / 2) && player.mana > 0)
                    player.queueAction(16);
                if (player.hp < (player.maxHp / 2) && player.mana > 0)
                    player.queueAction(17);

                Player first;
                if (EffectTypes.players.size() > 0 && (first = (Player) EffectTypes.players.elementAt(0)) != null) {
                    CooldownSlot skill = AutoBot.currentSkill;
                    if (MathUtil.abs(player.posX - first.posX) > skill.baseLimitH
                            || MathUtil.abs(player.posY - first.posY) > skill.baseLimitV) {
                        if (player.menuState.value != 2) {
                            Player.moveTo(first.posX < MapInfo.maxX ? first.posX : MapInfo.maxX - 50, first.posY);
                        } else {
                            if (!Player.isReachable(first)) {
                                Player.moveTo(974, 240);
                                BotController.sleepQuietly(500L);

                                GameCanvas.instance.screen.onKeyPressed(-1);
                                BotController.sleepQuietly(250L);
                                GameCanvas.instance.screen.onKeyReleased(-1);
                                BotController.sleepQuietly(500L);
                                return;
                            }
                            Player.moveTo(first.posX < MapInfo.maxX ? first.posX : MapInfo.maxX - 50, first.posY);
                        }
                    }
                    AutoBot.selectedObjects.removeAllElements();
                    AutoBot.selectedPlayers.removeAllElements();
                    AutoBot.selectedPlayers.addElement(first);
                    Client.getInstance().sendSelection(AutoBot.selectedObjects, AutoBot.selectedPlayers, 1);
                    if (System.currentTimeMillis() - skill.startTime >= skill.durationMs) {
                        skill.startTime = System.currentTimeMillis();
                        skill.flashing = true;
                    }
                }
                break;
            }
            case 14: {
                Card item;
                if (player.level >= 15 && (item = Logger2.findUnitById(itemIdsLow[player.subState.value])) != null) {
                    Logger2.showMessage(stringLookup2);
                    Client.getInstance().sendChoose(item.rank);
                    BotController.sleepQuietly(1000L);
                }

                if (player.menuState.value == 0) {
                    if (MapInfo.screenId == 29) {
                        setPendingValue(-1);
                        setNextAction(-1, chooseAction(Player.homeKey,
                                Player.homeRow, Player.homeCol));
                        return;
                    }
                    goToScreen(29, -1, -1, -1);
                    return;
                }

                if (player.menuState.value == 1) {
                    if (MapInfo.screenId == 29) {
                        if (Logger2.countEmptySlots2() > 1) {
                            if (BotController.hasUnitType(212)) {
                                setPendingValue(212);
                                return;
                            }

                            requestStep(MapInfo.step);
                        } else {
                            Logger2.showMessage(stringLookup3);
                            Logger2.currentScreen = null;
                        }
                    }

                    goToScreen(29, lastStep, -1, -1);
                    return;
                }
                if (player.menuState.value == 2) {
                    if (MapInfo.screenId == 40) {
                        setNextAction(15, chooseAction(Player.homeKey,
                                Player.homeRow, Player.homeCol));
                        setPendingValue(213);
                        return;
                    }
                    goToScreen(40, -1, -1, -1);
                    return;
                }
                break;
            }
            case 15: {
                if (player.menuState.value == 0) {
                    if (MapInfo.screenId == 63) {
                        setPendingValue(-1);
                        setNextAction(-1, chooseAction(Player.homeKey,
                                Player.homeRow, Player.homeCol));
                        return;
                    }
                    goToScreen(63, -1, -1, -1);
                    return;
                }
                if (MapInfo.screenId != screenId) {
                    goToScreen(screenId, -2, -1, -1);
                    return;
                }
                EffectTypes.setState(action, 0, 0);
                ThreadGate.waitC();
                AutoBot.waitForMove();
                return;
            }
            case 16: {
                Card item;
                if (player.level >= 20 && (item = Logger2.findUnitById(itemIdsHigh[player.subState.value])) != null) {
                    Logger2.showMessage(stringLookup2);
                    Client.getInstance().sendChoose(item.rank);
                    BotController.sleepQuietly(1000L);
                }

                if (player.menuState.value == 0) {
                    if (MapInfo.screenId == 63) {
                        setPendingValue(-1);
                        setNextAction(-1, chooseAction(Player.homeKey,
                                Player.homeRow, Player.homeCol));
                        return;
                    }
                    goToScreen(63, -1, -1, -1);
                    return;
                }

                if (player.menuState.value == 1) {
                    if (MapInfo.screenId == 63) {
                        setPendingValue(-1);
                        setNextAction(23, chooseAction(Player.homeKey,
                                Player.homeRow, Player.homeCol));
                        return;
                    }
                    goToScreen(63, -1, -1, -1);
                    return;
                }

                if (player.menuState.value == 2) {
                    if (MapInfo.screenId == 47) {
                        setPendingValue(-1);
                        setNextAction(24, chooseAction(Player.homeKey,
                                Player.homeRow, Player.homeCol));
                        return;
                    }
                    goToScreen(47, -1, -1, -1);
                }
                break;
            }
        }
    }

    private static int countSmallItems() {
        Card[] inventory = Player.localPlayer().inventory;

        int total = 0;
        for (int idx = 0; idx < inventory.length; idx++) {
            Card item;
            if ((item = inventory[idx]) != null && item.type.kind == 26 && item.type.level <= 4) {
                total += EffectTypes.sizesBasic[item.type.level];
            }
        }
        return total;
    }

    private static String stringLookup1;
    private static String stringLookup2;
    private static String stringLookup3;
    private static String toStringText;

    private static void initStrings() {
        stringLookup1 = decodeString(new byte[]{
        });
        stringLookup2 = decodeString(new byte[]{
        });
        stringLookup3 = decodeString(new byte[]{
        });
        toStringText = decodeString(new byte[]{
        });
    }

    static {
        initStrings();

        itemIdsLow = new int[]{-1, 41, 50, 59, 68, 77, 86};
        itemIdsHigh = new int[]{-1, 42, 51, 60, 69, 78, 87};
    }

    @Override
    public String toString() {
        return toStringText;
    }

    // Decodes an obfuscated string; the last two bytes hold a checksum, a mismatch yields ""
    private static String decodeString(byte[] data) {
        int n = data.length - 2;
        byte[] decoded = new byte[n];
        byte[] key = {};
        for (int idx = 0; idx < n; idx++) {
            decoded[idx] = (byte) ((((data[idx] & 0xFF) ^ ((idx * 13) & 0xFF) ^ (key[(idx * 7 + 3) & 0x0F] & 0xFF)) - (key[idx & 0x0F] & 0xFF)) & 0xFF);
        }
        int checksum = 0;
        for (int pos = 0; pos < n; pos++) {
            checksum = (checksum * 31 + (decoded[pos] & 0xFF)) & 0xFFFF;
        }
        if (checksum != (((data[n] & 0xFF) << 8) | (data[n + 1] & 0xFF))) return "";
        try { return new String(decoded, 0, n, "UTF-8"); } catch (Exception ex) { return ""; }
    }
}
