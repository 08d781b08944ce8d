package app.strings;

import lib.Display;

public class CommandMenu {

	public static boolean useMode = false;
	public static boolean sellMode = false;
	public static int storedAmount = 0;
	public static long timeLimit = 100;

	public static SyncVector menuItems;

	private static CommandMenu instance;

	private static String timeLimitKey;
	private static String idleMinutesKey;
	private static String thresholdLabel;
	private static String slotTitle;
	private static String labelPrefixA;
	private static String labelPrefixB;
	private static String labelPrefixC;
	private static String menuLabel7777;
	private static String menuLabel1370;
	private static String menuLabel1371;
	private static String menuLabel159;
	private static String menuLabel153;
	private static String menuLabel1801;
	private static String menuLabel1802;
	private static String menuLabel1804;
	private static String menuLabel1808;
	private static String menuLabel1809;
	private static String menuLabel1111;
	private static String menuLabel1112;
	private static String menuLabel1113;
	private static String menuLabel1114;
	private static String menuLabel1115;
	private static String portMsgPrefix;
	private static String clearedMsg;
	private static String menuLabel107;
	private static String dxTitle;
	private static String inputTitle;
	private static String dqTitle;
	private static String landscapeKey;
	private static String landscapeOffMsg;
	private static String landscapeOnMsg;
	private static String replyTitle;
	private static String autoLeaveKey;
	private static String autoLeaveOffMsg;
	private static String autoLeaveOnMsg;
	private static String gameStartTitle;
	private static String quantityTitle;
	private static String quietModeKey;
	private static String menuLabel1360;
	private static String menuLabel1361;
	private static String menuLabel1362;
	private static String menuLabel1363;
	private static String storedAmountTitle;
	private static String timeLimitTitle;
	private static String pollMsTitle;
	private static String gameTimeTitle;
	private static String defaultServer;
	private static String serverKey;
	private static String lootStatusKey;
	private static String statusValue;
	private static String msg1111;
	private static String msg1112;
	private static String msg1113;
	private static String msg1114;
	private static String msg1115;
	private static String gameStartKey;
	private static String actionLevelKey;
	private static String actionMsg1361;
	private static String actionMsg1362;
	private static String actionMsg1363;
	private static String levelKey;
	private static String levelMsg;
	private static String thresholdTitle;
	private static String slotMsgPrefix;
	private static String slotKey;
	private static String thresholdMsgPrefix;
	private static String thresholdMsgSuffix;
	private static String idleMinutesTitle;
	private static String portClearLabel;
	private static String menuLabel1811;
	private static String menuLabel1812;
	private static String menuLabel1813;
	private static String menuLabel1814;
	private static String menuLabel1815;
	private static String menuLabel1816;
	private static String loadingKey;
	private static String loadingValue;
	private static String sampleRateTitle;
	private static String sampleRateKey;
	private static String pollMsKey;
	private static String gameTimeKey;
	private static String idleSetPrefix;
	private static String idleSetSuffix;
	private static String idleInvalidMsg;
	private static String idleErrorMsg;
	private static String menuLabel132;
	private static String menuLabel133;
	private static String menuLabel134;
	private static String menuLabel103;
	private static String menuLabel106;
	private static String menuLabel114;
	private static String prefix136;
	private static String menuLabel119;
	private static String menuLabel118;
	private static String menuLabel140;
	private static String menuLabel141;
	private static String prefix151;
	private static String prefix152;
	private static String prefix121;
	private static String prefix122;
	private static String dqEmptyLabel;
	private static String prefix123;
	private static String onText;
	private static String offText;
	private static String prefix124;
	private static String prefix126;
	private static String prefix12700;
	private static String menuLabel158;
	private static String menuLabel1805;
	private static String menuLabel1806;
	private static String menuLabel1807;
	private static String prefix150;
	private static String prefix156;
	private static String prefix1803;
	private static String menuLabel12006;
	private static String prefix12100;
	private static String menuLabel1571;
	private static String menuLabel1572;
	private static String menuLabel1573;
	private static String menuLabel128;
	private static String menuLabel154;
	private static String menuLabel139;
	private static String menuLabel138;

	public static void showPortMenu(String title, int port1, int port2,
			int port3) {
		SyncVector items = new SyncVector();
		items.addElement(new Button(title + labelPrefixA + port1 + ")", 1820
				+ port1));
		items.addElement(new Button(title + labelPrefixB + port2 + ")", 1820
				+ port2));
		items.addElement(new Button(title + labelPrefixC + port3 + ")", 1820
				+ port3));
		MainCanvas.menu.show(items);
	}

	private static void showQuantityMenu() {
		SyncVector items = new SyncVector();
		items.addElement(new Button(menuLabel132, 132));
		items.addElement(new Button(menuLabel133, 133));
		items.addElement(new Button(menuLabel134, 134));
		MainCanvas.menu.show(items);
	}

	static {
		initStrings();
		menuItems = new SyncVector();

		if (RMS.load(timeLimitKey) != null) {
			try {
				timeLimit = Long.parseLong(RMS.load(timeLimitKey));
			} catch (Exception e) {
				timeLimit = 100;
			}
		}
		if (RMS.load(idleMinutesKey) != null) {
			try {
				MemoryMonitor.idleMinutes = Integer.parseInt(RMS
						.load(idleMinutesKey));
			} catch (Exception e) {
			}
		}
	}

	public static void showSortMenu() {
		SyncVector items = new SyncVector();
		items.addElement(new Button(menuLabel1111, 1111));
		items.addElement(new Button(menuLabel1112, 1112));
		items.addElement(new Button(menuLabel1113, 1113));
		items.addElement(new Button(menuLabel1114, 1114));
		items.addElement(new Button(menuLabel1115, 1115));
		MainCanvas.menu.show(items);
	}

