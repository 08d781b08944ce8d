package unnamed;

import lib.Display;

public class CommandHandler {
	public static int lastInput = 0;
	public static SyncVector menuItems;
	public static boolean autoFlagB;
	public static boolean autoFlagA;
	public static long defaultTimeout;
	private static CommandHandler instance;

	private static String closeLabel, openLabel, inventoryLabel, modePrefix, duelLabel, battleLabel, savedListLabel, blockListLabel;
	private static String tickCountPrefix, timestampPrefix, trainCountPrefix, trainLabel, selectedSlotPrefix, selectedSlotNone, debugPrefix;
	private static String onText, offText, pvpPrefix, lastActionPrefix, gameSpeedPrefix, mainMenuLabel, cfgLabel, historyLabel, itemListLabel;
	private static String unitLabelA, unitLabelB, statusLabel, scoreLabel, rankLabel, toggleLabel, listLabelA, numericLabel, optionsLabel;
	private static String timeoutPrefix, saveFlagPrefix, timerPrefix, resetLabel, pausedPrefix, clearTimersLabel;
	private static String timerLabel1, timerLabel2, timerLabel3, timerLabel4, timerLabel5, timerLabel6, slotPrefixA, slotPrefixB, slotPrefixC;
	private static String fullMenuLabel, layoutLabel, keysLabel, menuNameA, setupFormLabel, menuAItem, menuBItem, menuCItem, serverLabel, menuDItem;
	private static String indexLabelA, indexLabelB, indexLabelC, repeatLabel, refreshIntervalLabel, confirmYes, confirmNo, confirmAll;
	private static String slotSelectedPrefix, clearedMsg, noneLabel, okLabel, selectedSlotTitle, debugKey, debugOffMsg, debugOnMsg;
	private static String pvpDialogTitle, autoBuyKey, autoBuyOffMsg, autoBuyOnMsg, lastActionTitle, gameSpeedTitle, confirmTitle, verboseKey;
	private static String modeLabelA, modeLabelB, modeLabelC, modeLabelD, modeKey, modeSetMsgB, modeSetMsgC, modeSetMsgD;
	private static String lastInputTitle, timeoutTitle, timeoutTitleB, timeoutKey, timeoutSetPrefix, timeoutSetSuffix, timeoutInvalidMsg, timeoutErrorMsg;
	private static String scoreTitle, timestampTitle, defaultSetup, setupTitle, saveOnMsg, saveOffMsg;
	private static String unitLabelAMsg, unitMsgB, statusMsg, scoreMsg, rankMsg, lastActionKey, gameSpeedKey, thirdIndexKey, indexSetMsg;
	private static String repeatCountTitle, refreshIntervalSetPrefix, refreshIntervalKey, repeatPrefix, repeatSuffix, tickCountKey, timestampKey;
	private static String pausedOnMsg, pausedOffMsg, defaultTimeoutKey;

	static {
		initStrings();

		menuItems = new SyncVector();

		autoFlagA = false;
		autoFlagB = false;
		lastInput = 0;

		defaultTimeout = 100L;

		if (RMS.load(defaultTimeoutKey) != null) {
			try {
				defaultTimeout = Long.parseLong(RMS.load(defaultTimeoutKey));
			} catch (final Exception ex) {
				defaultTimeout = 100L;
			}
		}

		if (RMS.load(timeoutKey) != null) {
			try {
				SystemMonitor.timeoutMinutes = Integer.parseInt(RMS.load(timeoutKey));
			} catch (final Exception ex) {
			}
		}
	}

	public static void showTimerMenu() {
		final SyncVector menu = new SyncVector();
		menu.addElement(new MenuButton(repeatLabel, 1574));
		menu.addElement(new MenuButton(refreshIntervalLabel + GameLogic.refreshInterval, 1575));
		MainCanvas.notifyBox.showMenu(menu);
	}

	public static void showAddressMenu(final String prefix, final int a, final int b, final int c) {
		final SyncVector addrMenu = new SyncVector();
		addrMenu.addElement(new MenuButton(prefix + slotPrefixA + a + ")", a + 1820));
		addrMenu.addElement(new MenuButton(prefix + slotPrefixB + b + ")", b + 1820));
		addrMenu.addElement(new MenuButton(prefix + slotPrefixC + c + ")", c + 1820));
		MainCanvas.notifyBox.showMenu(addrMenu);
	}

	public static void showStartMenu() {
		final SyncVector menu = new SyncVector();
		menu.addElement(new MenuButton(fullMenuLabel, 7777));
		menu.addElement(new MenuButton(layoutLabel, 1370));
		menu.addElement(new MenuButton(keysLabel, 1371));
		menu.addElement(new MenuButton(menuNameA, 159));
		menu.addElement(new MenuButton(setupFormLabel, 153));
		menu.addElement(new MenuButton(menuAItem, 1801));
		menu.addElement(new MenuButton(menuBItem, 1802));
		menu.addElement(new MenuButton(menuCItem, 1804));
		menu.addElement(new MenuButton(serverLabel, 1808));
		menu.addElement(new MenuButton(menuDItem, 1809));
		MainCanvas.notifyBox.showMenu(menu);
	}

	public static void showSubMenu() {
		final SyncVector menu = new SyncVector();
		menu.addElement(new MenuButton(unitLabelA, 1111));
		menu.addElement(new MenuButton(unitLabelB, 1112));
		menu.addElement(new MenuButton(statusLabel, 1113));
		menu.addElement(new MenuButton(scoreLabel, 1114));
		menu.addElement(new MenuButton(rankLabel, 1115));
		MainCanvas.notifyBox.showMenu(menu);
	}

