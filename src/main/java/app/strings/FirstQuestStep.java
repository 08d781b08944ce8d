/*
 * Bot step run once per tick. While the player is alive and does not hold item 267, it makes sure
 * item 266 is in the inventory, walks to 168 below NPC 20 and uses item 266, pausing between
 * actions. Once item 267 is held it logs a message and clears the current screen, which stops the
 * step.
 */
package app.strings;

public class FirstQuestStep extends AutoPlayer2 {
	private static String stopMessage;
	
	static
    {
        initStrings();
    }

	@Override
	public String toString() {
		return displayName;
	}

	@Override
	protected void onTick() {
	    // A dead player only refreshes targets this tick.
	    if (Player.me().currentHp <= 0)
	    {
	        refreshTargets(true);
	        return;
	    }
	    if (Player.me().indexOfItem(267) != -1)
	    {
	    	AutoPlayer.log(stopMessage);
	    	AutoPlayer.currentScreen2 = null;
			return;
		}
	    // Without item 266 it opens menu 20 and sends a slot swap, then waits a second and checks
	    // again on the next tick.
	    if (Player.me().indexOfItem(266) == -1)
	    {
	    	GameWorld.openMenu(20, 0, 0);
	    	PacketSender.getInstance().sendSwapSlots(20, 0, 0);
	    	GameUtil.sleepMs(1000L);
	    	return;
	    }
	    if (GameWorld.findNpc(20) != null)
	    {
	        // findNpc is called again for each coordinate; if NPC 20 is missing, movement is
	        // skipped but the item is still used.
	        Player.moveTo(GameWorld.findNpc(20).x, GameWorld.findNpc(20).y + 168);
	    }
	    GameUtil.sleepMs(500L);
	    PacketSender.getInstance().sendUseSlot(Player.getItem(266).index);
	    GameUtil.sleepMs(2500L);
	}

	public final void completeStep() {
		super.resetAndSync();
	}
	
	private static String displayName;
	

    private static void initStrings()
    {
    	stopMessage = decodeString34(new byte[]{});
    	displayName = decodeString34(new byte[]{});
    }
    
    private static String decodeString34(byte[] encoded) {
        int length = encoded.length - 2;
        byte[] decoded = new byte[length];

        byte[] key = new byte[]{};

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
}
