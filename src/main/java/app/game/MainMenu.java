package app.game;

import lib.Display;

public class MainMenu {

    public static int delay = 0;
    private static String sourceSelectLabel;
    private static String intListPrompt;
    private static String buildingModeDisableMessage;
    public static boolean defenseMode = false;
    private static String portSelectedPrefix;
    private static String activeToggleMessage;
    private static String numericSettingsLabel;
    private static String portGroup2Label;
    private static String portOffLabel;
    private static String minutesThresholdKey;
    private static String refreshDelaySuffix;
    private static String entryListLabel;
    private static String actionHandlerLabel;
    private static String portInfix1;
    private static String activeItemPrefix;
    private static String minutesThresholdPrompt;
    private static String portGroup5Label;
    private static String actionHandlerStartedMessage;
    private static String actionLevel2Label;
    private static String actionLevel0Label;
    private static String defenseModeLabel;
    private static String screenClosedMessage;
    private static String pageSettingsLabel;
    private static String rangeSettingsLabel;
    private static String itemListLabel;
    private static String activeIndexPrefix;
    private static String maxLevel0Label;
    private static String pollIntervalMsKey;
    private static String maxLevelSavedMessage;
    private static String settingsForm5Label;
    private static String settingsFormLabel;
    public static SyncVector entries = new SyncVector();
    private static String actionLevel1Label;
    private static String retryTimeoutPrompt;
    private static String itemEditorLabel;
    private static String maxLevelKey;
    private static String pollIntervalSetPrefix;
    private static String portInfix3;
    private static String actionTaskStartedMessage;
    private static String maxLevel2Label;
    private static String lastSaveTickPrefix;
    private static String busyPrefix;
    private static String refreshDelayPrefix;
    private static String activeItemLabel;
    private static String invalidMinutesMessage;
    private static String playingPrefix;
    private static String actionLevelPrefix;
    private static String optionsFormLabel;
    private static String autoSaveDelayKey;
    private static String savedNamesLabel;
    private static String pollIntervalKey;
    private static String autoSaveDelayPrefix;
    private static String defaultKeyText;
    private static String retryTimeoutPrefix;
    private static String portGroup3Label;
    private static String actionTaskLabel;
    private static String attackModeLabel;
    private static String actionLevel3Message;
    private static String playingToggleName;
    private static String settingsForm2Label;
    private static String refreshDelayLabel;
    private static String activeIndexPrompt;
    private static String maxLevel1Label;
    private static String keyDialogTitle;
    private static String buildingModeKey;
    private static String retryDelayPrompt;
    private static String messageBufferLabel;
    private static String actionLevel3Label;
    private static String hudEnableMessage;
    private static String option12006Label;
    private static String playerStateStartedMessage;
    private static String portInfix2;
    private static String lastSaveTickKey;
    private static String extraSettingsLabel;
    private static String closeScreenLabel;
    private static String portMenuPrefix;
    private static String pollIntervalMsPrefix;
    private static String countPrompt;
    private static String settingsForm7Label;
    private static String actionListLabel;
    private static String mapScreenLabel;
    private static String settingsForm3Label;
    private static String playingToggleMessage;
    private static String messageBufferStartedMessage;
    private static MainMenu instance;
    private static String portGroup1Label;
    private static String settingsScreenLabel;
    private static String premiumKey;
    private static String actionLevelKey;
    private static String activeIndexLabel;
    private static String buildingModeEnableMessage;
    private static String retryDelayPrefix;
    private static String retryTimeoutKey;
    private static String settingsForm4Label;
    private static String minutesParseErrorMessage;
    private static String confirmLabel;
    private static String customCountLabel;
    public static long pollIntervalMs = 100;
    private static String settingsForm6Label;
    private static String hudKey;
    private static String portGroup6Label;
    private static String pollIntervalMsPrompt;
    private static String pollIntervalLabel;
    private static String historyLabel;
    private static String refreshDelayPrompt;
    private static String hudPrefix;
    private static String noEntryLabel;
    private static String singleCountLabel;
    private static String mapScreenStartedMessage;
    private static String activePrefix;
    private static String trueStateText;
    private static String actionLevel2Message;
    private static String portGroup4Label;
    private static String falseStateText;
    private static String lastSaveTickPrompt;
    private static String minutesSetPrefix;
    private static String slotSettingsLabel;
    private static String autoSaveDelayPrompt;
    private static String gameSettingsLabel;
    private static String playerStateLabel;
    private static String allCountLabel;
    private static String retryDelayKey;
    public static boolean attackMode = false;
    private static String actionLevel1Message;
    private static String hudDisableMessage;
    private static String delayPrompt;
    private static String activeToggleName;
    private static String minutesSetSuffix;
    

    static {
        initStrings();
        if (RMS.getString(pollIntervalMsKey) != null) {
            try {
                pollIntervalMs = Long.parseLong(RMS.getString(pollIntervalMsKey));
            } catch (Exception e) {
                pollIntervalMs = 100;
            }
        }


        if (RMS.getString(minutesThresholdKey) != null) {
            try {
                SystemMonitor.minutesThreshold =
                        Integer.parseInt(RMS.getString(minutesThresholdKey));
            } catch (Exception e) {
            }
        }
    }

    public static void showPageSettingsMenu() {
        SyncVector menu = new SyncVector();
        menu.addElement(new Button(refreshDelayLabel, 1574));
        menu.addElement(new Button(pollIntervalLabel +
                GameLoop.pollInterval, 1575));
        GameCanvas.dialogPanel.showItems(menu);
    }

