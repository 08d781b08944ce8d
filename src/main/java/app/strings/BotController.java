package app.strings;

public class BotController extends ActionDispatchTask
{
	private int stepCount;

	public BotController()
	{
		super.reset();
		this.stepCount = 0;
	}

	@Override
	public boolean isFinalStage(Player player)
	{
		if(player.phase >= 17)
		{
			return true;
		}
		return false;
	}

	@Override
	public void executeStep(Player player, int targetScreen, byte stateId)
	{
		if(player.phase < 9)
		{
			super.executeStep(player, (byte) targetScreen, stateId);
			return;
		}
		switch(player.phase)
		{
		default:
			break;

		case 9: // '\t'
			if(player.choice.choiceIndex != 0)
			{
				if(GameState.screenId == 28)
				{
					selectOption(-1);
					applyMove(-1, buildCode(Player.codeA, Player.codeB, Player.codeC));
				}
				else
				{
					navigateTo(28, -1, -1, -1);
				}
			}
			else
			{
			    int currentStep = stepCount;
				AutoPlayer.log(dropMessage);
				AutoPlayer.currentScreen2 = null;
			}
			break;

		case 10: // '\n'
			if(player.mode.modeIndex == 0)
			{
				if(GameState.screenId == 28)
				{
					selectOption(-1);
					applyMove(5, buildCode(Player.codeA, Player.codeB, Player.codeC));
				}
				else
				{
					navigateTo(28, -1, -1, -1);
				}
			}
			else
			if(player.mode.modeIndex == 1)
			{
				if(GameState.screenId == 4)
				{
					selectOption(-1);
					applyMove(6, buildCode(Player.codeA, Player.codeB, Player.codeC));
				}
				else
				{
					navigateTo(4, -1, -1, -1);
				}
			}
			else
			if(player.mode.modeIndex == 2)
			{
				if(GameState.screenId == 46)
				{
					selectOption(-1);
					applyMove(7, buildCode(Player.codeA, Player.codeB, Player.codeC));
				}
				else
				{
					navigateTo(46, -1, -1, -1);
				}
			}
			break;

		case 11: // '\013'
			if(player.mode.modeIndex == 0)
			{
				if(GameState.screenId == 28)
				{
					selectOption(-1);
					applyMove(-1, buildCode(Player.codeA, Player.codeB, Player.codeC));
				}
				else
				{
					navigateTo(28, -1, -1, -1);
				}
			}
			else
			if(player.mode.modeIndex == 1)
			{
				for(int i = 0; i < GameWorld.players.size(); i++)
				{
				    Player target;
					if((target = (Player) GameWorld.players.elementAt(i)) == null)
					{
						continue;
					}
					PacketSender.getInstance().sendNote(target.id);
				}
			}
			break;

		case 12: // '\f'
			if(player.mode.modeIndex == 0)
			{
				if(GameState.screenId == 3)
				{
					selectOption(-1);
					applyMove(-1, buildCode(Player.codeA, Player.codeB, Player.codeC));
				}
				else
				{
					navigateTo(3, -1, -1, -1);
				}
			}
			else
			{
				int equipped = 0;
				int itemId = -1;
				Building item = null;
				if(player.mode.modeIndex == 1)
				{
					equipped = 1;
					int[] ints = {};
					itemId = ints[player.choice.choiceIndex];
					if((item = player.equipment[1]) == null)
					{
						equipped = 0;
						item = AutoPlayer.findPlayerById(itemId);
					}
				}
				else
				if(player.mode.modeIndex == 2)
				{
					equipped = 1;
					itemId = 174;
					if((item = player.equipment[9]) == null)
					{
						equipped = 0;
						item = AutoPlayer.findPlayerById(174);
					}
				}
				else
				if(player.mode.modeIndex == 3)
				{
					equipped = 1;
					itemId = player.flag == 1 ? 124 : 125;
					if((item = player.equipment[8]) == null)
					{
						equipped = 0;
						item = AutoPlayer.findPlayerById(itemId);
					}
				}
				if(item == null)
				{
					if(GameState.screenId == 4)
					{
						selectOption(itemId);
						applyMove(-1, buildCode(Player.codeA, Player.codeB, Player.codeC));
					}
					else
					{
						navigateTo(4, -1, -1, -1);
					}
				}
				else
				{
					byte halfItems = 0;
					int halfGold = 0;
					if(item.isOdd())
					{
						halfItems = (byte) (GameWorld.slotSizes[item.tier] / 2);
						halfGold = GameWorld.limitsA[item.tier];
					}
					else
					if(item.isSpecialType())
					{
						halfItems = (byte) (GameWorld.slotSizesB[item.tier] / 2);
						halfGold = GameWorld.limitsB[item.tier];
					}
					else
					if(item.isFirstStage())
					{
						halfItems = (byte) (GameWorld.slotSizesC[item.tier] / 2);
						halfGold = GameWorld.limitsC[item.tier];
					}
					if(halfItems << 1 > countBonusItems() || halfGold << 1 > player.gold)
					{
						if(GameState.screenId == 46)
						{
							selectOption(1);
							applyMove(-1, buildCode(Player.codeA, Player.codeB, Player.codeC));
						}
						else
						{
							navigateTo(46, -1, -1, -1);
						}
					}
					else
					if(GameState.screenId != 22)
					{
						navigateTo(22, -2, -1, -1);
					}
					else
					{
						if(equipped != 0)
						{
							PacketSender.getInstance().sendTag(item.b.code);
							WaitGate2.waitTwoSeconds();
						}
						int tier = item.tier;
						GameWorld.setState(6, 0, 0);
						WaitGate2.waitTwoSeconds();
						GameWorld.pendingItem = item;
						// Feed up to two rounds of materials while the tier has not changed yet
						for(int l = 0; l < 2 && item.tier == tier; l++)
						{
							GameWorld.pendingStack = new Building[18];
							int m = 0;
							int n = 0;
							for(int i1 = 0; i1 < player.inventory.length && n < halfItems; i1++)
							{
							    Building material;
								if((material = player.inventory[i1]) == null || material.b.code != 26 || material.b.level > 3)
								{
									continue;
								}
								player.inventory[i1] = null;
								GameWorld.pendingStack[m++] = material;
								n += GameWorld.slotSizes[material.b.level];
							}
							do
							{
								GameUtil.sleepMs(1000L);
								PacketSender.getInstance().sendGroupFlag(GameWorld.pendingItem,
										GameWorld.pendingStack, false);
								WaitGate2.waitTwoSeconds();
							}
							while(GameWorld.pendingStack[0] != null);
						}
						GameWorld.pendingItem = null;
						PacketSender.getInstance().sendUseSlot(item.costA);
						if(item.tier > tier)
						{
							WaitGate2.waitForUpdate();
						}
					}
				}
			}
			break;

		case 13: // '\r'
			if(player.mode.modeIndex == 0)
			{
				if(GameState.screenId == 4)
				{
					selectOption(-1);
					applyMove(-1, buildCode(Player.codeA, Player.codeB, Player.codeC));
				}
				else
				{
					navigateTo(4, -1, -1, -1);
				}
			}
			else
			{
				int huntScreen = player.mode.modeIndex == 1 ? 56 : player.mode.modeIndex == 2 ? 0 : 73;
				if(GameState.screenId != huntScreen)
				{
					if(GameState.screenId != targetScreen)
					{
						navigateTo(targetScreen, -2, -1, -1);
					}
					else
					{
						if(GameWorld.upgradeLevel < 10 && player.gold >= 300 * (10 - GameWorld.upgradeLevel))
						{
							GameWorld.setState(3, 0, 0);
							PacketSender.getInstance().sendBuyOption(7, 1, 10 - GameWorld.upgradeLevel);
							WaitGate2.waitDefault();
						}
						else
						{
							GameWorld.setState(stateId, 0, 0);
							PacketSender.getInstance().sendPairInt(stateId, 0);
							GameState.advance();
						}
					}
				}
				else
				{
					if(player.hp < player.maxHp / 2 && player.hp > 0)
					{
						player.activate(16);
					}
					if(player.mp < player.maxMp / 2 && player.hp > 0)
					{
						player.activate(17);
					}
					if(GameWorld.players.size() > 0)
					{
					    Player target;
						if((target = (Player) GameWorld.players.elementAt(0)) != null)
						{
						    Cooldown skill = AutoPlayer2.activeSkill;
							if(MathUtil.absValue(player.posX - target.posX) > skill.baseMax
									|| MathUtil.absValue(player.posY - target.posY) > skill.baseCount)
							{
								if(player.mode.modeIndex == 2)
								{
									if(!Player.isBusy(target))
									{
										Player.moveTo(974, 240);
										GameUtil.sleepMs(500L);
										GameCanvas.instance.screen.onKeyReleased(-1);
										GameUtil.sleepMs(250L);
										GameCanvas.instance.screen.onKeyPressed(-1);
										GameUtil.sleepMs(500L);
										break;
									}
									Player.moveTo(target.posX < GameState.viewWidth ? target.posX
											: GameState.viewWidth - 50, target.posY);
								}
								else
								{
									Player.moveTo(target.posX < GameState.viewWidth ? target.posX
											: GameState.viewWidth - 50, target.posY);
								}
							}
							AutoPlayer2.nearbyTiles.removeAllElements();
							AutoPlayer2.nearbyPlayers.removeAllElements();
							AutoPlayer2.nearbyPlayers.addElement(target);
							PacketSender.getInstance().sendPlacement(AutoPlayer2.nearbyTiles,
									AutoPlayer2.nearbyPlayers, 1);
							if(System.currentTimeMillis() - skill.startTime >= skill.cooldownMs)
							{
								skill.startTime = System.currentTimeMillis();
								skill.cooling = true;
							}
						}
					}
				}
			}
			break;

		case 14: // '\016'
			if(player.level >= 15)
			{
				Building bonusItem;
				if((bonusItem = AutoPlayer.findPlayerById(itemIds[player.choice.choiceIndex])) != null)
				{
					AutoPlayer.log(useItemMessage);
					PacketSender.getInstance().sendUseSlot(bonusItem.costA);
					GameUtil.sleepMs(1000L);
				}
			}
			if(player.mode.modeIndex == 0)
			{
				if(GameState.screenId == 29)
				{
					selectOption(-1);
					applyMove(-1, buildCode(Player.codeA, Player.codeB, Player.codeC));
				}
				else
				{
					navigateTo(29, -1, -1, -1);
				}
			}
			else
			if(player.mode.modeIndex == 1)
			{
				if(GameState.screenId == 29)
				{
					if(AutoPlayer.countEmptySlots2() > 1)
					{
						if(GameUtil.hasEntityOfType(212))
						{
							selectOption(212);
							break;
						}
						chooseOption(GameState.subId);
					}
					else
					{
						AutoPlayer.log(noPotionMessage);
						AutoPlayer.currentScreen2 = null;
					}
				}
				navigateTo(29, targetSub, -1, -1);
			}
			else
			if(player.mode.modeIndex == 2)
			{
				if(GameState.screenId == 40)
				{
					applyMove(15, buildCode(Player.codeA, Player.codeB, Player.codeC));
					selectOption(213);
					return;
				}
				else
				{
					navigateTo(40, -1, -1, -1);
				}
			}
			break;

		case 15: // '\017'
			if(player.mode.modeIndex == 0)
			{
				if(GameState.screenId == 63)
				{
					selectOption(-1);
					applyMove(-1, buildCode(Player.codeA, Player.codeB, Player.codeC));
				}
				else
				{
					navigateTo(63, -1, -1, -1);
				}
			}
			else
			{
				if(GameState.screenId != targetScreen)
				{
					navigateTo(targetScreen, -2, -1, -1);
				}
				else
				{
					GameWorld.setState(stateId, 0, 0);
					WaitGate2.waitForUpdate();
					AutoPlayer2.moveToSafeSpot();
				}
			}
			break;

		case 16: // '\020'
			if(player.level >= 20)
			{
				Building bonusItem;
				if((bonusItem = AutoPlayer.findPlayerById(altItemIds[player.choice.choiceIndex])) != null)
				{
					AutoPlayer.log(useItemMessage);
					PacketSender.getInstance().sendUseSlot(bonusItem.costA);
					GameUtil.sleepMs(1000L);
				}
			}
			if(player.mode.modeIndex == 0)
			{
				if(GameState.screenId == 63)
				{
					selectOption(-1);
					applyMove(-1, buildCode(Player.codeA, Player.codeB, Player.codeC));
				}
				else
				{
					navigateTo(63, -1, -1, -1);
				}
			}
			else
			if(player.mode.modeIndex == 1)
			{
				if(GameState.screenId == 63)
				{
					selectOption(-1);
					applyMove(23, buildCode(Player.codeA, Player.codeB, Player.codeC));
				}
				else
				{
					navigateTo(63, -1, -1, -1);
				}
			}
			else
			if(player.mode.modeIndex == 2)
			{
				if(GameState.screenId == 47)
				{
					selectOption(-1);
					applyMove(24, buildCode(Player.codeA, Player.codeB, Player.codeC));
				}
				else
				{
					navigateTo(47, -1, -1, -1);
				}
			}
			break;
		}
	}

