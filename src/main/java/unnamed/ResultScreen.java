package unnamed;

public class ResultScreen extends AutoBot {

	private static String resultText;

	static {
		initResultText();
	}

	@Override
	protected final Target findBestTarget(Avatar player, int level, int x, Avatar leader, boolean inBase) {
		if (BotLogic.debugOn && BotLogic.queues[MapInfo.HOME_STAGE].size() > 0) {
			walkToNextSpot(x, inBase);
			return AutoBot.findTargetAt(player.homeX, player.homeY);
		}
		return AutoBot.findTargetAt(player.homeX, player.homeY);
	}

	@Override
	public final String toString() {
		return resultText;
	}

	public final void start() {
		super.sendSkillBar();
		preferredMode = MapInfo.HOME_STAGE;
		selectedId = MapInfo.HOME_LEVEL;
		lastX = Avatar.getInstance().homeX;
		lastY = Avatar.getInstance().homeY;
	}

	@Override
	public final void tick() {
		Avatar player = Avatar.getInstance();

		if (isDead(player)) {
			if (Avatar.stopRequested)
				resetQueue(true);
			return;
		}

		if (Avatar.stopRequested && (preferredMode != MapInfo.HOME_STAGE || selectedId != MapInfo.HOME_LEVEL)) {
			handleClick(preferredMode, selectedId, lastX, lastY);
			return;
		}

		runAttackLoop(-1, isNearProtected(Avatar.avatarX, Avatar.avatarY, Avatar.avatarZ));
		performCombat(-1);
	}

	private static void initResultText() {
		byte[] encodedBytes = new byte[] {  };
		resultText = decodeText16(encodedBytes);
	}

	private static String decodeText16(byte[] encoded) {
		int encodedLen = encoded.length - 2;
		byte[] decoded = new byte[encodedLen];

		byte[] key = { };

		for (int i = 0; i < encodedLen; i++) {
			byte mask = (byte) ((i * 7 + 3) & 0xFF);
			byte step = (byte) ((i * 13) & 0xFF);
			decoded[i] = (byte) (((encoded[i] & 0xFF) ^ step ^ (key[mask & 15] & 0xFF)) - (key[(i & 0xFF) & 15] & 0xFF) & 0xFF);
		}

		int checksum = 0;
		for (int i = 0; i < encodedLen; i++) {
			checksum = 31 * checksum + (decoded[i] & 0xFF) & 0xFFFF;
		}

		int hi = (encoded[encodedLen] & 0xFF) << 8;
		int lo = (encoded[encodedLen + 1] & 0xFF);
		if (checksum != (hi | lo))
			return "";
		try {
			return new String(decoded, 0, encodedLen, "UTF-8");
		} catch (Exception ex) {
			return "";
		}
	}
}