    public static void addPortMenu(String label, int first, int second, int third) {
        SyncVector menu = new SyncVector();
        menu.addElement(new Button(label + portInfix1 + first + ")", 1820 + first));
        menu.addElement(new Button(label + portInfix2 + second + ")", 1820 + second));
        menu.addElement(new Button(label + portInfix3 + third + ")", 1820 + third));
        GameCanvas.dialogPanel.showItems(menu);
    }

    public static void showDebugMenu() {
        SyncVector menu = new SyncVector();
        menu.addElement(new Button(extraSettingsLabel, 7777));
        menu.addElement(new Button(optionsFormLabel, 1370));
        menu.addElement(new Button(settingsForm3Label, 1371));
        menu.addElement(new Button(settingsForm5Label, 159));
        menu.addElement(new Button(settingsForm4Label, 153));
        menu.addElement(new Button(settingsForm6Label, 1801));
        menu.addElement(new Button(slotSettingsLabel, 1802));
        menu.addElement(new Button(gameSettingsLabel, 1804));
        menu.addElement(new Button(sourceSelectLabel, 1808));
        menu.addElement(new Button(settingsForm2Label, 1809));

        GameCanvas.dialogPanel.showItems(menu);
    }

    public static void showSortMenu() {
        SyncVector menu = new SyncVector();
        menu.addElement(new Button(actionTaskLabel, 1111));
        menu.addElement(new Button(actionHandlerLabel, 1112));
        menu.addElement(new Button(playerStateLabel, 1113));
        menu.addElement(new Button(messageBufferLabel, 1114));
        menu.addElement(new Button(mapScreenLabel, 1115));
        GameCanvas.dialogPanel.showItems(menu);
    }