	private static int countBonusItems()
	{
		Building[] inventory = Player.getLocal().inventory;
		int i = 0;
		for(int j = 0; j < inventory.length; j++)
		{
		    Building item;
			if((item = inventory[j]) != null && item.b.code == 26 && item.b.level <= 4)
			{
				i += GameWorld.slotSizes[item.b.level];
			}
		}
		return i;
	}

	// Decodes an obfuscated string; returns "" when the checksum does not match
	private static final String decodeText(byte data[]) {
		int len = data.length - 2;
		byte buf[] = new byte[len];
		byte key[] = {};
		for (int i = 0; i < len; i++)
			buf[i] = (byte) ((data[i] & 0xff ^ i * 13 & 0xff ^ key[i * 7 + 3 & 0xf] & 0xff) - (key[i & 0xf] & 0xff) & 0xff);

		int sum = 0;
		for (int j = 0; j < len; j++)
			sum = sum * 31 + (buf[j] & 0xff) & 0xffff;

		int check = ((data[len] & 0xff) << 8) | (data[len + 1] & 0xff);
		if (sum != check)
			return "";
		try {
			return new String(buf, 0, len, "UTF-8");
		} catch (Exception ex) {
			return "";
		}
	}

	private static String useItemMessage;
	private static String noPotionMessage;
	private static String description;
	private static int[] itemIds;
	private static int[] altItemIds;

	private static void initStrings() {
		dropMessage = decodeText(new byte[] {});
		useItemMessage = decodeText(new byte[] {});
		noPotionMessage = decodeText(new byte[] {});
		description = decodeText(new byte[] {});
	}

	private static String dropMessage;

	@Override
	public String toString() {
		return description;
	}

	static {
		initStrings();
		itemIds = new int[] {
				-1, ')', '2', ';', 'D', 'M', 'V'
		};
		altItemIds = new int[] {
				-1, '*', '3', '<', 'E', 'N', 'W'
		};
	}
}
