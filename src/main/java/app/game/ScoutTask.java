package app.game;

public class ScoutTask extends CombatBot
{
	private static String promptD;
	private static String label;
	private static long lastAttackTime2 = 0L;
	private boolean retreating = false;
	public static CombatBot pendingTask = null;

	static 
	{
		initStrings();
		lastAttackTime2 = 0L;
	}

	// Decodes an obfuscated UTF-8 string; returns "" when the trailing checksum does not match
	private static String decodeText8(byte[] data)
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

	@Override
	public String toString()
	{
		return label;
	}

	public void setHomePosition()
	{
		super.prepareSpells();
		chosenSpell = SettingsForm7.valueB;
		stance = SettingsForm7.valueC;
	}

	@Override
	protected void doAction()
	{
		long xp = Player.getLocalPlayer().xpGain > 0L ? Player.getLocalPlayer().xpGain : Player.getLocalPlayer().xpRate;
		long pct = xp * 100L / Display2.levelScale[Player.getLocalPlayer().level];
		if (!((Player.getLocalPlayer().xpGain > 0L && Math.abs(pct) <= 15L) || (Player.getLocalPlayer().xpGain <= 0L && Math.abs(pct) >= 0L)))
		{
			PacketSender.instance().sendByteF(0);
			GameLoop.log(promptD);
			if(pendingTask != null)
			{
				GameLoop.currentScreen = pendingTask;
				pendingTask = null;
			}
			else
			{
				GameLoop.popScreen();
			}
			return;
		}
		if (Player.getLocalPlayer().attempts > 10 || retreating)
		{
			retreating = Player.getLocalPlayer().attempts > 6;
			if (isDead(Player.getLocalPlayer()))
			{
				resetCombat(true);
			} else if (Board.screen == SettingsForm7.valueC && Board.subState == SettingsForm7.valueB)
			{
				if (Player.getLocalPlayer().x == SettingsForm7.valueD && Player.getLocalPlayer().y == SettingsForm7.valueE)
				{
					GameLoop.requestPeriodicSync();
				} else
				{
					PacketSender.instance().sendByteF(3);
					if (SettingsForm7.valueD != -1 && SettingsForm7.valueE != -1)
					{
						Player.moveTo(SettingsForm7.valueD, SettingsForm7.valueE);
					} else
					{
						SettingsForm7.valueD = Player.getLocalPlayer().x;
						SettingsForm7.valueE = Player.getLocalPlayer().y;
					}
					GameHelper.sleepQuietly(500L);
				}
			} else
			{
				onCommand(SettingsForm7.valueC, SettingsForm7.valueB, -1, -1);
			}
			return;
		}
		if (isDead(Player.getLocalPlayer()))
		{
			resetCombat(true);
		} else if (Board.screen == SettingsForm7.valueC && Board.subState == SettingsForm7.valueA)
		{
			if (Player.getLocalPlayer().x == SettingsForm7.valueD && Player.getLocalPlayer().y == SettingsForm7.valueE)
			{
				if (System.currentTimeMillis() - lastAttackTime2 >= 300L)
				{
					SyncVector w = new SyncVector();
					for (int i = 0; i < Display2.playerList.size(); ++i)
					{
						Player other = (Player) Display2.playerList.elementAt(i);
						if (other.hp > 0 && Math.abs(Player.getLocalPlayer().x - other.x) <= 50 && Math.abs(Player.getLocalPlayer().y - other.y) <= 50 && w.size() <= currentTarget.sourceX)
						{
							w.addElement(other);
						}
					}
					if (w.size() > 0)
					{
						PacketSender.instance().sendItemLists(new SyncVector(), w, 2);
						lastAttackTime2 = System.currentTimeMillis();
					}
				}
				GameHelper.sleepQuietly(100L);
			} else
			{
				PacketSender.instance().sendByteF(3);
				if (SettingsForm7.valueD != -1 && SettingsForm7.valueE != -1)
				{
					Player.moveTo(SettingsForm7.valueD, SettingsForm7.valueE);
				} else
				{
					SettingsForm7.valueD = Player.getLocalPlayer().x;
					SettingsForm7.valueE = Player.getLocalPlayer().y;
				}
				GameHelper.sleepQuietly(500L);
			}
		} else
		{
			onCommand(SettingsForm7.valueC, SettingsForm7.valueA, -1, -1);
		}
	}

	private static void initStrings()
	{
		promptD = decodeText8(new byte[] {});
		label = decodeText8(new byte[] {});
	}
}
