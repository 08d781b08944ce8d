package app.game;

/**
 * Runs the strategy for the selected mode, first returning to the saved map when required.
 */
public class ModeTask extends CombatBot {
	private static void initStrings() {
		prefix = decode(new byte[] {});
		onLabel = decode(new byte[] {});
		offLabel = decode(new byte[] {});
	}

	private static String prefix;
	private static String onLabel;
	private static String offLabel;

	static {
		initStrings();
	}

	public int mode;

	/**
	 * setMode must run before the first tick, since this is the only place stance and chosenSpell
	 * are set; they are taken from Board.mapId and Board.zoneId.
	 */
	public void setMode(int mode) {
		super.prepareSpells();
		stance = Board.mapId;
		chosenSpell = Board.zoneId;
		this.mode = mode;
	}

	@Override
	public String toString() {
		// mode 1 picks onLabel, and any other value picks offLabel.
		return new StringBuilder(prefix).append(mode == 1 ? onLabel : offLabel).append(")").toString();
	}

	@Override
	protected void doAction() {
		if (isDead(Player.getLocal())) {
			resetCombat(true);
			return;
		}
		if (Player.keepPosition && (Board.mapId != stance || Board.zoneId != chosenSpell)) {
			onCommand(stance, chosenSpell, -1, -1);
			return;
		}
		// runStrategy runs only when the character is alive and is either on the home map or
		// keepPosition is off.
		runStrategy(mode);
	}

	/** Decodes an encoded string; returns an empty string when the checksum does not match. */
	private static String decode(byte[] b) {
		int len = b.length - 2;
		byte[] out = new byte[len];
		byte[] k = {};
		for(int i = 0; i < len; i++) {
			out[i] = (byte)((((b[i] & 0xFF) ^ ((i * 13) & 0xFF)) ^ (k[(i * 7 + 3) & 0xF] & 0xFF)) - (k[i & 0xF] & 0xFF));
		}
		int cs = 0;
		for(int i = 0; i < len; i++) cs = (cs * 31 + (out[i] & 0xFF)) & 0xFFFF;
		if(cs != (((b[len] & 0xFF) << 8) | (b[len + 1] & 0xFF))) return "";
		try {
			return new String(out, 0, len, "UTF-8");
		} catch(Exception e) {
			return "";
		}
	}
}