	public static void showSetupMenu() {
		SyncVector items = new SyncVector();
		items.addElement(new Button(thresholdLabel, 1574));
		items.addElement(new Button(slotTitle + AutoPlayer.slotNumber, 1575));
		MainCanvas.menu.show(items);
	}

	public static void showGameMenu() {
		SyncVector items = new SyncVector();
		items.addElement(new Button(menuLabel7777, 7777));
		items.addElement(new Button(menuLabel1370, 1370));
		items.addElement(new Button(menuLabel1371, 1371));
		items.addElement(new Button(menuLabel159, 159));
		items.addElement(new Button(menuLabel153, 153));
		items.addElement(new Button(menuLabel1801, 1801));
		items.addElement(new Button(menuLabel1802, 1802));
		items.addElement(new Button(menuLabel1804, 1804));
		items.addElement(new Button(menuLabel1808, 1808));
		items.addElement(new Button(menuLabel1809, 1809));
		MainCanvas.menu.show(items);
	}

	public static void showPlayerMenu() {
		SyncVector items = new SyncVector();
		if (AutoPlayer.selection != null) {
			items.addElement(new Button(menuLabel103, 103));
		} else {
			items.addElement(new Button(menuLabel106, 106));
		}
		items.addElement(new Button(menuLabel114, 114));
		items.addElement(new Button(prefix136 + AutoPlayer.getActionLevelName(), 136));
		items.addElement(new Button(menuLabel119, 119));
		items.addElement(new Button(menuLabel118, 118));
		items.addElement(new Button(menuLabel140, 140));
		items.addElement(new Button(menuLabel141, 141));
		items.addElement(new Button(prefix151 + AutoPlayer.pollMs + "", 151));
		items.addElement(new Button(prefix152 + AutoPlayer.gameTime + "", 152));
		items.addElement(new Button(
				(AutoPlayer.maxCount > 0) ? (prefix121 + AutoPlayer.maxCount) : dxTitle, 121));
		items
				.addElement(new Button((AutoPlayer.stopCount > 0) ? (prefix122 + AutoPlayer.stopCount)
						: dqEmptyLabel, 122));
		items.addElement(new Button(prefix123
				+ (AutoPlayer.landscapeMode ? onText : offText), 123));
		items.addElement(new Button(prefix124
				+ (AutoPlayer.autoReply ? onText : offText), 124));

		items.addElement(new Button((prefix126 + AutoPlayer.startDelay), 126));
		items.addElement(new Button((prefix12700 + AutoPlayer.sampleRate), 12700));

		items.addElement(new Button(TextTable.entries[7], 1100068));
		MainCanvas.menu.show(items);
	}

	public CommandMenu() {
	}

	public static CommandMenu getInstance() {
		if (instance == null) {
			instance = new CommandMenu();
		}
		return instance;
	}

