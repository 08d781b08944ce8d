package game3;

public class ReturnHome extends Screen
{

	@Override
	protected void runTick()
	{
		if (isDead(Player.getSelf()))
		{
			if (Player.autoRevive)
			{
				refreshTargets(true);
			}
			return;
		}

		if (GameConstants.currentMap == preferredTarget
				&& GameConstants.currentZone == currentTarget)
		{
			runAutomation();
		}
		else handleCommand(preferredTarget, currentTarget, lastX, lastY);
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

	public void saveState()
	{
		resetState();
		preferredTarget = GameConstants.currentMap;
		currentTarget = GameConstants.currentZone;
	}

	private static String optionTextZero;
	private static String optionTextOther;
	private static String labelFormat;

	@Override
	public String toString()
	{
		String optionText = (SettingsScreen.difficultyIndex == 0 ? optionTextZero : optionTextOther);
		return new StringBuilder(labelFormat).append(optionText).append(")").toString();
	}

	private static void initStrings()
	{
		optionTextZero = decodeString((new byte[]
			{	}));
		optionTextOther = decodeString((new byte[]
			{	}));
		labelFormat = decodeString((new byte[]
			{	}));
	}

	static {
		initStrings();
	}
}