	public boolean handleCommand(final int cmdId, final Object extra) {
		// Commands 1821..1904 select a slot encoded as the offset from 1820
		if ((cmdId > 1820) && (cmdId <= 1904)) {
			final int slot = cmdId - 1820;
			GameLogic.autoFeedOn = true;
			GameLogic.pendingIndex = slot;
			GameLogic.showMessage(slotSelectedPrefix + slot);
			MainCanvas.clearOverlay();
			return true;
		} else {
			switch (cmdId) {
			case 99: {
				final Avatar btn1 = EffectTypes.getAvatarAt(5);

				if (btn1 != null) {
					final Avatar self = Avatar.getSelf();

					if ((Math.abs(btn1.x - self.x) > 22) || (Math.abs(btn1.y - self.y) > 22)) {
						Avatar.moveTo(btn1.x, btn1.y);
					}
				}
				EffectTypes.getScreen().setMode(4);
				return true;
			}
			case 100:
				showMainMenu();
				return true;
			case 103:
				GameLogic.showMessage(clearedMsg);
				GameLogic.currentScreen = null;
				return true;
			case 106: {
				final SyncVector gameMenu = new SyncVector();
				gameMenu.addElement(new MenuButton(noneLabel, 107, null));
				for (int i = 0; i < menuItems.size(); ++i) {
					final LevelData2 entry = (LevelData2) menuItems.elementAt(i);
					gameMenu.addElement(new MenuButton(entry.name, 108, entry));
				}
				MainCanvas.notifyBox.showMenu(gameMenu);
				return true;
			}
			case 107: {
				GameLogic.sendAction(-1, MapInfo.actionCode);
				GameLogic.showMessage(noneLabel);
				return true;
			}
			case 108: {
				final LevelData2 selected = (LevelData2) extra;
				GameLogic.sendAction(selected.width, MapInfo.actionCode);
				return true;
			}
			case 109: {
				final Card card = EffectTypes.getCardAt(3);
				if (card != null) {
					GameLogic.showMessage(card.type.name);
				}
				return true;
			}
			case 110: {
				final Card card = EffectTypes.getCardAt(3);
				if (card != null) {
					GameLogic.pushName(card.type.name);
				}
				return true;
			}
			case 111: {
				final Card card = EffectTypes.getCardAt(3);
				new Thread(new CardUseTask(card)).start();
				return true;
			}
			case 114: {
				final SyncVector unitMenu = new SyncVector();
				final SyncVector added = new SyncVector();
				for (int i = 0; i < EffectTypes.chunks.size(); ++i) {
					final Unit chunk = (Unit) EffectTypes.chunks.elementAt(i);
					if (!added.contains(chunk.kind)) {
						added.addElement(chunk.kind);
						unitMenu.addElement(new MenuButton(chunk.kind.label, 115, chunk));
					}
				}
				MainCanvas.notifyBox.showMenu(unitMenu);
				return true;
			}
			case 115: {
				final Unit unit = (Unit) extra;
				if (unit != null) {
					final Avatar p = Avatar.getSelf();
					if (Math.abs(unit.x - p.x) > 22) {
						Avatar.moveTo(unit.x, unit.y);
					}
					Client.getInstance().sendSelect(unit.kind.id);
				}
				return true;
			}
			case 118:
				((GameScreen) EffectTypes.getScreen()).reset = EffectTypes.getScreen().homeReset;
				EffectTypes.fadeTimer = 0;
				autoFlagA = true;
				EffectTypes.moveCamera(175, 200);
				return true;
			case 119: {
				((GameScreen) EffectTypes.getScreen()).reset = EffectTypes.getScreen().homeReset;
				EffectTypes.fadeTimer = 0;
				autoFlagB = true;
				EffectTypes.moveCamera(175, 200);
				return true;
			}
			case 120: {
				final Avatar targetA = EffectTypes.getAvatarAt(13);
				if (targetA != null) {
					final Avatar self2 = Avatar.getSelf();
					if ((Math.abs(targetA.x - self2.x) > 22) || (Math.abs(targetA.y - self2.y) > 22)) {
						Avatar.moveTo(targetA.x, targetA.y);
					}
				}
				Client.getInstance().sendRefresh();
				return true;
			}
			case 121:
				MainCanvas.textDialog.show(trainLabel, new MenuButton(okLabel, 1211), 1);
				MainCanvas.textDialog.inputField.setText(String.valueOf(GameLogic.trainCount));
				return true;
			case 122:
				MainCanvas.textDialog.show(selectedSlotTitle, new MenuButton(okLabel, 1221), 1);
				MainCanvas.textDialog.inputField.setText(String.valueOf(GameLogic.selectedSlot2));
				return true;
			case 123: {
				if (GameLogic.debugOn) {
					RMS.save(debugKey, -1);
					GameLogic.showMessage(debugOffMsg);
				} else {
					RMS.save(debugKey, 1);
					GameLogic.showMessage(debugOnMsg);
				}
				GameLogic.debugOn = !GameLogic.debugOn;
				return true;
			}
			case 124: {
				GameLogic.pvpEnabled = !GameLogic.pvpEnabled;
				if (GameLogic.pvpEnabled) {
					MainCanvas.textDialog.show(pvpDialogTitle, new MenuButton(okLabel, 1241), 0);
					MainCanvas.textDialog.inputField.setText(GameLogic.getPvpText());
				}
				return true;
			}
			case 125: {
				if (GameLogic.autoBuyEnabled) {
					RMS.save(autoBuyKey, -1);
					GameLogic.showMessage(autoBuyOffMsg);
				} else {
					RMS.save(autoBuyKey, 1);
					GameLogic.showMessage(autoBuyOnMsg);
				}
				GameLogic.autoBuyEnabled = !GameLogic.autoBuyEnabled;
				return true;
			}
			case 126:
				MainCanvas.textDialog.show(lastActionTitle, new MenuButton(okLabel, 1261), 1);
				MainCanvas.textDialog.inputField.setText(String.valueOf(GameLogic.lastActionTime2));
				return true;
			case 127:
				showSettingsMenu2();
				return true;
			case 128:
				Display.getDisplay(GameMidlet.instance).setCurrent(new SettingsForm9());
				return true;
			case 131: {
				final Avatar self3 = Avatar.getSelf();
				if (self3.cards[EffectTypes.selectedSlot].quantity > 1) {
					showConfirmMenu();
				} else {
					Client.getInstance().sendUse(EffectTypes.selectedSlot, 1);
				}
				return true;
			}
			case 132:
				Client.getInstance().sendUse(EffectTypes.selectedSlot, 1);
				return true;
			case 133:
				MainCanvas.textDialog.show(confirmTitle, new MenuButton(okLabel, 1331), 1);
				MainCanvas.textDialog.inputField.setText("");
				return true;
			case 134: {
				final Avatar self3 = Avatar.getSelf();
				Client.getInstance().sendUse(EffectTypes.selectedSlot, self3.cards[EffectTypes.selectedSlot].quantity);
				return true;
			}
			case 135:
				if (GameLogic.verboseLog) {
					RMS.save(verboseKey, -1);
				} else {
					RMS.save(verboseKey, 1);
				}
				GameLogic.verboseLog = !GameLogic.verboseLog;
				return true;
			case 136: {
				final SyncVector modeMenu = new SyncVector();
				String prefix = "  ";
				if (GameLogic.modeIndex == 0) {
					prefix = (String) "@ ";
				}
				modeMenu.addElement(new MenuButton(prefix + modeLabelA, 1360));
				prefix = "  ";
				if (GameLogic.modeIndex == 1) {
					prefix = (String) "@ ";
				}
				modeMenu.addElement(new MenuButton(prefix + modeLabelB, 1361));
				prefix = "  ";
				if (GameLogic.modeIndex == 2) {
					prefix = (String) "@ ";
				}
				modeMenu.addElement(new MenuButton(prefix + modeLabelC, 1362));
				prefix = "  ";
				if (GameLogic.modeIndex == 3) {
					prefix = (String) "@ ";
				}
				modeMenu.addElement(new MenuButton(prefix + modeLabelD, 1363));
				MainCanvas.notifyBox.showMenu(modeMenu);
				return true;
			}
			case 137: {
				final Avatar target = (Avatar) EffectTypes.avatars.elementAt(EffectTypes.selectedIndex);
				Avatar.moveTo(target.x, target.y);
				Avatar.getSelf().target = target;
				return true;
			}
			case 138:
				ItemListScreen.getInstance().showItemList();
				return true;
			case 139:
				HistoryMenu.getInstance().showListForm();
				return true;
			case 140:
				SavedListScreen.getInstance().refreshList();
				return true;
			case 141:
				BlockListScreen.getInstance().refreshList();
				return true;
			case 143: {
				final Avatar self3 = Avatar.getSelf();
				GameLogic.enqueueItem(self3.cards[EffectTypes.selectedSlot]);
				return true;
			}
			case 144: {
				final Avatar self3 = Avatar.getSelf();
				GameLogic.dequeueItem(self3.cards[EffectTypes.selectedSlot]);
				return true;
			}
			case 145: {
				final Avatar self3 = Avatar.getSelf();
				GameLogic.addPriorityItem(self3.cards[EffectTypes.selectedSlot].type.name);
				return true;
			}
			case 146: {
				final Avatar self3 = Avatar.getSelf();
				GameLogic.removePriorityItem(self3.cards[EffectTypes.selectedSlot].type.name);
				return true;
			}
			case 147: {
				final Avatar self3 = Avatar.getSelf();
				GameLogic.addLockedItem(self3.cards[EffectTypes.selectedSlot].type.name);
				return true;
			}
			case 148: {
				final Avatar self3 = Avatar.getSelf();
				GameLogic.removeLockedItem(self3.cards[EffectTypes.selectedSlot].type.name);
				return true;
			}
			case 149:
				MainCanvas.textDialog.show(lastInputTitle, new MenuButton(okLabel, 1491), 1);
				MainCanvas.textDialog.inputField.setText(String.valueOf(lastInput));
				return true;
			case 150:
				MainCanvas.textDialog.show(timeoutTitle, new MenuButton(okLabel, 15011), 1);
				MainCanvas.textDialog.inputField.setText(String.valueOf(defaultTimeout));
				return true;
			case 151:
				MainCanvas.textDialog.show(scoreTitle, new MenuButton(okLabel, 15111), 1);
				MainCanvas.textDialog.inputField.setText(String.valueOf(GameLogic.tickCount));
				return true;
			case 152:
				MainCanvas.textDialog.show(timestampTitle, new MenuButton(okLabel, 15211), 1);
				MainCanvas.textDialog.inputField.setText(String.valueOf(GameLogic.timestamp));
				return true;
			case 153:
				new SettingsForm5().show();
				return true;
			case 154:
				Display.getDisplay(GameMidlet.instance).setCurrent(new SettingsForm7());
				return true;
			case 155: {
				String setupText;
				if (GameLauncher.lastSetup != null) {
					setupText = GameLauncher.lastSetup;
				} else {
					setupText = defaultSetup;
				}
				EffectTypes.getScreen().showText(setupTitle, setupText, false);
				return true;
			}
			case 156:
				GameLogic.needsSave = BotController.applyStatus(GameLogic.needsSave, saveOnMsg, saveOffMsg);

				return true;
			case 157:
				showModeMenu();
				return true;
			case 158:
				showTimerMenu();
				return true;
			case 159:
				Display.getDisplay(GameMidlet.instance).setCurrent(new SettingsForm6());
				return true;
			case 1111:
				GameLogic.pushScreen(new ActionDispatchTask());
				GameLogic.showMessage(unitLabelAMsg);
				return true;
			case 1112:
				GameLogic.pushScreen(new ActionDispatcher());
				GameLogic.showMessage(unitMsgB);
				return true;
			case 1113:
				GameLogic.gameStatus.refresh();
				GameLogic.pushScreen(GameLogic.gameStatus);
				GameLogic.showMessage(statusMsg);
				return true;
			case 1114:
				GameLogic.tradeMenu.run();
				GameLogic.pushScreen(GameLogic.tradeMenu);
				GameLogic.showMessage(scoreMsg);
				return true;
			case 1115:
				GameLogic.craftMenu.run();
				GameLogic.pushScreen(GameLogic.craftMenu);
				GameLogic.showMessage(rankMsg);
				return true;
			case 1181: {
				GameLogic.removeLockedItem(GameLogic.armorTable[EffectTypes.selectedSlot]);
				return true;
			}
			case 1182:
				GameLogic.compactSlots();
				return true;
			case 1183: {
				final Avatar self3 = Avatar.getSelf();
				GameLogic.addLockedItem(self3.cards[EffectTypes.selectedSlot].type.name);
				return true;
			}
			case 1191: {
				GameLogic.removePriorityItem(GameLogic.hiddenIds[EffectTypes.selectedSlot]);
				return true;
			}
			case 1192:
				GameLogic.compactPriorityItems();
				return true;
			case 1193: {
				final Avatar self3 = Avatar.getSelf();
				GameLogic.addPriorityItem(self3.cards[EffectTypes.selectedSlot].type.name);
				return true;
			}
			case 1211:
				try {
					final String input = MainCanvas.textDialog.inputField.getText();
					GameLogic.trainCount = Integer.parseInt(input);
				} catch (final Exception ex) {
				}
				MainCanvas.clearOverlay();
				return true;
			case 1217:
				showSubMenu();
				return true;
			case 1221:
				try {
					final String input = MainCanvas.textDialog.inputField.getText();
					GameLogic.selectedSlot2 = Integer.parseInt(input);
				} catch (final Exception ex) {
				}
				MainCanvas.clearOverlay();
				return true;
			case 1241:
				GameLogic.parseIntList(MainCanvas.textDialog.inputField.getText());
				MainCanvas.clearOverlay();
				return true;
			case 1261:
				try {
					final String input = MainCanvas.textDialog.inputField.getText();
					GameLogic.lastActionTime2 = Integer.parseInt(input);
				} catch (final Exception ex) {
				}
				RMS.save(lastActionKey, String.valueOf(GameLogic.lastActionTime2));
				MainCanvas.clearOverlay();
				return true;
			case 1272:
				showDebugMenu();
				return true;
			case 1331: {
				int itemId = 0;
				try {
					final String input2 = MainCanvas.textDialog.inputField.getText();
					itemId = Integer.parseInt(input2);
				} catch (final Exception ex2) {
				}
				Client.getInstance().sendUse(EffectTypes.selectedSlot, itemId);
				MainCanvas.clearOverlay();
				return true;
			}
			case 1360:
				GameLogic.modeIndex = 0;
				RMS.save(modeKey, 0);
				MainCanvas.showErrorMessage(modeLabelA);
				return true;
			case 1361:
				GameLogic.modeIndex = 1;
				RMS.save(modeKey, 1);
				MainCanvas.showErrorMessage(modeSetMsgB);
				return true;
			case 1362:
				GameLogic.modeIndex = 2;
				RMS.save(modeKey, 2);
				MainCanvas.showErrorMessage(modeSetMsgC);
				return true;
			case 1363:
				GameLogic.modeIndex = 3;
				RMS.save(modeKey, 3);
				MainCanvas.showErrorMessage(modeSetMsgD);
				return true;
			case 1370:
				Display.getDisplay(GameMidlet.instance).setCurrent(SettingsForm3.getInstance());
				return true;
			case 1371:
				Display.getDisplay(GameMidlet.instance).setCurrent(SettingsForm4.getInstance());
				return true;
			case 1491: {
				try {
					final String input = MainCanvas.textDialog.inputField.getText();
					lastInput = Integer.parseInt(input);
				} catch (final Exception ex) {
				}
				MainCanvas.clearOverlay();
				new Thread(new AutoSpawner(EffectTypes.getCardAt(3))).start();
				return true;
			}
			case 1571:
				GameLogic.thirdIndex = 0;
				RMS.save(thirdIndexKey, String.valueOf(GameLogic.thirdIndex));
				MainCanvas.showErrorMessage(indexSetMsg);
				return true;
			case 1572:
				GameLogic.thirdIndex = 1;
				RMS.save(thirdIndexKey, String.valueOf(GameLogic.thirdIndex));
				MainCanvas.showErrorMessage(indexSetMsg);
				return true;
			case 1573:
				GameLogic.thirdIndex = 2;
				RMS.save(thirdIndexKey, String.valueOf(GameLogic.thirdIndex));
				MainCanvas.showErrorMessage(indexSetMsg);
				return true;
			case 1574:
				MainCanvas.textDialog.show(repeatCountTitle, new MenuButton("", 1577), 1);
				MainCanvas.textDialog.inputField.setText(GameLogic.repeatCount > 0 ? String.valueOf(GameLogic.repeatCount) : "");
				return true;
			case 1575:
				MainCanvas.textDialog.show(refreshIntervalLabel, new MenuButton("", 1576), 1);
				MainCanvas.textDialog.inputField.setText(String.valueOf(GameLogic.refreshInterval));
				return true;
			case 1576: {
				final String input = MainCanvas.textDialog.inputField.getText();
				try {
					GameLogic.refreshInterval = Integer.parseInt(input);
				} catch (Exception e) {
					return true;
				}
				GameLogic.showMessage(refreshIntervalSetPrefix + GameLogic.refreshInterval);
				RMS.save(refreshIntervalKey, String.valueOf(GameLogic.refreshInterval));
				MainCanvas.clearOverlay();
				return true;
			}
			case 1577: {

				final String input = MainCanvas.textDialog.inputField.getText();
				try {
					GameLogic.repeatCount = Integer.parseInt(input);
				} catch (Exception e) {
					return true;
				}
				EffectTypes.getScreen().setMode(38);

				new Thread(new RepeatTask(GameLogic.repeatCount)).start();

				GameLogic.showMessage(repeatPrefix + GameLogic.repeatCount + repeatSuffix);

				MainCanvas.clearOverlay();
				return true;
			}
			case 1600:
				MainCanvas.textDialog.show(timeoutTitleB, new MenuButton(okLabel, 16001), 1);
				MainCanvas.textDialog.inputField.setText(String.valueOf(SystemMonitor.timeoutMinutes));
				return true;
			case 1800:
				showStartMenu();
				return true;
			case 1801:
				Display.getDisplay(GameMidlet.instance).setCurrent(Constants.getInstance());
				return true;
			case 1802:
				Display.getDisplay(GameMidlet.instance).setCurrent(new SettingsForm());
				return true;
			case 1803:
				showAddressGroupMenu();
				return true;
			case 1804:
				Display.getDisplay(GameMidlet.instance).setCurrent(SettingsForm2.getInstance());
				return true;
			case 1805:
				Display.getDisplay(GameMidlet.instance).setCurrent(new ListSettingsForm());
				return true;
			case 1806:
				Display.getDisplay(GameMidlet.instance).setCurrent(new NumericSettingsForm());
				return true;
			case 1807:
				Display.getDisplay(GameMidlet.instance).setCurrent(OptionsForm.getInstance());
				return true;
			case 1808:
				ServerChoiceForm.show();
				return true;
			case 1809:
				Display.getDisplay(GameMidlet.instance).setCurrent(new ExtraSettingsForm());
				return true;
			case 1810:
				GameLogic.autoFeedOn = false;
				GameLogic.pendingIndex = 0;
				GameLogic.showMessage(clearTimersLabel);
				MainCanvas.clearOverlay();
				return true;
			case 1811:
				showAddressMenu(timerLabel1, 62, 78, 83);
				return true;
			case 1812:
				showAddressMenu(timerLabel2, 61, 73, 79);
				return true;
			case 1813:
				showAddressMenu(timerLabel3, 66, 77, 84);
				return true;
			case 1814:
				showAddressMenu(timerLabel4, 65, 74, 80);
				return true;
			case 1815:
				showAddressMenu(timerLabel5, 63, 75, 81);
				return true;
			case 1816:
				showAddressMenu(timerLabel6, 64, 76, 82);
				return true;
			case 7777:
				Display.getDisplay(GameMidlet.instance).setCurrent(new FullMenuForm());
				return true;
			case 12100: {
				final boolean prev = GameLogic.paused;
				GameLogic.paused = BotController.applyStatus(GameLogic.paused, pausedOnMsg, pausedOffMsg);
				if (GameLogic.paused && !prev) {
					GameLogic.setPaused(true);
				}
				return true;
			}
			case 12700:
				MainCanvas.textDialog.show(gameSpeedTitle, new MenuButton(okLabel, 12701), 1);
				MainCanvas.textDialog.inputField.setText(String.valueOf(GameLogic.gameSpeed));
				return true;
			case 12701: {
				try {
					final String input = MainCanvas.textDialog.inputField.getText();
					GameLogic.gameSpeed = Integer.parseInt(input);
				} catch (final Exception ex) {
				}
				RMS.save(gameSpeedKey, String.valueOf(GameLogic.gameSpeed));
				MainCanvas.clearOverlay();
				return true;
			}
			case 15011: {
				try {
					final String input = MainCanvas.textDialog.inputField.getText();
					defaultTimeout = Long.parseLong(input);
				} catch (final Exception ex) {
				}
				MainCanvas.clearOverlay();
				return true;
			}
			case 15111: {
				try {
					final String input = MainCanvas.textDialog.inputField.getText();
					GameLogic.tickCount = Long.parseLong(input);
				} catch (final Exception ex) {
				}
				RMS.save(tickCountKey, String.valueOf(GameLogic.tickCount));
				MainCanvas.clearOverlay();
				return true;
			}
			case 15140:
				Avatar.speedLevel = 1;
				return true;
			case 15141:
				Avatar.speedLevel = 10;
				return true;
			case 15142:
				Avatar.speedLevel = 20;
				return true;
			case 15143:
				Avatar.speedLevel = 30;
				return true;
			case 15144:
				Avatar.speedLevel = 40;
				return true;
			case 15145:
				Avatar.speedLevel = 50;
				return true;
			case 15146:
				Avatar.speedLevel = 60;
				return true;
			case 15150:
				Avatar.dropLevel = 1;
				return true;
			case 15151:
				Avatar.dropLevel = 10;
				return true;
			case 15152:
				Avatar.dropLevel = 30;
				return true;
			case 15153:
				Avatar.dropLevel = 50;
				return true;
			case 15154:
				Avatar.dropLevel = 70;
				return true;
			case 15161:
				Avatar.rangeLevel = 1;
				return true;
			case 15162:
				Avatar.rangeLevel = 2;
				return true;
			case 15163:
				Avatar.rangeLevel = 3;
				return true;
			case 15164:
				Avatar.rangeLevel = 4;
				return true;
			case 15165:
				Avatar.rangeLevel = 5;
				return true;
			case 15166:
				Avatar.rangeLevel = 6;
				return true;
			case 15167:
				Avatar.rangeLevel = 7;
				return true;
			case 15174:
				Avatar.skillLevel = 5;
				return true;
			case 15175:
				Avatar.skillLevel = 6;
				return true;
			case 15176:
				Avatar.skillLevel = 7;
				return true;
			case 15177:
				Avatar.skillLevel = 8;
				return true;
			case 15178:
				Avatar.skillLevel = 9;
				return true;
			case 15179:
				Avatar.skillLevel = 10;
				return true;
			case 15211: {
				try {
					final String input = MainCanvas.textDialog.inputField.getText();
					GameLogic.timestamp = Long.parseLong(input);
				} catch (final Exception ex) {
				}
				RMS.save(timestampKey, String.valueOf(GameLogic.timestamp));
				MainCanvas.clearOverlay();
				return true;
			}
			case 16001: {

				try {
					final String input = MainCanvas.textDialog.inputField.getText().trim();
					final int minutes = Integer.parseInt(input);
					if (minutes > 0) {
						SystemMonitor.timeoutMinutes = minutes;
						RMS.save(timeoutKey, String.valueOf(minutes));
						GameLogic.showMessage(timeoutSetPrefix + minutes + timeoutSetSuffix);
					} else {
						GameLogic.showMessage(timeoutInvalidMsg);
					}
				} catch (final Exception e) {

					GameLogic.showMessage(timeoutErrorMsg);
				}
				MainCanvas.clearOverlay();
				return true;
			}
			case 110020:
				new Thread() {
					@Override
					public void run() {
						AutoBot.waitForMove();
						AutoBot.flushQueue(false);
					}
				}.start();
				return true;

			default:
				return false;
			}
		}
	}

