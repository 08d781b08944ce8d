/*
 * Builds popup menus whose buttons each carry a numeric command id, and maps those ids back to
 * actions in handleCommand, which returns false for any id it does not know. Values the user can
 * edit follow a two-step pattern: one id opens the shared input screen with the current value
 * filled in and an OK button tied to a second id, and that second id parses the text, applies it
 * and usually clears the popup. Mode flags, amounts and limits live in static fields here or on
 * GameLoop and Player, so every menu and handler shares one state. Some choices are saved to RMS
 * under string keys, and the static initializer reads back the time limit and the interval at
 * class load.
 */
package app.strings2;

import lib.Display;

// Handles menu navigation, user input forms and user-triggered actions.
public class MenuController {
    /**
     * Entries for the item picker built by command 106. Every element is cast to SpriteData2
     * there, so only that type may be added.
     */
    public static ItemList menuItems;
    /**
     * Set by command 118 and never cleared in this class.
     */
    public static boolean attackMode;
    /**
     * Set by command 119, the same way as attackMode.
     */
    public static boolean defendMode;
    /**
     * Quantity typed in through commands 149 and 1491. It stays 0 until a valid number is entered,
     * and the PeriodicSender thread is started right after it is set.
     */
    public static int amount;
    /**
     * Starts at 100, or at the stored value if one parses at class load. Command 15011 changes it
     * in memory, and the advanced menu shows it in its label.
     */
    public static long timeLimit;

    /**
     * These labels, titles, messages and storage keys are each filled once by initStrings during
     * class initialization and are only read afterwards.
     */
    private static String labelCloseScreen;
    private static String labelItemMenu;
    private static String labelCollection;
    private static String labelModePrefix;
    private static String labelDefend;
    private static String labelAttack;
    private static String labelNotes;
    private static String labelItemList;
    private static String labelSendIntervalPrefix;
    private static String labelLastActionPrefix;
    private static String labelSlotPrefix;
    private static String labelSlotIndex;
    private static String labelSelectedPrefix;
    private static String labelSelectedIndexNone;
    private static String labelRefreshPrefix;
    private static String textOn;
    private static String textOff;
    private static String labelAutoFlagPrefix;
    private static String labelFrameDelayPrefix;
    private static String labelFontSize;
    private static String labelSettings9;
    private static String labelSettings7;
    private static String labelContacts;
    private static String labelSavedLists;
    private static String labelScripted;
    private static String labelAction;
    private static String labelSprites;
    private static String labelRank;
    private static String labelMap;
    private static String labelServers;
    private static String labelSettingsForm;
    private static String labelNumericSettings;
    private static String labelGameSettings;
    private static String labelTimeLimit;
    private static String labelBusyPrefix;
    private static String labelAutoHeal;
    private static String labelExtra;
    private static String labelBusy2;
    private static String labelDisableAutoHeal;
    private static String labelRange1;
    private static String labelRange2;
    private static String labelRange3;
    private static String labelRange4;
    private static String labelRange5;
    private static String labelRange6;
    private static String sepFirst;
    private static String sepSecond;
    private static String sepThird;
    private static String labelScores;
    private static String labelSettings3;
    private static String labelSettings4;
    private static String labelSettings6;
    private static String labelOptions;
    private static String labelSettings8;
    private static String labelSettings5;
    private static String labelConfig;
    private static String labelServerSelect;
    private static String labelSettings2;
    private static String labelMinLevel0;
    private static String labelMinLevel1;
    private static String labelMinLevel2;
    private static String labelCountLimit;
    private static String labelBatchTime;
    private static String labelSendOne;
    private static String labelCustomAmount;
    private static String labelSendAll;
    private static String logAutoHealPrefix;
    private static String logScreenClosed;
    private static String labelAllItems;
    private static String labelOk;
    private static String titleSelectedIndex;
    private static String refreshKey;
    private static String logRefreshOff;
    private static String logRefreshOn;
    private static String titleAutoFlag;
    private static String deadlineKey;
    private static String logDeadlineOff;
    private static String logDeadlineOn;
    private static String titleFrameDelay;
    private static String titleFontSize;
    private static String titleCustomAmount;
    private static String notificationsKey;
    private static String labelLevel0;
    private static String labelLevel1;
    private static String labelLevel2;
    private static String labelLevel3;
    private static String levelKey;
    private static String msgLevel1;
    private static String msgLevel2;
    private static String msgLevel3;
    private static String titleAmount;
    private static String titleTimeLimit;
    private static String titleIntervalMinutes;
    private static String intervalKey;
    private static String logIntervalPrefix;
    private static String logIntervalSuffix;
    private static String logIntervalInvalid;
    private static String logIntervalError;
    private static String titleSendInterval;
    private static String titleLastAction;
    private static String defaultAccountName;
    private static String promptAccount;
    private static String msgBusyOn;
    private static String msgBusyOff;
    private static String logScripted;
    private static String logAction;
    private static String logSprites;
    private static String logRank;
    private static String logMap;
    private static String frameDelayKey;
    private static String fontSizeKey;
    private static String minLevelKey;
    private static String msgMinLevel;
    private static String titleCountLimit;
    private static String logBatchPrefix;
    private static String batchTimeKey;
    private static String logCountPrefix;
    private static String logCountSuffix;
    private static String sendIntervalKey;
    private static String lastActionKey;
    private static String msgBusy2On;
    private static String msgBusy2Off;
    private static String timeLimitKey;

    /**
     * Lazily created by getInstance; every other member is static, so the instance only serves as
     * the receiver for handleCommand.
     */
    private static MenuController instance;

    // -------------------------------------------------------------------------
    // Static initialization
    // -------------------------------------------------------------------------

    static {
        // Has to run first, because the storage lookups below use timeLimitKey and intervalKey,
        // which are null until it has filled them.
        initStrings();
        menuItems = new ItemList();
        attackMode = false;
        defendMode = false;
        amount = 0;
        // Default kept when nothing is stored under the key.
        timeLimit = 100L;
        // RMS.load is called twice, once for the null check and once for the parse. A stored value
        // that is not a valid long brings back the default of 100, so a bad record cannot leave
        // timeLimit half-set.
        if (RMS.load(timeLimitKey) != null) {
            try {
                timeLimit = Long.parseLong(RMS.load(timeLimitKey));
            } catch (Exception e) {
                timeLimit = 100L;
            }
        }
        // If the stored text does not parse, the exception is swallowed and
        // SystemStats.intervalMinutes keeps whatever value it already had.
        if (RMS.load(intervalKey) != null) {
            try {
                SystemStats.intervalMinutes = Integer.parseInt(RMS.load(intervalKey));
            } catch (Exception e) {
            }
        }
    }

    // -------------------------------------------------------------------------
    // Menu display helpers
    // -------------------------------------------------------------------------

    public static void showServerMenu() {
        // Popup with two entries. 1574 asks for a count limit and 1575 asks for the batch time,
        // and its label shows the current GameLoop.batchTime.
        ItemList items = new ItemList();
        items.addElement(new Button(labelCountLimit, 1574));
        items.addElement(new Button(labelBatchTime + GameLoop.batchTime, 1575));
        Actions.messageBox.show(items);
    }

