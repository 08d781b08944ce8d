package app.strings;

public final class GatherTask extends AutoPlayer2
{
	private MenuEntry spot;
	private int spotWidth;

	@Override
	public final String toString()
	{
		return description;
	}

	@Override
	public void onStart()
	{
		this.spot = Player.findEntry(1);
		super.onStart();
	}

	@Override
	public final void onTick()
	{
		if(this.spot == null)
		{
			if(GameState.isKnownScreen(GameState.screenId))
			{
                GameWorld.setState(25, 2, 0);
				GameUtil.waitLock(2000L);

				this.spot = Player.findEntry(1);
				if(this.spot == null)
				{
					return;
				}
				this.spotWidth = this.spot.width;
				this.currentTargetId = this.spot.height;
				if(GameState.screenId != this.spot.height || GameState.subId % 5 != 0)
				{
					return;
				}
				this.lastSelectedSlot = GameState.subId;
				return;
			}
			this.handleCommand(1, -2, -1, -1);
		}
		if(this.currentTargetId >= 0)
		{
			if(AutoPlayer2.isPlayerDead(Player.getLocal()))
			{
				if(Player.dead)
				{
					AutoPlayer2.refreshTargets(true);
				}
			}
			else if(GameState.screenId == this.currentTargetId && GameState.subId == this.lastSelectedSlot)
			{
				if(this.spot != null && this.spot.left >= this.spot.top)
				{
					AutoPlayer.log(noTargetMessage);
					AutoPlayer.popScreen();
				}
				else
				{
				    AutoPlayer2.attackLoop(this.spotWidth, 8);
					if(Player.getLocal().mp < Player.getLocal().maxMp * Player.healPercent / 100)
					{
						Player.getLocal().activate(17);
					}
					if(Player.getLocal().hp < Player.getLocal().maxHp * Player.refillPercent / 100)
					{
					    int now = (int) (System.currentTimeMillis() / 1000L);
						// Skip healing while an effect of kind 21 still has at least 2 seconds left
						for(int i = 0; i < Player.getLocal().effects.size(); i++)
						{
						    MenuIcon effect;
							if((effect = (MenuIcon) Player.getLocal().effects.elementAt(i)).template.kind == 21 && effect.duration
									- (now - effect.value) >= 2)
							{
								return;
							}
						}
						Player.getLocal().activate(16);
					}
				}
			}
			else
			{
				this.handleCommand(this.currentTargetId, this.lastSelectedSlot, this.savedX, this.savedY);
			}
		}
		else
		{
			AutoPlayer.popScreen();
		}
	}

	public final void resetSpot()
	{
        super.resetAndSync();
		this.spot = Player.findEntry(1);
		if(this.spot != null)
		{
			this.spotWidth = this.spot.width;
			this.currentTargetId = this.spot.height;
			if(GameState.screenId == this.spot.height && GameState.subId % 5 == 0)
			{
				this.lastSelectedSlot = GameState.subId;
				return;
			}
		}
		this.lastSelectedSlot = 5;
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

	private static String noTargetMessage;
	private static String description;

	private static void initStrings() {
		noTargetMessage = decodeText(new byte[] {});
		description = decodeText(new byte[] {});
	}

	static {
		initStrings();
	}
}