	public static CommandHandler getInstance() {
		if (instance == null) {
			instance = new CommandHandler();
		}
		return instance;
	}

	public static void showAddressGroupMenu() {
		final SyncVector menu = new SyncVector();
		if (GameLogic.autoFeedOn) {
			menu.addElement(new MenuButton(clearTimersLabel, 1810));
		}
		menu.addElement(new MenuButton(timerLabel1, 1811));
		menu.addElement(new MenuButton(timerLabel2, 1812));
		menu.addElement(new MenuButton(timerLabel3, 1813));
		menu.addElement(new MenuButton(timerLabel4, 1814));
		menu.addElement(new MenuButton(timerLabel5, 1815));
		menu.addElement(new MenuButton(timerLabel6, 1816));
		MainCanvas.notifyBox.showMenu(menu);
	}

	public static void showDebugMenu() {
		final SyncVector menu = new SyncVector();
		menu.addElement(new MenuButton(toggleLabel, 158));
		menu.addElement(new MenuButton(listLabelA, 1805));
		menu.addElement(new MenuButton(numericLabel, 1806));
		menu.addElement(new MenuButton(optionsLabel, 1807));
		menu.addElement(new MenuButton(timeoutPrefix + defaultTimeout + "", 150));
		menu.addElement(new MenuButton(saveFlagPrefix + (GameLogic.needsSave ? onText : offText), 156));
		menu.addElement(new MenuButton(timerPrefix + (GameLogic.autoFeedOn ? (" [" + GameLogic.pendingIndex + "]") : ""), 1803));
		menu.addElement(new MenuButton(resetLabel, 12006));
		menu.addElement(new MenuButton(pausedPrefix + (GameLogic.paused ? onText : offText), 12100));
		MainCanvas.notifyBox.showMenu(menu);
	}