    // Shows a popup with entries for the given range numbers, wired to commands 1820+n
    public static void showRangeMenu(String title, int low, int mid, int high) {
        // Example: showRangeMenu(labelRange1, 0x3e, 0x4e, 0x53) creates ids 1882, 1898 and 1903.
        // Picking 1898 reaches the range branch at the top of handleCommand, which sets the
        // auto-heal level to 78. Every value passed by the 1811–1816 cases lies between 61 and 84,
        // so all ids land in 1881–1904.
        ItemList items = new ItemList();
        items.addElement(new Button(title + sepFirst + low + ")", 1820 + low));
        items.addElement(new Button(title + sepSecond + mid + ")", 1820 + mid));
        items.addElement(new Button(title + sepThird + high + ")", 1820 + high));
        Actions.messageBox.show(items);
    }

    public static void showSettingsMenu() {
        // Each button id has a case in handleCommand. 7777, 1370, 1371, 159, 1801, 1802, 1804 and
        // 1809 switch the display to a settings form, 153 shows OptionsForm, and 1808 calls
        // ServerSelectForm.show().
        ItemList items = new ItemList();
        items.addElement(new Button(labelScores, 7777));
        items.addElement(new Button(labelSettings3, 1370));
        items.addElement(new Button(labelSettings4, 1371));
        items.addElement(new Button(labelSettings6, 159));
        items.addElement(new Button(labelOptions, 153));
        items.addElement(new Button(labelSettings8, 1801));
        items.addElement(new Button(labelSettings5, 1802));
        items.addElement(new Button(labelConfig, 1804));
        items.addElement(new Button(labelServerSelect, 1808));
        items.addElement(new Button(labelSettings2, 1809));
        Actions.messageBox.show(items);
    }

    public static void showOptionsMenu() {
        // Ids 1111–1115 each install a different task as GameLoop's active task and log which one
        // was chosen.
        ItemList items = new ItemList();
        items.addElement(new Button(labelScripted, 1111));
        items.addElement(new Button(labelAction, 1112));
        items.addElement(new Button(labelSprites, 1113));
        items.addElement(new Button(labelRank, 1114));
        items.addElement(new Button(labelMap, 1115));
        Actions.messageBox.show(items);
    }

    // -------------------------------------------------------------------------
    // Main command dispatcher
    // -------------------------------------------------------------------------

