package game3;

public class ActionHandler extends ActionHandler2
{

	@Override
	public boolean isTerminal(Player player)
	{
		if (player.taskStep >= 17)
		{
			return true;
		}
		return false;
	}

	@Override
	public void handleState(Player player, int targetMap, byte panelId)
	{
		if (player.taskStep < 9)
		{
			super.handleState(player, (byte)targetMap, panelId);
			return;
		}

		switch (player.taskStep)
		{

		case 9:
		{
			if (player.classOption.selected != 0)
			{
				if (GameConstants.currentMap == 28)
				{
					setTargetItem(-1);
					handleCombat(-1, combineSettings(Player.firstCombatSetting, Player.secondCombatSetting, Player.thirdCombatSetting));
				}
				else
				{
					handleCommand(28, -1, -1, -1);
				}
			}
			else
			{
				int saved = savedState2;
				AutoBot.showMessage(warningMessage);
				AutoBot.currentScreen = null;
			}
			break;
		}
		case 10:
			if (player.modeOption.selected == 0)
			{
				if (GameConstants.currentMap == 28)
				{
					setTargetItem(-1);
					handleCombat(5, combineSettings(Player.firstCombatSetting, Player.secondCombatSetting, Player.thirdCombatSetting));
				}
				else
				{
					handleCommand(28, -1, -1, -1);
				}
			}
			else if (player.modeOption.selected == 1)
			{
				if (GameConstants.currentMap == 4)
				{
					setTargetItem(-1);
					handleCombat(6, combineSettings(Player.firstCombatSetting, Player.secondCombatSetting, Player.thirdCombatSetting));
				}
				else
				{
					handleCommand(4, -1, -1, -1);
				}
			}
			else if (player.modeOption.selected == 2)
			{
				if (GameConstants.currentMap == 46)
				{
					setTargetItem(-1);
					handleCombat(7, combineSettings(Player.firstCombatSetting, Player.secondCombatSetting, Player.thirdCombatSetting));
				}
				else
				{
					handleCommand(46, -1, -1, -1);
				}
			}
			break;

		case 11:
			if (player.modeOption.selected == 0)
			{
				if (GameConstants.currentMap == 28)
				{
					setTargetItem(-1);
					handleCombat(-1, combineSettings(Player.firstCombatSetting, Player.secondCombatSetting, Player.thirdCombatSetting));

				}
				else
				{
					handleCommand(28, -1, -1, -1);
				}
			}
			else if (player.modeOption.selected == 1)
			{
				for (int index = 0; index < GameState.players.size(); index++)
				{
					Player other;
					if ((other = (Player)GameState.players.elementAt(index)) != null)
					{
						Network.getInstance().sendPlayerRequest(other.id);
					}
				}
			}
			break;

		case 12:
		{
			if (player.modeOption.selected == 0)
			{
				if (GameConstants.currentMap == 3)
				{
					setTargetItem(-1);
					handleCombat(-1, combineSettings(Player.firstCombatSetting, Player.secondCombatSetting, Player.thirdCombatSetting));
				}
				else
				{
					handleCommand(3, -1, -1, -1);
				}
			}
			else
			{
				int fromEquipment = 0;
				int itemId = -1;
				Card item = null;

				if (player.modeOption.selected == 1)
				{
					fromEquipment = 1;
					int[] itemIds;
					itemIds = new int[]
						{	};
					itemId = itemIds[player.classOption.selected];
					if ((item = player.equipment[1]) == null)
					{
						fromEquipment = 0;
						item = AutoBot.findBotById(itemId);
					}
				}
				else if (player.modeOption.selected == 2)
				{
					fromEquipment = 1;
					itemId = 174;
					if ((item = player.equipment[9]) == null)
					{
						fromEquipment = 0;
						item = AutoBot.findBotById(174);
					}
				}
				else if (player.modeOption.selected == 3)
				{
					fromEquipment = 1;
					itemId = (player.gender == 1 ? 124 : 125);
					if ((item = player.equipment[8]) == null)
					{
						fromEquipment = 0;
						item = AutoBot.findBotById(itemId);
					}
				}
				if (item == null)
				{
					if (GameConstants.currentMap == 4)
					{
						setTargetItem(itemId);
						handleCombat(-1, combineSettings(Player.firstCombatSetting, Player.secondCombatSetting, Player.thirdCombatSetting));
					}
					else
					{
						handleCommand(4, -1, -1, -1);
					}
					return;
				}

				byte stonesNeeded = 0;
				int goldNeeded = 0;
				if (item.isEvenType())
				{
					stonesNeeded = (byte)(GameState.evenTypeStoneCost[item.level] / 2);
					goldNeeded = GameState.evenTypeGoldCost[item.level];
				}
				else if (item.isActive())
				{
					stonesNeeded = (byte)(GameState.activeStoneCost[item.level] / 2);
					goldNeeded = GameState.activeGoldCost[item.level];
				}
				else if (item.isPending())
				{
					stonesNeeded = (byte)(GameState.pendingStoneCost[item.level] / 2);
					goldNeeded = GameState.pendingGoldCost[item.level];
				}

				if (stonesNeeded << 1 > countBagItems() || goldNeeded << 1 > player.gold)
				{
					if (GameConstants.currentMap == 46)
					{
						setTargetItem(1);
						handleCombat(-1, combineSettings(Player.firstCombatSetting, Player.secondCombatSetting, Player.thirdCombatSetting));
					}
					else
					{
						handleCommand(46, -1, -1, -1);
					}
					return;
				}

				if (GameConstants.currentMap != 22)
				{
					handleCommand(22, -2, -1, -1);
					return;
				}

				if (fromEquipment != 0)
				{
					Network.getInstance().unequip(item.def.kind);
					WaitLock.waitLong();
				}
				int startLevel = item.level;
				GameState.openPanel(6, 0, 0);
				WaitLock.waitLong();

				GameState.upgradeTarget = item;
				for (int attempt = 0; attempt < 2 && item.level == startLevel; attempt++)
				{
					GameState.upgradeMaterials = new Card[18];
					int materialCount = 0;
					int stonesUsed = 0;
					for (int slot = 0; slot < player.bag.length && stonesUsed < stonesNeeded; slot++)
					{
						Card stone;
						if ((stone = player.bag[slot]) != null && stone.def.kind == 26
								&& stone.def.grade <= 3)
						{
							player.bag[slot] = null;
							GameState.upgradeMaterials[materialCount++] = stone;
							stonesUsed += GameState.evenTypeStoneCost[stone.def.grade];
						}
					}
					do
					{
						GameUtil.sleepMillis(1000);
						Network.getInstance().upgrade(GameState.upgradeTarget, GameState.upgradeMaterials,
								false);
						WaitLock.waitLong();
					}
					while (GameState.upgradeMaterials[0] != null);
				}
				GameState.upgradeTarget = null;
				Network.getInstance().useItem(item.cost);
				if (item.level > startLevel)
				{
					WaitLock.waitForUpdate();
				}
			}
			break;
		}
		case 13:

		{
			if (player.modeOption.selected == 0)
			{
				if (GameConstants.currentMap == 4)
				{
					setTargetItem(-1);
					handleCombat(-1, combineSettings(Player.firstCombatSetting, Player.secondCombatSetting, Player.thirdCombatSetting));
				}
				else
				{
					handleCommand(4, -1, -1, -1);
				}
			}
			else
			{
				Player target;
				int requiredMap = (player.modeOption.selected == 1 ? 56
						: (player.modeOption.selected == 2 ? 0 : 73));
				if (GameConstants.currentMap != requiredMap)
				{

					if (GameConstants.currentMap != targetMap)
					{
						handleCommand(targetMap, -2, -1, -1);
					}
					else if (GameState.energyPoints < 10
							&& player.gold >= (10 - GameState.energyPoints) * 300)
					{

						GameState.openPanel(3, 0, 0);
						Network.getInstance().purchase(7, 1, 10 - GameState.energyPoints);
						WaitLock.waitShort();
					}
					else
					{
						GameState.openPanel(panelId, 0, 0);
						Network.getInstance().selectOption(panelId, 0);
						GameConstants.refreshView();
					}
				}
				else
				{
					if (player.hp < (player.maxHp / 2) && player.hp > 0)
					{
						player.usePotion(16);
					}
					if (player.mp < (player.maxMp / 2) && player.hp > 0)
					{
						player.usePotion(17);
					}
					if (GameState.players.size() > 0
							&& (target = (Player)GameState.players.elementAt(0)) != null)
					{
						Cooldown cooldown = Screen.activeAbility;
						if (MathUtil.abs(player.x - target.x) > cooldown.baseWidth
								|| MathUtil.abs(player.y - target.y) > cooldown.baseHeight)
						{
							if (player.modeOption.selected == 2)
							{
								if (Player.canReach(target))
								{
									Player.moveTo(
											target.x < GameConstants.mapWidth ? target.x
													: GameConstants.mapWidth - 50,
											target.y);
								}
								else
								{
									Player.moveTo(974, 240);
									GameUtil.sleepMillis(500);
									GameCanvas.instance.screen
											.onKeyReleased(-1);
									GameUtil.sleepMillis(250);
									GameCanvas.instance.screen
											.onKeyPressed(-1);
									GameUtil.sleepMillis(500);
									return;
								}
							}
							else
							{
								Player.moveTo(
										target.x < GameConstants.mapWidth ? target.x
												: GameConstants.mapWidth - 50,
										target.y);
							}
						}
						Screen.selectedSites.removeAllElements();
						Screen.nearbyPlayers.removeAllElements();
						Screen.nearbyPlayers.addElement(target);
						Network.getInstance().attack(Screen.selectedSites,
								Screen.nearbyPlayers, 1);
						if (System.currentTimeMillis() - cooldown.startTime >= cooldown.durationMs)
						{
							cooldown.startTime = System.currentTimeMillis();
							cooldown.flashing = true;
						}
					}
				}
			}
			break;
		}
		case 14:
		{
			if (player.level >= 15)
			{
				Card item = AutoBot.findBotById(tierOneItemIds[player.classOption.selected]);

				if (item != null)
				{
					AutoBot.showMessage(useMessage);
					Network.getInstance().useItem(item.cost);
					GameUtil.sleepMillis(1000);
				}
			}

			if (player.modeOption.selected == 0)
			{
				if (GameConstants.currentMap == 29)
				{
					setTargetItem(-1);
					handleCombat(-1, combineSettings(Player.firstCombatSetting, Player.secondCombatSetting, Player.thirdCombatSetting));
				}
				else
				{
					handleCommand(29, -1, -1, -1);
				}
			}
			else if (player.modeOption.selected == 1)
			{
				if (GameConstants.currentMap == 29)
				{
					if (AutoBot.countEmptySlots2() > 1)
					{
						if (GameUtil.hasUnitOfType(212))
						{
							setTargetItem(212);
							return;
						}
						else
						{
							switchZone(GameConstants.currentZone);
						}
					}
					else
					{
						AutoBot.showMessage(emptyMessage);
						AutoBot.currentScreen = null;
					}
				}
				handleCommand(29, currentTarget, -1, -1);
			}
			else if (player.modeOption.selected == 2)
			{
				if (GameConstants.currentMap == 40)
				{
					handleCombat(15, combineSettings(Player.firstCombatSetting, Player.secondCombatSetting, Player.thirdCombatSetting));
					setTargetItem(213);
				}
				else
				{
					handleCommand(40, -1, -1, -1);
				}

			}
			break;
		}

		case 15:
			if (player.modeOption.selected == 0)
			{
				if (GameConstants.currentMap == 63)
				{
					setTargetItem(-1);
					handleCombat(-1, combineSettings(Player.firstCombatSetting, Player.secondCombatSetting, Player.thirdCombatSetting));
				}
				else
					handleCommand(63, -1, -1, -1);
			}
			else
			{
				if (GameConstants.currentMap != targetMap)
				{
					handleCommand(targetMap, -2, -1, -1);
					return;
				}
				GameState.openPanel(panelId, 0, 0);
				WaitLock.waitForUpdate();
				Screen.waitForRespawn();
			}
			break;

		case 16:
		{
			if (player.level >= 20)
			{
				Card item = AutoBot.findBotById(tierTwoItemIds[player.classOption.selected]);

				if (item != null)
				{
					AutoBot.showMessage(useMessage);
					Network.getInstance().useItem(item.cost);
					GameUtil.sleepMillis(1000);
				}
			}

			if (player.modeOption.selected == 0)
			{
				if (GameConstants.currentMap == 63)
				{
					setTargetItem(-1);
					handleCombat(-1, combineSettings(Player.firstCombatSetting, Player.secondCombatSetting, Player.thirdCombatSetting));
				}
				else
				{
					handleCommand(63, -1, -1, -1);
				}
			}
			else if (player.modeOption.selected == 1)
			{
				if (GameConstants.currentMap == 63)
				{
					setTargetItem(-1);
					handleCombat(23, combineSettings(Player.firstCombatSetting, Player.secondCombatSetting, Player.thirdCombatSetting));
				}
				else
				{
					handleCommand(63, -1, -1, -1);
				}
			}
			else if (player.modeOption.selected == 2)
			{
				if (GameConstants.currentMap == 47)
				{
					setTargetItem(-1);
					handleCombat(24, combineSettings(Player.firstCombatSetting, Player.secondCombatSetting, Player.thirdCombatSetting));
				}
				else
				{
					handleCommand(47, -1, -1, -1);
				}
			}
			break;
		}
		}
	}

