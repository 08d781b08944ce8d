/*
 * Runs one automated step per tick after run() has recorded the player's level. A level change, or
 * a missing target map or slot, posts an error message and clears AutoBot.currentScreen. A dead
 * local player triggers refreshTargets(false), and being on another map hands off to handleCommand
 * toward the target map. Otherwise the target slot is used locally, sent through PacketSender and
 * followed by WaitLock.waitC(). run() must come before runTick, since lastLevel is set only there.
 */
package game3;

public class SyncTask extends BotController {
	private static String errorMessage1;
	private static String errorMessage2;
	private static String description;
	private int lastLevel;

	@Override
	public String toString() {
		return description;
	}

	public void run() {
		super.resetState();
		// Snapshot compared on every tick; if it was recorded at 10 and the player reaches 11, the
		// task stops with errorMessage1.
		lastLevel = Player.getInstance().level;
	}

	private static void initStrings() {
		errorMessage1 = decodeString(new byte[]{});
		errorMessage2 = decodeString(new byte[]{});
		description = decodeString(new byte[]{});
	}

	static {
		initStrings();
	}

	// Decodes an obfuscated string; returns "" when the trailing checksum does not match.
	private static String decodeString(byte[] enc) {
		int len = enc.length - 2;
		byte[] data = new byte[len];
		int i;
		int checksum;
		{ byte[] xorKey = {
		};
		byte[] offsetKey = {
		};
		for(i = 0; i < len; ++i) {
			// Each byte is XORed with the low 8 bits of i*13 and with the xorKey entry at
			// (i*7+3)&15, then the offsetKey entry at i&15 is subtracted mod 256.
			data[i] = (byte)((enc[i] & 0xFF ^ i * 13 & 0xFF ^ xorKey[i * 7 + 3 & 0xF] & 0xFF) - (offsetKey[i & 0xF] & 0xFF) & 0xFF);
		} }

		checksum = 0;

		for(i = 0; i < len; ++i) {
			// Rolling 16-bit hash h = h*31 + byte; for example, bytes 1 and 2 give 1*31+2 = 33.
			checksum = (checksum * 31 + (data[i] & 0xFF)) & 0xFFFF;
		}

		// The last two input bytes hold the expected hash, high byte first.
		if(checksum != (((enc[len] & 0xFF) << 8) | (enc[len + 1] & 0xFF))) {
			return "";
		} else {
			try {
				return new String(data, 0, len, "UTF-8");
			} catch (Exception ex) {
				return "";
			}
		}
	}

	@Override
	protected void runTick() {
		if(Player.getInstance().level != lastLevel) {
			AutoBot.showMessage(errorMessage1);
			AutoBot.currentScreen = null;
		} else if(isLocalDead()) {
			refreshTargets(false);
		} else {
			byte targetMap = GameState.getTargetMap();
			byte targetSlot = GameState.getTargetSlot();
			// A negative map or slot from GameState means there is no target, which ends the task.
			if(targetMap >= 0 && targetSlot >= 0) {
				if(GameConstants.currentMap != targetMap) {
					handleCommand(targetMap, -2, -1, -1);
				} else {
					GameState.useSlot(targetSlot, 0, 0);
					// The slot is applied locally first, then reported, then the task blocks in
					// WaitLock.waitC before the next tick.
					PacketSender.getInstance().sendThreeBytes(targetSlot, 0, -1);
					WaitLock.waitC();
				}
			} else {
				AutoBot.showMessage(errorMessage2);
				AutoBot.currentScreen = null;
			}
		}
	}
}
