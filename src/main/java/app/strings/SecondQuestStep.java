/*
 * Bot step that stands at (365, 335) on map 24 and uses item 219 each time the count of item 220
 * goes up, stopping with a log once 150 are held. rewardPending and bestCount carry state between
 * ticks: a rise in the count sets the flag, and the next tick at the spot uses item 219 and clears
 * it. run sets the map, records the current count and sets the flag, so item 219 is used once at
 * the start.
 */
package app.strings;

public class SecondQuestStep extends AutoPlayer2 {
	private static boolean rewardPending;
	private static int bestCount;
	private static String stopMessage;
	private static String label;
	
	static
    {
        initStrings();
    }
	
	/**
	 * Reverses the same per-byte key transform and 16-bit checksum check as the other string
	 * decoders, returning an empty string on a mismatch or a decoding failure.
	 */
	private static String decodeString36(byte[] encoded) {
        int length = encoded.length - 2;
        byte[] decoded = new byte[length];

        // set key bytes here
        byte[] key = new byte[16];

        for(int i = 0; i < length; ++i) {
          decoded[i] = (byte)((encoded[i] & 0xFF ^ (i * 13) & 0xFF ^ key[(i * 7 + 3) & 0xF] & 0xFF) - (key[i & 0xF] & 0xFF) & 0xFF);
        }

        int checksum = 0;
        for(int i = 0; i < length; ++i) {
          checksum = (checksum * 31 + (decoded[i] & 0xFF)) & 0xFFFF;
        }

        int expected = ((encoded[length] & 0xFF) << 8) | (encoded[length + 1] & 0xFF);
        if(checksum != expected) {
          return "";
        }

        try {
          return new String(decoded, 0, length, "UTF-8");
        } catch(Exception e) {
          return "";
        }
    }

	@Override
	protected void onTick() {
	    if (isPlayerDead())
	    {
	        refreshTargets(true);
	        return;
	    }
	    if (currentTargetId == GameState.mapId)
	    {
	        if (Player.countItem(220) >= 150)
	        {
	        	AutoPlayer.log(stopMessage);
	        	AutoPlayer.currentScreen2 = null;
	            return;
	        }
	        if (Player.me().x != 365 || Player.me().y != 335)
	        {
	        	Player.moveTo(365, 335);
	            return;
	        }
	        // Item 219 must be present; otherwise the flag stays set for a later tick.
	        if (rewardPending && Player.getItem(219) != null)
	        {
	        	PacketSender.getInstance().sendUseSlot(Player.getItem(219).index);
	            GameUtil.sleepMs(1000L);
	            rewardPending = false;
	        }
	        if (Player.countItem(220) > bestCount)
	        {
	            bestCount = Player.countItem(220);
	            rewardPending = true;
	        }
	    }
	    else
	    {
	    	handleCommand(24, -1, -1, -1);
	    }
	}
	
	public void run() {
		super.resetAndSync();
	    currentTargetId = 24;
	    lastSelectedSlot = 0;
	    bestCount = Player.countItem(220);
	    rewardPending = true;
	}

	@Override
	public String toString() {
		return label;
	}

	private static void initStrings()
    {
		stopMessage = decodeString36(new byte[]{});
    	label = decodeString36(new byte[]{});
    }
}