	private static int countBagItems()
	{
		Card[] bag = Player.getSelf().bag;
		int total = 0;
		for (int index = 0; index < bag.length; index++)
		{
			Card stone;
			if ((stone = bag[index]) != null && stone.def.kind == 26
					&& stone.def.grade <= 4)
			{
				total += GameState.evenTypeStoneCost[stone.def.grade];
			}
		}

		return total;
	}

	private static String warningMessage;
	private static String useMessage;
	private static String emptyMessage;
	private static String label;



	static
	{
		initStrings();
		tierOneItemIds = new int[]
			{	-1,
			41,
			50,
			59,
			68,
			77,
			86
		};

		tierTwoItemIds = new int[]
			{	-1,
			42,
			51,
			60,
			69,
			78,
			87
		};

	}

	private static int[] tierOneItemIds;
	private static int[] tierTwoItemIds;
	{
		super.resetState();
		savedState2 = 0;
	}
	private int savedState2;

	@Override
	public String toString()
	{
		return label;
	}

	private static String decodeString(byte[] data)
	{
		int length = data.length - 2;
		byte[] decoded = new byte[length];
		byte[] key = (new byte[]
			{	});
		for (int i = 0; i < length; i++)
			decoded[i] = (byte)(((data[i] & 0xFF) ^ (i * 13 & 0xFF) ^ (key[i * 7 + 3 & 15] & 0xFF)) - (key[i & 15] & 0xFF) & 0xFF);
		int hash = 0;
		for (int j = 0; j < length; j++)
			hash = hash * 31 + (decoded[j] & 0xFF) & 0xFFFF;
		if (hash != ((data[length] & 0xFF) << 8 | data[length + 1] & 0xFF))
			return "";
		try
		{
			return new String(decoded, 0, length, "UTF-8");
		}
		catch (Exception e)
		{
			return "";
		}
	}

	private static void initStrings()
	{
		warningMessage = decodeString((new byte[]
			{	}));
		useMessage = decodeString((new byte[]
			{	}));
		emptyMessage = decodeString((new byte[]
			{	}));
		label = decodeString((new byte[]
			{	}));
	}



}