	public boolean handleCommand(final int commandId, final Object userData) {
		switch (commandId) {
		case 123:
			if (AutoPlayer.landscapeMode) {
				RMS.putInt(landscapeKey, -1);
				AutoPlayer.showMessage(landscapeOffMsg);
			} else {
				RMS.putInt(landscapeKey, 1);
				AutoPlayer.showMessage(landscapeOnMsg);
			}
			AutoPlayer.landscapeMode = !AutoPlayer.landscapeMode;
			return true;
		case 124:
			AutoPlayer.autoReply = !AutoPlayer.autoReply;
			if (AutoPlayer.autoReply) {
				MainCanvas.inputDialog.show(replyTitle, new Button(inputTitle,
						1241), 0);
				MainCanvas.inputDialog.textField.setText(AutoPlayer.getReplyText());
			}
			return true;
		case 1241:
			AutoPlayer.setReplyText(MainCanvas.inputDialog.textField.getText());
			MainCanvas.returnToGame();
			return true;
		case 125:
			if (AutoPlayer.autoLeave) {
				RMS.putInt(autoLeaveKey, -1);
				AutoPlayer.showMessage(autoLeaveOffMsg);
			} else {
				RMS.putInt(autoLeaveKey, 1);
				AutoPlayer.showMessage(autoLeaveOnMsg);
			}
			AutoPlayer.autoLeave = !AutoPlayer.autoLeave;
			return true;
		case 126:
			MainCanvas.inputDialog.show(gameStartTitle, new Button(inputTitle, 1261),
					1);
			MainCanvas.inputDialog.textField.setText(String.valueOf(AutoPlayer.startDelay));
			return true;
		case 1261:
			try {
				AutoPlayer.startDelay = Integer.parseInt(MainCanvas.inputDialog.textField.getText());
			} catch (Exception e) {
			}
			RMS.put(gameStartKey, String.valueOf(AutoPlayer.startDelay));
			MainCanvas.returnToGame();
			return true;
		case 136:
			SyncVector distItems = new SyncVector();
			distItems.addElement(new Button(((AutoPlayer.actionLevel == 0) ? "@ "
					: "  ") + menuLabel1360, 1360));
			distItems.addElement(new Button(((AutoPlayer.actionLevel == 1) ? "@ "
					: "  ") + menuLabel1361, 1361));
			distItems.addElement(new Button(((AutoPlayer.actionLevel == 2) ? "@ "
					: "  ") + menuLabel1362, 1362));
			distItems.addElement(new Button(((AutoPlayer.actionLevel == 3) ? "@ "
					: "  ") + menuLabel1363, 1363));
			MainCanvas.menu.show(distItems);
			return true;
		case 137:
			final Player closestPlayer = (Player) GameWorld.players
					.elementAt(GameWorld.playerIndex);
			Player.teleport(closestPlayer.posX, closestPlayer.posY);
			Player.local().target = closestPlayer;
			return true;
		case 138:
			ItemListScreen.getInstance().show();
			return true;
		case 139:
			NameListMenu.getInstance().show();
			return true;
		case 140:
			final WordListMenu wordMenu = WordListMenu.getInstance();
			wordMenu.show();
			return true;
		case 141:
			NameListMenu2.getInstance().show();
			return true;
		case 127:
			showMainMenu();
			return true;
		case 1272:
			showOptionsMenu();
			return true;
		case 1181:
			final int slotId8 = AutoPlayer.dropIds[GameWorld.selectedSlot];
			AutoPlayer.removeDropEntry(slotId8);
			return true;
		case 1182:
			AutoPlayer.clearDropItems();
			return true;
		case 1183:
			final ItemDef item3 = Player.local().slots[GameWorld.selectedSlot].item;
			AutoPlayer.addDropItem(item3.name);
			return true;
		case 1191:
			final int slotId9 = AutoPlayer.pickIds[GameWorld.selectedSlot];
			AutoPlayer.removePickEntry(slotId9);
			return true;
		case 1192:
			AutoPlayer.clearPickItems();
			return true;
		case 1193:
			final ItemDef item4 = Player.local().slots[GameWorld.selectedSlot].item;
			AutoPlayer.addPickItem(item4.name);
			return true;
		case 143:
			AutoPlayer.markSlot(Player.local().slots[GameWorld.selectedSlot]);
			return true;
		case 144:
			AutoPlayer.unmarkSlot(Player.local().slots[GameWorld.selectedSlot]);
			return true;
		case 145:
			AutoPlayer.addPickItem(Player.local().slots[GameWorld.selectedSlot].item.name);
			return true;
		case 146:
			AutoPlayer.removePickItem(Player.local().slots[GameWorld.selectedSlot].item.name);
			return true;
		case 147:
			AutoPlayer.addDropItem(Player.local().slots[GameWorld.selectedSlot].item.name);
			return true;
		case 148:
			AutoPlayer.removeDropItem(Player.local().slots[GameWorld.selectedSlot].item.name);
			return true;
		case 149:
			MainCanvas.inputDialog.show(storedAmountTitle, new Button(inputTitle,
					1491), 1);
			MainCanvas.inputDialog.textField.setText(String.valueOf(storedAmount));
			return true;
		case 1491:
			try {
				storedAmount = Integer.parseInt(MainCanvas.inputDialog.textField.getText());
			} catch (Exception e) {
			}
			MainCanvas.returnToGame();
			new Thread(new StoreTask(GameWorld.findBuilding(3))).start();
			return true;
		case 150:
			MainCanvas.inputDialog.show(timeLimitTitle, new Button(inputTitle, 15011),
					1);
			MainCanvas.inputDialog.textField.setText(String.valueOf(timeLimit));
			return true;
		case 15011:
			try {
				timeLimit = Long.parseLong(MainCanvas.inputDialog.textField.getText());
			} catch (Exception e) {
			}
			MainCanvas.returnToGame();
			return true;
		case 151:
			MainCanvas.inputDialog.show(pollMsTitle, new Button(inputTitle, 15111),
					1);
			MainCanvas.inputDialog.textField.setText(String.valueOf(AutoPlayer.pollMs));
			return true;
		case 15111:
			try {
				AutoPlayer.pollMs = Long.parseLong(MainCanvas.inputDialog.textField.getText());
			} catch (Exception e) {
			}
			RMS.put(pollMsKey, String.valueOf(AutoPlayer.pollMs));
			MainCanvas.returnToGame();
			return true;
		case 152:
			MainCanvas.inputDialog.show(gameTimeTitle, new Button(inputTitle, 15211),
					1);
			MainCanvas.inputDialog.textField.setText(String.valueOf(AutoPlayer.gameTime));
			return true;
		case 121:
			MainCanvas.inputDialog.show(dxTitle, new Button(inputTitle, 1211),
					1);
			MainCanvas.inputDialog.textField.setText(String.valueOf(AutoPlayer.maxCount));
			return true;
		case 1211:
			try {
				AutoPlayer.maxCount = Integer.parseInt(MainCanvas.inputDialog.textField.getText());
			} catch (Exception e) {
			}
			MainCanvas.returnToGame();
			return true;
		case 122:
			MainCanvas.inputDialog.show(dqTitle, new Button(inputTitle, 1221),
					1);
			MainCanvas.inputDialog.textField.setText(String.valueOf(AutoPlayer.stopCount));
			return true;
		case 1221:
			try {
				AutoPlayer.stopCount = Integer.parseInt(MainCanvas.inputDialog.textField.getText());
			} catch (Exception e) {
			}
			MainCanvas.returnToGame();
			return true;
		case 135:
			if (AutoPlayer.quietMode) {
				RMS.putInt(quietModeKey, -1);
			} else {
				RMS.putInt(quietModeKey, 1);
			}
			AutoPlayer.quietMode = !AutoPlayer.quietMode;
			return true;
		case 154:
			Display.getDisplay(GameMidlet.instance)
					.setCurrent(new SettingsForm5());
			return true;
		case 157:
			showSetupMenu2();
			return true;
		case 158:
			showSetupMenu();
			return true;
		case 159:
			Display.getDisplay(GameMidlet.instance).setCurrent(
					new SettingsForm4());
			return true;
		case 15211:
			try {
				AutoPlayer.gameTime = Long.parseLong(MainCanvas.inputDialog.textField.getText());
			} catch (Exception e) {
			}
			RMS.put(gameTimeKey, String.valueOf(AutoPlayer.gameTime));
			MainCanvas.returnToGame();
			return true;
		case 110020:
			new Thread() {
				@Override
				public void run() {
					AutoPlayer2.reset();
					AutoPlayer2.setEnabled(false);
				}
			}.start();
			return true;
		case 12100:
			final boolean autoEscape = AutoPlayer.autoEscape;
			AutoPlayer.autoEscape = GameUtil.toggle(
					AutoPlayer.autoEscape, loadingKey, loadingValue);
			if (AutoPlayer.autoEscape && !autoEscape) {
				AutoPlayer.setEscaping(true);
			}
			return true;
		case 155:
			String currentUrl = Bootstrap.serverUrl != null ? Bootstrap.serverUrl
					: defaultServer;
			GameWorld.getScreen().prompt(serverKey, currentUrl, false);
			return true;
		case 156:
			AutoPlayer.logEnabled = GameUtil.toggle(
					AutoPlayer.logEnabled, lootStatusKey, statusValue);
			return true;
		case 110:
			final Building building2 = GameWorld.findBuilding(3);
			if (building2 != null) {
				AutoPlayer.trackItem(building2.item.name);
			}
			return true;
		case 109:
			final Building building3 = GameWorld.findBuilding(3);
			if (building3 != null) {
				AutoPlayer.showMessage(building3.item.name);
			}
			return true;
		case 103:
			AutoPlayer.showMessage(clearedMsg);
			AutoPlayer.selection = null;
			return true;
		case 1111:
			AutoPlayer.setTask(new ActionDispatchTask());
			AutoPlayer.showMessage(msg1111);
			return true;
		case 1112:
			AutoPlayer.setTask(new BotController());
			AutoPlayer.showMessage(msg1112);
			return true;
		case 1113:
			AutoPlayer.routeTask.reset();
			AutoPlayer.setTask(AutoPlayer.routeTask);
			AutoPlayer.showMessage(msg1113);
			return true;
		case 1114:
			AutoPlayer.scanTask.run();
			AutoPlayer.setTask(AutoPlayer.scanTask);
			AutoPlayer.showMessage(msg1114);
			return true;
		case 1115:
			AutoPlayer.cleanupTask.run();
			AutoPlayer.setTask(AutoPlayer.cleanupTask);
			AutoPlayer.showMessage(msg1115);
			return true;
		case 1217:
			showSortMenu();
			return true;
		case 114:
			final SyncVector questItems = new SyncVector();
			final SyncVector nameList = new SyncVector();
			for (int i = 0; i < GameWorld.quests.size(); ++i) {
				final Quest quest = (Quest) GameWorld.quests.elementAt(i);
				if (!nameList.contains(quest.template)) {
					nameList.addElement(quest.template);
					questItems.addElement(new Button(quest.template.title, 115,
							quest));
				}
			}
			MainCanvas.menu.show(questItems);
			return true;
		case 100:
			showPlayerMenu();
			return true;
		case 107:
			AutoPlayer.select(-1, GameState.origin);
			AutoPlayer.showMessage(menuLabel107);
			return true;
		case 108:
			final AnimationData selectedData = (AnimationData) userData;
			AutoPlayer.select(selectedData.width, GameState.origin);
			return true;
		case 99:
			final Player relatedPlayer = GameWorld.findPlayer(5);
			if (relatedPlayer != null) {
				if (Math.abs(relatedPlayer.posX - Player.local().posX) > 22
						|| Math.abs(relatedPlayer.posY - Player.local().posY) > 22) {
					Player.teleport(relatedPlayer.posX, relatedPlayer.posY);
				}
			}
			GameWorld.getScreen().runAction(4);
			return true;
		case 106:
			final SyncVector itemList = new SyncVector();
			itemList.addElement(new Button(menuLabel107, 107, null));
			for (int i = 0; i < CommandMenu.menuItems.size(); ++i) {
				final AnimationData data = (AnimationData) CommandMenu.menuItems.elementAt(i);
				itemList.addElement(new Button(data.name, 108, data));
			}
			MainCanvas.menu.show(itemList);
			return true;
		case 7777:
			Display.getDisplay(GameMidlet.instance).setCurrent(new OptionsForm());
			return true;
		case 1370:
			Display.getDisplay(GameMidlet.instance).setCurrent(
					GameSettingsForm2.getInstance());
			return true;
		case 1371:
			Display.getDisplay(GameMidlet.instance).setCurrent(
					SettingsScreen.getInstance());
			return true;
		case 1801:
			Display.getDisplay(GameMidlet.instance).setCurrent(
					GameSettingsForm.getInstance());
			return true;
		case 1802:
			Display.getDisplay(GameMidlet.instance).setCurrent(
					new ItemSettingsForm());
			return true;
		case 1804:
			Display.getDisplay(GameMidlet.instance).setCurrent(
					FilterSettingsForm.getInstance());
			return true;
		case 133:
			MainCanvas.inputDialog.show(quantityTitle, new Button(inputTitle, 1331),
					1);
			MainCanvas.inputDialog.textField.setText("");
			return true;
		case 1331:
			int selQuantity = 0;
			try {
				selQuantity = Integer.parseInt(MainCanvas.inputDialog.textField.getText());
			} catch (Exception e) {
			}
			PacketSender.getInstance().useItem(GameWorld.selectedSlot, selQuantity);
			MainCanvas.returnToGame();
			return true;
		case 131:
			if (Player.local().slots[GameWorld.selectedSlot].progress > 1) {
				showQuantityMenu();
			} else {
				PacketSender.getInstance().useItem(GameWorld.selectedSlot, 1);
			}
			return true;
		case 132:
			PacketSender.getInstance().useItem(GameWorld.selectedSlot, 1);
			return true;
		case 134:
			PacketSender.getInstance().useItem(GameWorld.selectedSlot,
					Player.local().slots[GameWorld.selectedSlot].progress);
			return true;
		case 15140:
			Player.moveSpeed = 1;
			return true;
		case 15141:
			Player.moveSpeed = 10;
			return true;
		case 15142:
			Player.moveSpeed = 20;
			return true;
		case 15143:
			Player.moveSpeed = 30;
			return true;
		case 15144:
			Player.moveSpeed = 40;
			return true;
		case 15145:
			Player.moveSpeed = 50;
			return true;
		case 15146:
			Player.moveSpeed = 60;
			return true;
		case 15150:
			Player.attackRange = 1;
			return true;
		case 15151:
			Player.attackRange = 10;
			return true;
		case 15152:
			Player.attackRange = 30;
			return true;
		case 15153:
			Player.attackRange = 50;
			return true;
		case 15154:
			Player.attackRange = 70;
			return true;
		case 15161:
			Player.weaponSlot = 1;
			return true;
		case 15162:
			Player.weaponSlot = 2;
			return true;
		case 15163:
			Player.weaponSlot = 3;
			return true;
		case 15164:
			Player.weaponSlot = 4;
			return true;
		case 15165:
			Player.weaponSlot = 5;
			return true;
		case 15166:
			Player.weaponSlot = 6;
			return true;
		case 15167:
			Player.weaponSlot = 7;
			return true;
		case 15174:
			Player.skillLevel = 5;
			return true;
		case 15175:
			Player.skillLevel = 6;
			return true;
		case 15176:
			Player.skillLevel = 7;
			return true;
		case 15177:
			Player.skillLevel = 8;
			return true;
		case 15178:
			Player.skillLevel = 9;
			return true;
		case 15179:
			Player.skillLevel = 10;
			return true;
		case 1571:
			AutoPlayer.levelMode = 0;
			RMS.put(levelKey,
					String.valueOf(AutoPlayer.levelMode));
			MainCanvas.showAlert(levelMsg);
			return true;
		case 1572:
			AutoPlayer.levelMode = 1;
			RMS.put(levelKey,
					String.valueOf(AutoPlayer.levelMode));
			MainCanvas.showAlert(levelMsg);
			return true;
		case 1573:
			AutoPlayer.levelMode = 2;
			RMS.put(levelKey,
					String.valueOf(AutoPlayer.levelMode));
			MainCanvas.showAlert(levelMsg);
			return true;
		case 1574:
			MainCanvas.inputDialog.show(thresholdTitle, new Button("", 1577),
					1);
			MainCanvas.inputDialog.textField.setText((AutoPlayer.threshold > 0) ? String
					.valueOf(AutoPlayer.threshold) : "");
			return true;
		case 1575:
			MainCanvas.inputDialog.show(slotTitle, new Button("", 1576),
					1);
			MainCanvas.inputDialog.textField.setText(String.valueOf(AutoPlayer.slotNumber));
			return true;
		case 1576:
			try {
				AutoPlayer.slotNumber = Integer.parseInt(MainCanvas.inputDialog.textField.getText());
			} catch (Exception e) {
				return true;
			}
			AutoPlayer.showMessage(slotMsgPrefix + AutoPlayer.slotNumber);
			RMS.put(slotKey, String.valueOf(AutoPlayer.slotNumber));
			MainCanvas.returnToGame();
			return true;
		case 1577:
			try {
				AutoPlayer.threshold = Integer.parseInt(MainCanvas.inputDialog.textField.getText());
			} catch (Exception e) {
				return true;
			}
			GameWorld.getScreen().runAction(38);
			new Thread(new ThresholdTask(AutoPlayer.threshold)).start();
			AutoPlayer.showMessage(thresholdMsgPrefix + AutoPlayer.threshold
					+ thresholdMsgSuffix);
			MainCanvas.returnToGame();
			return true;
		case 1600:
			MainCanvas.inputDialog.show(idleMinutesTitle, new Button(inputTitle, 16001),
					1);
			MainCanvas.inputDialog.textField.setText(String.valueOf(MemoryMonitor.idleMinutes));
			return true;
		case 16001:
			try {
				final int idleValue = Integer.parseInt(MainCanvas.inputDialog.textField
						.getText().trim());
				if (idleValue > 0) {
					MemoryMonitor.idleMinutes = idleValue;
					RMS.put(idleMinutesKey,
							String.valueOf(idleValue));
					AutoPlayer.showMessage(idleSetPrefix + idleValue
							+ idleSetSuffix);
				} else {
					AutoPlayer.showMessage(idleInvalidMsg);
				}
			} catch (Exception e) {
				AutoPlayer.showMessage(idleErrorMsg);
			}
			MainCanvas.returnToGame();
			return true;
		case 115:
			final Quest quest2 = (Quest) userData;
			if (quest2 != null) {
				if (Math.abs(quest2.posX - Player.local().posX) > 22) {
					Player.teleport(quest2.posX, quest2.posY);
				}
				PacketSender.getInstance().sendShortB(quest2.template.id);
			}
			return true;
		case 12700:
			MainCanvas.inputDialog.show(sampleRateTitle, new Button(inputTitle, 12701),
					1);
			MainCanvas.inputDialog.textField.setText(String.valueOf(AutoPlayer.sampleRate));
			return true;
		case 12701:
			try {
				AutoPlayer.sampleRate = Integer.parseInt(MainCanvas.inputDialog.textField.getText());
			} catch (Exception e) {
			}
			RMS.put(sampleRateKey, String.valueOf(AutoPlayer.sampleRate));
			MainCanvas.returnToGame();
			return true;
		case 118:
			((GameScreen2) GameWorld.getScreen()).lockedTarget = GameWorld
					.getScreen().mainTarget;
			GameWorld.pendingAction = 0;
			useMode = true;
			GameWorld.setView(175, 200);
			return true;
		case 119:
			((GameScreen2) GameWorld.getScreen()).lockedTarget = GameWorld
					.getScreen().mainTarget;
			GameWorld.pendingAction = 0;
			sellMode = true;
			GameWorld.setView(175, 200);
			return true;
		case 1803:
			showDebugMenu();
			return true;
		case 120:
			final Player ctfPlayer = GameWorld.findPlayer(13);
			if (ctfPlayer != null
					&& (Math.abs(ctfPlayer.posX - Player.local().posX) > 22 || Math
							.abs(ctfPlayer.posY - Player.local().posY) > 22)) {
				Player.teleport(ctfPlayer.posX, ctfPlayer.posY);
			}
			PacketSender.getInstance().sendCaptureFlag();
			return true;
		case 111:
			new Thread(new ItemTask(GameWorld.findBuilding(3)))
					.start();
			return true;
		case 128:
			Display.getDisplay(GameMidlet.instance).setCurrent(
					new OptionsForm2());
			return true;
		case 153:
			new SettingsForm3().show();
			return true;
		case 1800:
			showGameMenu();
			return true;
		case 1805:
			Display.getDisplay(GameMidlet.instance).setCurrent(
					new SettingsForm());
			return true;
		case 1806:
			Display.getDisplay(GameMidlet.instance).setCurrent(
					new IntSettingsForm());
			return true;
		case 1807:
			Display.getDisplay(GameMidlet.instance).setCurrent(
					LimitSettingsForm.getInstance());
			return true;
		case 1808:
			SourceSelectForm.open();
			return true;
		case 1809:
			Display.getDisplay(GameMidlet.instance).setCurrent(
					new LimitsForm());
			return true;
		case 1810:
			AutoPlayer.portFixed = false;
			AutoPlayer.port = 0;
			AutoPlayer.showMessage(portClearLabel);
			MainCanvas.returnToGame();
			return true;
		case 1811:
			showPortMenu(menuLabel1811, 62, 78, 83);
			return true;
		case 1812:
			showPortMenu(menuLabel1812, 61, 73, 79);
			return true;
		case 1813:
			showPortMenu(menuLabel1813, 66, 77, 84);
			return true;
		case 1814:
			showPortMenu(menuLabel1814, 65, 74, 80);
			return true;
		case 1815:
			showPortMenu(menuLabel1815, 63, 75, 81);
			return true;
		case 1816:
			showPortMenu(menuLabel1816, 64, 76, 82);
			return true;
		case 1361:
			AutoPlayer.actionLevel = 1;
			RMS.putInt(actionLevelKey, 1);
			MainCanvas.showAlert(actionMsg1361);
			return true;
		case 1362:
			AutoPlayer.actionLevel = 2;
			RMS.putInt(actionLevelKey, 2);
			MainCanvas.showAlert(actionMsg1362);
			return true;
		case 1363:
			AutoPlayer.actionLevel = 3;
			RMS.putInt(actionLevelKey, 3);
			MainCanvas.showAlert(actionMsg1363);
			return true;
		case 1360:
			AutoPlayer.actionLevel = 0;
			RMS.putInt(actionLevelKey, 0);
			MainCanvas.showAlert(menuLabel1360);
			return true;
		}
		// ids above 1820 pick a fixed port (id - 1820)
		if (commandId > 1820 && commandId <= 1904) {
			final int port = commandId - 1820;
			AutoPlayer.portFixed = true;
			AutoPlayer.port = port;
			AutoPlayer.showMessage(portMsgPrefix.concat(String.valueOf(port)));
			MainCanvas.returnToGame();
			return true;
		}
		return false;
	}

