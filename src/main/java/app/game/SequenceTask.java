package app.game;

/**
 * Multi-step routine: go to the target map, run the collect steps, wait for the named player, then trade each listed item type to them.
 */
public class SequenceTask extends CombatBot {
	private static void initStrings() {
		noNameText = decode(new byte[] {});
		waitPrefix = decode(new byte[] {});
		timeoutPrefix = decode(new byte[] {});
		timeoutSuffix = decode(new byte[] {});
		successText = decode(new byte[] {});
		failText = decode(new byte[] {});
		{byte[]b=new byte[23];b[0]=(byte)251;b[1]=(byte)135;b[2]=(byte)172;b[3]=(byte)92;b[4]=(byte)107;b[5]=(byte)10;b[6]=(byte)215;b[7]=(byte)114;b[8]=(byte)114;b[9]=(byte)101;b[10]=(byte)252;b[11]=(byte)71;b[12]=(byte)207;b[13]=(byte)155;b[14]=(byte)139;b[15]=(byte)140;b[16]=(byte)174;b[17]=(byte)64;b[19]=(byte)77;b[20]=(byte)155;b[21]=(byte)249;b[22]=(byte)231;waitSuffix = decode(b);}
		{byte[]b=new byte[16];b[0]=(byte)216;b[1]=(byte)132;b[2]=(byte)170;b[3]=(byte)92;b[4]=(byte)165;b[5]=(byte)10;b[6]=(byte)24;b[7]=(byte)114;b[8]=(byte)51;b[9]=(byte)17;b[10]=(byte)103;b[11]=(byte)4;b[12]=(byte)216;b[13]=(byte)157;b[14]=(byte)120;toStringText = decode(b);}
	}

	private static String noNameText;
	private static String waitPrefix;
	private static String timeoutPrefix;
	private static String timeoutSuffix;
	private static String successText;
	private static String failText;
	private static String waitSuffix;
	private static String toStringText;

	static {
		initStrings();
	}

	/**
	 * The same array serves as the collect-step arguments in phase 1 and as the item type ids in
	 * phase 3.
	 */
	private final int[] steps;
	private final int targetX;
	private final String playerName;
	private final int targetY;

	public SequenceTask(int targetX, int targetY, String userName, int[] items) {
		super.prepareSpells();
		this.targetX = targetX;
		this.targetY = targetY;
		this.playerName = userName;
		// A null array becomes an empty one, so phases 1 and 3 pass straight through.
		this.steps = items == null ? new int[0] : items;
		// A negative index means no run is in progress; building a SequenceTask during a run keeps
		// its current progress.
		if (Settings.lastHoverIndex < 0) {
			Settings.lastHoverIndex = 0;
			Settings.menuIndex = 0;
			Settings.startTime = System.currentTimeMillis();
			Settings.frameCounter = 0;
			Settings.resetSelection();
		}
	}

	@Override
	protected void doAction() {
		if (isDead(Player.getLocal())) {
			resetCombat(false);
			return;
		}
		switch(Settings.lastHoverIndex) {
			case 0:
				moveToStart();
				break;
			case 1:
				moveStep();
				break;
			case 2:
				waitForPlayer();
				break;
			case 3:
				attackEach();
				break;
			default:
				finish();
				break;
		}
	}

	private void moveStep() {
		if (steps.length == 0) {
			Settings.lastHoverIndex = 2;
			return;
		}
		// Outside town and home maps the collect phase is skipped.
		if (!Board.isTownMap(Board.mapId) && !Board.isHomeMap(Board.mapId)) {
			Settings.lastHoverIndex = 2;
			return;
		}
		if (Settings.menuIndex < steps.length) {
			int step = steps[Settings.menuIndex];
			// The cursor is advanced before the push, so when the pushed task returns the next
			// step runs.
			Settings.menuIndex++;
			GameLoop.pushState(new NearbyCollectTask(step));
			return;
		}
		Settings.lastHoverIndex = 2;
		Settings.menuIndex = 0;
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

	private void moveToStart() {
		// Phase 0 ends once both Board.mapId and Board.zoneId match, and it resets the cursor for
		// phase 1.
		if (Board.mapId == targetX && Board.zoneId == targetY) {
			Settings.lastHoverIndex = 1;
			Settings.menuIndex = 0;
		} else {
			onCommand(targetX, targetY, -1, -1);
		}
	}

	private void waitForPlayer() {
		// A frameCounter of 0 marks the first wait tick, which starts the 2-minute clock.
		if (Settings.frameCounter == 0) Settings.startTime = System.currentTimeMillis();

		if (playerName == null || playerName.trim().length() == 0) {
			GameLoop.log(noNameText);
			Settings.lastHoverIndex = 4;
			return;
		}
		Player follow = GameHelper.findPlayerByName(playerName);
		if (follow == null) {
			// Logs on misses 1, 11, 21 and so on; with 2 s of sleep per miss, that is about every
			// 20 s.
			if (++Settings.frameCounter % 10 == 1) {
				GameLoop.log(new StringBuilder(waitPrefix).append(playerName).append(waitSuffix).toString());
			}
			// After 120000 ms without seeing the player, it jumps to the finish phase.
			if (System.currentTimeMillis() - Settings.startTime > 120000) {
				GameLoop.log(new StringBuilder(timeoutPrefix).append(playerName).append(timeoutSuffix).toString());
				Settings.lastHoverIndex = 4;
				return;
			}
			GameHelper.sleepQuietly(2000);
			return;
		}
		// Same 50-tile box as ItemUseTask, so the trade phase starts already within its range.
		if (Math.abs(follow.x - Player.getLocal().x) > 50 || Math.abs(follow.y - Player.getLocal().y) > 50) {
			Player.moveTo(follow.x, follow.y);
			GameHelper.sleepQuietly(300);
			return;
		}
		Settings.lastHoverIndex = 3;
		Settings.menuIndex = 0;
	}

	/**
	 * Logs the outcome from selectionPhase, clears all run state so the next constructor starts
	 * fresh, and hands control back to the screen saved in Settings.currentScreen.
	 */
	private void finish() {
		if (Settings.selectionPhase >= 2) {
			GameLoop.log(successText);
		} else {
			GameLoop.log(failText);
		}
		Settings.lastHoverIndex = -1;
		Settings.menuIndex = 0;
		Settings.frameCounter = 0;
		Settings.resetSelection();
		CombatBot restore = Settings.currentScreen;
		Settings.currentScreen = null;
		if (restore != null) {
			GameLoop.currentScreen = restore;
		} else {
			GameLoop.currentScreen = null;
		}
	}

	@Override
	public String toString() {
		return toStringText;
	}

	private void attackEach() {
		// selectionPhase reaches 2 after two ItemUseTask failures in a row, because a success
		// resets it and a failure increments it.
		if (Settings.selectionPhase >= 2) {
			Settings.lastHoverIndex = 4;
			finish();
			return;
		}
		// Types with no unit per GameLoop.hasUnitInRow are skipped; one ItemUseTask is pushed per
		// tick, and a failure steps menuIndex back so the same type is tried again.
		while (Settings.menuIndex < steps.length) {
			int slotId = steps[Settings.menuIndex];
			Settings.menuIndex++;
			if (GameLoop.hasUnitInRow(slotId)) {
				GameLoop.pushState(new ItemUseTask(playerName, slotId));
				return;
			}
		}
		// All steps are used up, so the next tick runs finish.
		Settings.lastHoverIndex = 4;
	}
}
