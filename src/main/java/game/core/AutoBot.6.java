package game.core;

import lib.Display;

public class AutoBot implements Runnable {
	public static volatile boolean autoSellPending;
	private static String msgWaypointsCleared;
	private static String msgTimesSuffix;
	private static AutoFightTask autoFightTask;
	private static String msgAutoSellCancelled;
	public static short[] savedIds;
	private static String cmdAlert;
	private static String keyLog;
	private static SideTask sideTask;
	private static String cmdSweepAll;
	private static String msgPrefix;
	private static String cmdLayout;
	private static String msgCustomValue;
	public static MainTask mainTask;
	public static int eventIndex;
	private static String msgPerHour;
	private static String msgSessionStarted;
	public static MissionScene currentBattle;
	private static String cmdExplore;
	private static String msgMoveDown;
	private static String msgMemoryLimit;
	private static String msgSelected;
	private static String msgNotFound;
	private static boolean freezeMobs;
	private static String msgMemoryLimitSuffix;
	private static String msgExpIn;
	private static String cmdMemoryLimit;
	private static String msgRepeatPrefix;
	private static String msgShareOff;
	private static String cmdClearStore;
	private static String cmdQuiet;
	public static int lastY;
	private static String msgRefresh;
	private static String msgRetryStopped;
	private static String msgGatherOn;
	private static String msgUnfreeze;
	private static String cmdTaskLevel;
	private static String cmdRangeSettings;
	public static SessionTask sessionTask;
	private static String cmdFreezeAll;
	private static String msgPercent;
	private static String msgLayoutB1;
	public static int spawnRate;
	private static String packetClearWaypoints;
	public static boolean itemFilterDisabled;
	public static BotTask currentTask;
	private static String msgGcLc;
	public static int[] counters;
	public static boolean logEnabled;
	private static String msgWaypointMap;
	private static boolean runFlag;
	private static String msgGained;
	private static String cmdAutoSort;
	public static boolean chatEnabled;
	private static String keyHealThreshold;
	public static int critChance;
	static long lastActionTime;
	private static String msgGcEntry;
	private static String cmdTeleportTemplate;
	private static String msgShareOn;
	private static long lastUpdateTime;
	private static String keyAlert;
	private static String cmdGatherOn;
	public static boolean autoRefillEnabled;
	private static String cmdUseItem5;
	private static String cmdAddItem;
	private static Thread worker;
	private static String cmdGcEntry;
	public static int loopLimit;
	private static String cmdEditor;
	private static String msgNoTarget;
	public static int loopStartY;
	private static String msgAutoFightStopped;
	private static String msgHealThreshold;
	private static String msgWaypointCount;
	private static String cmdFreezeMobs;
	private static String cmdRouteToggle;
	private static String msgLoop;
	private static String titleItemFilter;
	private static String msgGcCk;
	private static String msgGcHr;
	private static String keyAutoEat;
	private static String packetShare;
	private static PositionTask positionTask;
	private static String cmdUnfreeze;
	private static String msgTeamAdd;
	private static String cmdCustomValue;
	private static String cmdPosition;
	private static String msgTeamNotFound;
	private static String cmdRefresh;
	static long lastMoveTime;
	private static String cmdItemFilter;
	private static String cmdTeamTeleportTemplate;
	private static String cmdInfoForm;
	private static String msgFreezeAll;
	public static HintTask hintScreen;
	public static boolean autoSortEnabled;
	private static String msgTooSoon;
	private static String cmdShowList;
	private static String msgNoSavedTask;
	private static String msgItemAdded;
	private static String cmdRepeat;
	private static String packetAddWaypoint;
	private static String msgNoTaskRunning;
	private static String msgSameZone;
	private static String msgRepeatInfix;
	private static String labelAutoEat;
	private static String msgIn;
	public static int eventCount;
	private static String msgSessionStopped;
	private static ScreenLayoutB screenLayoutB;
	private static String msgMoveRight;
	private static String cmdLayoutB;
	private static String msgLayoutB2;
	public static int comboCount;
	public static long sessionStartTime;
	private static String cmdClose;
	private static String msgTeamFound;
	public static int lastX;
	private static String msgGatherOff;
	private static String msgHealOff;
	private static String msgAutoFightStarted;
	private static String msgWrongMap;
	private static String msgCannotUseHere;
	private static MonitorTask mapRenderer;
	private static long lastSaveTime;
	private static String msgFound;
	private static String keyAutoSort;
	private static boolean runResumed;
	private static String msgPositionStarted;
	private static String msgFreezeMobs;
	public static QuestStepWait battleController;
	private static String msgStoreCleared;
	private static String cmdClearWaypoints;
	private static String msgNoRouteName;
	private static String cmdUseAll;
	private static String cmdHealThreshold;
	private static String msgRefreshFull;
	private static String cmdOptions;
	private static String msgTemplateSuffix;
	private static String msgRouteOff;
	private static String msgGcOs;
	private static String cmdGuard;
	private static String labelLog;
	private static String msgIdSuffix;
	public static boolean shareEnabled;
	private static String strOff;
	private static String cmdSweepCount;
	static long lastCheckTime;