    public boolean onCommand(final int id, final Object data) {
        if (id > 1820 && id <= 1820 + 84) {
            int portVal = id - 1820;
            GameLoop.autoHealEnabled = true;
            GameLoop.selectedPort = portVal;
            GameLoop.log(portSelectedPrefix + portVal);
            GameCanvas.clearOverlays();
            return true;
        } else {
            switch (id) {
                case 99:
                    Player p = Display2.findPlayer(5);
                    if (p != null && (Math.abs(p.x - Player.getLocal().x) > 22 || Math.abs(p.y - Player.getLocal().y) > 22)) {
                        Player.moveTo(p.x, p.y);
                    }
                    Display2.getScreen().setMode(4);
                    return true;
                case 100:
                    showMainMenu();
                    return true;
                case 103:
                    GameLoop.log(screenClosedMessage);
                    GameLoop.currentScreen = null;
                    return true;
                case 106:
                    SyncVector dlogPagesF = new SyncVector();
                    dlogPagesF.addElement(new Button(noEntryLabel, 107, null));
                    for (int j = 0; j < entries.size(); ++j) {
                        GameData td = (GameData) entries.elementAt(j);
                        dlogPagesF.addElement(new Button(td.name, 108, td));
                    }
                    GameCanvas.dialogPanel.showItems(dlogPagesF);
                    return true;
                case 107:
                    GameLoop.dispatchInput(-1, Board.current);
                    GameLoop.log(noEntryLabel);
                    return true;
                case 108:
                    GameLoop.dispatchInput(((GameData) data).width, Board.current);
                    return true;
                case 109:
                    Mission loggedMission = Display2.findMission(3);
                    if (loggedMission != null)
                        GameLoop.log(loggedMission.template.name);
                    return true;
                case 110:
                    Mission handledMission = Display2.findMission(3);
                    if (handledMission != null) {
                        GameLoop.handleName(handledMission.template.name);
                    }
                    return true;
                case 111:
                    new Thread(new MissionRunner(Display2.findMission(3))).start();
                    return true;
                case 114:
                    SyncVector mList = new SyncVector();
                    SyncVector mActionNames = new SyncVector();
                    for (int jb = 0; jb < Display2.actions.size(); ++jb) {
                        ActionRegistry action = (ActionRegistry) Display2.actions.elementAt(jb);
                        if (!mActionNames.contains(action.entity)) {
                            mActionNames.addElement(action.entity);
                            mList.addElement(new Button(action.entity.name, 115, action));

                        }
                    }
                    GameCanvas.dialogPanel.showItems(mList);
                    return true;
                case 115:
                    ActionRegistry selectedAction = (ActionRegistry) data;
                    if (selectedAction != null) {
                        if (Math.abs(selectedAction.x - Player.getLocal().x) > 22) {
                            Player.moveTo(selectedAction.x, selectedAction.y);

                        }
                        PacketSender.instance().sendShortE(selectedAction.entity.id);
                    }
                    return true;
                case 118:
                    ((MenuScreen4) Display2.getScreen()).rightItem = Display2.getScreen().selectedItem;
                    Display2.listOffset = 0;
                    attackMode = true;
                    Display2.startTimer(175, 200);
                    return true;
                case 119:
                    ((MenuScreen4) Display2.getScreen()).rightItem = Display2.getScreen().selectedItem;
                    Display2.listOffset = 0;
                    defenseMode = true;
                    Display2.startTimer(175, 200);
                    return true;
                case 120:
                    Player p3 = Display2.findPlayer(13);
                    if (p3 != null && (Math.abs(p3.x - Player.getLocal().x) > 22 || Math.abs(p3.y - Player.getLocal().y) > 22)) {
                        Player.moveTo(p3.x, p3.y);

                    }
                    PacketSender.instance().sendResetB();
                    return true;
                case 121:
                    GameCanvas.inputDialog.open(activeItemLabel, new Button(confirmLabel, 1211), 1);
                    GameCanvas.inputDialog.textField.setText(String.valueOf(GameLoop.activeItem));
                    return true;
                case 122:
                    GameCanvas.inputDialog.open(activeIndexPrompt, new Button(confirmLabel, 1221), 1);
                    GameCanvas.inputDialog.textField.setText(String.valueOf(GameLoop.activeIndex));
                    return true;
                case 123:
                    if (GameLoop.hudEnabled) {
                        RMS.putInt(hudKey, -1);
                        GameLoop.log(hudDisableMessage);
                    } else {
                        RMS.putInt(hudKey, 1);
                        GameLoop.log(hudEnableMessage);
                    }
                    GameLoop.hudEnabled = !GameLoop.hudEnabled;
                    return true;
                case 124:
                    if ((GameLoop.isBusy = !GameLoop.isBusy)) {
                        GameCanvas.inputDialog.open(intListPrompt, new Button(confirmLabel, 1241), 0);
                        GameCanvas.inputDialog.textField.setText(GameLoop.formatIntList());
                    }
                    return true;
                case 125:
                    if (GameLoop.buildingMode) {
                        RMS.putInt(buildingModeKey, -1);
                        GameLoop.log(buildingModeDisableMessage);
                    } else {
                        RMS.putInt(buildingModeKey, 1);
                        GameLoop.log(buildingModeEnableMessage);
                    }
                    GameLoop.buildingMode = !GameLoop.buildingMode;
                    return true;
                case 126:
                    GameCanvas.inputDialog.open(lastSaveTickPrompt, new Button(confirmLabel, 1261), 1);
                    GameCanvas.inputDialog.textField.setText(String.valueOf(GameLoop.lastSaveTick));
                    return true;
                case 127:
                    showToolsMenu();
                    return true;
                case 128:
                    Display.getDisplay(GameMidlet.instance).setCurrent(new SettingsForm7());
                    return true;
                case 131:
                    if (Player.getLocal().items[Display2.selectedSlot].index > 1) {
                        showQuantityMenu();

                    } else {
                        PacketSender.instance().sendCountRequest(Display2.selectedSlot, 1);
                    }
                    return true;
                case 132:
                    PacketSender.instance().sendCountRequest(Display2.selectedSlot, 1);
                    return true;
                case 133:
                    GameCanvas.inputDialog.open(countPrompt, new Button(confirmLabel, 1331), 1);
                    GameCanvas.inputDialog.textField.setText("");
                    return true;
                case 134:
                    PacketSender.instance().sendCountRequest(Display2.selectedSlot, Player.getLocal().items[Display2.selectedSlot].index);
                    return true;
                case 135:
                    if (GameLoop.isPremium) {
                        RMS.putInt(premiumKey, -1);
                    } else {
                        RMS.putInt(premiumKey, 1);
                    }
                    GameLoop.isPremium = !GameLoop.isPremium;
                    return true;
                case 136:
                    SyncVector modes = new SyncVector();
                    modes.addElement(new Button((GameLoop.actionLevel == 0 ? "@ " : "  ") + actionLevel0Label, 1360));
                    modes.addElement(new Button((GameLoop.actionLevel == 1 ? "@ " : "  ") + actionLevel1Label, 1361));
                    modes.addElement(new Button((GameLoop.actionLevel == 2 ? "@ " : "  ") + actionLevel2Label, 1362));
                    modes.addElement(new Button((GameLoop.actionLevel == 3 ? "@ " : "  ") + actionLevel3Label, 1363));
                    GameCanvas.dialogPanel.showItems(modes);
                    return true;
                case 137:
                    Player player = (Player) Display2.players.elementAt(Display2.selectedPlayer);
                    Player.moveTo(player.x, player.y);
                    Player.getLocal().target = player;
                    return true;
                case 138:
                    SavedNameMenu.getInstance().showList();
                    return true;
                case 139:
                    HistoryMenu.getInstance().rebuildMenu();
                    return true;
                case 140:
                    ItemListScreen.getInstance().showList();
                    return true;
                case 141:
                    ItemListEditor.getInstance().showList();
                    return true;
                case 143:
                    GameLoop.addToPending(Player.getLocal().items[Display2.selectedSlot]);
                    return true;
                case 144:
                    GameLoop.removeFromPending(Player.getLocal().items[Display2.selectedSlot]);
                    return true;
                case 145:
                    GameLoop.addPendingName(Player.getLocal().items[Display2.selectedSlot].template.name);
                    return true;
                case 146:
                    GameLoop.removePendingName(Player.getLocal().items[Display2.selectedSlot].template.name);
                    return true;
                case 147:
                    GameLoop.addBlockedName(Player.getLocal().items[Display2.selectedSlot].template.name);
                    return true;
                case 148:
                    GameLoop.isBlockedName(Player.getLocal().items[Display2.selectedSlot].template.name);
                    return true;
                case 149:
                    GameCanvas.inputDialog.open(delayPrompt, new Button(confirmLabel, 1491), 1);
                    GameCanvas.inputDialog.textField.setText(String.valueOf(delay));
                    return true;
                case 150:
                    GameCanvas.inputDialog.open(pollIntervalMsPrompt, new Button(confirmLabel, 15011), 1);
                    GameCanvas.inputDialog.textField.setText(String.valueOf(pollIntervalMs));
                    return true;
                case 151:
                    GameCanvas.inputDialog.open(retryTimeoutPrompt, new Button(confirmLabel, 15111), 1);
                    GameCanvas.inputDialog.textField.setText(String.valueOf(GameLoop.retryTimeout));
                    return true;
                case 152:
                    GameCanvas.inputDialog.open(autoSaveDelayPrompt, new Button(confirmLabel, 15211), 1);
                    GameCanvas.inputDialog.textField.setText(String.valueOf(GameLoop.autoSaveDelay));
                    return true;
                case 153:
                    new SettingsForm4().show();
                    return true;
                case 154:
                    Display.getDisplay(GameMidlet.instance).setCurrent(new SettingsScreen());
                    return true;
                case 155:
                    String text = GameLoader.pendingKey != null ? GameLoader.pendingKey : defaultKeyText;
                    Display2.getScreen().showMessage(keyDialogTitle, text, false);
                    return true;
                case 156:
                    GameLoop.active = GameHelper.setFlagAndLog(GameLoop.active, activeToggleName, activeToggleMessage);
                    return true;
                case 157:
                    showDifficultyMenu();
                    return true;
                case 158:
                    showPageSettingsMenu();
                    return true;
                case 159:
                    Display.getDisplay(GameMidlet.instance).setCurrent(new SettingsForm5());
                    return true;
                case 1111:
                    GameLoop.pushState(new ActionTask2());
                    GameLoop.log(actionTaskStartedMessage);
                    return true;
                case 1112:
                    GameLoop.pushState(new ActionHandler());
                    GameLoop.log(actionHandlerStartedMessage);
                    return true;
                case 1113:
                    GameLoop.playerState.prepare();
                    GameLoop.pushState(GameLoop.playerState);
                    GameLoop.log(playerStateStartedMessage);
                    return true;
                case 1114:
                    GameLoop.messageBuffer.run();
                    GameLoop.pushState(GameLoop.messageBuffer);
                    GameLoop.log(messageBufferStartedMessage);
                    return true;
                case 1115:
                    GameLoop.mapScreen.run();
                    GameLoop.pushState(GameLoop.mapScreen);
                    GameLoop.log(mapScreenStartedMessage);
                    return true;
                case 1181:
                    GameLoop.clearShortId(GameLoop.blockedIds[Display2.selectedSlot]);
                    return true;
                case 1182:
                    GameLoop.compactCells();
                    return true;
                case 1183:
                    GameLoop.addBlockedName(Player.getLocal().items[Display2.selectedSlot].template.name);
                    return true;
                case 1191:
                    GameLoop.removeSlot(GameLoop.pendingIds[Display2.selectedSlot]);
                    return true;
                case 1192:
                    GameLoop.compactSlots();
                    return true;
                case 1193:
                    GameLoop.addPendingName(Player.getLocal().items[Display2.selectedSlot].template.name);
                    return true;
                case 1211:
                    try {
                        GameLoop.activeItem = Integer.parseInt(GameCanvas.inputDialog.textField.getText());
                    } catch (Exception e) {
                    }
                    GameCanvas.clearOverlays();
                    return true;
                case 1217:
                    showSortMenu();
                    return true;
                case 1221:
                    try {
                        GameLoop.activeIndex = Integer.parseInt(GameCanvas.inputDialog.textField.getText());
                    } catch (Exception e) {
                    }
                    GameCanvas.clearOverlays();
                    return true;
                case 1241:
                    GameLoop.parseIntList(GameCanvas.inputDialog.textField.getText());
                    GameCanvas.clearOverlays();
                    return true;
                case 1261:
                    try {
                        GameLoop.lastSaveTick = Integer.parseInt(GameCanvas.inputDialog.textField.getText());
                    } catch (Exception e) {
                    }
                    RMS.putString(lastSaveTickKey, String.valueOf(GameLoop.lastSaveTick));
                    GameCanvas.clearOverlays();
                    return true;
                case 1272:
                    showSettingsMenu();
                    return true;
                case 1331:
                    int count = 0;
                    try {
                        count = Integer.parseInt(GameCanvas.inputDialog.textField.getText());
                    } catch (Exception e) {
                    }
                    PacketSender.instance().sendCountRequest(Display2.selectedSlot, count);
                    GameCanvas.clearOverlays();
                    return true;
                case 1360:
                    GameLoop.actionLevel = 0;
                    RMS.putInt(actionLevelKey, 0);
                    GameCanvas.showWarningDialog(actionLevel0Label);
                    return true;
                case 1361:
                    GameLoop.actionLevel = 1;
                    RMS.putInt(actionLevelKey, 1);
                    GameCanvas.showWarningDialog(actionLevel1Message);
                    return true;
                case 1362:
                    GameLoop.actionLevel = 2;
                    RMS.putInt(actionLevelKey, 2);
                    GameCanvas.showWarningDialog(actionLevel2Message);
                    return true;
                case 1363:
                    GameLoop.actionLevel = 3;
                    RMS.putInt(actionLevelKey, GameLoop.actionLevel);
                    GameCanvas.showWarningDialog(actionLevel3Message);
                    return true;
                case 1370:
                    Display.getDisplay(GameMidlet.instance).setCurrent(OptionsForm.getInstance());
                    return true;
                case 1371:
                    Display.getDisplay(GameMidlet.instance).setCurrent(SettingsForm3.getInstance());
                    return true;
                case 1491:
                    try {
                        delay = Integer.parseInt(GameCanvas.inputDialog.textField.getText());

                    } catch (Exception e) {
                    }
                    GameCanvas.clearOverlays();
                    new Thread(new TimedSender(Display2.findMission(3))).start();
                    return true;
                case 1571:
                    GameLoop.maxLevel = 0;
                    RMS.putString(maxLevelKey, String.valueOf(GameLoop.maxLevel));
                    GameCanvas.showWarningDialog(maxLevelSavedMessage);
                    return true;
                case 1572:
                    GameLoop.maxLevel = 1;
                    RMS.putString(maxLevelKey, String.valueOf(GameLoop.maxLevel));
                    GameCanvas.showWarningDialog(maxLevelSavedMessage);
                    return true;
                case 1573:
                    GameLoop.maxLevel = 2;
                    RMS.putString(maxLevelKey, String.valueOf(GameLoop.maxLevel));
                    GameCanvas.showWarningDialog(maxLevelSavedMessage);
                    return true;
                case 1574:
                    GameCanvas.inputDialog.open(refreshDelayPrompt, new Button("", 1577), 1);
                    GameCanvas.inputDialog.textField.setText(GameLoop.refreshDelay > 0 ? String.valueOf(GameLoop.refreshDelay) : "");
                    return true;
                case 1575:
                    GameCanvas.inputDialog.open(pollIntervalLabel, new Button("", 1576), 1);
                    GameCanvas.inputDialog.textField.setText(String.valueOf(GameLoop.pollInterval));
                    return true;
                case 1576:
                    try {
                        GameLoop.pollInterval = Integer.parseInt(GameCanvas.inputDialog.textField.getText());
                    } catch (Exception e) {
                        return true;
                    }
                    GameLoop.log(pollIntervalSetPrefix + GameLoop.pollInterval);
                    RMS.putString(pollIntervalKey, String.valueOf(GameLoop.pollInterval));
                    GameCanvas.clearOverlays();
                    return true;
                case 1577:
                    try {
                        GameLoop.refreshDelay = Integer.parseInt(GameCanvas.inputDialog.textField.getText());
                    } catch (Exception e) {
                        return true;
                    }


                    Display2.getScreen().setMode(38);

                    new Thread(new DelayedRefreshTask(GameLoop.refreshDelay)).start();
                    GameLoop.log(refreshDelayPrefix + GameLoop.refreshDelay + refreshDelaySuffix);
                    GameCanvas.clearOverlays();
                    return true;
                case 1600:
                    GameCanvas.inputDialog.open(minutesThresholdPrompt, new Button(confirmLabel, 16001), 1);
                    GameCanvas.inputDialog.textField.setText(String.valueOf(SystemMonitor.minutesThreshold));
                    return true;
                case 1800:
                    showDebugMenu();
                    return true;
                case 1801:
                    Display.getDisplay(GameMidlet.instance).setCurrent(SettingsForm6.getInstance());
                    return true;
                case 1802:
                    Display.getDisplay(GameMidlet.instance).setCurrent(new SlotSettingsForm());
                    return true;
                case 1803:
                    showAdminMenu();
                    return true;
                case 1804:
                    Display.getDisplay(GameMidlet.instance).setCurrent(GameSettingsForm.getInstance());
                    return true;
                case 1805:
                    Display.getDisplay(GameMidlet.instance).setCurrent(new SettingsForm());
                    return true;
                case 1806:
                    Display.getDisplay(GameMidlet.instance).setCurrent(new NumericSettingsForm());
                    return true;
                case 1807:
                    Display.getDisplay(GameMidlet.instance).setCurrent(RangeSettingsForm.getInstance());
                    return true;
                case 1808:
                    SourceSelectForm.show();
                    return true;
                case 1809:
                    Display.getDisplay(GameMidlet.instance).setCurrent(new SettingsForm2());
                    return true;
                case 1810:
                    GameLoop.autoHealEnabled = false;
                    GameLoop.selectedPort = 0;
                    GameLoop.log(portOffLabel);
                    GameCanvas.clearOverlays();
                    return true;
                case 1811:
                    addPortMenu(portGroup1Label, 62, 78, 83);
                    return true;
                case 1812:
                    addPortMenu(portGroup2Label, 61, 73, 79);
                    return true;
                case 1813:
                    addPortMenu(portGroup3Label, 66, 77, 84);
                    return true;
                case 1814:
                    addPortMenu(portGroup4Label, 65, 74, 80);
                    return true;
                case 1815:
                    addPortMenu(portGroup5Label, 63, 75, 81);
                    return true;
                case 1816:
                    addPortMenu(portGroup6Label, 64, 76, 82);
                    return true;
                case 7777:
                    Display.getDisplay(GameMidlet.instance).setCurrent(new ExtraSettingsForm());
                    return true;
                case 12100:
                    boolean wasPlaying = GameLoop.isPlaying;
                    GameLoop.isPlaying = GameHelper.setFlagAndLog(GameLoop.isPlaying, playingToggleName, playingToggleMessage);
                    if (GameLoop.isPlaying && !wasPlaying) {
                        GameLoop.setShutdownState(true);
                    }
                    return true;
                case 12700:
                    GameCanvas.inputDialog.open(retryDelayPrompt, new Button(confirmLabel, 12701), 1);
                    GameCanvas.inputDialog.textField.setText(String.valueOf(GameLoop.retryDelay));
                    return true;
                case 12701:
                    try {
                        GameLoop.retryDelay = Integer.parseInt(GameCanvas.inputDialog.textField.getText());
                    } catch (Exception e) {
                    }
                    RMS.putString(retryDelayKey, String.valueOf(GameLoop.retryDelay));
                    GameCanvas.clearOverlays();
                    return true;
                case 15011:
                    try {
                        pollIntervalMs = Long.parseLong(GameCanvas.inputDialog.textField.getText());
                    } catch (Exception e) {
                    }
                    GameCanvas.clearOverlays();
                    return true;
                case 15140:
                    Player.speedValue = 1;
                    return true;
                case 15141:
                    Player.speedValue = 10;
                    return true;
                case 15142:
                    Player.speedValue = 20;
                    return true;
                case 15143:
                    Player.speedValue = 30;
                    return true;
                case 15144:
                    Player.speedValue = 40;
                    return true;
                case 15145:
                    Player.speedValue = 50;
                    return true;
                case 15146:
                    Player.speedValue = 60;
                    return true;
                case 15150:
                    Player.rangeValue = 1;
                    return true;
                case 15151:
                    Player.rangeValue = 10;
                    return true;
                case 15152:
                    Player.rangeValue = 30;
                    return true;
                case 15153:
                    Player.rangeValue = 50;
                    return true;
                case 15154:
                    Player.rangeValue = 70;
                    return true;
                case 15161:
                    Player.levelValue = 1;
                    return true;
                case 15162:
                    Player.levelValue = 2;
                    return true;
                case 15163:
                    Player.levelValue = 3;
                    return true;
                case 15164:
                    Player.levelValue = 4;
                    return true;
                case 15165:
                    Player.levelValue = 5;
                    return true;
                case 15166:
                    Player.levelValue = 6;
                    return true;
                case 15167:
                    Player.levelValue = 7;
                    return true;
                case 15174:
                    Player.countValue = 5;
                    return true;
                case 15175:
                    Player.countValue = 6;
                    return true;
                case 15176:
                    Player.countValue = 7;
                    return true;
                case 15177:
                    Player.countValue = 8;
                    return true;
                case 15178:
                    Player.countValue = 9;
                    return true;
                case 15179:
                    Player.countValue = 10;
                    return true;
                case 15111:
                    try {
                        GameLoop.retryTimeout = Long.parseLong(GameCanvas.inputDialog.textField.getText());
                    } catch (Exception e) {
                    }
                    RMS.putString(retryTimeoutKey, String.valueOf(GameLoop.retryTimeout));
                    GameCanvas.clearOverlays();
                    return true;
                case 15211:
                    try {
                        GameLoop.autoSaveDelay = Long.parseLong(GameCanvas.inputDialog.textField.getText());
                    } catch (Exception e) {
                    }
                    RMS.putString(autoSaveDelayKey, String.valueOf(GameLoop.autoSaveDelay));
                    GameCanvas.clearOverlays();
                    return true;
                case 16001:
                    try {
                        int minutes = Integer.parseInt(GameCanvas.inputDialog.textField.getText().trim());
                        if (minutes > 0) {
                            SystemMonitor.minutesThreshold = minutes;
                            RMS.putString(minutesThresholdKey, String.valueOf(minutes));
                            GameLoop.log(minutesSetPrefix + minutes + minutesSetSuffix);
                        } else {
                            GameLoop.log(invalidMinutesMessage);
                        }
                    } catch (Exception e) {
                        GameLoop.log(minutesParseErrorMessage);
                    }
                    GameCanvas.clearOverlays();
                    return true;
                case 110020:
                    new Thread() {

                        public void run() {
                            CombatBot.waitForMove();
                            CombatBot.refreshTargets(false);

                        }
                    }
                            .start();
                    return true;
            }
            return false;
        }
    }

