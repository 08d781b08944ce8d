package app.game;

public class ActionHandler extends ActionTask2
{
	private int stage;
	private static String promptA;
	private static String promptC;
	private static String promptB;
	private static String description;
	// Item ids looked up per class once the player reaches level 15 / 20
	private static int[] level15ItemIds;
	private static int[] level20ItemIds;

	static 
	{
		initStrings();
		level15ItemIds = new int[] { -1, 41, 50, 59, 68, 77, 86 };
		level20ItemIds = new int[] { -1, 42, 51, 60, 69, 78, 87 };
	}

	public ActionHandler()
	{
		super.init();
		stage = 0;
	}

	@Override
	public boolean isDone(Player player)
	{
		return (player.state >= 17);
	}

	// Decodes an obfuscated UTF-8 string; returns "" when the trailing checksum does not match
	private static String decodeText6(byte[] data)
	{
		byte[] key = {};
		int i = data.length - 2;
		byte[] decoded = new byte[i];
		for (int j = 0; j < i; j++)
		{
			decoded[j] = (byte) (((data[j] & 0xFF) ^ (j * 13 & 0xFF) ^ (key[(j * 7 + 3 & 0xF)] & 0xFF)) - (key[(j & 0xF)] & 0xFF) & 0xFF);
		}
		int j  = 0;
		for (int k = 0; k < i; k++)
			j = (j * 31 + (decoded[k] & 0xFF) & 0xFFFF);
		int k = ((data[i] & 0xFF) << 8 | data[i + 1] & 0xFF);
		if (j != k)
			return "";
		String str;
		try
		{
			str = new String(decoded, 0, i, "UTF-8");
		} catch (Exception e)
		{
			return "";
		}
		return str;
	}

	private static void initStrings()
	{
		promptA = decodeText6(new byte[] {});
		promptC = decodeText6(new byte[] {});
		promptB = decodeText6(new byte[] {});
		description = decodeText6(new byte[] {});
	}

