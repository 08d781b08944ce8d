package game3;

public class CollectLoot extends Screen
{
	private boolean retreating = false;

	private static String collectMessage;
	private static long lastShotTime;
	public static Screen target;

	static
	{
		initStrings();
		lastShotTime = 0;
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

	private static String label;

	@Override
	public String toString()
	{
		return label;
	}

	public void resetPosition()
	{
		super.resetState();
		currentTarget = SettingsForm7.endValue;
		preferredTarget = SettingsForm7.stepValue;
	}

	@Override
	protected void runTick()
	{
		long expPercent = ((Player.getSelf().exp > 0 ? Player.getSelf().exp : Player.getSelf().pendingExp) * 100)
				/ GameState.levelExp[Player.getSelf().level];
		if ((Player.getSelf().exp > 0 && Math.abs(expPercent) <= 15)
				|| (Player.getSelf().exp <= 0 && Math.abs(expPercent) >= 0))
		{
			if (Player.getSelf().fatigue <= 10 && !retreating)
			{
				if (isDead(Player.getSelf()))
				{
					refreshTargets(true);
					return;
				}
				if (GameConstants.currentMap == SettingsForm7.stepValue
						&& GameConstants.currentZone == SettingsForm7.startValue)
				{
					if (Player.getSelf().x != SettingsForm7.limitValue
							|| Player.getSelf().y != SettingsForm7.delayValue)
					{
						Network.getInstance().setMode(3);
						if (SettingsForm7.limitValue != -1
								&& SettingsForm7.delayValue != -1)
							Player.moveTo(SettingsForm7.limitValue,
									SettingsForm7.delayValue);
						else
						{
							SettingsForm7.limitValue = Player.getSelf().x;
							SettingsForm7.delayValue = Player.getSelf().y;
						}
						GameUtil.sleepMillis(500);
					}
					else
					{
						if (System.currentTimeMillis() - lastShotTime >= 300)
						{
							SyncVector storedSites = new SyncVector();
							Player other;
							for (int index = 0; index < GameState.players.size(); index++)
							{
								if ((other = (Player)GameState.players.elementAt(index)).hp <= 0)
									continue;
								if (Math.abs(Player.getSelf().x
										- other.x) <= 50
										&& Math.abs(Player.getSelf().y
												- other.y) <= 50 && storedSites.size() <= activeAbility.slot)
								{
									storedSites.addElement(other);
								}
							}
							if (storedSites.size() > 0)
							{
								Network.getInstance().attack(new SyncVector(),
										storedSites, 2);
								lastShotTime = System.currentTimeMillis();
							}
						}
						GameUtil.sleepMillis(100);
					}
				}
				else
				{
					handleCommand(SettingsForm7.stepValue, SettingsForm7.startValue, -1, -1);
				}
			}
			else
			{
				retreating = (Player.getSelf().fatigue > 6);

				if (isDead(Player.getSelf()))
				{
					refreshTargets(true);
					return;
				}
				if (GameConstants.currentMap == SettingsForm7.stepValue
						&& GameConstants.currentZone == SettingsForm7.endValue)
				{
					if (Player.getSelf().x != SettingsForm7.limitValue
							|| Player.getSelf().y != SettingsForm7.delayValue)
					{
						Network.getInstance().setMode(3);
						if (SettingsForm7.limitValue != -1
								&& SettingsForm7.delayValue != -1)
							Player.moveTo(SettingsForm7.limitValue,
									SettingsForm7.delayValue);
						else
						{
							SettingsForm7.limitValue = Player.getSelf().x;
							SettingsForm7.delayValue = Player.getSelf().y;
						}
						GameUtil.sleepMillis(500);
					}
					else
					{
						AutoBot.refreshPeriodically();
					}
				}
				else
				{
					handleCommand(SettingsForm7.stepValue, SettingsForm7.endValue, -1, -1);
				}
			}
		}
		else
		{
			Network.getInstance().setMode(0);
			AutoBot.showMessage(collectMessage);
			if (target != null)
			{
				AutoBot.currentScreen = target;
				target = null;
			}
			else AutoBot.popScreen();
		}
	}

	private static void initStrings()
	{
		collectMessage = decodeString((new byte[]
			{	}));
		label = decodeString((new byte[]
			{	}));
	}
}
