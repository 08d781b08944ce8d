package app.game;

public class FightTask extends CombatBot
{
	private static String suffixA;
	private static String suffixB;
	private static String labelPrefix;

	static 
	{
		initStrings();
	}

	@Override
	protected void doAction()
	{
		if (isDead(Player.getLocalPlayer()))
		{
			if (Player.active)
				resetCombat(true); 
		} else if (Board.screen == stance && Board.subState == chosenSpell)
		{
			updateCombat();
		} else
		{
			onCommand(stance, chosenSpell, lastPosX, lastPosY);
		}
	}

	// Decodes an obfuscated UTF-8 string; returns "" when the trailing checksum does not match
	private static String decodeText7(byte[] data)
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

	public void rememberPosition()
	{
		prepareSpells();
		stance = Board.screen;
		chosenSpell = Board.subState;
	}

	private static void initStrings()
	{
		suffixA = decodeText7(new byte[] {});
		suffixB = decodeText7(new byte[] {});
		labelPrefix = decodeText7(new byte[] {});
	}

	@Override
	public String toString()
	{
		String suffix = SettingsScreen.modeIndex == 0 ? suffixA : suffixB;
		return new StringBuilder(labelPrefix).append(suffix).append(")").toString();
	}
}