    public static MainMenu getInstance() {
        if (instance == null) {

            instance = new MainMenu();
        }
        return instance;
    }

    private static void initStrings() {
        closeScreenLabel = decodeString(new byte[0]);

        entryListLabel = decodeString(new byte[0]);

        actionListLabel = decodeString(new byte[0]);

        actionLevelPrefix = decodeString(new byte[0]);

        defenseModeLabel = decodeString(new byte[0]);

        attackModeLabel = decodeString(new byte[0]);

        itemListLabel = decodeString(new byte[0]);

        itemEditorLabel = decodeString(new byte[0]);

        retryTimeoutPrefix = decodeString(new byte[0]);

        autoSaveDelayPrefix = decodeString(new byte[0]);

        activeItemPrefix = decodeString(new byte[0]);

        activeItemLabel = decodeString(new byte[0]);

        activeIndexPrefix = decodeString(new byte[0]);

        activeIndexLabel = decodeString(new byte[0]);

        hudPrefix = decodeString(new byte[0]);

        trueStateText = decodeString(new byte[0]);

        falseStateText = decodeString(new byte[0]);

        busyPrefix = decodeString(new byte[0]);

        lastSaveTickPrefix = decodeString(new byte[0]);

        retryDelayPrefix = decodeString(new byte[0]);

        settingsForm7Label = decodeString(new byte[0]);

        settingsScreenLabel = decodeString(new byte[0]);

        historyLabel = decodeString(new byte[0]);

        savedNamesLabel = decodeString(new byte[0]);

        actionTaskLabel = decodeString(new byte[0]);

        actionHandlerLabel = decodeString(new byte[0]);

        playerStateLabel = decodeString(new byte[0]);

        messageBufferLabel = decodeString(new byte[0]);

        mapScreenLabel = decodeString(new byte[0]);

        pageSettingsLabel = decodeString(new byte[0]);

        settingsFormLabel = decodeString(new byte[0]);

        numericSettingsLabel = decodeString(new byte[0]);

        rangeSettingsLabel = decodeString(new byte[0]);

        pollIntervalMsPrefix = decodeString(new byte[0]);

        activePrefix = decodeString(new byte[0]);

        portMenuPrefix = decodeString(new byte[0]);

        option12006Label = decodeString(
                new byte[]{15, 25, -32, 123, -26, -71, 60, 26, -94, -86, -60, 52,
                        0, 29, -107, -98, 34, 92, 36});

        playingPrefix = decodeString(new byte[0]);

        portOffLabel = decodeString(new byte[0]);

        portGroup1Label = decodeString(new byte[0]);

        portGroup2Label = decodeString(new byte[0]);

        portGroup3Label = decodeString(new byte[0]);

        portGroup4Label = decodeString(new byte[0]);

        portGroup5Label = decodeString(new byte[0]);

        portGroup6Label = decodeString(new byte[0]);

        portInfix1 = decodeString(new byte[0]);

        portInfix2 = decodeString(new byte[0]);

        portInfix3 = decodeString(new byte[0]);

        extraSettingsLabel = decodeString(new byte[0]);

        optionsFormLabel = decodeString(new byte[0]);

        settingsForm3Label = decodeString(new byte[0]);

        settingsForm5Label = decodeString(new byte[0]);

        settingsForm4Label = decodeString(new byte[0]);

        settingsForm6Label = decodeString(new byte[0]);

        slotSettingsLabel = decodeString(new byte[0]);

        gameSettingsLabel = decodeString(new byte[0]);

        sourceSelectLabel = decodeString(new byte[0]);

        settingsForm2Label = decodeString(new byte[0]);

        maxLevel0Label = decodeString(new byte[0]);

        maxLevel1Label = decodeString(new byte[0]);

        maxLevel2Label = decodeString(new byte[0]);

        refreshDelayLabel = decodeString(new byte[0]);

        pollIntervalLabel = decodeString(new byte[0]);

        singleCountLabel = decodeString(new byte[0]);

        customCountLabel = decodeString(new byte[0]);

        allCountLabel = decodeString(new byte[0]);

        portSelectedPrefix = decodeString(new byte[0]);

        screenClosedMessage = decodeString(new byte[0]);

        noEntryLabel = decodeString(new byte[0]);

        confirmLabel = decodeString(new byte[0]);

        activeIndexPrompt = decodeString(new byte[0]);

        hudKey = decodeString(new byte[0]);

        hudDisableMessage = decodeString(new byte[0]);

        hudEnableMessage = decodeString(new byte[0]);

        intListPrompt = decodeString(new byte[0]);

        buildingModeKey = decodeString(new byte[0]);

        buildingModeDisableMessage = decodeString(new byte[0]);

        buildingModeEnableMessage = decodeString(new byte[0]);

        lastSaveTickPrompt = decodeString(new byte[0]);

        retryDelayPrompt = decodeString(new byte[0]);

        countPrompt = decodeString(new byte[0]);

        premiumKey = decodeString(new byte[0]);

        actionLevel0Label = decodeString(new byte[0]);

        actionLevel1Label = decodeString(new byte[0]);

        actionLevel2Label = decodeString(new byte[0]);

        actionLevel3Label = decodeString(new byte[0]);

        actionLevelKey = decodeString(new byte[0]);

        actionLevel1Message = decodeString(new byte[0]);

        actionLevel2Message = decodeString(new byte[0]);

        actionLevel3Message = decodeString(new byte[0]);

        delayPrompt = decodeString(new byte[0]);

        pollIntervalMsPrompt = decodeString(new byte[0]);

        minutesThresholdPrompt = decodeString(new byte[0]);

        minutesThresholdKey = decodeString(new byte[0]);

        minutesSetPrefix = decodeString(new byte[0]);

        minutesSetSuffix = decodeString(new byte[0]);

        invalidMinutesMessage = decodeString(new byte[0]);

        minutesParseErrorMessage = decodeString(new byte[0]);

        retryTimeoutPrompt = decodeString(new byte[0]);

        autoSaveDelayPrompt = decodeString(new byte[0]);

        defaultKeyText = decodeString(new byte[]{23, 25, -62, 65, 45, -128, 60, 26, -93, 39,
                -95, 27, -56, -120, -68, -125, 127, -50, 81, 69, -59, -81, 45, 33,
                0, -102, -35, 54, -12, -51, -91, -62, 82, -13, 5, -43});
        keyDialogTitle = decodeString(new byte[0]);

        activeToggleName = decodeString(new byte[0]);

        activeToggleMessage = decodeString(new byte[0]);

        actionTaskStartedMessage = decodeString(new byte[0]);

        actionHandlerStartedMessage = decodeString(new byte[0]);

        playerStateStartedMessage = decodeString(new byte[0]);

        messageBufferStartedMessage = decodeString(new byte[0]);

        mapScreenStartedMessage = decodeString(new byte[0]);

        lastSaveTickKey = decodeString(new byte[0]);

        retryDelayKey = decodeString(new byte[0]);

        maxLevelKey = decodeString(new byte[0]);

        maxLevelSavedMessage = decodeString(new byte[0]);

        refreshDelayPrompt = decodeString(new byte[0]);

        pollIntervalSetPrefix = decodeString(new byte[0]);

        pollIntervalKey = decodeString(
                new byte[]{-4, 30, 108, -112, 94, -69, -3, 26, -100, -84, 115, 52,
                        0, -42, 77});

        refreshDelayPrefix = decodeString(new byte[0]);

        refreshDelaySuffix = decodeString(new byte[]{32, 113, 105, -108, -48, -11, 95, 27, -34, 0});

        retryTimeoutKey = decodeString(new byte[0]);

        autoSaveDelayKey = decodeString(new byte[0]);

        playingToggleName = decodeString(new byte[0]);

        playingToggleMessage = decodeString(new byte[0]);

        pollIntervalMsKey = decodeString(new byte[0]);
    }

