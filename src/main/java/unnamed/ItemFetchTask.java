package unnamed;

/**
 * Bot task that works toward holding item 267. Each tick, a dead player resets the queue. Without
 * 267 or 266, it selects NPC 20 and requests its menu. With 266, it walks 168 px below that NPC
 * and uses item 266. Once 267 is held, it shows a message and clears the current screen.
 */
public class ItemFetchTask extends AutoBot {

	private static String taskName;
	private static String fetchMessage;

	static {
		initStrings();
	}

	@Override
	public String toString() {
		return taskName;
	}

	@Override
	protected void tick() {
		if (Avatar.getPlayer().hp <= 0) {
			resetQueue(true);
			return;
		}
		if (Avatar.getPlayer().indexOfItem(267) == -1) {
			if (Avatar.getPlayer().indexOfItem(266) == -1) {
				// Selecting the NPC locally and requesting its menu from the client are both done
				// before the pause.
				EffectTypes.selectNpc(20, 0, 0);
				Client.getInstance().requestNpcMenu(20, 0, 0);
				BotController.sleepQuietly(1000);
			} else {
				if (EffectTypes.getNpc(20) != null) {
					// Only moves when NPC 20 is found; the item is used either way after the
					// pause.
					Avatar.moveTo(
							EffectTypes.getNpc(20).posX,
							EffectTypes.getNpc(20).posY + 168);
				}
				BotController.sleepQuietly(500);
				Client.getInstance().useItem(Avatar.findItem(266).slotIndex);
				// Waits before the next tick checks the inventory again.
				BotController.sleepQuietly(2500);
			}
		} else {
			Logger2.showMessage(fetchMessage);
			Logger2.currentScreen = null;
		}
	}

	public final void terminateTask() {
		super.sendSkillBar();
	}

	/**
	 * Same scheme as the other string decoders: index-dependent XOR and subtraction with a 16-byte
	 * key, then a 16-bit ×31 checksum held in the last two bytes.
	 */
	private static String decryptStringCa(byte[] o) {
		int length = o.length - 2;
		byte[] decrypted = new byte[length];
		byte[] key = new byte[] {

		};
		for (int i = 0; i < length; i++) {
			decrypted[i] = (byte) ((o[i] & 255 ^ i * 13 & 255 ^ key[i * 7 + 3 & 15] & 255) - (key[i & 15] & 255) & 255);
		}
		int checksum = 0;
		for (int i = 0; i < length; i++) {
			checksum = (checksum * 31 + (decrypted[i] & 255)) & 65535;
		}
		if (checksum != (((o[length] & 255) << 8) | (o[length + 1] & 255))) {
			return "";
		} else {
			try {
				return new String(decrypted, 0, length, "UTF-8");
			} catch (Exception e) {
			}
			return "";
		}
	}

	private static void initStrings() {
		fetchMessage = decryptStringCa(new byte[] {

		});
		taskName = decryptStringCa(new byte[] {

		});
	}
}