	public static void showModeMenu() {
		final SyncVector menu = new SyncVector();
		menu.addElement(new MenuButton(indexLabelA, 1571));
		menu.addElement(new MenuButton(indexLabelB, 1572));
		menu.addElement(new MenuButton(indexLabelC, 1573));
		MainCanvas.notifyBox.showMenu(menu);
	}

	private static void showSettingsMenu2() {
		final SyncVector menu = new SyncVector();
		menu.addElement(new MenuButton(mainMenuLabel, 128));
		menu.addElement(new MenuButton(cfgLabel, 154));
		menu.addElement(new MenuButton(historyLabel, 139));
		menu.addElement(new MenuButton(itemListLabel, 138));
		MainCanvas.notifyBox.showMenu(menu);
	}

	public static void showMainMenu() {
		final SyncVector menu = new SyncVector();
		if (GameLogic.currentScreen != null) {
			menu.addElement(new MenuButton(closeLabel, 103));
		} else {
			menu.addElement(new MenuButton(openLabel, 106));
		}
		menu.addElement(new MenuButton(inventoryLabel, 114));
		menu.addElement(new MenuButton(modePrefix + GameLogic.getModeName(), 136));
		menu.addElement(new MenuButton(duelLabel, 119));
		menu.addElement(new MenuButton(battleLabel, 118));
		menu.addElement(new MenuButton(savedListLabel, 140));
		menu.addElement(new MenuButton(blockListLabel, 141));
		menu.addElement(new MenuButton(tickCountPrefix + GameLogic.tickCount + "", 151));
		menu.addElement(new MenuButton(timestampPrefix + GameLogic.timestamp + "", 152));
		menu.addElement(new MenuButton(GameLogic.trainCount > 0 ? (trainCountPrefix + GameLogic.trainCount) : trainLabel, 121));
		menu.addElement(new MenuButton(GameLogic.selectedSlot2 > 0 ? (selectedSlotPrefix + GameLogic.selectedSlot2) : selectedSlotNone, 122));
		menu.addElement(new MenuButton(debugPrefix + (GameLogic.debugOn ? onText : offText), 123));
		menu.addElement(new MenuButton(pvpPrefix + (GameLogic.pvpEnabled ? onText : offText), 124));
		menu.addElement(new MenuButton(lastActionPrefix + GameLogic.lastActionTime2, 126));
		menu.addElement(new MenuButton(gameSpeedPrefix + GameLogic.gameSpeed, 12700));
		menu.addElement(new MenuButton(MenuText.label[7], 1100068));
		MainCanvas.notifyBox.showMenu(menu);
	}