	@Override
	protected void runStep(Player player, int targetScreen, byte code)
	{
		if (player.state < 9)
		{
			super.runStep(player, (byte) targetScreen, code);
			return;
		}
		switch (player.state)
		{
			case 9:
				if (player.playerState.code != 0)
				{
					if (Board.screen == 28)
					{
						setSelection(-1);
						setNextState(-1, computeFlags(Player.defaultFlagA, Player.defaultFlagB, Player.defaultFlagC));
					} else
					{
						openScreen(28, -1, -1, -1);
					}
				} else
				{
					int currentStage = stage;
					GameLoop.log(promptA);
					GameLoop.currentScreen = null;
				}
				break;

			case 10:
				if (player.mapScreen.code == 0)
				{
					if (Board.screen == 28)
					{
						setSelection(-1);
						setNextState(5, computeFlags(Player.defaultFlagA, Player.defaultFlagB, Player.defaultFlagC));
						return;
					}
					openScreen(28, -1, -1, -1);
					return;
				} else
				{
					if (player.mapScreen.code == 1)
					{
						if (Board.screen == 4)
						{
							setSelection(-1);
							setNextState(6, computeFlags(Player.defaultFlagA, Player.defaultFlagB, Player.defaultFlagC));
							return;
						}
						openScreen(4, -1, -1, -1);
					} else if (player.mapScreen.code == 2)
					{
						if (Board.screen == 46)
						{
							setSelection(-1);
							setNextState(7, computeFlags(Player.defaultFlagA, Player.defaultFlagB, Player.defaultFlagC));
							return;
						}
						openScreen(46, -1, -1, -1);
						return;
					}
					break;
				}

			case 11:
				if (player.mapScreen.code == 0)
				{
					if (Board.screen == 28)
					{
						setSelection(-1);
						setNextState(-1, computeFlags(Player.defaultFlagA, Player.defaultFlagB, Player.defaultFlagC));
						return;
					}
					openScreen(28, -1, -1, -1);
					return;
				} else
				{
					if (player.mapScreen.code == 1)
					{
						for (int i = 0; i < Display2.playerList.size(); i++)
						{
							Player tmp = (Player) Display2.playerList.elementAt(i);
							if (tmp != null)
							{
								PacketSender.instance().sendStringM(tmp.name);
							}
						}
					}
					break;
				}

			case 12:
				if (player.mapScreen.code == 0)
				{
					if (Board.screen == 3)
					{
						setSelection(-1);
						setNextState(-1, computeFlags(Player.defaultFlagA, Player.defaultFlagB, Player.defaultFlagC));
						return;
					}
					openScreen(3, -1, -1, -1);
					return;
				} else
				{
					boolean fromEquipment = false;
					int itemID = -1;
					Item itemRef = null;
					if (player.mapScreen.code == 1)
					{
						fromEquipment = true;
						itemID = (new int[] {})[player.playerState.code];
						itemRef = player.equipped[1];
						if (itemRef == null)
						{
							fromEquipment = false;
							itemRef = GameLoop.findPlayerById(itemID);
						}
					} else if (player.mapScreen.code == 2)
					{
						fromEquipment = true;
						itemID = 174;
						itemRef = player.equipped[9];
						if (itemRef == null)
						{
							fromEquipment = false;
							itemRef = GameLoop.findPlayerById(itemID);
						}
					} else if (player.mapScreen.code == 3)
					{
						fromEquipment = true;
						itemID = (player.variant == 1) ? 124 : 125;
						itemRef = player.equipped[8];
						if (itemRef == null)
						{
							fromEquipment = false;
							itemRef = GameLoop.findPlayerById(itemID);
						}
					}
					if (itemRef == null)
					{
						if (Board.screen == 4)
						{
							setSelection(itemID);
							setNextState(-1, computeFlags(Player.defaultFlagA, Player.defaultFlagB, Player.defaultFlagC));
							return;
						}
						openScreen(4, -1, -1, -1);
					} else
					{
						byte halfWeight = 0;
						int halfCount = 0;
						if (itemRef.isEvenType())
						{
							halfWeight = (byte) (Display2.weightA[itemRef.stage] / 2);
							halfCount = Display2.countA[itemRef.stage];
						} else if (itemRef.isAdvanced())
						{
							halfWeight = (byte) (Display2.weightB[itemRef.stage] / 2);
							halfCount = Display2.countB[itemRef.stage];
						} else if (itemRef.isBasic())
						{
							halfWeight = (byte) (Display2.weightC[itemRef.stage] / 2);
							halfCount = Display2.countC[itemRef.stage];
						}
						if (halfWeight << 1 > sumWeightInventory() || halfCount << 1 > player.gold)
						{
							if (Board.screen == 46)
							{
								setSelection(1);
								setNextState(-1, computeFlags(Player.defaultFlagA, Player.defaultFlagB, Player.defaultFlagC));
								return;
							}
							openScreen(46, -1, -1, -1);
							return;
						}
						if (Board.screen != 22)
						{
							openScreen(22, -2, -1, -1);
							return;
						}
						if (fromEquipment)
						{
							PacketSender.instance().sendByteE(itemRef.type.id);
							ThreadGate.waitTimedOut();
						}
						int itemStage = itemRef.stage;
						Display2.openPanel(6, 0, 0);
						ThreadGate.waitTimedOut();
						Display2.pendingItem = itemRef;
						for (int attempt = 0; attempt < 2 && itemRef.stage == itemStage; attempt++)
						{
							Display2.pendingBatch = new Item[18];
							int slot = 0;
							int accumW = 0;
							for (int j = 0; j < player.bag.length && accumW < halfWeight; j++)
							{
								Item tmpItem = player.bag[j];
								if (tmpItem != null && tmpItem.type.id == 26 && tmpItem.type.tier <= 3)
								{
									player.bag[j] = null;
									Display2.pendingBatch[slot++] = tmpItem;
									accumW += Display2.weightA[tmpItem.type.tier];
								}
							}
							do
							{
								GameHelper.sleepQuietly(1000L);
								PacketSender.instance().sendItemArray(Display2.pendingItem, Display2.pendingBatch, false);
								ThreadGate.waitTimedOut();
							} while (Display2.pendingBatch[0] != null);
						}
						Display2.pendingItem = null;
						PacketSender.instance().sendByteP(itemRef.weight);
						if (itemRef.stage > itemStage)
							ThreadGate.waitFlagC();
					}
					break;
				}

			case 13:
				if (player.mapScreen.code == 0)
				{
					if (Board.screen == 4)
					{
						setSelection(-1);
						setNextState(-1, computeFlags(Player.defaultFlagA, Player.defaultFlagB, Player.defaultFlagC));
						return;
					}
					openScreen(4, -1, -1, -1);
					return;
				} else
				{
					int i = (player.mapScreen.code == 1) ? 56 : (player.mapScreen.code == 2) ? 0 : 73;
					if (Board.screen != i)
					{
						if (Board.screen != targetScreen)
						{
							openScreen(targetScreen, -2, -1, -1);
						} else if (Display2.upgradeLevel < 10 && player.gold >= 300 * (10 - Display2.upgradeLevel))
						{
							Display2.openPanel(3, 0, 0);
							PacketSender.instance().sendByteShortOpt(7, 1, 10 - Display2.upgradeLevel);
							ThreadGate.waitTwoSeconds();
						} else
						{
							Display2.openPanel(code, 0, 0);
							PacketSender.instance().sendIntPair(code, 0);
							Board.resetScreen();
						}
						return;
					}
					if (player.hp < player.maxHp / 2 && player.hp > 0)
					{
						player.useItem(16);
					}
					if (player.mp < player.maxMp / 2 && player.hp > 0)
					{
						player.useItem(17);
					}
					if (Display2.playerList.size() > 0)
					{
						Player leader = (Player) Display2.playerList.elementAt(0);
						if (leader != null)
						{
							Effect2 eff = CombatBot.currentTarget;
							if (MathUtil.absValue(player.x - leader.x) > eff.sourceY || MathUtil.absValue(player.y - leader.y) > eff.baseHeight)
							{
								if (player.mapScreen.code == 2)
								{
									if (!Player.canReach(leader))
									{
										Player.moveTo(974, 240);
										GameHelper.sleepQuietly(500L);
										GameCanvas2.instance.screen.onKeyReleased(-1);
										GameHelper.sleepQuietly(250L);
										GameCanvas2.instance.screen.onKeyPressed(-1);
										GameHelper.sleepQuietly(500L);
										return;
									}
									Player.moveTo((leader.x < Board.maxX) ? leader.x : (Board.maxX - 50), leader.y);
								} else
								{
									Player.moveTo((leader.x < Board.maxX) ? leader.x : (Board.maxX - 50), leader.y);
								}
							}
							CombatBot.selectedTargets.removeAllElements();
							CombatBot.secondaryTargets.removeAllElements();
							CombatBot.secondaryTargets.addElement(leader);
							PacketSender.instance().sendItemLists(CombatBot.selectedTargets, CombatBot.secondaryTargets, 1);
							if (System.currentTimeMillis() - eff.startTime >= eff.duration)
							{
								eff.startTime = System.currentTimeMillis();
								eff.blinking = true;
							}
							break;
						}
					}
					break;
				}

			case 14:
				if (player.level >= 15)
				{
					Item bonusItem = GameLoop.findPlayerById(level15ItemIds[player.playerState.code]);
					if (bonusItem != null)
					{
						GameLoop.log(promptC);
						PacketSender.instance().sendByteP(bonusItem.weight);
						GameHelper.sleepQuietly(1000L);
					}
				}
				if (player.mapScreen.code == 0)
				{
					if (Board.screen == 29)
					{
						setSelection(-1);
						setNextState(-1, computeFlags(Player.defaultFlagA, Player.defaultFlagB, Player.defaultFlagC));
						return;
					}
					openScreen(29, -1, -1, -1);
					return;
				} else
				{
					if (player.mapScreen.code == 1)
					{
						if (Board.screen == 29)
						{
							if (GameLoop.countEmptySlots2() > 1)
							{
								if (GameHelper.hasUnitWithId(212))
								{
									setSelection(212);
									return;
								} else
								{
									goToSub(Board.subState);
								}
							} else
							{
								GameLoop.log(promptB);
								GameLoop.currentScreen = null;
							}
						}
						openScreen(29, pendingCode, -1, -1);
					} else if (player.mapScreen.code == 2)
					{
						if (Board.screen == 40)
						{
							setNextState(15, computeFlags(Player.defaultFlagA, Player.defaultFlagB, Player.defaultFlagC));
							setSelection(213);
							return;
						}
						openScreen(40, -1, -1, -1);
					}
					break;
				}

			case 15:
				if (player.mapScreen.code == 0)
				{
					if (Board.screen == 63)
					{
						setSelection(-1);
						setNextState(-1, computeFlags(Player.defaultFlagA, Player.defaultFlagB, Player.defaultFlagC));
						return;
					}
					openScreen(63, -1, -1, -1);
					return;
				}
				if (Board.screen != targetScreen)
				{
					openScreen(targetScreen, -2, -1, -1);
				} else
				{
					Display2.openPanel(code, 0, 0);
					ThreadGate.waitFlagC();
					CombatBot.waitForMove();
				}
				break;

			case 16:
				if (player.level >= 20)
				{
					Item bonusItem = GameLoop.findPlayerById(level20ItemIds[player.playerState.code]);
					if (bonusItem != null)
					{
						GameLoop.log(promptC);
						PacketSender.instance().sendByteP(bonusItem.weight);
						GameHelper.sleepQuietly(1000L);
					}
				}
				if (player.mapScreen.code == 0)
				{
					if (Board.screen == 63)
					{
						setSelection(-1);
						setNextState(-1, computeFlags(Player.defaultFlagA, Player.defaultFlagB, Player.defaultFlagC));
						return;
					}
					openScreen(63, -1, -1, -1);
				} else
				{
					if (player.mapScreen.code == 1)
					{
						if (Board.screen == 63)
						{
							setSelection(-1);
							setNextState(23, computeFlags(Player.defaultFlagA, Player.defaultFlagB, Player.defaultFlagC));
							return;
						}
						openScreen(63, -1, -1, -1);
						return;
					}
					if (player.mapScreen.code == 2)
					{
						if (Board.screen == 47)
						{
							setSelection(-1);
							setNextState(24, computeFlags(Player.defaultFlagA, Player.defaultFlagB, Player.defaultFlagC));
							return;
						}
						openScreen(47, -1, -1, -1);
					}
					break;
				}
		}
	}

	private static int sumWeightInventory()
	{
		int sum = 0;
		Item[] bag = Player.getLocalPlayer().bag;
		for (int j = 0; j < bag.length; j++)
		{
			Item item = bag[j];
			if (item != null && item.type.id == 26 && item.type.tier <= 4)
				sum += Display2.weightA[item.type.tier];
		}
		return sum;
	}

	@Override
	public String toString()
	{
		return description;
	}
}