    public static void showAdminMenu() {
        SyncVector menu = new SyncVector();
        if (GameLoop.autoHealEnabled) {
            menu.addElement(new Button(portOffLabel, 1810));
        }
        menu.addElement(new Button(portGroup1Label, 1811));
        menu.addElement(new Button(portGroup2Label, 1812));
        menu.addElement(new Button(portGroup3Label, 1813));
        menu.addElement(new Button(portGroup4Label, 1814));
        menu.addElement(new Button(portGroup5Label, 1815));
        menu.addElement(new Button(portGroup6Label, 1816));
        GameCanvas.dialogPanel.showItems(menu);
    }

    private static void showQuantityMenu() {
        SyncVector menu = new SyncVector();
        menu.addElement(new Button(singleCountLabel, 132));
        menu.addElement(new Button(customCountLabel, 133));
        menu.addElement(new Button(allCountLabel, 134));
        GameCanvas.dialogPanel.showItems(menu);
    }

    public static void showMainMenu() {
        SyncVector menu = new SyncVector();
        if (GameLoop.currentScreen != null) {
            menu.addElement(new Button(closeScreenLabel, 103));
        } else {
            menu.addElement(new Button(entryListLabel, 106));
        }
        menu.addElement(new Button(actionListLabel, 114));
        menu.addElement(new Button(actionLevelPrefix + GameLoop.getModeLabel(), 136));
        menu.addElement(new Button(defenseModeLabel, 119));
        menu.addElement(new Button(attackModeLabel, 118));
        menu.addElement(new Button(itemListLabel, 140));
        menu.addElement(new Button(itemEditorLabel, 141));
        menu.addElement(new Button(retryTimeoutPrefix +
                GameLoop.retryTimeout + "", 151));
        menu.addElement(new Button(autoSaveDelayPrefix +
                GameLoop.autoSaveDelay + "", 152));
        menu.addElement(new Button(GameLoop.activeItem > 0 ? (activeItemPrefix + GameLoop.activeItem) : activeItemLabel, 121));
        menu.addElement(new Button(GameLoop.activeIndex > 0 ? (activeIndexPrefix + GameLoop.activeIndex) : activeIndexLabel, 122));
        menu.addElement(new Button(hudPrefix + (GameLoop.hudEnabled ? trueStateText : falseStateText), 123));
        menu.addElement(new Button(busyPrefix + (GameLoop.isBusy ? trueStateText : falseStateText), 124));
        menu.addElement(new Button(lastSaveTickPrefix + GameLoop.lastSaveTick, 126));
        menu.addElement(new Button(retryDelayPrefix + GameLoop.retryDelay, 12700));
        menu.addElement(new Button(TextResources.labels[7], 1100068));
        GameCanvas.dialogPanel.showItems(menu);
    }

