package game.core;

/**
 * Bot controller: auto-heal, inventory actions, target movement, remote chat
 * commands and the periodic schedule.
 */
public class AutoBot implements Runnable {

    private static Thread worker;

    public static Handler handler;

    private static volatile boolean running;

    public static int scheduleMode;

    public static int listCounter;

    public static int actionLimit;

    public static int actionArg;

    public static int listStart;

    public static int listCursor;

    public static int listEnd;

    private static long autoAttackTimer;

    public static boolean enabled2;

    public static boolean autoGather;

    public static boolean autoEatEnabled;

    private static AutoPlayer2 activeScreen;

    public static ObjectList items;

    private static ObjectList pendingIds;

    public static short[] blockedIds2;

    public static AutoPlayer currentScreen;

    private static boolean debugMode;

    public static int[] pendingCounts;

    private static long lastRefreshTime;
    private static long autoAttackStartTime;
    public static long nextEventTime;
    public static long nextEventTime2;
    static long cycleStartTime;

    private long lastTick;

    public static String statusText;

    public static boolean enabled;

    private static String reportCommandText, savedDataStoreName,
                           disconnectReplySuffix, rateReportPrefix, disconnectLogPrefix, enabledText,
                           disconnectReplyPrefix, disconnectLogSuffix;
    private static String disabledText;
    private static String shieldLabelText;
    private static String separatorText;
    private static String ejectText;
    private static String statusPrefixText;
    private static String goldFormatText;
    private static String levelLabelText;
    private static String perHourSuffix;
    private static String busyText;

    public static ObjectList[] events_store;

    public static ObjectList[] events;

    /**
     * Auto-heal tick: triggers mana and HP recovery when they drop below the
     * configured thresholds.
     */
    static void autoHeal() {
        // Dead? Don't waste potions
        if (Player.current().stateCode == 14) return;
        if (Player.current().stateCode == 5) return;
        if (Player.current().hp <= 0) return;

        // Mana recovery, at most once every 500 ms
        if (Player.autoManaEnabled
                && System.currentTimeMillis() - lastRefreshTime > 500
                && Player.current().mana < Player.current().maxMana * Player.manaThresholdPercent / 100) {
            Player.current().triggerAction(17);
            lastRefreshTime = System.currentTimeMillis();
        }

        if (!Player.autoHpEnabled) return;

        // Cooldown check — don't spam potions
        if (System.currentTimeMillis() - Player.current().lastPotionTime <= 2000) return;

        // HP below threshold?
        if (Player.current().hp < Player.current().maxHp * Player.hpThresholdPercent / 100) {
            // Skip while an effect of kind 21 still has at least 2 seconds left
            boolean scanning = false;
            int now = (int) (System.currentTimeMillis() / 1000);
            Effect2 e;
            for (int i = 0; i < Player.current().effects.size(); i++) {
                e = (Effect2) Player.current().effects.elementAt(i);
                if (e.sheet.kind == 21 && e.duration - (now - e.start) >= 2) {
                    scanning = true;
                    break;
                }
            }
            if (!scanning) {
                Player.current().triggerAction(16);
                Player.current().lastPotionTime = System.currentTimeMillis();
            }
        }
    }

    /**
     * Moves the player to the configured Y coordinate when unit 37 or 35 is present;
     * otherwise steps away from entity 13 if it is close and sends the empty command.
     */
    public static void moveToTarget() {
        Player me = Player.current();

        if (hasUnitAtLevel(37) || hasUnitAtLevel(35)) {
            Player.moveTo(me.posX, Settings2.targetY);
            return;
        }

        Player dest = AbilityTable.findById(13);
        if (dest != null && Math.abs(dest.posX - me.posX) <= 200 && Math.abs(dest.posY - me.posY) <= 200) {
            // Stand 200 units to the side of it
            Player.moveTo(dest.posX > 200 ? dest.posX - 200 : dest.posX + 200, dest.posY);
        }

        ServerPacketSender.getInstance().sendEmptyCommandJ();
    }

    /**
     * Counts how many inventory slots are empty.
     *
     * @return Number of empty slots available.
     */
    public static int countEmptySlots2() {
        Unit[] inv = Player.current().inventory;
        int count = 0;
        for (int i = 0; i < inv.length; i++) {
            if (inv[i] == null) count++;
        }
        return count;
    }