    // Routes user-interface command ids to their handlers.
    public boolean handleCommand(final int commandId, final Object context) {

        // Range entries: commandId 1820+n sets the auto-heal level to n and turns auto-heal on
        if (commandId > 1820 && commandId <= 1833 + 71) {
            // The test accepts ids 1821 through 1904, so n runs from 1 to 84. Id 1820 itself fails
            // the strict greater-than test and falls through to the switch, which has no case for
            // it. Example: id 1885 gives level 65. The check comes before the switch, so no case
            // label in this range is ever reached.
            final int level = commandId - 1820;
            GameLoop.autoHeal = true;
            GameLoop.autoHealLevel = level;
            GameLoop.log(logAutoHealPrefix.concat(String.valueOf(level)));
            // Closes the range popup once the level has been applied, the same way the
            // input-confirm handlers do.
            Actions.clearPopupState();
            return true;
        }

        // Each matched case returns true so the caller knows the id was handled. Only the default
        // returns false.
        switch (commandId) {

            case 99: {
                // Moves only when the found player is more than 22 units away on either axis.
                // Example: a dx of 30 with a dy of 0 moves; a dx of 20 with a dy of 20 does not.
                // Screen mode 4 is set even when findPlayer returns null.
                final Player enemy = EffectTypes.findPlayer(5);
                if (enemy != null && (Math.abs(enemy.x - Player.getSelf().x) > 22
                        || Math.abs(enemy.y - Player.getSelf().y) > 22)) {
                    Player.moveTo(enemy.x, enemy.y);
                }
                EffectTypes.getScreen().setMode(4);
                return true;
            }

            case 100: {
                // Rebuilds the debug menu from the current state each time it is opened.
                showDebugMenu();
                return true;
            }

            case 103: {
                // The debug menu offers id 103 only while a screen is open. The message is logged
                // before the reference is dropped.
                GameLoop.log(logScreenClosed);
                GameLoop.currentScreen = null;
                return true;
            }

            case 106: {
                // The first entry goes to 107 with no context. Every menuItems entry becomes a 108
                // button that carries the SpriteData2 itself, so 108 gets its data through the
                // context argument.
                final ItemList pickItems = new ItemList();
                pickItems.addElement(new Button(labelAllItems, 107, null));
                for (int i = 0; i < menuItems.size(); ++i) {
                    final SpriteData2 entry =
                            (SpriteData2) menuItems.elementAt(i);
                    pickItems.addElement(new Button(entry.label, 108, entry));
                }
                Actions.messageBox.show(pickItems);
                return true;
            }

            case 107: {
                // -1 selects all items, where 108 passes the chosen entry's duration instead.
                GameLoop.updateScreen(-1, GameState.current);
                GameLoop.log(labelAllItems);
                return true;
            }

            case 108: {
                // The context must be the SpriteData2 attached by case 106, since its duration
                // field is read right away.
                final SpriteData2 spriteData =
                        (SpriteData2) context;
                GameLoop.updateScreen(spriteData.duration, GameState.current);
                return true;
            }

            case 109: {
                // Cases 109 and 110 look up the same item; one logs its type id and the other
                // shows it as a message. Both do nothing when no item is found.
                final Item2 item = EffectTypes.findItem(3);
                if (item != null) {
                    GameLoop.log(item.type.id);
                }
                return true;
            }

            case 110: {
                final Item2 item = EffectTypes.findItem(3);
                if (item != null) {
                    GameLoop.showMessage(item.type.id);
                }
                return true;
            }

            case 111: {
                // The lookup result goes straight to ItemWorker, and the work runs on a new thread
                // so the menu handler returns at once.
                new Thread(new ItemWorker(EffectTypes.findItem(3))).start();
                return true;
            }

            // Lists one entry per distinct target
            case 114: {
                // seenTypes keeps the first action for each target, so later actions with the same
                // target are skipped. Example: actions A→t1, B→t2, C→t1 give buttons for t1
                // (carrying A) and t2 (carrying B).
                final ItemList collectionItems = new ItemList();
                final ItemList seenTypes = new ItemList();
                for (int i = 0; i < EffectTypes.actions.size(); ++i) {
                    final ActionRegistry action =
                            (ActionRegistry) EffectTypes.actions.elementAt(i);
                    if (!seenTypes.contains(action.target)) {
                        seenTypes.addElement(action.target);
                        collectionItems.addElement(
                                new Button(action.target.name, 115, action));
                    }
                }
                Actions.messageBox.show(collectionItems);
                return true;
            }

            case 115: {
                // Context is the ActionRegistry attached by case 114; a null context does nothing.
                // Unlike cases 99 and 120, only the x distance is tested before moving.
                final ActionRegistry action = (ActionRegistry) context;
                if (action != null) {
                    if (Math.abs(action.x - Player.getSelf().x) > 22) {
                        Player.moveTo(action.x, action.y);
                    }
                    // The target request is sent whether or not a move was made.
                    PacketSender.getInstance().requestTarget(action.target.id);
                }
                return true;
            }

            case 118: {
                ((GameScreen) EffectTypes.getScreen()).pauseButton =
                        EffectTypes.getScreen().activeButton;
                EffectTypes.frameCounter = 0;
                // defendMode is left as it is, so both modes can be on at once.
                attackMode = true;
                EffectTypes.setTimer(175, 200);
                return true;
            }

            case 119: {
                ((GameScreen) EffectTypes.getScreen()).pauseButton =
                        EffectTypes.getScreen().activeButton;
                EffectTypes.frameCounter = 0;
                defendMode = true;
                EffectTypes.setTimer(175, 200);
                return true;
            }

            case 120: {
                // Same proximity move as case 99, but for player 13. The visit request goes out
                // even when no such player is found.
                final Player target = EffectTypes.findPlayer(13);
                if (target != null && (Math.abs(target.x - Player.getSelf().x) > 22
                        || Math.abs(target.y - Player.getSelf().y) > 22)) {
                    Player.moveTo(target.x, target.y);
                }
                PacketSender.getInstance().requestVisit();
                return true;
            }

            case 121: {
                // The OK button is tied to 1211, which reads this field back. Prefilling with the
                // current slot lets the user confirm without retyping.
                Actions.inputScreen.open(labelSlotIndex,
                        new Button(labelOk, 1211), 1);
                Actions.inputScreen.textField.setText(
                        String.valueOf(GameLoop.activeSlot));
                return true;
            }

            case 122: {
                // Confirmed by case 1221, which writes the number to GameLoop.currentPage.
                Actions.inputScreen.open(titleSelectedIndex,
                        new Button(labelOk, 1221), 1);
                Actions.inputScreen.textField.setText(
                        String.valueOf(GameLoop.currentPage));
                return true;
            }

            case 123: {
                // The stored value is the new state (-1 when switching off, 1 when switching on).
                // The flag is flipped after the save so that the stored record and the in-memory
                // flag agree.
                if (GameLoop.refreshItemList) {
                    RMS.saveInt(refreshKey, -1);
                    GameLoop.log(logRefreshOff);
                } else {
                    RMS.saveInt(refreshKey, 1);
                    GameLoop.log(logRefreshOn);
                }
                GameLoop.refreshItemList = !GameLoop.refreshItemList;
                return true;
            }

            case 124: {
                // The flag flips first. Only when it has just turned on does an input open,
                // prefilled from levelsToString and confirmed by 1241. Turning it off needs no
                // input.
                GameLoop.autoFlag = !GameLoop.autoFlag;
                if (GameLoop.autoFlag) {
                    Actions.inputScreen.open(titleAutoFlag,
                            new Button(labelOk, 1241), 0);
                    Actions.inputScreen.textField.setText(GameLoop.levelsToString());
                }
                return true;
            }

            case 125: {
                // Same save-then-flip pattern as case 123, under the deadline key.
                if (GameLoop.hasDeadline) {
                    RMS.saveInt(deadlineKey, -1);
                    GameLoop.log(logDeadlineOff);
                } else {
                    RMS.saveInt(deadlineKey, 1);
                    GameLoop.log(logDeadlineOn);
                }
                GameLoop.hasDeadline = !GameLoop.hasDeadline;
                return true;
            }

            case 126: {
                // Confirmed by 1261, which also saves the value.
                Actions.inputScreen.open(titleFrameDelay,
                        new Button(labelOk, 1261), 1);
                Actions.inputScreen.textField.setText(
                        String.valueOf(GameLoop.lastFrameTime));
                return true;
            }

            case 127: {
                showWorldMenu();
                return true;
            }

            case 128: {
                // A new SettingsForm9 is created each time, unlike the forms fetched through
                // getInstance.
                Display.getDisplay(GameMidlet.instance)
                        .setCurrent(new SettingsForm9());
                return true;
            }

            case 131: {
                // Items costing more than 1 open the one / custom / all choice menu. Example: cost
                // 5 opens the menu, and "all" (134) sends 5. Cost 1 or less sends a quantity of 1
                // directly.
                final Player self = Player.getSelf();
                if (self.inventory[EffectTypes.selectedSlot].cost
                        > 1) {
                    showChoiceMenu();
                } else {
                    PacketSender.getInstance().sendItem(EffectTypes.selectedSlot, 1);
                }
                return true;
            }

            case 132: {
                // Sends exactly one of the selected slot.
                PacketSender.getInstance().sendItem(EffectTypes.selectedSlot, 1);
                return true;
            }

            case 133: {
                // The field starts blank, and case 1331 reads the quantity from it.
                Actions.inputScreen.open(titleCustomAmount,
                        new Button(labelOk, 1331), 1);
                Actions.inputScreen.textField.setText("");
                return true;
            }

            case 134: {
                // Sends the slot's full cost as the quantity.
                PacketSender.getInstance().sendItem(EffectTypes.selectedSlot,
                        Player.getSelf().inventory[EffectTypes.selectedSlot].cost);
                return true;
            }

            case 135: {
                // Same save-then-flip pattern as case 123, without a log message.
                if (GameLoop.notifications) {
                    RMS.saveInt(notificationsKey, -1);
                } else {
                    RMS.saveInt(notificationsKey, 1);
                }
                GameLoop.notifications = !GameLoop.notifications;
                return true;
            }

            // Level choice; the current level is marked with "@"
            case 136: {
                // No entry gets the marker when autoLevel is outside 0–3. Picking an entry goes to
                // 1360–1363, which set and store the level.
                final ItemList levelItems = new ItemList();
                levelItems.addElement(new Button(
                        ((GameLoop.autoLevel == 0) ? "@ " : "  ") + labelLevel0, 1360));
                levelItems.addElement(new Button(
                        ((GameLoop.autoLevel == 1) ? "@ " : "  ") + labelLevel1, 1361));
                levelItems.addElement(new Button(
                        ((GameLoop.autoLevel == 2) ? "@ " : "  ") + labelLevel2, 1362));
                levelItems.addElement(new Button(
                        ((GameLoop.autoLevel == 3) ? "@ " : "  ") + labelLevel3, 1363));
                Actions.messageBox.show(levelItems);
                return true;
            }

            case 137: {
                // selectedPlayer must be a valid index into EffectTypes.players. The player
                // becomes the own target after the move is issued.
                final Player target =
                        (Player) EffectTypes.players.elementAt(EffectTypes.selectedPlayer);
                Player.moveTo(target.x, target.y);
                Player.getSelf().target = target;
                return true;
            }

            case 138: {
                // Cases 138–141 each hand control to a singleton screen.
                SavedListMenu.getInstance().showList();
                return true;
            }

            case 139: {
                ContactListScreen.getInstance().refreshMenu();
                return true;
            }

            case 140: {
                NoteListScreen.getInstance().showList();
                return true;
            }

            case 141: {
                ItemListScreen.getInstance().showList();
                return true;
            }

            case 143: {
                // Cases 143–148 act on the selected inventory slot: the item itself for the list,
                // or its type id for the slot and id collections.
                GameLoop.addToList(
                        Player.getSelf().inventory[EffectTypes.selectedSlot]);
                return true;
            }

            case 144: {
                GameLoop.removeFromList(
                        Player.getSelf().inventory[EffectTypes.selectedSlot]);
                return true;
            }

            case 145: {
                GameLoop.addSlot(
                        Player.getSelf().inventory[EffectTypes.selectedSlot].type.id);
                return true;
            }

            case 146: {
                GameLoop.removeSlot(
                        Player.getSelf().inventory[EffectTypes.selectedSlot].type.id);
                return true;
            }

            case 147: {
                // Case 1183 makes the same call.
                GameLoop.addShortIfAbsent(
                        Player.getSelf().inventory[EffectTypes.selectedSlot].type.id);
                return true;
            }

            case 148: {
                GameLoop.removeId(
                        Player.getSelf().inventory[EffectTypes.selectedSlot].type.id);
                return true;
            }

            case 149: {
                Actions.inputScreen.open(titleAmount,
                        new Button(labelOk, 1491), 1);
                Actions.inputScreen.textField.setText(String.valueOf(amount));
                return true;
            }

            case 150: {
                Actions.inputScreen.open(titleTimeLimit,
                        new Button(labelOk, 15011), 1);
                Actions.inputScreen.textField.setText(String.valueOf(timeLimit));
                return true;
            }

            case 151: {
                Actions.inputScreen.open(titleSendInterval,
                        new Button(labelOk, 15111), 1);
                Actions.inputScreen.textField.setText(String.valueOf(GameLoop.sendInterval));
                return true;
            }

            case 152: {
                Actions.inputScreen.open(titleLastAction,
                        new Button(labelOk, 15211), 1);
                Actions.inputScreen.textField.setText(String.valueOf(GameLoop.lastActionTime2));
                return true;
            }

            case 153: {
                new OptionsForm().show();
                return true;
            }

            case 154: {
                Display.getDisplay(GameMidlet.instance)
                        .setCurrent(new SettingsForm7());
                return true;
            }

            case 155: {
                final String toAccount =
                        (ConnectionHelper.accountName != null)
                                ? ConnectionHelper.accountName : defaultAccountName;
                EffectTypes.getScreen().openTextBox(promptAccount, toAccount, false);
                return true;
            }

            case 156: {
                GameLoop.busy = GameController.logMessage(
                        GameLoop.busy, msgBusyOn, msgBusyOff);
                return true;
            }

            case 157: {
                showDifficultyMenu();
                return true;
            }

            case 158: {
                showServerMenu();
                return true;
            }

            case 159: {
                Display.getDisplay(GameMidlet.instance)
                        .setCurrent(new SettingsForm6());
                return true;
            }

            case 1111: {
                GameLoop.setActiveTask(new ScriptTask());
                GameLoop.log(logScripted);
                return true;
            }

            case 1112: {
                GameLoop.setActiveTask(new ActionTask());
                GameLoop.log(logAction);
                return true;
            }

            case 1113: {
                GameLoop.spritesTask.reset();
                GameLoop.setActiveTask(GameLoop.spritesTask);
                GameLoop.log(logSprites);
                return true;
            }

            case 1114: {
                GameLoop.rankTask.run();
                GameLoop.setActiveTask(GameLoop.rankTask);
                GameLoop.log(logRank);
                return true;
            }

            case 1115: {
                GameLoop.mapTask.run();
                GameLoop.setActiveTask(GameLoop.mapTask);
                GameLoop.log(logMap);
                return true;
            }

            case 1181: {
                // Reads the blocked id at the selected slot rather than the inventory item.
                GameLoop.isSelected(GameLoop.blockedIds[EffectTypes.selectedSlot]);
                return true;
            }

            case 1182: {
                GameLoop.compactSlots2();
                return true;
            }

            case 1183: {
                GameLoop.addShortIfAbsent(
                        Player.getSelf().inventory[EffectTypes.selectedSlot].type.id);
                return true;
            }

            case 1191: {
                // Removes from GameLoop.listedItems at the selected slot, where case 144 takes the
                // inventory item.
                GameLoop.removeFromList(GameLoop.listedItems[EffectTypes.selectedSlot]);
                return true;
            }

            case 1192: {
                GameLoop.compactSlots();
                return true;
            }

            case 1193: {
                // Same call as case 145.
                GameLoop.addSlot(
                        Player.getSelf().inventory[EffectTypes.selectedSlot].type.id);
                return true;
            }

            case 1211: {
                try {
                    // Text that does not parse leaves activeSlot unchanged. The popup closes
                    // either way.
                    GameLoop.activeSlot = Integer.parseInt(
                            Actions.inputScreen.textField.getText());
                } catch (Exception e) {
                }
                Actions.clearPopupState();
                return true;
            }

            case 1217: {
                showOptionsMenu();
                return true;
            }

            case 1221: {
                try {
                    // Same as 1211, but for currentPage.
                    GameLoop.currentPage = Integer.parseInt(
                            Actions.inputScreen.textField.getText());
                } catch (Exception e) {
                }
                Actions.clearPopupState();
                return true;
            }

            case 1241: {
                // Parsing of the typed list is left to GameLoop.parseLevels; the popup closes
                // afterwards.
                GameLoop.parseLevels(
                        Actions.inputScreen.textField.getText());
                Actions.clearPopupState();
                return true;
            }

            case 1261: {
                try {
                    // On a parse failure the save below still runs and stores the unchanged
                    // previous value.
                    GameLoop.lastFrameTime = Integer.parseInt(
                            Actions.inputScreen.textField.getText());
                } catch (Exception e) {
                }
                RMS.saveString(frameDelayKey,
                        String.valueOf(GameLoop.lastFrameTime));
                Actions.clearPopupState();
                return true;
            }

            case 1272: {
                showAdvancedMenu();
                return true;
            }

            case 1331: {
                // Text that does not parse leaves qty at 0, and a quantity of 0 is still sent.
                int qty = 0;
                try {
                    qty = Integer.parseInt(
                            Actions.inputScreen.textField.getText());
                } catch (Exception e) {
                }
                PacketSender.getInstance().sendItem(
                        EffectTypes.selectedSlot, qty);
                Actions.clearPopupState();
                return true;
            }

            case 1360: {
                // Cases 1360–1363 set the level, store it under levelKey and show a warning. Level
                // 0 reuses its menu label as the warning, while levels 1–3 have their own
                // messages.
                GameLoop.autoLevel = 0;
                RMS.saveInt(levelKey, 0);
                Actions.showWarning(labelLevel0);
                return true;
            }

            case 1361: {
                GameLoop.autoLevel = 1;
                RMS.saveInt(levelKey, 1);
                Actions.showWarning(msgLevel1);
                return true;
            }

            case 1362: {
                GameLoop.autoLevel = 2;
                RMS.saveInt(levelKey, 2);
                Actions.showWarning(msgLevel2);
                return true;
            }

            case 1363: {
                GameLoop.autoLevel = 3;
                RMS.saveInt(levelKey, 3);
                Actions.showWarning(msgLevel3);
                return true;
            }

            case 1370: {
                // Cases 1370, 1371, 1801, 1804 and 1807 reuse a form from getInstance, so its
                // state carries over between openings. The other form cases build a new form each
                // time.
                Display.getDisplay(GameMidlet.instance)
                        .setCurrent(SettingsForm3.getInstance());
                return true;
            }

            case 1371: {
                Display.getDisplay(GameMidlet.instance)
                        .setCurrent(SettingsForm4.getInstance());
                return true;
            }

            case 1491: {
                try {
                    // The old amount stays on a parse failure, and the sender thread starts
                    // regardless, using the item found by findItem(3).
                    amount = Integer.parseInt(Actions.inputScreen.textField.getText());
                } catch (Exception e) {
                }
                Actions.clearPopupState();
                new Thread(new PeriodicSender(
                        EffectTypes.findItem(3))).start();
                return true;
            }

            case 1571: {
                // Cases 1571–1573 set minLevel to 0, 1 or 2 and store it as text. All three show
                // the same warning.
                GameLoop.minLevel = 0;
                RMS.saveString(minLevelKey,
                        String.valueOf(GameLoop.minLevel));
                Actions.showWarning(msgMinLevel);
                return true;
            }

            case 1572: {
                GameLoop.minLevel = 1;
                RMS.saveString(minLevelKey,
                        String.valueOf(GameLoop.minLevel));
                Actions.showWarning(msgMinLevel);
                return true;
            }

            case 1573: {
                GameLoop.minLevel = 2;
                RMS.saveString(minLevelKey,
                        String.valueOf(GameLoop.minLevel));
                Actions.showWarning(msgMinLevel);
                return true;
            }

            case 1574: {
                Actions.inputScreen.open(titleCountLimit,
                        new Button("", 1577), 1);
                // A limit of 0 or less is shown as an empty field rather than as a number.
                Actions.inputScreen.textField.setText(
                        GameLoop.countLimit > 0 ? String.valueOf(GameLoop.countLimit) : "");
                return true;
            }

            case 1575: {
                Actions.inputScreen.open(labelBatchTime,
                        new Button("", 1576), 1);
                // Confirmed by case 1576.
                Actions.inputScreen.textField.setText(String.valueOf(GameLoop.batchTime));
                return true;
            }

            case 1576: {
                try {
                    // On a parse failure the handler returns early without clearing the popup, so
                    // the input stays open for a correction; nothing is logged or saved in that
                    // case.
                    GameLoop.batchTime = Integer.parseInt(
                            Actions.inputScreen.textField.getText());
                } catch (Exception e) {
                    return true;
                }
                GameLoop.log(logBatchPrefix + GameLoop.batchTime);
                RMS.saveString(batchTimeKey,
                        String.valueOf(GameLoop.batchTime));
                Actions.clearPopupState();
                return true;
            }

            case 1577: {
                try {
                    // Same early return on a parse failure. countLimit is assigned before the
                    // thread starts, so SleepLoop gets the new value.
                    GameLoop.countLimit = Integer.parseInt(
                            Actions.inputScreen.textField.getText());
                } catch (Exception e) {
                    return true;
                }
                // Screen mode 38 is set before the worker thread starts and the log line is
                // written.
                EffectTypes.getScreen().setMode(38);
                new Thread(new SleepLoop(GameLoop.countLimit)).start();
                GameLoop.log(logCountPrefix + GameLoop.countLimit + logCountSuffix);
                Actions.clearPopupState();
                return true;
            }

            case 1600: {
                // Confirmed by 16001, which checks the value before storing it.
                Actions.inputScreen.open(titleIntervalMinutes,
                        new Button(labelOk, 16001), 1);
                Actions.inputScreen.textField.setText(String.valueOf(SystemStats.intervalMinutes));
                return true;
            }

            case 1800: {
                showSettingsMenu();
                return true;
            }

            case 1801: {
                Display.getDisplay(GameMidlet.instance)
                        .setCurrent(SettingsForm8.getInstance());
                return true;
            }

            case 1802: {
                Display.getDisplay(GameMidlet.instance)
                        .setCurrent(new SettingsForm5());
                return true;
            }

            case 1803: {
                showAutoHealMenu();
                return true;
            }

            case 1804: {
                Display.getDisplay(GameMidlet.instance)
                        .setCurrent(ConfigForm.getInstance());
                return true;
            }

            case 1805: {
                Display.getDisplay(GameMidlet.instance)
                        .setCurrent(new SettingsForm());
                return true;
            }

            case 1806: {
                Display.getDisplay(GameMidlet.instance)
                        .setCurrent(new NumericSettingsForm());
                return true;
            }

            case 1807: {
                Display.getDisplay(GameMidlet.instance)
                        .setCurrent(GameSettingsForm.getInstance());
                return true;
            }

            case 1808: {
                ServerSelectForm.show();
                return true;
            }

            case 1809: {
                Display.getDisplay(GameMidlet.instance)
                        .setCurrent(new SettingsForm2());
                return true;
            }

            case 1810: {
                // Clears the level as well as the flag, so the advanced menu label loses its
                // bracketed level.
                GameLoop.autoHeal = false;
                GameLoop.autoHealLevel = 0;
                GameLoop.log(labelDisableAutoHeal);
                Actions.clearPopupState();
                return true;
            }

            case 1811: {
                // Cases 1811–1816 each pass three fixed values to showRangeMenu. Choosing one of
                // the resulting ids reaches the range branch at the top of handleCommand.
                showRangeMenu(labelRange1, 0x3e, 0x4e, 0x53);
                return true;
            }

            case 1812: {
                showRangeMenu(labelRange2, 0x3d, 0x49, 0x4f);
                return true;
            }

            case 1813: {
                showRangeMenu(labelRange3, 0x42, 0x4d, 0x54);
                return true;
            }

            case 1814: {
                showRangeMenu(labelRange4, 0x41, 0x4a, 0x50);
                return true;
            }

            case 1815: {
                showRangeMenu(labelRange5, 0x3f, 0x4b, 0x51);
                return true;
            }

            case 1816: {
                showRangeMenu(labelRange6, 0x40, 0x4c, 0x52);
                return true;
            }

            case 7777: {
                Display.getDisplay(GameMidlet.instance)
                        .setCurrent(new AdvancedSettingsForm());
                return true;
            }

            // Toggles busy2 and disables when it was just switched on
            case 12100: {
                // wasBusy2 is read before the update, so setDisabled(true) runs only on an
                // off-to-on change and not when busy2 was already on.
                final boolean wasBusy2 = GameLoop.busy2;
                GameLoop.busy2 = GameController.logMessage(
                        GameLoop.busy2, msgBusy2On, msgBusy2Off);
                if (GameLoop.busy2 && !wasBusy2) {
                    GameLoop.setDisabled(true);
                }
                return true;
            }

            case 12700: {
                // Confirmed by 12701, which stores the value under fontSizeKey.
                Actions.inputScreen.open(titleFontSize,
                        new Button(labelOk, 12701), 1);
                Actions.inputScreen.textField.setText(String.valueOf(GameLoop.fontSize));
                return true;
            }

            case 12701: {
                try {
                    // The previous fontSize stays on a parse failure, and that unchanged value is
                    // what gets saved.
                    GameLoop.fontSize = Integer.parseInt(
                            Actions.inputScreen.textField.getText());
                } catch (Exception e) {
                }
                RMS.saveString(fontSizeKey,
                        String.valueOf(GameLoop.fontSize));
                Actions.clearPopupState();
                return true;
            }

            case 15011: {
                try {
                    // Parsed as a long to match the field; bad input keeps the old limit. Unlike
                    // 1261 or 15111, nothing is written to storage here.
                    timeLimit = Long.parseLong(
                            Actions.inputScreen.textField.getText());
                } catch (Exception e) {
                }
                Actions.clearPopupState();
                return true;
            }

            case 15111: {
                try {
                    // Same parse-then-save pattern as 1261, using a long.
                    GameLoop.sendInterval = Long.parseLong(
                            Actions.inputScreen.textField.getText());
                } catch (Exception e) {
                }
                RMS.saveString(sendIntervalKey,
                        String.valueOf(GameLoop.sendInterval));
                Actions.clearPopupState();
                return true;
            }

            case 15140: {
                // Cases 15140–15146 are fixed presets: 15140 sets 1, and 15141–15146 set 10 times
                // their last digit, so 15143 sets 30.
                Player.attackRadius = 1;
                return true;
            }

            case 15141: {
                Player.attackRadius = 10;
                return true;
            }

            case 15142: {
                Player.attackRadius = 20;
                return true;
            }

            case 15143: {
                Player.attackRadius = 30;
                return true;
            }

            case 15144: {
                Player.attackRadius = 40;
                return true;
            }

            case 15145: {
                Player.attackRadius = 50;
                return true;
            }

            case 15146: {
                Player.attackRadius = 60;
                return true;
            }

            case 15150: {
                // Cases 15150–15154 set fixed thresholds of 1, 10, 30, 50 and 70.
                Player.dangerThreshold = 1;
                return true;
            }

            case 15151: {
                Player.dangerThreshold = 10;
                return true;
            }

            case 15152: {
                Player.dangerThreshold = 30;
                return true;
            }

            case 15153: {
                Player.dangerThreshold = 50;
                return true;
            }

            case 15154: {
                Player.dangerThreshold = 70;
                return true;
            }

            case 15161: {
                // Cases 15161–15167 set the delay equal to the last digit of the id.
                Player.attackDelay = 1;
                return true;
            }

            case 15162: {
                Player.attackDelay = 2;
                return true;
            }

            case 15163: {
                Player.attackDelay = 3;
                return true;
            }

            case 15164: {
                Player.attackDelay = 4;
                return true;
            }

            case 15165: {
                Player.attackDelay = 5;
                return true;
            }

            case 15166: {
                Player.attackDelay = 6;
                return true;
            }

            case 15167: {
                Player.attackDelay = 7;
                return true;
            }

            case 15174: {
                // Cases 15174–15179 set the cooldown to the last digit plus one, so 15174 sets 5
                // and 15179 sets 10.
                Player.attackCooldown = 5;
                return true;
            }

            case 15175: {
                Player.attackCooldown = 6;
                return true;
            }

            case 15176: {
                Player.attackCooldown = 7;
                return true;
            }

            case 15177: {
                Player.attackCooldown = 8;
                return true;
            }

            case 15178: {
                Player.attackCooldown = 9;
                return true;
            }

            case 15179: {
                Player.attackCooldown = 10;
                return true;
            }

            case 15211: {
                try {
                    // The previous value stays on a parse failure and is stored again under
                    // lastActionKey.
                    GameLoop.lastActionTime2 = Long.parseLong(
                            Actions.inputScreen.textField.getText());
                } catch (Exception e) {
                }
                RMS.saveString(lastActionKey,
                        String.valueOf(GameLoop.lastActionTime2));
                Actions.clearPopupState();
                return true;
            }

            // Accepts only positive intervals and stores them
            case 16001: {
                try {
                    final int minutes = Integer.parseInt(
                            Actions.inputScreen.textField.getText().trim());
                    if (minutes > 0) {
                        SystemStats.intervalMinutes = minutes;
                        RMS.saveString(intervalKey, String.valueOf(minutes));
                        GameLoop.log(logIntervalPrefix + minutes + logIntervalSuffix);
                    } else {
                        GameLoop.log(logIntervalInvalid);
                    }
                } catch (Exception e) {
                    GameLoop.log(logIntervalError);
                }
                Actions.clearPopupState();
                return true;
            }

            case 110020:
                // Both steps run in order on a new thread, so handleCommand returns true before
                // they finish.
                new Thread() {
                    @Override
                    public void run() {
                        BotController.moveToSafeSpot();
                        BotController.setRefresh(false);
                    }
                }.start();
                return true;

            default: {
                // Tells the caller the id was not handled here, including ids such as 12006 and
                // 1100068 that the menus in this class offer.
                return false;
            }
        }
    }

