/*
 * Bot step that collects item 347 on map 42 until 99 are held. Each stage pairs a standing spot
 * (stageX/stageY) with a spot where the item is expected on the ground (f_possibleX/f_possibleY).
 * onTick walks to the stage, asks to pick up a matching item and advances the stage when the item
 * count rises. After the last stage it wraps to stage 0 and selects the next slot, cycling from 0
 * to 29. run sets the target map and records the starting count.
 */
package app.strings;

public class ItemQuest extends AutoPlayer2 {
	private int[] f_possibleX = {503, 745};
	private int[] stageX = {535, 760};
	private int[] f_possibleY = {528, 480};
	private int[] stageY = {528, 504};
	/**
	 * Static, so the stage index carries across instances and runs; run does not reset it.
	 */
	private static int currentStage = 0;
	private static String stopMessage;
	private static String label;
	private static int lastCount;
	
	static
    {
        initStrings();
    }

	public void run() {
		super.resetAndSync();
	    currentTargetId = 42;
	    lastSelectedSlot = 0;
        lastCount = Player.countItem(347);
	}
	
	@Override
	public String toString() {
		return label;
	}

	@Override
	protected void onTick() {
	    if (isPlayerDead())
	    {
	        refreshTargets(true);
	        return;
	    }
	    // When not on map 42, handleCommand is asked to go there.
	    if (currentTargetId == GameState.mapId) {
	        if (Player.countItem(347) >= 99) {
	        	AutoPlayer.log(stopMessage);
	        	AutoPlayer.currentScreen2 = null;
	            return;
	        }
	        // The exact position is required; a move request ends the tick, so the pickup waits
	        // for a later one.
	        if (Player.me().x != stageX[currentStage] || Player.me().y != stageY[currentStage]) {
	        	Player.moveTo(stageX[currentStage], stageY[currentStage]);
	            return;
	        }
	        findStageItem();
			// A count higher than at the last check means the pickup at this stage landed; e.g.
			// stage 0 stands at (535, 528) and watches (503, 528).
			if(Player.countItem(347) > lastCount) {
				lastCount = Player.countItem(347);
				if(++currentStage >= stageX.length) {
					currentStage = 0;
					lastSelectedSlot += 1;
			        if (lastSelectedSlot > 29)
			        {
			            lastSelectedSlot = 0;
			        }
			        selectTarget(lastSelectedSlot);
			        return;
				}
			}
	    } else {
	    	handleCommand(42, -1, -1, -1);
	    }
	}

	void findStageItem() {
		for (int i = 0; i < GameWorld.groundItems.size(); ++i) {
			Animation item;
			// Skips null, finished, other-template and misplaced items; each match sets the pick
			// target and sends its typeId.
			if ((item = (Animation)GameWorld.groundItems.elementAt(i)) == null || item.done || item.template.id != 347 || item.targetX != f_possibleX[currentStage] || item.targetY != f_possibleY[currentStage]) continue;
			Player.me().pickTarget = item;
			PacketSender.getInstance().sendWidth(item.typeId);
		}
	}
	
	private static String decodeString35(byte[] encoded) {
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

    private static void initStrings()
    {
    	stopMessage = decodeString35(new byte[]{});
    	label = decodeString35(new byte[]{});
    }
}
