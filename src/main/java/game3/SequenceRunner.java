/*
 * Records the screen and default id current at construction as its home. Each tick either travels
 * back there or, once there and while GameState.running is true, runs one blocking exchange: it
 * sends 12 empty item slots, raises requestFlag to 1, waits for responseFlag 1, waits 5 s more,
 * sends an action, sets requestFlag to 2 and blocks until running turns false.
 */
package game3;

public class SequenceRunner extends BotController
{
	private static String text;
	static
	{
		initText();
	}
	
	/**
	 * The position at creation becomes the return point that runTick compares against.
	 */
	SequenceRunner()
	{
		super.resetState();
		
		this.preferredTarget =(int) GameConstants.screenId;
		this.currentTarget = GameConstants.defaultScreenId;
	}

	@Override
	public String toString()
	{
		return text;
	}
	
	private static void initText()
	{
		text = decodeText(new byte[] {
		});
	}
	
	// XOR-decodes an obfuscated string; the last two bytes hold a 16-bit hash of the result
	private static String decodeText(byte[] data)
	{
		int length = data.length - 2;
		byte[] chars = new byte[length];
		byte[] key = {};
		for(int i = 0; i < length; i++)
		{
			chars[i] = (byte) ((data[i] & 0xff ^ i * 13 & 0xff ^ key[i * 7 + 3 & 0xf] & 0xff) - (key[i & 0xf] & 0xff) & 0xff);
		}
		
		int hash = 0;
		for(int i = 0; i < length; i++)
		{
			hash = hash * 31 + (chars[i] & 0xff) & 0xffff;
		}
		
		if(hash != ((data[length] & 0xff) << 8 | data[length + 1] & 0xff))
		{
			return "";
		}
		
		try
		{
			return new String(chars, 0, length, "UTF-8");
		}
		catch(Exception e)
		{
			return "";
		}
	}

	@Override
	protected void runTick()
	{
		if(isDead(Player.getCurrent()))
		{
			refreshTargets(false);
			return;
		}
		
		if((preferredTarget == GameConstants.screenId) && (currentTarget == GameConstants.defaultScreenId))
		{
			if(GameState.running)
			{
				// Replaces GameState.itemSlots with a new 12-slot array before sending it.
				GameState.getSession().requestCode = 0;
				
				GameState.itemSlots = new Card[12];
						
				PacketSender.getInstance().sendIntAndItems(0, GameState.itemSlots);
				
				GameState.getSession().requestFlag = 1;
				// Polls every 100 ms and gives up as soon as running clears.
				while(GameState.getSession().responseFlag != 1)
				{
					GameUtil.sleepMillis(100);
					
					if(!GameState.running)
					{
						return;
					}
				}
				
				long startMillis = System.currentTimeMillis();
				// A fixed 5000 ms pause in 100 ms steps that also stops early when running clears.
				while((System.currentTimeMillis() - startMillis) < 5000)
				{
					GameUtil.sleepMillis(100);
					
					if(!GameState.running)
					{
						return;
					}
				}
				
				PacketSender.getInstance().sendEmptyAction20();
				
				GameState.getSession().requestFlag = 2;
				// Holds the tick thread here until running becomes false, so no further tick runs
				// meanwhile.
				while(GameState.running)
				{
					GameUtil.sleepMillis(100);
				}
			}
		}
		else
		{
			// Away from home, each tick asks handleCommand to go back to the recorded screen and
			// target.
			handleCommand(preferredTarget,currentTarget,-1,-1);
		}
	}
}