    public static MenuController getInstance() {
        // Lazy creation with no synchronization. Two threads calling at once could each build an
        // instance, though all the state they use is static.
        if (instance == null) {
            instance = new MenuController();
        }
        return instance;
    }

    // -------------------------------------------------------------------------
    // String initialization
    // -------------------------------------------------------------------------

    private static void initStrings() {
        // Fills every label, message and key in one pass. It runs from the static initializer
        // before any field is read; each call goes through the checksum check in decodeString.
        labelCloseScreen = decodeString(new byte[]{});
        labelItemMenu = decodeString(new byte[]{});
        labelCollection = decodeString(new byte[]{});
        labelModePrefix = decodeString(new byte[]{});
        labelDefend = decodeString(new byte[]{});
        labelAttack = decodeString(new byte[]{});
        labelNotes = decodeString(new byte[]{});
        labelItemList = decodeString(new byte[]{});
        labelSendIntervalPrefix = decodeString(new byte[]{});
        labelLastActionPrefix = decodeString(new byte[]{});
        labelSlotPrefix = decodeString(new byte[]{});
        labelSlotIndex = decodeString(new byte[]{});
        labelSelectedPrefix = decodeString(new byte[]{});
        labelSelectedIndexNone = decodeString(new byte[]{});
        labelRefreshPrefix = decodeString(new byte[]{});
        textOn = decodeString(new byte[]{});
        textOff = decodeString(new byte[]{});
        labelAutoFlagPrefix = decodeString(new byte[]{});
        labelFrameDelayPrefix = decodeString(new byte[]{});
        labelFontSize = decodeString(new byte[]{});
        labelSettings9 = decodeString(new byte[]{});
        labelSettings7 = decodeString(new byte[]{});
        labelContacts = decodeString(new byte[]{});
        labelSavedLists = decodeString(new byte[]{});
        labelScripted = decodeString(new byte[]{});
        labelAction = decodeString(new byte[]{});
        labelSprites = decodeString(new byte[]{});
        labelRank = decodeString(new byte[]{});
        labelMap = decodeString(new byte[]{});
        labelServers = decodeString(new byte[]{});
        labelSettingsForm = decodeString(new byte[]{});
        labelNumericSettings = decodeString(new byte[]{});
        labelGameSettings = decodeString(new byte[]{});
        labelTimeLimit = decodeString(new byte[]{});
        labelBusyPrefix = decodeString(new byte[]{});
        labelAutoHeal = decodeString(new byte[]{});
        // Built element by element; any index not assigned keeps Java's default of zero. Following
        // decodeString's layout, the last two bytes form the checksum.
        byte[] extraBytes = new byte[19];
        extraBytes[0] = 15;
        extraBytes[1] = 25;
        extraBytes[2] = -32;
        extraBytes[3] = 123;
        extraBytes[4] = -26;
        extraBytes[5] = -71;
        extraBytes[6] = 60;
        extraBytes[7] = 26;
        extraBytes[8] = -94;
        extraBytes[9] = -86;
        extraBytes[10] = -60;
        extraBytes[11] = 52;
        extraBytes[13] = 29;
        extraBytes[14] = -107;
        extraBytes[15] = -98;
        extraBytes[16] = 34;
        extraBytes[17] = 92;
        extraBytes[18] = 36;
        labelExtra = decodeString(extraBytes);
        labelBusy2 = decodeString(new byte[]{});
        labelDisableAutoHeal = decodeString(new byte[]{});
        labelRange1 = decodeString(new byte[]{});
        labelRange2 = decodeString(new byte[]{});
        labelRange3 = decodeString(new byte[]{});
        labelRange4 = decodeString(new byte[]{});
        labelRange5 = decodeString(new byte[]{});
        labelRange6 = decodeString(new byte[]{});
        sepFirst = decodeString(new byte[]{});
        sepSecond = decodeString(new byte[]{});
        sepThird = decodeString(new byte[]{});
        labelScores = decodeString(new byte[]{});
        labelSettings3 = decodeString(new byte[]{});
        labelSettings4 = decodeString(new byte[]{});
        labelSettings6 = decodeString(new byte[]{});
        labelOptions = decodeString(new byte[]{});
        labelSettings8 = decodeString(new byte[]{});
        labelSettings5 = decodeString(new byte[]{});
        labelConfig = decodeString(new byte[]{});
        labelServerSelect = decodeString(new byte[]{});
        labelSettings2 = decodeString(new byte[]{});
        labelMinLevel0 = decodeString(new byte[]{});
        labelMinLevel1 = decodeString(new byte[]{});
        labelMinLevel2 = decodeString(new byte[]{});
        labelCountLimit = decodeString(new byte[]{});
        labelBatchTime = decodeString(new byte[]{});
        labelSendOne = decodeString(new byte[]{});
        labelCustomAmount = decodeString(new byte[]{});
        labelSendAll = decodeString(new byte[]{});
        logAutoHealPrefix = decodeString(new byte[]{});
        logScreenClosed = decodeString(new byte[]{});
        labelAllItems = decodeString(new byte[]{});
        labelOk = decodeString(new byte[]{});
        titleSelectedIndex = decodeString(new byte[]{});
        refreshKey = decodeString(new byte[]{});
        logRefreshOff = decodeString(new byte[]{});
        logRefreshOn = decodeString(new byte[]{});
        titleAutoFlag = decodeString(new byte[]{});
        deadlineKey = decodeString(new byte[]{});
        logDeadlineOff = decodeString(new byte[]{});
        logDeadlineOn = decodeString(new byte[]{});
        titleFrameDelay = decodeString(new byte[]{});
        titleFontSize = decodeString(new byte[]{});
        titleCustomAmount = decodeString(new byte[]{});
        notificationsKey = decodeString(new byte[]{});
        labelLevel0 = decodeString(new byte[]{});
        labelLevel1 = decodeString(new byte[]{});
        labelLevel2 = decodeString(new byte[]{});
        labelLevel3 = decodeString(new byte[]{});
        levelKey = decodeString(new byte[]{});
        msgLevel1 = decodeString(new byte[]{});
        msgLevel2 = decodeString(new byte[]{});
        msgLevel3 = decodeString(new byte[]{});
        titleAmount = decodeString(new byte[]{});
        titleTimeLimit = decodeString(new byte[]{});
        titleIntervalMinutes = decodeString(new byte[]{});
        intervalKey = decodeString(new byte[]{});
        logIntervalPrefix = decodeString(new byte[]{});
        logIntervalSuffix = decodeString(new byte[]{});
        logIntervalInvalid = decodeString(new byte[]{});
        logIntervalError = decodeString(new byte[]{});
        titleSendInterval = decodeString(new byte[]{});
        titleLastAction = decodeString(new byte[]{});
        // Same element-by-element construction. The decoded text becomes the fallback account name
        // that case 155 uses when ConnectionHelper.accountName is null.
        byte[] accountBytes = new byte[36];
        accountBytes[0] = 23;
        accountBytes[1] = 25;
        accountBytes[2] = -62;
        accountBytes[3] = 65;
        accountBytes[4] = 45;
        accountBytes[5] = -128;
        accountBytes[6] = 60;
        accountBytes[7] = 26;
        accountBytes[8] = -93;
        accountBytes[9] = 39;
        accountBytes[10] = -95;
        accountBytes[11] = 27;
        accountBytes[12] = -56;
        accountBytes[13] = -120;
        accountBytes[14] = -68;
        accountBytes[15] = -125;
        accountBytes[16] = 127;
        accountBytes[17] = -50;
        accountBytes[18] = 81;
        accountBytes[19] = 69;
        accountBytes[20] = -59;
        accountBytes[21] = -81;
        accountBytes[22] = 45;
        accountBytes[23] = 33;
        accountBytes[25] = -102;
        accountBytes[26] = -35;
        accountBytes[27] = 54;
        accountBytes[28] = -12;
        accountBytes[29] = -51;
        accountBytes[30] = -91;
        accountBytes[31] = -62;
        accountBytes[32] = 82;
        accountBytes[33] = -13;
        accountBytes[34] = 5;
        accountBytes[35] = -43;
        defaultAccountName = decodeString(accountBytes);
        promptAccount = decodeString(new byte[]{});
        msgBusyOn = decodeString(new byte[]{});
        msgBusyOff = decodeString(new byte[]{});
        logScripted = decodeString(new byte[]{});
        logAction = decodeString(new byte[]{});
        logSprites = decodeString(new byte[]{});
        logRank = decodeString(new byte[]{});
        logMap = decodeString(new byte[]{});
        frameDelayKey = decodeString(new byte[]{});
        fontSizeKey = decodeString(new byte[]{});
        minLevelKey = decodeString(new byte[]{});
        msgMinLevel = decodeString(new byte[]{});
        titleCountLimit = decodeString(new byte[]{});
        logBatchPrefix = decodeString(new byte[]{});
        // Gives the storage key that case 1576 saves the batch time under.
        byte[] batchKeyBytes = new byte[15];
        batchKeyBytes[0] = -4;
        batchKeyBytes[1] = 30;
        batchKeyBytes[2] = 108;
        batchKeyBytes[3] = -112;
        batchKeyBytes[4] = 94;
        batchKeyBytes[5] = -69;
        batchKeyBytes[6] = -3;
        batchKeyBytes[7] = 26;
        batchKeyBytes[8] = -100;
        batchKeyBytes[9] = -84;
        batchKeyBytes[10] = 115;
        batchKeyBytes[11] = 52;
        batchKeyBytes[13] = -42;
        batchKeyBytes[14] = 77;
        batchTimeKey = decodeString(batchKeyBytes);
        logCountPrefix = decodeString(new byte[]{});
        // Gives the text that case 1577 appends after the count in its log line.
        byte[] countSuffixBytes = new byte[10];
        countSuffixBytes[0] = 32;
        countSuffixBytes[1] = 113;
        countSuffixBytes[2] = 105;
        countSuffixBytes[3] = -108;
        countSuffixBytes[4] = -48;
        countSuffixBytes[5] = -11;
        countSuffixBytes[6] = 95;
        countSuffixBytes[7] = 27;
        countSuffixBytes[8] = -34;
        logCountSuffix = decodeString(countSuffixBytes);
        sendIntervalKey = decodeString(new byte[]{});
        lastActionKey = decodeString(new byte[]{});
        msgBusy2On = decodeString(new byte[]{});
        msgBusy2Off = decodeString(new byte[]{});
        timeLimitKey = decodeString(new byte[]{});
    }

