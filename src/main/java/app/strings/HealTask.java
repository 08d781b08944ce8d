package app.strings;

public class HealTask extends AutoPlayer2
{
	public void rememberScreen()
	{
		super.resetAndSync();
		this.currentTargetId = GameState.screenId;
		this.lastSelectedSlot = GameState.subId;
	}

	@Override
	protected void onTick()
	{
		if(AutoPlayer2.isPlayerDead(Player.getLocal()))
		{
			if(Player.dead)
			{
				AutoPlayer2.refreshTargets(true);
			}
		}
		else
		{
			if(GameState.screenId == this.currentTargetId && GameState.subId == this.lastSelectedSlot)
			{
				AutoPlayer2.autoCombatTick();
			}
			else
			{
				this.handleCommand(this.currentTargetId, this.lastSelectedSlot, this.savedX, this.savedY);
			}
		}
	}

	@Override
	public String toString()
	{
		String label = SettingsForm5.difficultyIndex == 0 ? levelLabelA : levelLabelB;
		return labelPrefix + label + ")";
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

	private static String labelPrefix;
	private static String levelLabelA;
	private static String levelLabelB;

	private static void initStrings() {
		levelLabelA = decodeText(new byte[] {});
		levelLabelB = decodeText(new byte[] {});
		labelPrefix = decodeText(new byte[] {});
	}

	static {
		initStrings();
	}
}