	public static void showDebugMenu() {
		final SyncVector debugItems = new SyncVector();
		if (AutoPlayer.portFixed) {
			debugItems.addElement(new Button(portClearLabel, 1810));
		}
		debugItems.addElement(new Button(menuLabel1811, 1811));
		debugItems.addElement(new Button(menuLabel1812, 1812));
		debugItems.addElement(new Button(menuLabel1813, 1813));
		debugItems.addElement(new Button(menuLabel1814, 1814));
		debugItems.addElement(new Button(menuLabel1815, 1815));
		debugItems.addElement(new Button(menuLabel1816, 1816));
		MainCanvas.menu.show(debugItems);
	}

	public static void showOptionsMenu() {
		final SyncVector optionItems = new SyncVector();
		optionItems.addElement(new Button(menuLabel158, 158));
		optionItems.addElement(new Button(menuLabel1805, 1805));
		optionItems.addElement(new Button(menuLabel1806, 1806));
		optionItems.addElement(new Button(menuLabel1807, 1807));
		optionItems.addElement(new Button(prefix150 + timeLimit
				+ "", 150));
		optionItems.addElement(new Button(prefix156
				+ (AutoPlayer.logEnabled ? onText : offText),
				156));
		optionItems.addElement(new Button(prefix1803
				+ (AutoPlayer.portFixed ? (" [" + AutoPlayer.port + "]") : ""), 1803));
		optionItems.addElement(new Button(menuLabel12006, 12006));
		optionItems.addElement(new Button(prefix12100
				+ (AutoPlayer.autoEscape ? onText : offText), 12100));
		MainCanvas.menu.show(optionItems);
	}