    public static void showAutoHealMenu() {
        // The disable entry (1810) appears only while auto-heal is on. The six range entries
        // 1811–1816 are always listed.
        ItemList items = new ItemList();
        if (GameLoop.autoHeal) {
            items.addElement(new Button(labelDisableAutoHeal, 1810));
        }
        items.addElement(new Button(labelRange1, 1811));
        items.addElement(new Button(labelRange2, 1812));
        items.addElement(new Button(labelRange3, 1813));
        items.addElement(new Button(labelRange4, 1814));
        items.addElement(new Button(labelRange5, 1815));
        items.addElement(new Button(labelRange6, 1816));
        Actions.messageBox.show(items);
    }

    private static void showChoiceMenu() {
        // Reached from case 131 only when the selected item's cost is above 1. The ids map to
        // sending one, a typed amount, or the full cost.
        ItemList items = new ItemList();
        items.addElement(new Button(labelSendOne, 132));
        items.addElement(new Button(labelCustomAmount, 133));
        items.addElement(new Button(labelSendAll, 134));
        Actions.messageBox.show(items);
    }

    public static void showDebugMenu() {
        // Offers 103 (close screen) only while a screen is open, and 106 (item picker) otherwise,
        // so each handler is reached only in its matching state. Labels include live values and
        // are rebuilt on every call.
        ItemList items = new ItemList();
        if (GameLoop.currentScreen != null) {
            items.addElement(new Button(labelCloseScreen, 103));
        } else {
            items.addElement(new Button(labelItemMenu, 106));
        }
        items.addElement(new Button(labelCollection, 114));
        items.addElement(new Button(labelModePrefix + GameLoop.getModeLabel(), 136));
        items.addElement(new Button(labelDefend, 119));
        items.addElement(new Button(labelAttack, 118));
        items.addElement(new Button(labelNotes, 140));
        items.addElement(new Button(labelItemList, 141));
        items.addElement(new Button(labelSendIntervalPrefix + GameLoop.sendInterval + "", 151));
        items.addElement(new Button(labelLastActionPrefix + GameLoop.lastActionTime2 + "", 152));
        String slotLabel = (GameLoop.activeSlot > 0)
                ? labelSlotPrefix + GameLoop.activeSlot : labelSlotIndex;
        items.addElement(new Button(slotLabel, 121));
        String selLabel = (GameLoop.currentPage > 0)
                ? labelSelectedPrefix + GameLoop.currentPage : labelSelectedIndexNone;
        items.addElement(new Button(selLabel, 122));
        items.addElement(new Button(
                labelRefreshPrefix + (GameLoop.refreshItemList ? textOn : textOff), 123));
        items.addElement(new Button(
                labelAutoFlagPrefix + (GameLoop.autoFlag ? textOn : textOff), 124));
        items.addElement(new Button(labelFrameDelayPrefix + GameLoop.lastFrameTime, 126));
        items.addElement(new Button(labelFontSize + GameLoop.fontSize, 12700));
        // This entry's id has no case in handleCommand, so handleCommand returns false for it.
        items.addElement(new Button(StringTable.texts[7], 1100068));
        Actions.messageBox.show(items);
    }

