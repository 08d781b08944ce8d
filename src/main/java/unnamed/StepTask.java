package unnamed;

/**
 * Bot task that gathers item 347 on map 42, stopping with a message at 99. It stands at one of two
 * points and picks up 347 lying at the matching alternate point. Each increase in count moves it
 * to the next point. After the last point it wraps and advances selectedId through 0..29 via
 * selectTarget. stepIndex and bestScore are static, so they are shared across instances.
 */
public class StepTask extends AutoBot {

	private int[] xPositions = new int[] { 535, 760 };
	private int[] yPositions = new int[] { 528, 504 };
	private int[] altXPositions;
	private int[] altYPositions;
	/**
	 * Highest count of 347 seen so far; run() sets it to the current count.
	 */
	private static int bestScore;
	/**
	 * Indexes both the standing-point arrays and the alternate-point arrays, so all four must have
	 * the same length.
	 */
	private static int stepIndex;
	private static String stoppedMessage;
	private static String taskName;

	static {
		initStrings();
		stepIndex = 0;
	}

	public StepTask() {
		altXPositions = new int[] { 503, 745 };
		altYPositions = new int[] { 528, 480 };
	}

	@Override
	protected void tick() {
		if (AutoBot.isCurrentBlocked()) {
			resetQueue(true);
			return;
		}
		if (preferredMode == MapInfo.mapId) {
			if (Avatar.countItem(347) >= 99) {
				Logger2.showMessage(stoppedMessage);
				Logger2.currentScreen = null;
				return;
			}
			// Needs an exact match. Moving returns early, so pickup happens once the player stands
			// there.
			if (Avatar.getPlayer().posX != xPositions[stepIndex] || Avatar.getPlayer().posY != yPositions[stepIndex]) {
				Avatar.moveTo(xPositions[stepIndex], yPositions[stepIndex]);
				return;
			}
			pickUpTargetItem();
			if (Avatar.countItem(347) > bestScore) {
				bestScore = Avatar.countItem(347);
				// Example: stepIndex 1 becomes 2, which is ≥ 2, so it wraps to 0. selectedId 29
				// then becomes 30 and wraps to 0.
				if (++stepIndex >= xPositions.length) {
					stepIndex = 0;
					if (++selectedId > 29) {
						selectedId = 0;
					}
					selectTarget(selectedId);
					return;
				}
			}
		} else {
			handleClick(42, -1, -1, -1);
		}
	}

	@Override
	public String toString() {
		return taskName;
	}

	private static String decryptStringCb(byte[] o) {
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
		stoppedMessage = decryptStringCb(new byte[] {

		});
		taskName = decryptStringCb(new byte[] {

		});
	}

	void pickUpTargetItem() {
		for (int i = 0; i < EffectTypes.groundItems.size(); i++) {
			Motion it;
			// Skips null and finished ground motions.
			if ((it = (Motion) EffectTypes.groundItems.elementAt(i)) != null && !it.finished) {
				// Matches item id 347 landing exactly on the current alternate point, for example
				// (503, 528) when stepIndex is 0. A pickup request is sent for every match.
				if (it.sourceType.itemId == 347 && it.endX == altXPositions[stepIndex]
						&& it.endY == altYPositions[stepIndex]) {
					Avatar.getPlayer().pickTarget = it;
					Client.getInstance().pickUpItem(it.kind);
				}
			}
		}
	}

	public void run() {
		super.sendSkillBar();
		preferredMode = 42;
		selectedId = 0;
		// Baseline count, so only items gained after start advance the steps.
		bestScore = Avatar.countItem(347);
	}
}
