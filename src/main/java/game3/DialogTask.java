package game3;

public final class DialogTask extends Screen
{
	private ObjectDef dialog;
	private int dialogTarget;

	private static String label;

	static
	{
		initStrings();
	}

	@Override
	public final String toString()
	{
		return label;
	}

	@Override
	public void onSessionStart()
	{
		dialog = Player.getObjectDef(1);

		super.onSessionStart();
	}

	@Override
	public final void runTick()
	{
		if (dialog == null)
			if (GameConstants.isSafeMap(GameConstants.currentMap))
			{
				GameState.openPanel(25, 2, 0);
				GameUtil.waitLock(2000);
				dialog = Player.getObjectDef(1);
				if (dialog == null)
					return;
				dialogTarget = dialog.count;
				preferredTarget = dialog.value;
				if (GameConstants.currentMap == dialog.value
						&& GameConstants.currentZone % 5 == 0)
				{
					currentTarget = GameConstants.currentZone;
					return;
				}
				return;
			}
			else handleCommand(1, -2, -1, -1);
		if (preferredTarget >= 0)
		{
			if (isDead(Player.getSelf()))
			{
				if (Player.autoRevive)
					refreshTargets(true);
				return;
			}
			else
			{
				if (GameConstants.currentMap == preferredTarget
						&& GameConstants.currentZone == currentTarget)
				{
					if (dialog != null
							&& dialog.x >= dialog.y)
					{
						AutoBot.showMessage(exhaustedMessage);
						AutoBot.popScreen();
						return;
					}
					
					handleCombat(dialogTarget, 8);
					if (Player.getSelf().mp < (Player.getSelf().maxMp * Player.mpPercent)
							/ 100)
						Player.getSelf().usePotion(17);
					if (Player.getSelf().hp < (Player.getSelf().maxHp * Player.hpPercent)
							/ 100)
					{
						int nowSeconds = (int)(System.currentTimeMillis() / 1000);
						for (int index = 0; index < Player.getSelf().effects.size(); index++)
						{
							Effect effect;
							if ((effect = (Effect)Player.getSelf().effects.elementAt(index)).sheet.typeId == 21
									&& effect.seconds - (nowSeconds - effect.index) >= 2)
								return;
						}
						Player.getSelf().usePotion(16);
					}
				}
				else handleCommand(preferredTarget, currentTarget, lastX, lastY);
			}
		}
		else AutoBot.popScreen();
	}

	public final void restart()
	{
		resetState();
		dialog = Player.getObjectDef(1);
		if (dialog != null)
		{
			dialogTarget = dialog.count;
			preferredTarget = dialog.value;
			if (GameConstants.currentMap == dialog.value
					&& GameConstants.currentZone % 5 == 0)
			{
				currentTarget = GameConstants.currentZone;
				return;
			}
		}
		currentTarget = 5;
	}

	private static String exhaustedMessage;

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
		exhaustedMessage = decodeString((new byte[]
			{	}));
		label = decodeString((new byte[]
			{	}));
	}
}
