package app.game;

public final class CollectTask extends CombatBot
{
	private static String label;
	private ItemInfo target;
	private int targetLevel;
	private static String promptE;

	static 
	{
		initStrings();
	}

	// Decodes an obfuscated UTF-8 string; returns "" when the trailing checksum does not match
	private static String decodeText9(byte[] data)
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
	public final String toString()
	{
		return label;
	}

	@Override
	public void onTick()
	{
		target = Player.findInfo(1);
		super.onTick();
	}

	public final void resetTarget()
	{
		super.prepareSpells();
		target = Player.findInfo(1);
		if (target != null)
		{
			targetLevel = target.itemWidth;
			stance = target.itemHeight;
			if (Board.screen == target.itemHeight && Board.subState % 5 == 0)
			{
				chosenSpell = Board.subState;
				return;
			}
		}
		chosenSpell = 5;
	}

	@Override
	public final void doAction()
	{
		if (target == null)
			if (!Board.isScreenOpen(Board.screen))
			{
				onCommand(1, -2, -1, -1);
			} else
			{
				Display2.openPanel(25, 2, 0);
				GameHelper.waitQuietly(2000L);
				target = Player.findInfo(1);
				if (target == null)
					return;
				targetLevel = target.itemWidth;
				stance = target.itemHeight;
				if (Board.screen == target.itemHeight && (Board.subState % 5 == 0))
					chosenSpell = Board.subState;
				return;
			}
		if (stance < 0)
		{
			GameLoop.popScreen();
		} else if (isDead(Player.getLocalPlayer()))
		{
			if (Player.active)
				resetCombat(true);
		} else if (Board.screen != stance || Board.subState != chosenSpell)
		{
			onCommand(stance, chosenSpell, lastPosX, lastPosY);
		} else if (target != null && target.originX >= target.originY)
		{
			GameLoop.log(promptE);
			GameLoop.popScreen();
		} else
		{
			runCombatLoop(targetLevel, 8);
			if (Player.getLocalPlayer().mp < Player.getLocalPlayer().maxMp * Player.mpPercent / 100)
				Player.getLocalPlayer().useItem(17);
			if (Player.getLocalPlayer().hp < Player.getLocalPlayer().maxHp * Player.hpPercent / 100)
			{
				int now = (int) (System.currentTimeMillis() / 1000L);
				for (int j = 0; j < Player.getLocalPlayer().effects.size(); j++)
				{
					Effect eff = (Effect) Player.getLocalPlayer().effects.elementAt(j);
					if (eff.data.kind == 21)
						if (eff.seconds - (now - eff.delay) >= 2)
							return;
				}
				Player.getLocalPlayer().useItem(16);
			}
		}
	}

	private static void initStrings()
	{
		promptE = decodeText9(new byte[] {});
		label = decodeText9(new byte[] {});
	}
}