	/*
	 * Decodes an obfuscated string; the last two bytes hold a checksum of the
	 * decoded text, and an empty string is returned when it does not match.
	 */
	private static String decodeString(final byte[] encoded) {
		final int dataLen = encoded.length - 2;
		final byte[] decoded = new byte[dataLen];
		final byte[] key = {};
		for (int i = 0; i < dataLen; i++) {
			decoded[i] = (byte) (((encoded[i] & 0xFF ^ i * 13 & 0xFF ^ key[(i * 7 + 3) & 0x0F] & 0xFF) - (key[i & 0x0F] & 0xFF)) & 0xFF);
		}
		int computed = 0;
		for (int i = 0; i < dataLen; i++) {
			computed = (computed * 31 + (decoded[i] & 0xFF)) & 0xFFFF;
		}
		final int stored = ((encoded[dataLen] & 0xFF) << 8) | (encoded[dataLen + 1] & 0xFF);
		if (computed != stored) {
			return "";
		}
		try {
			return new String(decoded, 0, dataLen, "UTF-8");
		} catch (final Exception e) {
			return "";
		}
	}

	private static void showConfirmMenu() {
		final SyncVector menu = new SyncVector();
		menu.addElement(new MenuButton(confirmYes, 132));
		menu.addElement(new MenuButton(confirmNo, 133));
		menu.addElement(new MenuButton(confirmAll, 134));
		MainCanvas.notifyBox.showMenu(menu);
	}

