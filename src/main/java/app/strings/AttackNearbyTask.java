package app.strings;

public class AttackNearbyTask extends AutoPlayer2
{
	private boolean retreating = false;
	private static long lastScanTime = 0L;
	public static AutoPlayer2 returnScreen;

	public void configure()
	{
		super.resetAndSync();
		this.lastSelectedSlot = SettingsForm7.maxLength;
		this.currentTargetId = SettingsForm7.retryCount;
	}

	@Override
	protected void onTick()
	{
		long exp = Player.getLocal().expGain > 0L ? Player.getLocal().expGain : Player.getLocal().expTotal;
		long expPercent = 100L * exp / (long) GameWorld.thresholds[Player.getLocal().level];
		if(Player.getLocal().expGain > 0L && Math.abs(expPercent) <= 15L
				|| Player.getLocal().expGain <= 0L && Math.abs(expPercent) >= 0L)
		{
			if(Player.getLocal().rank > 10 || this.retreating)
			{
				this.retreating = Player.getLocal().rank > 6;
				if(AutoPlayer2.isPlayerDead(Player.getLocal()))
				{
					AutoPlayer2.refreshTargets(true);
				}
				else
				{
					if(GameState.screenId == SettingsForm7.retryCount
							&& GameState.subId == SettingsForm7.maxLength)
					{
						if(Player.getLocal().posX == SettingsForm7.timeLimit
								&& Player.getLocal().posY == SettingsForm7.rowCount)
						{
							AutoPlayer.sendPeriodicUpdate();
						}
						else
						{
						    PacketSender.getInstance().sendCharIndex(3);
							if(SettingsForm7.timeLimit != -1 && SettingsForm7.rowCount != -1)
							{
								Player.moveTo(SettingsForm7.timeLimit, SettingsForm7.rowCount);
							}
							else
							{
								SettingsForm7.timeLimit = Player.getLocal().posX;
								SettingsForm7.rowCount = Player.getLocal().posY;
							}
							GameUtil.sleepMs(500L);
						}
					}
					else
					{
						this.handleCommand(SettingsForm7.retryCount, SettingsForm7.maxLength, -1, -1);
					}
				}
			}
			else if(AutoPlayer2.isPlayerDead(Player.getLocal()))
			{
				AutoPlayer2.refreshTargets(true);
			}
			else if(GameState.screenId == SettingsForm7.retryCount
					&& GameState.subId == SettingsForm7.minLength)
			{
				if(Player.getLocal().posX == SettingsForm7.timeLimit
						&& Player.getLocal().posY == SettingsForm7.rowCount)
				{
					// Attack living players close by, at most once every 300 ms
					if (System.currentTimeMillis() - lastScanTime >= 300L)
					{
						SyncVector nearbyPlayer = new SyncVector();
						for (int i = 0; i < GameWorld.players.size(); i++)
						{
							Player player = (Player) GameWorld.players.elementAt(i);
							if (player.hp > 0 && Math.abs(Player.getLocal().posX - player.posX) <= 50 &&
									Math.abs(Player.getLocal().posY - player.posY) <= 50 && nearbyPlayer.size() <= activeSkill.ticks)
							{
								nearbyPlayer.addElement(player);
							}
						}
						if (nearbyPlayer.size() > 0)
						{
							PacketSender.getInstance().sendPlacement(new SyncVector(), nearbyPlayer, 2);
							lastScanTime = System.currentTimeMillis();
						}
					}

					GameUtil.sleepMs(100L);
				}
				else
				{
				    PacketSender.getInstance().sendCharIndex(3);
					if(SettingsForm7.timeLimit != -1 && SettingsForm7.rowCount != -1)
					{
						Player.moveTo(SettingsForm7.timeLimit, SettingsForm7.rowCount);
					}
					else
					{
						SettingsForm7.timeLimit = Player.getLocal().posX;
						SettingsForm7.rowCount = Player.getLocal().posY;
					}
					GameUtil.sleepMs(500L);
				}
			}
			else
			{
				this.handleCommand(SettingsForm7.retryCount, SettingsForm7.minLength, -1, -1);
			}
		}
		else
		{
		    PacketSender.getInstance().sendCharIndex(0);
			AutoPlayer.log(retreatMessage);
			if(returnScreen != null)
			{
				AutoPlayer.currentScreen2 = returnScreen;
				returnScreen = null;
			}
			else
			{
				AutoPlayer.popScreen();
			}
		}
	}

	// Decodes an obfuscated string; returns "" when the checksum does not match
	private static final String decodeText(byte data[])
	{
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

	private static String retreatMessage;
	private static String description;

	private static void initStrings() {
		retreatMessage = decodeText(new byte[] {});
		description = decodeText(new byte[] {});
	}

	@Override
	public String toString()
	{
		return description;
	}

	static
	{
		initStrings();
		lastScanTime = 0L;
	}
}