    /**
     * Checks if a name exists in the name list.
     */
    public static boolean containsName(String name) {
        for (int i = 0; i < items.size(); i++) {
            if (name.equals(items.elementAt(i))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sums the grades of the equipped units and adds 1000 for every inventory unit of
     * category 26 (its upgrade level instead of 1 when the type is hidden).
     */
    private static int countUnitValue() {
        Player player = Player.current();
        if (player == null) return 0;
        if (player.equipped == null) return 0;
        if (player.inventory == null) return 0;
        int total = 0;
        int count26 = 0;
        for (int i = 0; i < player.equipped.length; i++) {
            Unit unit = player.equipped[i];
            if (unit == null) continue;
            total += unit.grade;
        }
        for (int i = 0; i < player.inventory.length; i++) {
            Unit unit = player.inventory[i];
            if (unit == null || unit.type == null) continue;
            if (unit.type.category == 26) {
                count26 += unit.type.isHidden ? unit.upgradeLevel : 1;
            }
        }
        total += count26 * 1000;
        return total;
    }

    /**
     * Removes the given element from the pending list.
     */
    public static void removeAt(int i) {
        pendingIds.removeElement(i);
    }

    /**
     * Scans the inventory and sends the item commands for the current mode, then
     * hands over to {@link #updateAutoMode(boolean)}.
     */
    private static void applyTargetActions(boolean amended) {
        if (actionLimit == 0) return;

        if (isBusyState()) {
            debugMode = false;
            autoAttackStartTime = 0;
            return;
        }

        if (currentScreen instanceof AutoPlayer2) return;

        Unit[] inventory = Player.current().inventory;
        if (inventory == null) return;

        int modeId = getModeIndex();
        long now = System.currentTimeMillis();

        if (modeId == 0 || modeId == 1) {
            for (int i = 0; i < inventory.length; i++) {
                if (!isTargetable(inventory[i])) continue;

                if (modeId == 1 && amended) {
                    inventory[i].progress = now;
                    ServerPacketSender.getInstance().sendByteIntB(inventory[i].itemId, 1);
                } else if (modeId == 0 && !inventory[i].isNew) {
                    inventory[i].progress = now;
                    ServerPacketSender.getInstance().sendByteB(inventory[i].itemId);
                }
            }
        }

        if (modeId == 3) {
            if (currentScreen instanceof MissionScene) {
                for (int i = 0; i < inventory.length; i++) {
                    Unit item = inventory[i];
                    if (!isKickable(item)) continue;

                    item.progress = now;
                    ServerPacketSender.getInstance().sendByteB(item.itemId);
                }

                // Category 0-9 items with type id below 780 and no grade
                if (amended) {
                    for (int i = 0; i < inventory.length; i++) {
                        Unit item = inventory[i];
                        if (item == null || item.type.category < 0 || item.type.category > 9) continue;
                        if (item.type.typeId >= 780) continue;
                        if (item.grade > 0) continue;
                        item.progress = now;
                        ServerPacketSender.getInstance().sendByteIntB(item.itemId, 1);
                    }
                }
            }
        }

        if (amended && actionLimit >= 2) {
            boolean hasItems = hasUsableItem();
            if (hasItems) {
                debugMode = true;
            }
        }

        updateAutoMode(amended);
    }

    /**
     * Checks if a player name is the current player's or a party member's.
     *
     * @param name The player name to check.
     * @return true if the name belongs to self or a party member.
     */
    public static boolean isPlayerNamed(String name) {
        if (name.equals(Player.current().name)) return true;
        for (int i = 0; i < AbilityTable.partyMembers.size(); i++) {
            if (((Peer) AbilityTable.partyMembers.elementAt(i)).name.equals(name)) return true;
        }
        return false;
    }

    /**
     * Checks if an item class ID is in the blacklist.
     *
     * @param id The class ID to check.
     * @return true if blacklisted.
     */
    public static boolean containsId(short id) {
        for (int i = 0; i < blockedIds2.length; i++) {
            if (blockedIds2[i] == id) {
                return true;
            }
        }
        return false;
    }

    /** Removes a blacklisted item ID if present. */
    public static void removeId(short id) {
        for (int i = 0; i < blockedIds2.length; i++) {
            if (blockedIds2[i] == id) {
                blockedIds2[i] = -1;
            }
        }
    }

    /**
     * Scheduler tick: in mode 0 logs the status, in mode 1 relocates once
     * ten minutes have passed since the cycle start.
     */
    private static void runScheduled() {
        if (scheduleMode == 0) {
            logPlayerStatus();
            return;
        }

        if (scheduleMode == 1 && System.currentTimeMillis() - cycleStartTime >= 600000)
            relocateAndResume();
    }

    /**
     * Sends a reply to a player through the chat channel and records it in the menu.
     *
     * @param playerName The receiving player's name.
     * @param code The reply text.
     */
    public static void sendReport(String playerName, String code) {
        Menu.getInstance().addEntry(playerName, Player.current().getName(), code);

        ServerPacketSender.getInstance().sendTwoStringsB(playerName, code);
        GameController.sleepMillis(20);
    }

    /**
     * Clears the saved data record.
     */
    public static void clearSavedData() {
        try {
            byte[] blank = new byte[0];
            RMS.writeBytes(savedDataStoreName, blank);
        } catch (Exception e) {
        }
    }

    /**
     * Checks the given name with the license checker.
     *
     * @param targetName The player name to check.
     * @return true if the license check passes.
     */
    public static boolean checkName(String targetName) {
        return LicenseChecker.checkLicense(targetName);
    }

    /**
     * Moves to entity {@code listCursor} and sends the action packet {@code count} times
     * on a background thread. Logs the busy text if a run is already in progress.
     *
     * @param count The number of action packets to send.
     */
    private static void startRepeatedAction(final int count) {
        if (running) {
            log(busyText);
            return;
        }
        running = true;

        new Thread(new Runnable() {

            private static String promptText;

            private static String doneText;

            private static String doneSuffix;

            static {
                initTexts();
            }

            private static void initTexts() {

                promptText = decryptText(new byte[] {});

                byte[] data = new byte[16];

                data[0] = -109;

                data[1] = -18;

                data[2] = -62;

                data[3] = -59;

                data[4] = -31;

                data[5] = 19;

                data[6] = -67;

                data[7] = 21;

                data[8] = -95;

                data[9] = -81;

                data[10] = 113;

                data[11] = 55;

                data[12] = -43;

                data[13] = -117;

                data[14] = 80;

                doneText = decryptText(data);

                doneSuffix = decryptText(new byte[] {});

            }



            public void run() {
                try {
                    Player target = AbilityTable.findById(listCursor);
                    if (target == null) {
                        log(promptText + listCursor);
                        return;
                    }
                    Player.moveTo(target.posX, target.posY);
                    GameController.sleepMillis(300);
                    ServerPacketSender.getInstance().sendShortG(listCursor);
                    GameController.sleepMillis(300);
                    for (int i = 0; i < count; ++i) {
                        ServerPacketSender.getInstance().sendFourBytes((byte) 0, listCursor, listStart, listEnd);
                        GameController.sleepMillis(100);
                    }
                    log(doneText + count + doneSuffix);
                } catch (Exception e) {
                } finally {
                    running = false;
                }
            }



            private static String decryptText(byte[] data) {

                int len = data.length - 2;

                byte[] buf = new byte[len];

                byte[] ks = new byte[] {};

                for (int i = 0; i < len; i++) {

                    buf[i] = (byte) ((((int) data[i] & 255) ^ (i * 13) & 255 ^ (int) ks[(7 * i + 3) & 15] & 255) - ((int) ks[i & 15] & 255) & 255);

                }

                int sum = 0;

                for (int i = 0; i < len; i++) {

                    sum = sum * 31 + (((int) buf[i]) & 255) & 65535;

                }

                if (sum != ((((int) data[len] & 255) << 8) | ((int) data[len + 1] & 255))) {

                    return "";

                }

                try {

                    return new String(buf, 0, len, "UTF-8");

                } catch (Exception e) {

                    return "";

                }

            }

        }).start();
    }

    /**
     * Determines the slot range for a unit from its grade.
     *
     * <p>Grade 15 gives slot 7, or slot 8 / null depending on the unit's flags.
     * <p>Grades 11-14 give slot 7.
     * <p>Other grades map to ranges built from the {@link KeySlots} thresholds.
     *
     * @param unit The unit to classify.
     * @return Array of slot indices for the unit, or null if it has none.
     */
    private static int[] getTargetSlots(Unit unit) {
        int g = unit.grade;
        KeySlots s = KeySlots.getInstance();

        if (g == 15) {
            if (!unit.isEvenCategory() && !unit.isAltCategory() || unit.isCapped()) {
                if (unit.isCapped()) return new int[]{8};
                return null;
            }
            return new int[]{7};
        }

        if (g >= 11 && g <= 14) return new int[]{7};

        if (g == s.slotD - 1) return new int[]{s.slotB};

        if (g == s.slotG + 1) return new int[]{s.slotB};

        if (g == s.slotF) return new int[]{actionArg};

        int start, end;

        if (g == s.slotG) {
            if (unit.isEvenCategory()) { start = s.slotB; end = s.slotF; }
            else { start = s.slotH - 10; end = s.slotB; }
        } else if (g == s.slotB) {
            start = s.slotC; end = s.slotH - 10;
        } else if (g == s.slotC + 1) {
            start = s.slotC; end = unit.isEvenCategory() ? s.slotH - 10 : s.slotC;
        } else if (g == s.slotC) {
            start = s.slotA - 10; end = s.slotC;
        } else if (g == s.slotA - 10) {
            start = s.slotE; end = s.slotC;

        } else if (g == s.slotE) {
            start = unit.isEvenCategory() ? 1 : s.slotDefault;
            end = s.slotC;
        } else {
            start = s.slotDefault;
            end = s.slotC;
        }

        int[] slots = new int[end - start + 1];
        for (int i = 0; i < slots.length; i++) slots[i] = start + i;
        return slots;
    }

    /**
     * Handles chat commands from other players: a status report, and a
     * password-protected command that disconnects for the given number of minutes
     * (1-1440) and restarts the bot afterwards.
     *
     * @param playerName The sender's player name.
     * @param command The command text.
     */
    public static void handleCommand(String playerName, String command) {
        if (PersistentFlags.reportEnabled && command.equals(reportCommandText) && currentScreen != null) {
            int goldDiff = Player.current().totalGold - ((AutoPlayer) currentScreen).savedMode;
            int seconds = (int) ((System.currentTimeMillis() - currentScreen.startTime) / 1000);
            sendReport(playerName, rateReportPrefix + goldDiff / seconds * 3600 + perHourSuffix);
            float expRate = (Player.current().gold - currentScreen.savedEnergy) * 3600L / (int) ((System.currentTimeMillis() - currentScreen.startTime) / 1000L) * 10000L
                    / AbilityTable.levelCosts[Player.current().level] / 100.0F;
            sendReport(playerName, rateReportPrefix + expRate + "%");
            sendReport(playerName, statusPrefixText + Settings2.serverName + separatorText + Settings2.serverPort);
            sendReport(playerName, shieldLabelText + (enabled ? enabledText : disabledText));
            sendReport(playerName, ejectText + (SettingsForm4.soundOn ? enabledText : disabledText));
            sendReport(playerName, String.format(goldFormatText, Integer.valueOf(Player.current().totalGold)));
            sendReport(playerName, levelLabelText + Player.current().level);
        }

        // "<password> <minutes>": disconnect now, restart the bot after the delay
        String password = GameMenu.playerPassword;
        if (password != null && password.length() > 0) {
            String[] parts = splitString(command.trim(), " ");
            if (parts.length >= 2 && parts[0].equals(password)) {
                try {
                    final int minutes = Integer.parseInt(parts[1]);
                    if (minutes > 0 && minutes <= 1440) {
                        sendReport(playerName, disconnectReplyPrefix + minutes + disconnectReplySuffix);
                        log(disconnectLogPrefix + minutes + disconnectLogSuffix + playerName);
                        SocketSession.getInstance().disconnect();
                        Thread reconnect = new Thread() {



                            private static String startText;



                            private static String endText;



                            static {
                                initTexts();
                            }

                            public void run() {



                                GameController.sleepMillis(minutes * 60 * 1000L);

                                log(startText + minutes + endText);

                                GameController.startBot();

                            }



                            private static String decryptText2(byte[] data) {

                                int len = data.length - 2;

                                byte[] buf = new byte[len];

                                byte[] ks = new byte[] {};

                                for (int i = 0; i < len; i++) {

                                    buf[i] = (byte) ((((int) data[i] & 255) ^ (i * 13) & 255 ^ (int) ks[(7 * i + 3) & 15] & 255) - ((int) ks[i & 15] & 255) & 255);

                                }

                                int sum = 0;

                                for (int i = 0; i < len; i++) {

                                    sum = sum * 31 + (((int) buf[i]) & 255) & 65535;

                                }

                                if (sum != ((((int) data[len] & 255) << 8) | ((int) data[len + 1] & 255))) {

                                    return "";

                                }

                                try {

                                    return new String(buf, 0, len, "UTF-8");

                                } catch (Exception e) {

                                    return "";

                                }

                            }



                            private static void initTexts() {

                                startText = decryptText2(new byte[] {});

                                byte[] data = new byte[31];

                                data[1] = 59;

                                data[2] = 113;

                                data[3] = -6;

                                data[4] = -85;

                                data[5] = 93;

                                data[6] = 108;

                                data[7] = 10;

                                data[8] = -92;

                                data[9] = 106;

                                data[10] = -90;

                                data[11] = 35;

                                data[12] = -45;

                                data[13] = 116;

                                data[14] = -7;

                                data[15] = -128;

                                data[16] = 11;

                                data[17] = -32;

                                data[18] = -117;

                                data[19] = -115;

                                data[20] = -19;

                                data[21] = -32;

                                data[22] = -82;

                                data[23] = -7;

                                data[24] = 25;

                                data[25] = -53;

                                data[26] = -69;

                                data[27] = -77;

                                data[28] = -24;

                                data[29] = -5;

                                data[30] = -72;

                                endText = decryptText2(data);

                            }

                        };
                        reconnect.start();
                    }
                } catch (NumberFormatException e) {
                }
            }
        }
    }

}