	private static void initStrings() {
		closeLabel = decodeString(new byte[] {});
		openLabel = decodeString(new byte[] {});
		inventoryLabel = decodeString(new byte[] {});
		modePrefix = decodeString(new byte[] {});
		duelLabel = decodeString(new byte[] {});
		battleLabel = decodeString(new byte[] {});
		savedListLabel = decodeString(new byte[] {});
		blockListLabel = decodeString(new byte[] {});
		tickCountPrefix = decodeString(new byte[] {});
		timestampPrefix = decodeString(new byte[] {});
		trainCountPrefix = decodeString(new byte[] {});
		trainLabel = decodeString(new byte[] {});
		selectedSlotPrefix = decodeString(new byte[] {});
		selectedSlotNone = decodeString(new byte[] {});
		debugPrefix = decodeString(new byte[] {});
		onText = decodeString(new byte[] {});
		offText = decodeString(new byte[] {});
		pvpPrefix = decodeString(new byte[] {});
		lastActionPrefix = decodeString(new byte[] {});
		gameSpeedPrefix = decodeString(new byte[] {});
		mainMenuLabel = decodeString(new byte[] {});
		cfgLabel = decodeString(new byte[] {});
		historyLabel = decodeString(new byte[] {});
		itemListLabel = decodeString(new byte[] {});
		unitLabelA = decodeString(new byte[] {});
		unitLabelB = decodeString(new byte[] {});
		statusLabel = decodeString(new byte[] {});
		scoreLabel = decodeString(new byte[] {});
		rankLabel = decodeString(new byte[] {});
		toggleLabel = decodeString(new byte[] {});
		listLabelA = decodeString(new byte[] {});
		numericLabel = decodeString(new byte[] {});
		optionsLabel = decodeString(new byte[] {});
		timeoutPrefix = decodeString(new byte[] {});
		saveFlagPrefix = decodeString(new byte[] {});
		timerPrefix = decodeString(new byte[] {});
		resetLabel = decodeString(new byte[] { 15, 25, -32, 123, -26, -71, 60, 26, -94, -86, -60, 52, 0, 29, -107, -98, 34, 92, 36 });
		pausedPrefix = decodeString(new byte[] {});
		clearTimersLabel = decodeString(new byte[] {});
		timerLabel1 = decodeString(new byte[] {});
		timerLabel2 = decodeString(new byte[] {});
		timerLabel3 = decodeString(new byte[] {});
		timerLabel4 = decodeString(new byte[] {});
		timerLabel5 = decodeString(new byte[] {});
		timerLabel6 = decodeString(new byte[] {});
		slotPrefixA = decodeString(new byte[] {});
		slotPrefixB = decodeString(new byte[] {});
		slotPrefixC = decodeString(new byte[] {});
		fullMenuLabel = decodeString(new byte[] {});
		layoutLabel = decodeString(new byte[] {});
		keysLabel = decodeString(new byte[] {});
		menuNameA = decodeString(new byte[] {});
		setupFormLabel = decodeString(new byte[] {});
		menuAItem = decodeString(new byte[] {});
		menuBItem = decodeString(new byte[] {});
		menuCItem = decodeString(new byte[] {});
		serverLabel = decodeString(new byte[] {});
		menuDItem = decodeString(new byte[] {});
		indexLabelA = decodeString(new byte[] {});
		indexLabelB = decodeString(new byte[] {});
		indexLabelC = decodeString(new byte[] {});
		repeatLabel = decodeString(new byte[] {});
		refreshIntervalLabel = decodeString(new byte[] {});
		confirmYes = decodeString(new byte[] {});
		confirmNo = decodeString(new byte[] {});
		confirmAll = decodeString(new byte[] {});
		slotSelectedPrefix = decodeString(new byte[] {});
		clearedMsg = decodeString(new byte[] {});
		noneLabel = decodeString(new byte[] {});
		okLabel = decodeString(new byte[] {});
		selectedSlotTitle = decodeString(new byte[] {});
		debugKey = decodeString(new byte[] {});
		debugOffMsg = decodeString(new byte[] {});
		debugOnMsg = decodeString(new byte[] {});
		pvpDialogTitle = decodeString(new byte[] {});
		autoBuyKey = decodeString(new byte[] {});
		autoBuyOffMsg = decodeString(new byte[] {});
		autoBuyOnMsg = decodeString(new byte[] {});
		lastActionTitle = decodeString(new byte[] {});
		gameSpeedTitle = decodeString(new byte[] {});
		confirmTitle = decodeString(new byte[] {});
		verboseKey = decodeString(new byte[] {});
		modeLabelA = decodeString(new byte[] {});
		modeLabelB = decodeString(new byte[] {});
		modeLabelC = decodeString(new byte[] {});
		modeLabelD = decodeString(new byte[] {});
		modeKey = decodeString(new byte[] {});
		modeSetMsgB = decodeString(new byte[] {});
		modeSetMsgC = decodeString(new byte[] {});
		modeSetMsgD = decodeString(new byte[] {});
		lastInputTitle = decodeString(new byte[] {});
		timeoutTitle = decodeString(new byte[] {});
		timeoutTitleB = decodeString(new byte[] {});
		timeoutKey = decodeString(new byte[] {});
		timeoutSetPrefix = decodeString(new byte[] {});
		timeoutSetSuffix = decodeString(new byte[] {});
		timeoutInvalidMsg = decodeString(new byte[] {});
		timeoutErrorMsg = decodeString(new byte[] {});
		scoreTitle = decodeString(new byte[] {});
		timestampTitle = decodeString(new byte[] {});
		defaultSetup = decodeString(new byte[] { 23, 25, -62, 65, 45, -128, 60, 26, -93, 39, -95, 27, -56, -120, -68, -125, 127, -50, 81, 69, -59, -81, 45, 33, 0, -102, -35, 54, -12, -51, -91, -62, 82, -13, 5, -43 });
		setupTitle = decodeString(new byte[] {});
		saveOnMsg = decodeString(new byte[] {});
		saveOffMsg = decodeString(new byte[] {});
		unitLabelAMsg = decodeString(new byte[] {});
		unitMsgB = decodeString(new byte[] {});
		statusMsg = decodeString(new byte[] {});
		scoreMsg = decodeString(new byte[] {});
		rankMsg = decodeString(new byte[] {});
		lastActionKey = decodeString(new byte[] {});
		gameSpeedKey = decodeString(new byte[] {});
		thirdIndexKey = decodeString(new byte[] {});
		indexSetMsg = decodeString(new byte[] {});
		repeatCountTitle = decodeString(new byte[] {});
		refreshIntervalSetPrefix = decodeString(new byte[] {});
		refreshIntervalKey = decodeString(new byte[] { -4, 30, 108, -112, 94, -69, -3, 26, -100, -84, 115, 52, 0, -42, 77 });
		repeatPrefix = decodeString(new byte[] {});
		repeatSuffix = decodeString(new byte[] { 32, 113, 105, -108, -48, -11, 95, 27, -34, 0 });
		tickCountKey = decodeString(new byte[] {});
		timestampKey = decodeString(new byte[] {});
		pausedOnMsg = decodeString(new byte[] {});
		pausedOffMsg = decodeString(new byte[] {});
		defaultTimeoutKey = decodeString(new byte[] {});
	}
}
