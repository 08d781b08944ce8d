/*
 * Remembers the current location and a wanted option value, then applies that option every tick
 * through handleSelection. If the player is traveling and has left the remembered location, it
 * travels back first.
 */
package app.strings2;

public class ToggleMove extends BotController {
	public int optionState;
	private static String togglePrefix;
	private static String toggleOnText;
	private static String toggleOffText;

	private static void initStringsI() {
		togglePrefix = decryptStringI(new byte[] {});
		toggleOnText = decryptStringI(new byte[] {});
		toggleOffText = decryptStringI(new byte[] {});
	}

	public void setY(int y) {
		// Reset comes first so the captured location and option are not overwritten.
		super.reset();
		this.pendingScreen = GameState.locationX;
		this.targetIndex = GameState.locationY;
		this.optionState = y;
	}

	@Override
	public String toString() {
		// Option 1 picks the on text. Any other value picks the off text.
		return togglePrefix + (optionState == 1 ? toggleOnText : toggleOffText)
				+ ")";
	}

	@Override
	protected void update() {
		if (isAlive(Player.getLocalPlayer())) {
			refreshBuildings(true);
			return;
		}
		// A return trip is issued only while traveling. Off the remembered location and not
		// traveling, the option is still applied.
		if (Player.traveling
				&& (GameState.locationX != this.pendingScreen || GameState.locationY != this.targetIndex)) {
			this.onCommand(this.pendingScreen, this.targetIndex, -1, -1);
			return;
		}
		this.handleSelection(this.optionState);
	}

	/**
	 * Same decoding as the other controllers, returning "" when the 16-bit hash in the last two
	 * bytes does not match.
	 */
	private static String decryptStringI(byte[] encoded) {
		int len = encoded.length - 2;
		byte[] out = new byte[len];
		byte[] key = {};
		for (int idx = 0; idx < len; idx++) {
			out[idx] = (byte) ((encoded[idx] & 0xFF ^ (idx * 13) & 0xFF
					^ key[(idx * 7 + 3) & 0x0F] & 0xFF) - (key[idx & 0x0F] & 0xFF));
		}
		int checksum = 0;
		for (int pos = 0; pos < len; pos++) {
			checksum = (checksum * 31 + (out[pos] & 0xFF)) & 0xFFFF;
		}
		if (checksum != ((encoded[len] & 0xFF) << 8 | encoded[(len + 1)] & 0xFF)) {
			return "";
		}
		try {
			return new String(out, 0, len, "UTF-8");
		} catch (Exception localException) {
		}
		return "";
	}

	static {
		initStringsI();
	}
}
