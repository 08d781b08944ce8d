/*
 * Runs a staged route whose stage number lives in the static Settings.currentLevel: 0 travels to
 * the target location, 1 pushes a FilterTask per step, 2 waits for the named player and approaches
 * within 50, 3 pushes a SquadSendTask per usable step, and any other value finishes.
 * Settings.difficulty is the step cursor and Settings.loadedVersion counts wait ticks. Because
 * this state sits in Settings and not in the instance, a stage carries over while pushed screens
 * run. finishRoute puts all of it back to idle (-1/0) and restores the saved screen.
 */
package app.strings2;

public class RouteTask extends BotController {
	private static String noTargetMessage;
	private static String waitPrefix;
	private static String waitSuffix;
	private static String timeoutPrefix;
	private static String timeoutSuffix;
	private static String successMessage;
	private static String failMessage;
	private static String routeLabel;
	private final int targetX;
	private final int targetY;
	private final String targetName;
	private final int[] routeSteps;

	private static void initStringsM() {
		noTargetMessage = decryptStringM(new byte[] {});

		waitPrefix = decryptStringM(new byte[] {});

		waitSuffix = decryptStringM(new byte[] { -5, -121, -84, 92, 107, 10, -41, 114, 114, 101,
				-4, 71, -49, -101, -117, -116, -82, 64, 0, 77,
				-101, -7, -25 });

		timeoutPrefix = decryptStringM(new byte[] {});

		timeoutSuffix = decryptStringM(new byte[] {});

		successMessage = decryptStringM(new byte[] {});

		failMessage = decryptStringM(new byte[] {});

		routeLabel = decryptStringM(new byte[] { -40, -124, -86, 92, -91, 10, 24, 114, 51, 17, 103,
				4, -40, -99, 120, 0 });
	}

	public RouteTask(int x, int y, String name, int[] steps) {
		super.reset();
		this.targetX = x;
		this.targetY = y;
		this.targetName = name;
		// A null steps array becomes empty, so the length checks in stages 1 and 3 simply skip
		// those stages.
		this.routeSteps = (steps == null ? new int[0] : steps);
		// A fresh run starts only when no route is in progress (negative level). Otherwise the
		// stored stage is kept; for example, level 2 resumes waiting.
		if (Settings.currentLevel < 0) {
			Settings.currentLevel = 0;
			Settings.difficulty = 0;
			Settings.lastSaveTime = System.currentTimeMillis();
			Settings.loadedVersion = 0;
			Settings.resetSelection();
		}
	}

	@Override
	protected void update() {
		if (isAlive(Player.getLocalPlayer())) {
			refreshBuildings(false);
			return;
		}
		// Level 4, set by the stage methods when they end, falls past every case to finishRoute.
		switch (Settings.currentLevel) {
		case 0:
			stepMoveToStart();
			return;
		case 1:
			stepVisitNext();
			return;
		case 2:
			stepWaitForTarget();
			return;
		case 3:
			stepAttackRoute();
			return;
		}

		finishRoute();
	}

	private void stepVisitNext() {
		if (routeSteps.length == 0) {
			Settings.currentLevel = 2;
			return;
		}
		// If the current location is neither accessible nor visible, the filter steps are skipped.
		if ((!GameState.isAccessible(GameState.locationX))
				&& (!GameState.isVisible(GameState.locationX))) {
			Settings.currentLevel = 2;
			return;
		}
		// One FilterTask is pushed per call. For steps {4,7}, the calls push 4 and then 7, and the
		// third call sees cursor 2, moves to stage 2 and resets the cursor for stage 3.
		if (Settings.difficulty < routeSteps.length) {
			int step = routeSteps[Settings.difficulty];
			int index = Settings.difficulty;
			Settings.difficulty += 1;
			GameLoop.pushScreen(new FilterTask(step));
		} else {
			Settings.currentLevel = 2;
			Settings.difficulty = 0;
		}
	}

	private void stepMoveToStart() {
		if ((GameState.locationX == this.targetX) && (GameState.locationY == this.targetY)) {
			Settings.currentLevel = 1;
			Settings.difficulty = 0;
			return;
		}
		// Travel is reissued every tick until both coordinates match.
		this.onCommand(this.targetX, this.targetY, -1, -1);
	}

	private void stepWaitForTarget() {
		// A counter of 0 marks the first wait tick, so the 120 s timeout is measured from here.
		if (Settings.loadedVersion == 0) {
			Settings.lastSaveTime = System.currentTimeMillis();
		}

		if ((this.targetName == null) || (this.targetName.trim().length() == 0)) {
			GameLoop.log(noTargetMessage);
			Settings.currentLevel = 4;
			return;
		}
		Player target;
		if ((target = GameController.findPlayerByName(this.targetName)) == null) {
			// Logs on misses 1, 11, 21 and so on, which keeps the log quiet while still polling
			// every 2 s.
			if (++Settings.loadedVersion % 10 == 1) {
				GameLoop.log(waitPrefix + this.targetName + waitSuffix);
			}
			if (System.currentTimeMillis() - Settings.lastSaveTime > 120000L) {
				GameLoop.log(timeoutPrefix + this.targetName + timeoutSuffix);
				Settings.currentLevel = 4;
			} else {
				GameController.sleepQuietly(2000L);
			}
			return;
		}
		// Within 50 on both axes counts as reached, so the route moves to stage 3 with the cursor
		// at 0.
		if ((Math.abs(((Player) target).posX - Player.getLocalPlayer().posX) <= 50)
				&& (Math.abs(((Player) target).posY - Player.getLocalPlayer().posY) <= 50)) {
			Settings.currentLevel = 3;
			Settings.difficulty = 0;
			return;
		}
		Player.moveTo(((Player) target).posX, ((Player) target).posY);
		GameController.sleepQuietly(300L);
	}

	private void stepAttackRoute() {
		// SquadSendTask.recordResult adds 1 to selectedRow on each failure, so a second failure
		// ends the route here, and finishRoute then logs successMessage.
		if (Settings.selectedRow >= 2) {
			Settings.currentLevel = 4;
			finishRoute();
			return;
		}
		// Steps whose row has no unit are skipped. The cursor advances before the push, so the
		// next call resumes after this step. A failed send moves the cursor back one, so that step
		// is retried.
		while (Settings.difficulty < this.routeSteps.length) {
			int step = this.routeSteps[Settings.difficulty];
			int index = Settings.difficulty;
			Settings.difficulty += 1;
			if (GameLoop.hasUnitInRow(step)) {
				GameLoop.pushScreen(new SquadSendTask(this.targetName, step));
				return;
			}
		}
		Settings.currentLevel = 4;
	}

	private void finishRoute() {
		if (Settings.selectedRow >= 2) {
			GameLoop.log(successMessage);
		} else {
			GameLoop.log(failMessage);
		}
		Settings.currentLevel = -1;
		Settings.difficulty = 0;
		Settings.loadedVersion = 0;
		Settings.resetSelection();
		// The saved screen is cleared before it is restored, so it is handed back only once.
		BotController screen = Settings.activeScreen;
		Settings.activeScreen = null;
		if (screen != null) {
			GameLoop.currentScreen = screen;
		} else {
			GameLoop.currentScreen = null;
		}
	}

	@Override
	public String toString() {
		return routeLabel;
	}

	/**
	 * Same scheme as in RallyMove: XOR with a position value and key bytes, subtract a key byte,
	 * then check a big-endian 16-bit hash held in the last two bytes, returning "" on mismatch.
	 */
	private static String decryptStringM(byte[] encoded) {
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
		initStringsM();
	}
}