	// Runs one typed command; returns false when the command is not known.
	private static boolean handleCommand(String line) {
		int i = 0, value = 0;
		StringBuffer cmdBuf = new StringBuffer();
		StringBuffer numBuf = new StringBuffer();
		// The command word is everything up to the first digit or space; the digits right after it form the number.
		for (; i < line.length(); i++) {
			char c = line.charAt(i);
			if (!(c >= '0' && c <= '9') && c != ' ') {
				cmdBuf.append(c);
			} else {
				while (i < line.length() && (c = line.charAt(i)) >= '0' && c <= '9') {
					numBuf.append(c);
					i++;
				}
				break;
			}
		}
		String cmd = cmdBuf.toString().toLowerCase();
		try {
			if (numBuf.length() > 0)
				value = Integer.parseInt(numBuf.toString());
		} catch (Exception e) {
		}
		if (cmd.equals(cmdSweepAll)) {
			if (!World.isSafeZone(World.mapId) && !World.isTownMap(World.mapId)) {
				log(msgWrongMap);
			} else {
				pushScreen(new ItemSweepTask(-1));
			}
			return true;
		}
		if (cmd.equals(cmdUseAll)) {
			if (!World.isSafeZone(World.mapId) && !World.isTownMap(World.mapId)) {
				log(msgWrongMap);
			} else {
				pushScreen(new ItemUseTask(-1));
			}
			return true;
		}
		if (cmd.equals(cmdSweepCount)) {
			if (!World.isSafeZone(World.mapId) && !World.isTownMap(World.mapId)) {
				log(msgWrongMap);
			} else {
				pushScreen(new ItemSweepTask(value));
			}
			return true;
		}
		if (cmd.equals(cmdUseCount)) {
			if (!World.isSafeZone(World.mapId) && !World.isTownMap(World.mapId)) {
				log(msgWrongMap);
			} else {
				pushScreen(new ItemUseTask(value));
			}
			return true;
		}
		if (cmd.equals(cmdDialog)) {
			dialogHandler.reset();
			pushScreen(dialogHandler);
			return true;
		}
		if (cmd.equals("nv")) {
			SyncTask s = new SyncTask();
			s.run();
			pushScreen(s);
			return true;
		}
		if (cmd.equals(cmdTaskLevel)) {
			byte level = GameState.getTaskLevel();
			if (level < 0) {
				log(msgNoTaskLevel);
			} else {
				StatusTask binding = new StatusTask();
				binding.setLevel(level);
				pushScreen(binding);
			}
			return true;
		}
		if (line.equals(cmdHint)) {
			hintScreen.run();
			pushScreen(hintScreen);
			return true;
		}
		if (line.equals(cmdQuestStep)) {
			battleController.run();
			pushScreen(battleController);
			return true;
		}
		if (line.equals(cmdNameList)) {
			listController.reload();
			pushScreen(listController);
			return true;
		}
		if (cmd.equals(cmdMonitor)) {
			mapRenderer.resetTarget();
			pushScreen(mapRenderer);
			return true;
		}
		if (cmd.equals(cmdRebuild)) {
			rebuildState();
			return true;
		}
		if (cmd.equals(cmdCustomValue)) {
			GameConfig.customValue = value;
			log(msgCustomValue + GameConfig.customValue);
			return true;
		}
		if (cmd.equals(cmdLayout)) {
			screenLayout.setup(value, 0);
			pushScreen(screenLayout);
			return true;
		}
		if (cmd.equals(cmdLayoutAlt)) {
			screenLayout.setup(value, 1);
			pushScreen(screenLayout);
			return true;
		}
		if (cmd.equals("hd")) {
			SettingsForm4 d = new SettingsForm4();
			d.show();
			return true;
		}
		if (cmd.equals(cmdToggleMain)) {
			if (currentTask != null && (currentTask instanceof MainTask || currentTask instanceof ScriptTask)) {
				currentTask = null;
				BattleController.stop();
				log(msgMainStopped);
			} else {
				showGameScreen(true);
				log(msgMainStarted);
			}
			return true;
		}
		if (cmd.equals("cd")) {
			Display.getDisplay(GameMidlet.instance).setCurrent(new SettingsForm5());
			return true;
		}
		if (cmd.equals("ky")) {
			Display.getDisplay(GameMidlet.instance).setCurrent(new OptionsScreen());
			return true;
		}
		if (cmd.equals(cmdAutoSort)) {
			autoSortEnabled = GameController.recordStatus(autoSortEnabled, keyAutoSort, labelAutoSort);
			return true;
		}
		if (cmd.equals(cmdPercent)) {
			int percent = value;
			if (value < 0 || percent > 100)
				percent = 0;
			PersistentFlags.highScore = percent;
			PersistentFlags.saveFlags();
			log(msgPercent + (percent > 0 ? percent + "%" : strOff));
			return true;
		}
		if (line.equals(cmdExplore)) {
			pushScreen(new ExploreTask());
			return true;
		}
		if (line.equals(cmdGuard)) {
			pushScreen(new GuardTask());
			return true;
		}
		if (cmd.equals(cmdHealThreshold)) {
			if (value <= 0) {
				log(msgHealOff);
				healThreshold = -1;
				RMS.saveData(keyHealThreshold, -1);
			} else {
				healThreshold = value;
				log(msgHealThreshold + healThreshold);
				RMS.saveData(keyHealThreshold, String.valueOf(healThreshold));
			}
			return true;
		}
		if (cmd.equals(cmdAutoEat)) {
			autoEatEnabled = GameController.recordStatus(autoEatEnabled, keyAutoEat, labelAutoEat);
			return true;
		}
		if (cmd.equals("cs")) {
			chatEnabled = GameController.recordStatus(chatEnabled, keyChat, labelChat);
			return true;
		}
		if (cmd.equals("ln")) {
			logEnabled = GameController.recordStatus(logEnabled, keyLog, labelLog);
			return true;
		}
		if (cmd.equals(cmdShowList)) {
			NameListMenu.getInstance().showList();
			return true;
		}
		if (cmd.contains(cmdRepeat)) {
			if (value == 0) {
				log(msgRepeatNeedsCount);
			} else {
				GameState.current().doAction(38);
				new Thread(new RepeatedRunner(value)).start();
				log(msgRepeatPrefix + value + msgRepeatInfix + repeatCommand);
			}
			return true;
		}
		if (cmd.equals(cmdLayoutB)) {
			if (SettingsForm5.savedTheme == 0) {
				log(msgNoTheme);
				dialogHandler.reset();
				pushScreen(dialogHandler);
				return true;
			}
			if (value == 1) {
				log(msgLayoutB1);
			} else if (value == 0) {
				log(msgLayoutB0);
			} else if (value == 2) {
				log(msgLayoutB2);
			}
			screenLayoutB.setMode(value);
			pushScreen(screenLayoutB);
			return true;
		}
		if (cmd.equals("f") && value == 0) {
			log(msgRefreshFull);
			refreshTarget(true, true);
			return true;
		}
		if (cmd.equals(cmdRefresh)) {
			log(msgRefresh);
			refreshTarget(true, false);
			return true;
		}
		if (cmd.equals("hd")) {
			SettingsForm4 dialog = new SettingsForm4();
			dialog.show();
			return true;
		}
		if (cmd.equals("s")) {
			if (value > 0) {
				autoPickup = true;
				maxItems = value;
				log(msgMaxItems + maxItems);
			} else {
				log(msgBadValue);
			}
			return true;
		}
		if (cmd.equals("pt")) {
			if (!Player.current().name.equals(leaderName)) {
				log(msgNotLeader);
				return true;
			}
			log(msgInviting);
			for (int i2 = 0; i2 < teamNames.size(); i2++) {
				String MemberName = (String) teamNames.elementAt(i2);
				if (!isPlayerNamed(MemberName))
					ServerPacketSender.getInstance().invite(MemberName);
			}
			return true;
		}
		if (cmd.equals(cmdItemTask)) {
			if (Player.current().target != null)
				pushScreen(new ItemTask(Player.current().target.name));
			else
				log(msgNoTarget);
			return true;
		}
		if (cmd.equals("gd")) {
			if (Player.current().target != null)
				pushScreen(new ItemTask(Player.current().target.name, value));
			else
				log(msgNoTarget);
			return true;
		}
		if (cmd.equals(cmdGoToTarget)) {
			if (World.mapId != RouteConfig.targetMapId) {
				log(msgWrongMapPrefix + RouteConfig.targetMapId + msgWrongMapSuffix);
				return true;
			}
			log(World.zoneId != RouteConfig.targetZoneId ? msgWrongZone + RouteConfig.targetZoneId : msgSameZone);
			RouteConfig.savedTask = currentTask;
			currentTask = null;
			pushScreen(new MoveToTarget(RouteConfig.targetMapId, RouteConfig.targetZoneId));
			return true;
		}
		if (cmd.equals(cmdUseItem5)) {
			if (!World.isSafeZone(World.mapId) && !World.isTownMap(World.mapId)) {
				log(msgCannotUseHere);
			} else {
				GameState.select(5);
				ServerPacketSender.getInstance().selectSlot(5);
				ServerPacketSender.getInstance().useItem((byte) 0, 5, 1, 0);
			}
			return true;
		}
		if (cmd.equals(cmdCycleMode)) {
			actionLimit = (actionLimit + 1) % 4;
			RMS.saveData(keyActionLimit, actionLimit);
			GameScreen.showMessage(msgMode + getModeName());
			return true;
		}
		if (cmd.equals("dv") || cmd.equals(cmdInfoForm)) {
			Display.getDisplay(GameMidlet.instance).setCurrent(InfoForm.getInstance());
			return true;
		}
		if (cmd.equals("cu")) {
			Display.getDisplay(GameMidlet.instance).setCurrent(new CustomizeForm());
			return true;
		}
		if (cmd.equals(cmdEditor) || cmd.equals(cmdEditorAlt) || cmd.equals(cmdEditorAlt2)) {
			Display.getDisplay(GameMidlet.instance).setCurrent(new EditorForm());
			return true;
		}
		if (cmd.equals(cmdRoute)) {
			if (RouteConfig.targetName == null || RouteConfig.targetName.trim().length() == 0) {
				log(msgNoRouteName);
				return true;
			}
			log(msgRouteStarting);
			RouteConfig.savedTask = currentTask;
			RouteConfig.step = -1;
			currentTask = null;
			pushScreen(new RouteTask(RouteConfig.targetMapId, RouteConfig.targetZoneId, RouteConfig.targetName, RouteConfig.getMode()));
			return true;
		}
		if (cmd.equals(cmdRouteToggle)) {
			if (currentTask instanceof RouteTask || currentTask instanceof MoveToTarget) {
				BotTask screen = RouteConfig.savedTask;
				RouteConfig.savedTask = null;
				RouteConfig.step = -1;
				RouteConfig.stepTime = 0;
				currentTask = screen;
				log(screen == null ? msgNoSavedTask : msgTaskRestored);
			} else {
				RouteConfig.enabled = !RouteConfig.enabled;
				RouteConfig.lastIndex = -1;
				RouteConfig.save();
				log(RouteConfig.enabled ? msgRouteOn : msgRouteOff);
			}
			return true;
		}
		if (cmd.equals(cmdAutoFight)) {
			if (currentTask != null && currentTask instanceof AutoFightTask) {
				currentTask = null;
				BattleController.stop();
				log(msgAutoFightStopped);
			} else {
				if (currentTask instanceof RetryStateMachine || currentTask instanceof SessionTask || currentTask instanceof PositionTask) {
					currentTask = null;
				}
				autoFightTask.reset();
				autoFightTask.start();
				pushScreen(autoFightTask);
				log(msgAutoFightStarted);
			}
			return true;
		}
		if (cmd.equals("nw")) {
			if (currentTask != null && currentTask instanceof RetryStateMachine) {
				log(msgRetryStopped);
				currentTask = null;
				BattleController.stop();
			} else {
				currentTask = null;
				retryTask.reset();
				pushScreen(retryTask);
				log(msgRetryStarted);
			}
			return true;
		}
		if (cmd.equals("nl")) {
			if (currentTask != null && currentTask instanceof SessionTask) {
				log(msgSessionStopped);
				currentTask = null;
				BattleController.stop();
			} else {
				currentTask = null;
				sessionTask.reset();
				pushScreen(sessionTask);
				log(msgSessionStarted);
			}
			return true;
		}
		if (cmd.equals(cmdAlert)) {
			alertEnabled = !alertEnabled;
			if (!alertEnabled) {
				RMS.saveData(keyAlert, -1);
				log(msgAlertOff);
			} else {
				RMS.saveData(keyAlert, 1);
				log(msgAlertOn);
			}
			return true;
		}
		if (cmd.equals(cmdBotFlag)) {
			botFlag = GameController.recordStatus(botFlag, keyBotFlag, cmdBotFlag);
			return true;
		}
		if (cmd.equals("f") && value > 0) {
			GameState.current().doAction(value);
			return true;
		}
		if (cmd.equals("ak")) {
			if (currentTask == chatManager) {
				log(msgChatOff);
				currentTask = null;
			} else {
				log(msgChatOn);
				chatManager.activate();
				pushScreen(chatManager);
			}
			return true;
		}
		if (cmd.equals(cmdItemFilter)) {
			itemFilterDisabled = !itemFilterDisabled;
			if (itemFilterDisabled) {
				log(msgItemFilterOn);
			} else {
				log(msgItemFilterOff);
				GameScreen.inputScreen.showInput(titleItemFilter, new MenuItem2(labelItemFilterOk, 1241), 1);
				GameScreen.inputScreen.textField.setText(joinItemIds());
			}
			return true;
		}
		if (cmd.equals("ta")) {
			GameState.current().doAction(9);
			return true;
		}
		if (cmd.equals(cmdLoop)) {
			int loopMax = value != 0 ? value : -1;
			log(msgLoop + String.valueOf(loopMax));
			loopCount = Player.current().x;
			loopStartY = Player.current().y;
			loopLimit = loopMax;
			return true;
		}
		if (cmd.equals(cmdMemoryLimit)) {
			if (value > 0) {
				ResourceLimits.memoryLimitMinutes = value;
				log(msgMemoryLimitSet + value + msgMemoryLimitSetSuffix);
			} else {
				log(msgMemoryLimit + ResourceLimits.memoryLimitMinutes + msgMemoryLimitSuffix);
			}
			return true;
		}
		if (cmd.equals(cmdAddItem)) {
			ItemTemplate item = ItemTable.getItem((short) value);
			if (item != null) {
				addItemId(item.id);
				log(msgPrefix + item.name + msgItemAdded);
			}
			return true;
		}
		if (cmd.equals(cmdShare)) {
			if (shareEnabled) {
				RMS.saveData(keyShare, -1);
				log(msgShareOff);
			} else {
				RMS.saveData(keyShare, 1);
				log(msgShareOn);
			}
			shareEnabled = !shareEnabled;
			if (BotTask.isConnected()) {
				ServerPacketSender.getInstance().sendText(new StringBuilder(packetShare).append(shareEnabled ? 1 : 0).toString());
			}
			return true;
		}
		if (cmd.equals(cmdAddWaypoint)) {
			bufferQueues[World.mapId].addElement(new Integer(Player.current().x));
			AutoBot.bufferSizes[World.mapId].addElement(new Integer(Player.current().y));
			saveBuckets();
			log(msgWaypointCount + bufferQueues[World.mapId].size() + msgWaypointMap + World.mapId);
			if (BotTask.isConnected()) {
				String str = packetAddWaypoint + Player.current().x + " " + Player.current().y;
				ServerPacketSender.getInstance().sendText(str);
			}
			return true;
		}
		if (cmd.equals(cmdClearWaypoints)) {
			bufferQueues[World.mapId].removeAllElements();
			AutoBot.bufferSizes[World.mapId].removeAllElements();
			saveBuckets();
			log(msgWaypointsCleared + String.valueOf(World.mapId));
			if (BotTask.isConnected()) {
				String str = packetClearWaypoints;
				ServerPacketSender.getInstance().sendText(str);
			}
			return true;
		}
		if (cmd.equals(cmdGatherOn)) {
			autoGather = true;
			log(msgGatherOn);
			return true;
		}
		if (cmd.equals(cmdGatherOff)) {
			autoGather = false;
			log(msgGatherOff);
			return true;
		}
		if (cmd.equals("x")) {
			if (value == 0)
				lastSelected = -1;
			else
				lastSelected = value;
			log(msgSelected + lastSelected);
			return true;
		}
		if (cmd.equals(cmdQuiet)) {
			if (quietMode) {
				RMS.saveData(keyQuiet, -1);
				log(msgQuietOff);
			} else {
				RMS.saveData(keyQuiet, 1);
				log(msgQuietOn);
			}
			quietMode = !quietMode;
			return true;
		}
		if (cmd.equals("a")) {
			Display.getDisplay(GameMidlet.instance).setCurrent(new OptionsForm3());
			return true;
		}
		if (cmd.equals(cmdTargetSettings)) {
			openTargetSettings();
			return true;
		}
		if (cmd.equals(cmdClose)) {
			closeScreen();
			return true;
		}
		if (cmd.equals(cmdPosition)) {
			positionTask.reset();
			pushScreen(positionTask);
			log(msgPositionStarted);
			return true;
		}
		if (cmd.equals("cx")) {
			new SettingsForm3().show();
			return true;
		}
		if (cmd.equals(cmdNameListForm)) {
			NameListForm.open();
			return true;
		}
		if (cmd.equals("at")) {
			if (eventCount <= 0 && eventIndex <= 0) {
				log(msgNoEvents);
				return true;
			}
			reporting = true;
			new Thread(new NameReporter()).start();
			return true;
		}
		if (cmd.equals(cmdClearStore)) {
			log(msgStoreCleared);
			KeyValueStore.clear();
			return true;
		}
		if (cmd.equals("ad")) {
			int p = 5;
			if (value > 0)
				p = value;
			String[] command = splitString(line, " ");
			if (command.length > 1) {
				String name = command[1];
				if (p == 5) {
					log(msgPrefix + name + msgStored);
				} else {
					log(msgPrefix + name + msgStoredWith + p + msgStoredSuffix);
				}
				KeyValueStore.put(name, p);
			} else if (Player.current().target != null) {
				String name = Player.current().target.name;
				if (p == 5) {
					log(msgPrefix + name + msgStored);
				} else {
					log(msgPrefix + name + msgStoredWith + p + msgStoredSuffix);
				}
				KeyValueStore.put(name, p);
			}
			return true;
		}
		if (cmd.equals("v")) {
			ServerPacketSender.getInstance().sendCommand((short) 101, "", (byte) 0);
			return true;
		}
		if (cmd.equals("t")) {
			log(msgTeamAdd);
			Player t = Player.current().target;
			if (t != null) {
				if (!teamNames.contains(t.name))
					teamNames.addElement(t.name);
				ServerPacketSender.getInstance().invite(t.name);
				saveState();
			} else {
				String[] command = splitString(line, " ");
				if (command.length == 2) {
					String name = command[1];
					if (!teamNames.contains(name))
						teamNames.addElement(name);
				} else {
					log(msgTeamUsage);
				}
				if (command.length > 1)
					ServerPacketSender.getInstance().invite(command[1]);
				saveState();
			}
			return true;
		}
		if (cmd.equals("cn")) {
			log(msgTeamCleared);
			leaderName = null;
			teamNames.removeAllElements();
			teamModeEnabled = false;
			saveState();
			clearSavedData();
			return true;
		}
		if (cmd.equals(cmdNameListForm)) {
			teamModeEnabled = !teamModeEnabled;
			clearSavedData();
			log(msgTeamMode + (teamModeEnabled ? strOn : strOff));
			return true;
		}
		if (cmd.equals("sn")) {
			saveState();
			log(msgSaved);
			return true;
		}
		if (cmd.equals("cy")) {
			if (currentTask != null) {
				int gainedHP = Player.current().hp - currentTask.startHp;
				int elapsedSec = (int) ((System.currentTimeMillis() - currentTask.startTime) / 1000L);
				if (elapsedSec > 0) {
					log(msgGained + gainedHP + msgIn + StringUtil.formatDuration(elapsedSec) + msgPerHour + (gainedHP / elapsedSec) * 3600);
				} else {
					log(msgTooSoon);
				}
			} else {
				log(msgNoTaskRunning);
			}
			return true;
		}
		if (cmd.equals(cmdExpRate)) {
			if (currentTask != null) {
				long gainedExp = Player.current().exp - currentTask.startExp;
				int elapsedSec = (int) ((System.currentTimeMillis() - currentTask.startTime) / 1000L);
				if (elapsedSec > 0) {
					float perPercent = gainedExp * 10000L / GameState.expTable[Player.current().level] / 100.0F;
					long perHourExp = gainedExp * 3600L / elapsedSec;
					float perHourPercent = perHourExp * 10000L / GameState.expTable[Player.current().level] / 100.0F;
					log(msgGained + gainedExp + msgExpInfix + perPercent + msgExpIn + StringUtil.formatDuration(elapsedSec) + msgPerHour + perHourExp + msgExpInfix + perHourPercent + "%");
				} else {
					log(msgTooSoon);
				}
			} else {
				log(msgNoExpTask);
			}
			return true;
		}
		if (cmd.equals("b")) {
			reportStatus();
			return true;
		}
		if (cmd.equals("n")) {
			if (value == 0)
				value = 100;
			log(msgSpawnRate + String.valueOf(value));
			spawnRateOn = true;
			spawnRate = value;
			return true;
		}
		if (cmd.equals("c")) {
			if (value == 0)
				value = 100;
			log(msgCritChance + String.valueOf(value));
			critChanceOn = true;
			critChance = value;
			return true;
		}
		if (cmd.equals(cmdUnfreeze)) {
			log(msgUnfreeze);
			freezeMobs = false;
			freezeSelf = false;
			return true;
		}
		if (cmd.equals("d")) {
			if (value == 0)
				value = 50;
			log(msgMoveDown + String.valueOf(value));
			Player.moveTo(Player.current().x, Player.current().y + value);
			return true;
		}
		if (cmd.equals("u")) {
			if (value == 0)
				value = 50;
			log(msgMoveUp + String.valueOf(value));
			Player.moveTo(Player.current().x, Player.current().y - value);
			return true;
		}
		if (cmd.equals("l")) {
			if (value == 0)
				value = 50;
			log(msgMoveLeft + String.valueOf(value));
			Player.moveTo(Player.current().x - value, Player.current().y);
			return true;
		}
		if (cmd.equals("r")) {
			if (value == 0)
				value = 50;
			log(msgMoveRight + String.valueOf(value));
			Player.moveTo(Player.current().x + value, Player.current().y);
			return true;
		}
		if (cmd.equals("fz") || cmd.equals(cmdFreezeAll)) {
			log(msgFreezeAll);
			freezeMobs = true;
			freezeSelf = true;
			applyFreeze();
			return true;
		}
		if (cmd.equals("fs") || cmd.equals(cmdFreezeSelf)) {
			log(msgFreezeSelf);
			freezeSelf = true;
			applyFreeze();
			return true;
		}
		if (cmd.equals("fb") || cmd.equals(cmdFreezeMobs)) {
			log(msgFreezeMobs);
			freezeMobs = true;
			return true;
		}
		if (cmd.equals(cmdUnfreeze)) {
			log(msgUnfreeze);
			freezeMobs = false;
			freezeSelf = false;
			return true;
		}
		if (cmd.equals("g")) {
			moveToTarget(true);
			return true;
		}
		if (cmd.equals(cmdTargetDialog)) {
			TargetSettings.openDialog();
			return true;
		}
		if (cmd.equals("ts")) {
			if (autoSellPending) {
				autoSellPending = false;
				log(msgAutoSellCancelled);
			}
			Combatant tile = Combatant.find(value);
			if (tile == null) {
				log(msgNotFound);
				sendMove(-1, World.mapId);
			} else {
				log(msgFound + tile.getTemplate().name + msgIdSuffix + value);
				sendMove(tile.templateId, World.mapId);
			}
			return true;
		}
		if (cmd.equals(cmdTeamTeleport)) {
			if (autoSellPending) {
				autoSellPending = false;
				log(msgAutoSellCancelled);
			}
			if (GameState.partyList.size() <= 0 || ((PartyMember) GameState.partyList.firstElement()).charId != Player.current().charId) {
				log(msgNotTeamLeader);
			} else {
				Combatant tile = Combatant.find(value);
				if (tile == null) {
					log(msgTeamNotFound);
					sendMove(-1, World.mapId);
				} else {
					log(msgTeamFound + tile.getTemplate().name + msgIdSuffix + value);
					sendMove(tile.templateId, World.mapId);
				}
				currentBattle.active = true;
				String str = packetTeleport + ((BotTask) currentBattle).posX + " " + ((BotTask) currentBattle).posY + " " + currentBattle.areaId;
				ServerPacketSender.getInstance().sendText(str);
			}
			return true;
		}
		if (cmd.equals(cmdTeleportTemplate)) {
			if (autoSellPending) {
				autoSellPending = false;
				log(msgAutoSellCancelled);
			}
			SpriteData entry = null;
			if (value >= 0 && value < Combatant.templates.length) {
				entry = Combatant.templates[value];
			}
			if (entry == null) {
				log(msgNotFound);
				sendMove(-1, World.mapId);
			} else {
				log(msgFound + entry.name + msgTemplateSuffix + value);
				sendMove(entry.id, World.mapId);
			}
			return true;
		}
		if (cmd.equals(cmdTeamTeleportTemplate)) {
			if (autoSellPending) {
				autoSellPending = false;
				log(msgAutoSellCancelled);
			}
			if (GameState.partyList.size() <= 0 || ((PartyMember) GameState.partyList.firstElement()).charId != Player.current().charId) {
				log(msgNotTeamLeader);
			} else {
				SpriteData entry = null;
				if (value >= 0 && value < Combatant.templates.length) {
					entry = Combatant.templates[value];
				}
				if (entry == null) {
					log(msgTeamNotFound);
					sendMove(-1, World.mapId);
				} else {
					log(msgTeamFound + entry.name + msgTemplateSuffix + value);
					sendMove(entry.id, World.mapId);
				}
				currentBattle.active = true;
				String str = packetTeleport + ((BotTask) currentBattle).posX + " " + ((BotTask) currentBattle).posY + " " + currentBattle.areaId;
				ServerPacketSender.getInstance().sendText(str);
			}
			return true;
		}
		if (cmd.equals(cmdRestartRun)) {
			restartRun();
			return true;
		}
		if (cmd.equals(cmdAutoRefill)) {
			if (lastX < 0 || lastY < 0) {
				log(msgNoRunPosition);
				return true;
			}
			autoRefillEnabled = !autoRefillEnabled;
			comboCount = 0;
			runResumed = false;
			log(msgAutoRefill + (autoRefillEnabled ? strOn : strOff));
			return true;
		}
		if (cmd.equals(cmdRepeatAction)) {
			int count = value > 0 ? value : 1;
			if (itemSlot <= 0) {
				log(msgNoSlot);
				return true;
			}
			log(msgSlot + itemSlot + ": " + count + msgTimesSuffix);
			startRepeatedAction(count);
			return true;
		}
		if (cmd.equals(cmdOptions)) {
			Display.getDisplay(GameMidlet.instance).setCurrent(OptionsForm.getInstance());
			return true;
		}
		if (cmd.equals(cmdRangeSettings)) {
			Display.getDisplay(GameMidlet.instance).setCurrent(RangeSettingsForm.getInstance());
			return true;
		}
		if (cmd.equals("gm")) {
			new Thread(new GcTask(value)).start();
			return true;
		}
		if (cmd.equals("p") || cmd.equals("e")) {
			log(msgTaskCleared);
			currentTask = null;
			return true;
		}
		if (cmd.equals("k")) {
			new Thread(new PositionSyncTask(value)).start();
			return true;
		}
		if (cmd.equals("nm")) {
			log(msgMapNumber + String.valueOf(value));
			World.setMapNumber(value);
			return true;
		}
		if (cmd.equals(cmdSelectTaskType)) {
			if (value < TaskCatalog.entries.length) {
				log(msgSelectedTaskType + TaskCatalog.entries[value].name);
				GameState.select(value);
			}
			return true;
		}
		if (cmd.equals("hs")) {
			log(msgGcHs);
			new Thread(new GcTask(1)).start();
			return true;
		}
		if (cmd.equals("hr")) {
			log(msgGcHr);
			new Thread(new GcTask(27)).start();
			return true;
		}
		if (cmd.equals("oz")) {
			log(msgGcOz);
			new Thread(new GcTask(72)).start();
			return true;
		}
		if (cmd.equals("kj")) {
			log(msgGcKj);
			new Thread(new GcTask(10)).start();
			return true;
		}
		if (cmd.equals("sz")) {
			log(msgGcSz);
			new Thread(new GcTask(17)).start();
			return true;
		}
		if (cmd.equals("tn")) {
			log(msgGcTn);
			new Thread(new GcTask(22)).start();
			return true;
		}
		if (cmd.equals("lc")) {
			log(msgGcLc);
			new Thread(new GcTask(32)).start();
			return true;
		}
		if (cmd.equals("ck")) {
			log(msgGcCk);
			new Thread(new GcTask(38)).start();
			return true;
		}
		if (cmd.equals("eg")) {
			log(msgGcEg);
			new Thread(new GcTask(43)).start();
			return true;
		}
		if (cmd.equals("os")) {
			log(msgGcOs);
			new Thread(new GcTask(48)).start();
			return true;
		}
		if (cmd.equals(cmdGcEntry)) {
			log(msgGcEntry);
			ResultEntry entry = Player.getEntry(0);
			if (entry != null) {
				new Thread(new GcTask(entry.id)).start();
			}
			return true;
		}
		return false;
	}
}