    private static String decodeString(byte[] data) {
        int length = data.length - 2;
        byte[] decoded = new byte[length];
        // Decryption key
        byte[] key = new byte[]{};
        // Decrypt each byte and build result
        for (int index = 0; index < length; index++) {
            decoded[index] = (byte) (((data[index] & 255) ^ (index * 13 & 255) ^ (key[index * 7 + 3 & 15] & 255))
                    - (key[index & 15] & 255) & 255);
        }

        // Calculate checksum to validate decrypted data
        int checksum = 0;
        for (int i = 0; i < length; i++) {
            checksum = checksum * 31 + (decoded[i] & 255) & 65535;
        }
        // Get expected checksum from last two bytes
        int expectedChecksum = (data[length] & 255) << 8 | data[length + 1] & 255;
        if (checksum != expectedChecksum) {
            return "";
        }
        try {
            return new String(decoded, 0, length, "UTF-8");
        } catch (Exception e) {
        }
        return "";
    }

    public static void showSettingsMenu() {
        SyncVector menu;
        (menu = new SyncVector()).addElement(new Button(pageSettingsLabel, 158));
        menu.addElement(new Button(settingsFormLabel, 1805));
        menu.addElement(new Button(numericSettingsLabel, 1806));
        menu.addElement(new Button(rangeSettingsLabel, 1807));
        menu.addElement(new Button(pollIntervalMsPrefix + pollIntervalMs + "", 150));
        menu.addElement(new Button(activePrefix +
                (GameLoop.active ? trueStateText : falseStateText), 156));
        menu.addElement(new Button(portMenuPrefix +
                (GameLoop.autoHealEnabled ? (" [" + GameLoop.selectedPort + "]") : ""), 1803));
        menu.addElement(new Button(option12006Label, 12006));
        menu.addElement(new Button(playingPrefix + (
                GameLoop.isPlaying ? trueStateText : falseStateText), 12100));
        GameCanvas.dialogPanel.showItems(menu);
    }

    public static void showDifficultyMenu() {
        SyncVector menu;
        (menu = new SyncVector()).addElement(new Button(maxLevel0Label, 1571));
        menu.addElement(new Button(maxLevel1Label, 1572));
        menu.addElement(new Button(maxLevel2Label, 1573));
        GameCanvas.dialogPanel.showItems(menu);
    }

    private static void showToolsMenu() {
        SyncVector menu;
        (menu = new SyncVector()).addElement(new Button(settingsForm7Label, 128));
        menu.addElement(new Button(settingsScreenLabel, 154));
        menu.addElement(new Button(historyLabel, 139));
        menu.addElement(new Button(savedNamesLabel, 138));
        GameCanvas.dialogPanel.showItems(menu);
    }
}