    // Decodes a stored string.
    // Byte layout: [encoded_bytes..., checksum_hi, checksum_lo]
    // The checksum is computed over the decoded bytes.
    private static String decodeString(byte[] encoded) {
        // Example: an 8-byte array gives 6 text bytes followed by 2 checksum bytes.
        int len = encoded.length - 2;
        byte[] decoded = new byte[len];
        byte[] keyTable = {};
        for (int i = 0; i < len; i++) {
            int v = encoded[i] & 0xff;
            // Undoes three layers per byte. Step one XORs with the low byte of i*13; example: i =
            // 20 gives 260 & 0xff = 4.
            v = v ^ ((i * 13) & 0xff);
            // Step two XORs with the table entry at (i*7+3) mod 16; example: i = 5 reads index 38
            // & 15 = 6.
            v = v ^ (keyTable[(i * 7 + 3) & 0x0f] & 0xff);
            // Step three subtracts the table entry at i mod 16, and & 0xff wraps the result back
            // into 0–255.
            v = (v - (keyTable[i & 0x0f] & 0xff)) & 0xff;
            decoded[i] = (byte) v;
        }
        int checksum = 0;
        for (int i = 0; i < len; i++) {
            // Rolling hash with base 31, kept to 16 bits. Example: decoded bytes 1, 2 give 0*31+1
            // = 1, then 1*31+2 = 33, so the trailing bytes must be 0 and 33.
            checksum = (checksum * 31 + (decoded[i] & 0xff)) & 0xffff;
        }
        // Big-endian: the first trailing byte is the high half and the second is the low half.
        int expected = ((encoded[len] & 0xff) << 8) | (encoded[len + 1] & 0xff);
        if (checksum != expected) {
            // A mismatch returns an empty string instead of throwing, so callers always get a
            // non-null String.
            return "";
        }
        try {
            // Decoded as UTF-8; an encoding error also returns an empty string.
            return new String(decoded, 0, len, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    public static void showAdvancedMenu() {
        ItemList items = new ItemList();
        items.addElement(new Button(labelServers, 158));
        items.addElement(new Button(labelSettingsForm, 1805));
        items.addElement(new Button(labelNumericSettings, 1806));
        items.addElement(new Button(labelGameSettings, 1807));
        // Shows the current timeLimit; editing goes through case 150 and is confirmed by 15011.
        items.addElement(new Button(labelTimeLimit + timeLimit + "", 150));
        items.addElement(new Button(
                labelBusyPrefix + (GameLoop.busy ? textOn : textOff), 156));
        // Example: auto-heal on at level 78 gives " [78]". When auto-heal is off, no level is
        // shown.
        String healSuffix = GameLoop.autoHeal ? " [" + GameLoop.autoHealLevel + "]" : "";
        items.addElement(new Button(labelAutoHeal + healSuffix, 1803));
        // This entry's id has no case in handleCommand.
        items.addElement(new Button(labelExtra, 12006));
        // Selecting this entry runs case 12100, which also calls setDisabled on an off-to-on
        // change.
        items.addElement(new Button(labelBusy2 + (GameLoop.busy2 ? textOn : textOff), 12100));
        Actions.messageBox.show(items);
    }

    public static void showDifficultyMenu() {
        ItemList items = new ItemList();
        // Ids 1571–1573 set minLevel to 0, 1 and 2.
        items.addElement(new Button(labelMinLevel0, 1571));
        items.addElement(new Button(labelMinLevel1, 1572));
        items.addElement(new Button(labelMinLevel2, 1573));
        Actions.messageBox.show(items);
    }

    private static void showWorldMenu() {
        ItemList items = new ItemList();
        // Reached through command 127. The ids open two settings forms (128 and 154), the contact
        // list (139) and the saved-list menu (138).
        items.addElement(new Button(labelSettings9, 128));
        items.addElement(new Button(labelSettings7, 154));
        items.addElement(new Button(labelContacts, 139));
        items.addElement(new Button(labelSavedLists, 138));
        Actions.messageBox.show(items);
    }
}
