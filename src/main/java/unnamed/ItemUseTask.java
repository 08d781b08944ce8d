package unnamed;

/**
 * Bot task that gathers item 220 on map 24. It stands at (365, 335) and uses item 219 once for
 * each increase in its count of 220, stopping with a message at 150. Off that map, it delegates to
 * handleClick. The use flag and baseline count are static, so every instance shares them.
 */
public class ItemUseTask extends AutoBot {

	private static String stoppedMessage;
	private static String taskName;
	private static boolean pendingUse;
	private static int lastCount;

	static {
		initStrings();
	}

	/**
	 * Resets the shared state: the current count of 220 becomes the baseline, and the first use is
	 * armed.
	 */
	public void run() {
		super.sendSkillBar();
		preferredMode = 24;
		selectedId = 0;
		lastCount = Avatar.countItem(220);
		pendingUse = true;
	}

	@Override
	protected void tick() {
		if (AutoBot.isCurrentBlocked()) {
			resetQueue(true);
			return;
		}
		// preferredMode, set to 24 in run(), is compared against the current map id.
		if (preferredMode == MapInfo.mapId) {
			if (Avatar.countItem(220) >= 150) {
				Logger2.showMessage(stoppedMessage);
				Logger2.currentScreen = null;
				return;
			}
			// Needs an exact position match. moveTo then returns, so the item is used on a later
			// tick after arriving.
			if (Avatar.getPlayer().posX != 365 || Avatar.getPlayer().posY != 335) {
				Avatar.moveTo(365, 335);
				return;
			}
			// Uses 219 at most once per increase. For example, with lastCount 10: use, flag off;
			// count reaches 11, so lastCount becomes 11 and the flag is on again.
			if (pendingUse && Avatar.findItem(219) != null) {
				Client.getInstance().useItem(Avatar.findItem(219).slotIndex);
				BotController.sleepQuietly(1000);
				pendingUse = false;
			}
			if (Avatar.countItem(220) > lastCount) {
				lastCount = Avatar.countItem(220);
				pendingUse = true;
			}
		} else {
			handleClick(24, -1, -1, -1);
		}
	}

	/**
	 * Same decoding as the sibling tasks, with a fixed 16-byte key and a 16-bit checksum in the
	 * last two bytes.
	 */
	private static String decryptStringCc(byte[] o) {
		int length = o.length - 2;
		byte[] decrypted = new byte[length];
		byte[] key = new byte[16];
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
		stoppedMessage = decryptStringCc(new byte[] {

		});
		taskName = decryptStringCc(new byte[] {

		});
	}

	@Override
	public String toString() {
		return taskName;
	}
}