	public static void showSetupMenu2() {
		final SyncVector setupMenu2Items = new SyncVector();
		setupMenu2Items.addElement(new Button(menuLabel1571, 1571));
		setupMenu2Items.addElement(new Button(menuLabel1572, 1572));
		setupMenu2Items.addElement(new Button(menuLabel1573, 1573));
		MainCanvas.menu.show(setupMenu2Items);
	}

	private static void showMainMenu() {
		final SyncVector mainMenuItems = new SyncVector();
		mainMenuItems.addElement(new Button(menuLabel128, 128));
		mainMenuItems.addElement(new Button(menuLabel154, 154));
		mainMenuItems.addElement(new Button(menuLabel139, 139));
		mainMenuItems.addElement(new Button(menuLabel138, 138));
		MainCanvas.menu.show(mainMenuItems);
	}

	private static void initStrings() {
		menuLabel103 = decode(new byte[]{});
		menuLabel106 = decode(new byte[]{});
		menuLabel114 = decode(new byte[]{});
		prefix136 = decode(new byte[]{});
		menuLabel119 = decode(new byte[]{});
		menuLabel118 = decode(new byte[]{});
		menuLabel140 = decode(new byte[]{});
		menuLabel141 = decode(new byte[]{});
		prefix151 = decode(new byte[]{});
		prefix152 = decode(new byte[]{});
		prefix121 = decode(new byte[]{});
		dxTitle = decode(new byte[]{});
		prefix122 = decode(new byte[]{});
		dqEmptyLabel = decode(new byte[]{});
		prefix123 = decode(new byte[]{});
		onText = decode(new byte[]{});
		offText = decode(new byte[]{});
		prefix124 = decode(new byte[]{});
		prefix126 = decode(new byte[]{});
		prefix12700 = decode(new byte[]{});
		menuLabel128 = decode(new byte[]{});
		menuLabel154 = decode(new byte[]{});
		menuLabel139 = decode(new byte[]{});
		menuLabel138 = decode(new byte[]{});
		menuLabel1111 = decode(new byte[]{});
		menuLabel1112 = decode(new byte[]{});
		menuLabel1113 = decode(new byte[]{});
		menuLabel1114 = decode(new byte[]{});
		menuLabel1115 = decode(new byte[]{});
		menuLabel158 = decode(new byte[]{});
		menuLabel1805 = decode(new byte[]{});
		menuLabel1806 = decode(new byte[]{});
		menuLabel1807 = decode(new byte[]{});
		prefix150 = decode(new byte[]{});
		prefix156 = decode(new byte[]{});
		prefix1803 = decode(new byte[]{});
		byte[] menuLabel12006Data = new byte[19];
		menuLabel12006Data[0] = 15;
		menuLabel12006Data[1] = 25;
		menuLabel12006Data[2] = -32;
		menuLabel12006Data[3] = 123;
		menuLabel12006Data[4] = -26;
		menuLabel12006Data[5] = -71;
		menuLabel12006Data[6] = 60;
		menuLabel12006Data[7] = 26;
		menuLabel12006Data[8] = -94;
		menuLabel12006Data[9] = -86;
		menuLabel12006Data[10] = -60;
		menuLabel12006Data[11] = 52;
		menuLabel12006Data[13] = 29;
		menuLabel12006Data[14] = -107;
		menuLabel12006Data[15] = -98;
		menuLabel12006Data[16] = 34;
		menuLabel12006Data[17] = 92;
		menuLabel12006Data[18] = 36;
		menuLabel12006 = decode(menuLabel12006Data);
		prefix12100 = decode(new byte[]{});
		portClearLabel = decode(new byte[]{});
		menuLabel1811 = decode(new byte[]{});
		menuLabel1812 = decode(new byte[]{});
		menuLabel1813 = decode(new byte[]{});
		menuLabel1814 = decode(new byte[]{});
		menuLabel1815 = decode(new byte[]{});
		menuLabel1816 = decode(new byte[]{});
		labelPrefixA = decode(new byte[]{});
		labelPrefixB = decode(new byte[]{});
		labelPrefixC = decode(new byte[]{});
		menuLabel7777 = decode(new byte[]{});
		menuLabel1370 = decode(new byte[]{});
		menuLabel1371 = decode(new byte[]{});
		menuLabel159 = decode(new byte[]{});
		menuLabel153 = decode(new byte[]{});
		menuLabel1801 = decode(new byte[]{});
		menuLabel1802 = decode(new byte[]{});
		menuLabel1804 = decode(new byte[]{});
		menuLabel1808 = decode(new byte[]{});
		menuLabel1809 = decode(new byte[]{});
		menuLabel1571 = decode(new byte[]{});
		menuLabel1572 = decode(new byte[]{});
		menuLabel1573 = decode(new byte[]{});
		thresholdLabel = decode(new byte[]{});
		slotTitle = decode(new byte[]{});
		menuLabel132 = decode(new byte[]{});
		menuLabel133 = decode(new byte[]{});
		menuLabel134 = decode(new byte[]{});
		portMsgPrefix = decode(new byte[]{});
		clearedMsg = decode(new byte[]{});
		menuLabel107 = decode(new byte[]{});
		inputTitle = decode(new byte[]{});
		dqTitle = decode(new byte[]{});
		landscapeKey = decode(new byte[]{});
		landscapeOffMsg = decode(new byte[]{});
		landscapeOnMsg = decode(new byte[]{});
		replyTitle = decode(new byte[]{});
		autoLeaveKey = decode(new byte[]{});
		autoLeaveOffMsg = decode(new byte[]{});
		autoLeaveOnMsg = decode(new byte[]{});
		gameStartTitle = decode(new byte[]{});
		sampleRateTitle = decode(new byte[]{});
		quantityTitle = decode(new byte[]{});
		quietModeKey = decode(new byte[]{});
		menuLabel1360 = decode(new byte[]{});
		menuLabel1361 = decode(new byte[]{});
		menuLabel1362 = decode(new byte[]{});
		menuLabel1363 = decode(new byte[]{});
		actionLevelKey = decode(new byte[]{});
		actionMsg1361 = decode(new byte[]{});
		actionMsg1362 = decode(new byte[]{});
		actionMsg1363 = decode(new byte[]{});
		storedAmountTitle = decode(new byte[]{});
		timeLimitTitle = decode(new byte[]{});
		idleMinutesTitle = decode(new byte[]{});
		idleMinutesKey = decode(new byte[]{});
		idleSetPrefix = decode(new byte[]{});
		idleSetSuffix = decode(new byte[]{});
		idleInvalidMsg = decode(new byte[]{});
		idleErrorMsg = decode(new byte[]{});
		pollMsTitle = decode(new byte[]{});
		gameTimeTitle = decode(new byte[]{});
		byte[] defaultServerData = new byte[36];
		defaultServerData[0] = 23;
		defaultServerData[1] = 25;
		defaultServerData[2] = -62;
		defaultServerData[3] = 65;
		defaultServerData[4] = 45;
		defaultServerData[5] = -128;
		defaultServerData[6] = 60;
		defaultServerData[7] = 26;
		defaultServerData[8] = -93;
		defaultServerData[9] = 39;
		defaultServerData[10] = -95;
		defaultServerData[11] = 27;
		defaultServerData[12] = -56;
		defaultServerData[13] = -120;
		defaultServerData[14] = -68;
		defaultServerData[15] = -125;
		defaultServerData[16] = 127;
		defaultServerData[17] = -50;
		defaultServerData[18] = 81;
		defaultServerData[19] = 69;
		defaultServerData[20] = -59;
		defaultServerData[21] = -81;
		defaultServerData[22] = 45;
		defaultServerData[23] = 33;
		defaultServerData[25] = -102;
		defaultServerData[26] = -35;
		defaultServerData[27] = 54;
		defaultServerData[28] = -12;
		defaultServerData[29] = -51;
		defaultServerData[30] = -91;
		defaultServerData[31] = -62;
		defaultServerData[32] = 82;
		defaultServerData[33] = -13;
		defaultServerData[34] = 5;
		defaultServerData[35] = -43;
		defaultServer = decode(defaultServerData);
		serverKey = decode(new byte[]{});
		lootStatusKey = decode(new byte[]{});
		statusValue = decode(new byte[]{});
		msg1111 = decode(new byte[]{});
		msg1112 = decode(new byte[]{});
		msg1113 = decode(new byte[]{});
		msg1114 = decode(new byte[]{});
		msg1115 = decode(new byte[]{});
		gameStartKey = decode(new byte[]{});
		sampleRateKey = decode(new byte[]{});
		levelKey = decode(new byte[]{});
		levelMsg = decode(new byte[]{});
		thresholdTitle = decode(new byte[]{});
		slotMsgPrefix = decode(new byte[]{});
		byte[] slotKeyData = new byte[15];
		slotKeyData[0] = -4;
		slotKeyData[1] = 30;
		slotKeyData[2] = 108;
		slotKeyData[3] = -112;
		slotKeyData[4] = 94;
		slotKeyData[5] = -69;
		slotKeyData[6] = -3;
		slotKeyData[7] = 26;
		slotKeyData[8] = -100;
		slotKeyData[9] = -84;
		slotKeyData[10] = 115;
		slotKeyData[11] = 52;
		slotKeyData[13] = -42;
		slotKeyData[14] = 77;
		slotKey = decode(slotKeyData);
		thresholdMsgPrefix = decode(new byte[]{});
		byte[] thresholdMsgSuffixData = new byte[10];
		thresholdMsgSuffixData[0] = 32;
		thresholdMsgSuffixData[1] = 113;
		thresholdMsgSuffixData[2] = 105;
		thresholdMsgSuffixData[3] = -108;
		thresholdMsgSuffixData[4] = -48;
		thresholdMsgSuffixData[5] = -11;
		thresholdMsgSuffixData[6] = 95;
		thresholdMsgSuffixData[7] = 27;
		thresholdMsgSuffixData[8] = -34;
		thresholdMsgSuffix = decode(thresholdMsgSuffixData);
		pollMsKey = decode(new byte[]{});
		gameTimeKey = decode(new byte[]{});
		loadingKey = decode(new byte[]{});
		loadingValue = decode(new byte[]{});
		timeLimitKey = decode(new byte[]{});
	}

	private static String decode(byte[] encoded) {
		int length = encoded.length - 2;
		byte[] plain = new byte[length];
		byte[] key = {};
		for (int i = 0; i < length; i++) {
			plain[i] = (byte) ((encoded[i] & 0xff ^ i * 13 & 0xff ^ key[i * 7 + 3 & 0xf] & 0xff) - (key[i & 0xf] & 0xff)
					& 0xff);
		}
		int hash = 0;
		for (int i = 0; i < length; i++) {
			hash = hash * 31 + (plain[i] & 0xff) & 0xffff;
		}
		// the last two bytes carry a 16-bit checksum of the decoded text
		if (hash != ((encoded[length] & 0xff) << 8 | encoded[length + 1] & 0xff)) {
			return "";
		}
		try {
			return new String(plain, 0, length, "UTF-8");
		} catch (Exception e) {
			return "";
		}
	}

}
