/*
 * Keeps the board at the stance and level captured at construction. Once there, and while Display2
 * is ready, it runs a blocking sequence: it sends an empty 12-slot item list, waits for loadState
 * to become 1, waits a fixed 5 seconds, sends a query, and then blocks until ready turns false.
 */
package app.game;

public class LoadingTask extends CombatBot {
	@Override
	protected void doAction() {
		if (isDead(Player.current())) {
			resetCombat(false);
			return;
		}
		if (stance == Board.currentStance && chosenSpell == Board.currentLevel) {
			if (Display2.ready) {
				Display2.loadProgress().loadStep = 0;
				Display2.itemSlots = new Mission[12];
				PacketSender.instance().sendIntItems(0, Display2.itemSlots);
				Display2.loadProgress().loadPhase = 1;
				// Each of these waits polls every 100 ms and returns early if Display2.ready turns
				// false; the final loop has no timeout.
				while (Display2.loadProgress().loadState != 1) {
					GameHelper.sleepQuietly(100L);
					if (!Display2.ready) return;
				}
				long started = System.currentTimeMillis();
				while (System.currentTimeMillis() - started < 5000L) {
					GameHelper.sleepQuietly(100L);
					if (!Display2.ready) return;
				}
				PacketSender.instance().sendQueryK();
				Display2.loadProgress().loadPhase = 2;
				while (Display2.ready) {
					GameHelper.sleepQuietly(100L);
				}
			}
		} else {
			// Until the board matches, each call asks to move back to the captured stance and
			// level.
			onCommand(stance, chosenSpell, -1, -1);
		}
	}

	/**
	 * Captures the current stance and level as the place to return to.
	 */
	LoadingTask() {
		super.prepareSpells();
		stance = Board.currentStance;
		chosenSpell = Board.currentLevel;
	}

	private static String label;
	static {
		initStrings();
	}

	@Override
	public String toString() {
		return label;
	}

	private static void initStrings() {
		label = decodeText13(new byte[] {});
	}

	// Decodes an encoded string; returns "" when the trailing checksum does not match.
	private static String decodeText13(byte[] data) {
		int len = data.length - 2;
		byte[] out = new byte[len];
		byte[] key = {};

		for (int k = 0; k < len; k++) {
			out[k] = (byte) ((data[k] & 0xFF ^ (k * 13 & 0xFF)
					^ (key[(k * 7 + 3) & 0xF] & 0xFF)) - (key[k & 0xF] & 0xFF) & 0xFF);
		}

		int sum = 0;
		for (int m = 0; m < len; m++) {
			sum = sum * 31 + (out[m] & 0xFF) & 0xFFFF;
		}

		if (sum != ((data[len] & 0xFF) << 8 | data[len + 1] & 0xFF)) {
			return "";
		}

		try {
			return new String(out, 0, len, "UTF-8");
		} catch (Exception ex) {
			return "";
		}
	}
}
