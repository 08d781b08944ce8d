/*
 * Drives a three-map routine across maps 157, 158 and 159, tied to codes 199, 200 and 198, through
 * a phase counter. In phase 0, runTick sends the character to a default map and zone and waits
 * until CycleTask knows every opponent. It then heads for map 157. On a step map it waits 15
 * seconds, then visits each map in turn through advanceStep until all three are confirmed. If
 * SettingsForm5.option4 is set, handleStep then rotates through the codes picking buildings to
 * attack; otherwise phase 2 starts. Phase 2 only runs the 30 second bonus timer. reset must run
 * before use, because it fills the per-map lists that isDuplicate reads.
 */
package game3;

public class TutorialBot extends Screen {

	private static String displayName;
	/**
	 * 0 is navigating to the start, 1 is working the step maps, and 2 is idle with the bonus
	 * timer.
	 */
	private int phase;
	private long startTime;
	private long lastNoticeTime;
	private int stepIndex;
	/**
	 * Index 0, 1 and 2 of these three arrays stand for maps 157, 158 and 159, or codes 199, 200
	 * and 198.
	 */
	private boolean[] found;
	private boolean[] confirmed;
	private boolean[] failed;
	private static final int[] stepIds;
	private int stepCode;
	private int subStep;
	private long lastLogTime;
	private int lastX2;
	private int lastY2;
	private int lastStep;
	private int lastSub;
	private long idleSince;

	/**
	 * One list per map id from 0 to 999; isDuplicate reads the list for the current map.
	 */
	private SyncVector[] entriesByX;
	/**
	 * Parallel to stepIds, so stepIds[i] and stepCodes[i] describe the same step.
	 */
	private static final int[] stepCodes;

	private static String waitMessage;
	private static String idleMessage;
	private static String logPrefix;

	private static void initStrings() {
		waitMessage = decodeText(new byte[] {});
		idleMessage = decodeText(new byte[] {});
		logPrefix = decodeText(new byte[] {});
		displayName = decodeText(new byte[] {});
	}

	// Decodes an obfuscated UTF-8 string; returns "" when the trailing checksum does not match.
	private static String decodeText(byte[] encoded) {
		int len = encoded.length - 2;
		byte[] buf = new byte[len];
		byte[] key = new byte[] {};

		for (int i = 0; i < len; i++) {
			int raw = encoded[i] & 0xFF;
			raw = raw ^ (i * 13 & 0xFF);
			raw = raw ^ (key[i * 7 + 3 & 0x0F] & 0xFF);
			raw = (raw - (key[i & 0x0F] & 0xFF)) & 0xFF;
			buf[i] = (byte) raw;
		}

		int sum = 0;
		for (int i = 0; i < len; i++) {
			sum = (sum * 31 + (buf[i] & 0xFF)) & 0xFFFF;
		}
		int expectedHi = (encoded[len] & 0xFF) << 8;
		int expectedLo = encoded[len + 1] & 0xFF;
		if (sum != (expectedHi | expectedLo)) {
			return "";
		}

		try {
			return new String(buf, 0, len, "UTF-8");
		} catch (Exception ex) {
			return "";
		}
	}

	static {
		initStrings();
		stepIds = new int[] { 157, 158, 159 };
		stepCodes = new int[] { 199, 200, 198 };
	}

	public TutorialBot() {
		this.entriesByX = new SyncVector[1000];

		this.found = new boolean[3];
		this.confirmed = new boolean[3];
		this.failed = new boolean[3];
		this.lastX2 = -1;
		this.lastY2 = -1;
		this.lastStep = -1;
		this.lastSub = -1;
	}

	private void markFound() {
		// Marks the current map as found only when it is one of the three step maps; other maps
		// give -1 and are ignored.
		final int idx = stepIndexForX(GameConstants.mapId);
		if (idx >= 0) {
			this.found[idx] = true;
		}
	}

	/**
	 * For stepIndex 1, the target is map 158 with code 200. Off that map it travels there; on it,
	 * it logs and then either confirms the step or fights with code 200.
	 */
	private void advanceStep() {
		final int stepId = stepIds[this.stepIndex];
		final int expectedCode = stepCodes[this.stepIndex];

		if (GameConstants.mapId != stepId) {
			handleCommand(stepId, -2, -1, -1);
			return;
		}

		logState(stepId, GameConstants.zoneId, expectedCode, this.stepIndex);

		if (this.found[this.stepIndex]) {
			this.confirmed[this.stepIndex] = true;
			// stepIndex stops at 2, so confirming the last map leaves the index in range for
			// stepIds.
			if (this.stepIndex < 2) {
				this.stepIndex++;
				handleCommand(stepIds[this.stepIndex], -2, -1, -1);
			}
			return;
		}

		handleCombat(expectedCode, -1);
	}

	private void cycleStepCode() {
		// Rotates 199 to 200 to 198 and back to 199. The first wrap moves subStep from 0 to 4, and
		// later wraps leave it unchanged.
		if (this.stepCode == 199) {
			this.stepCode = 200;
		} else if (this.stepCode == 200) {
			this.stepCode = 198;
		} else {
			this.stepCode = 199;
			if (this.subStep == 0) {
				this.subStep = 4;
			}
		}
	}

	private static int stepIndexOf(final int code) {
		if (code == 199) {
			return 0;
		}
		if (code == 200) {
			return 1;
		}
		return 2;
	}

	private void handleStep() {
		final int targetId = stepToId(this.stepCode);

		if (GameConstants.mapId != targetId) {
			handleCommand(targetId, -2, -1, -1);
			return;
		}

		// Sub values above 10 separate these log lines from advanceStep's, which send the step
		// index 0 to 2.
		logState(GameConstants.mapId, GameConstants.zoneId, this.stepCode, 10 + this.subStep);

		// A flagged building whose type is the current code and whose level equals subStep comes
		// before any ranked pick.
		final Building targeted = matchesFlags(this.stepCode, this.subStep);
		if (targeted != null) {
			adjustAndMove(targeted);
			handleCombat(-1, -1);
			return;
		}

		final Building target = findTargetAmong();
		if (target != null) {
			adjustAndMove(target);
			handleCombat(-1, -1);
			return;
		}

		// A code is marked failed only when no valid, non-duplicate building is left. All three
		// failing moves the bot to phase 2.
		if (!hasPendingEntry()) {
			this.failed[stepIndexOf(this.stepCode)] = true;
			if (this.failed[0] && this.failed[1] && this.failed[2]) {
				this.phase = 2;
				resetIdleTimer();
				return;
			}
		}

		cycleStepCode();
		handleCommand(stepToId(this.stepCode), -2, -1, -1);
	}

	private boolean hasPendingEntry() {
		for (int i = 0; i < GameState.buildings.size(); i++) {
			final Building entry = (Building) GameState.buildings.elementAt(i);
			if (!isValidEntry(entry)) {
				continue;
			}
			if (isDuplicate(entry)) {
				continue;
			}
			return true;
		}
		return false;
	}

	private void logState(final int x, final int y, final int step, final int sub) {
		if (!isOwnTurn()) {
			return;
		}
		final long now = System.currentTimeMillis();
		// The same map, zone, step and sub are sent again only after 5 seconds, which stops a
		// repeated state from sending every tick.
		if (x == this.lastX2 && y == this.lastY2 && step == this.lastStep && sub == this.lastSub && (now - this.lastLogTime) < 5000) {
			return;
		}
		this.lastX2 = x;
		this.lastY2 = y;
		this.lastStep = step;
		this.lastSub = sub;
		this.lastLogTime = now;
		// Sends the prefix followed by the four numbers separated by spaces, for example "157 22
		// 199 10".
		PacketSender.getInstance().sendStringValueB((new StringBuilder(logPrefix)).append(x).append(" ").append(y).append(" ").append(step).append(" ").append(sub).toString());
	}

	private boolean isDuplicate(final Building candidate) {
		if (candidate == null) {
			return false;
		}
		// A map id outside 0 to 999 has no list, so the candidate counts as new.
		if (GameConstants.mapId < 0 || GameConstants.mapId >= this.entriesByX.length) {
			return false;
		}
		final SyncVector list = this.entriesByX[GameConstants.mapId];
		for (int i = 0; i < list.size(); i++) {
			final Building entry = (Building) list.elementAt(i);
			if (entry == null) {
				continue;
			}
			// A match needs the same x, y and typeId; hp and level are not compared.
			if (entry.x == candidate.x && entry.y == candidate.y && entry.typeId == candidate.typeId) {
				return true;
			}
		}
		return false;
	}

	private void beginNavigation() {
		this.preferredTarget = defaultTarget();
		this.currentTarget = defaultLevel();
		// The default map and zone come from SettingsForm5, with 72 and 22 used when a setting is
		// not positive.
		this.paused = GameConstants.isSpecialMap(this.preferredTarget);

		if (GameConstants.mapId != this.preferredTarget || GameConstants.zoneId != this.currentTarget) {
			handleCommand(this.preferredTarget, this.currentTarget, -1, -1);
			return;
		}

		if (!CycleTask.allOpponentsKnown()) {
			if (System.currentTimeMillis() - this.lastNoticeTime >= 10000) {
				AutoBot.showMessage(idleMessage);
				this.lastNoticeTime = System.currentTimeMillis();
			}
			return;
		}

		this.phase = 1;
		this.preferredTarget = 157;
		this.currentTarget = -2;
		this.paused = true;
		// Zone -2 is passed whenever the bot travels to a step map, both here and in the step
		// handlers.
		handleCommand(157, -2, -1, -1);
	}

	@Override
	protected void runTick() {
		if (isDead(Player.getSelf())) {
			refreshTargets(true);
			return;
		}

		if (!isStepCode(GameConstants.mapId)) {
			if (this.phase == 2) {
				resetIdleTimer();
				return;
			}
			beginNavigation();
			return;
		}

		// startTime is set once on the first tick on a step map, and only reset clears it. The 15
		// second wait therefore happens once per run.
		if (this.startTime == 0L) {
			this.startTime = System.currentTimeMillis();
		}
		if (System.currentTimeMillis() - this.startTime < 15000) {
			// While waiting, the notice appears at most once every 10 seconds.
			if (System.currentTimeMillis() - this.lastNoticeTime >= 10000) {
				AutoBot.showMessage(waitMessage);
				this.lastNoticeTime = System.currentTimeMillis();
			}
			return;
		}

		this.phase = 1;

		// A special unit takes priority over the step routine. It is attacked, and the current map
		// is marked found.
		if (CycleTask.hasSpecialUnit()) {
			CycleTask.attackNearestTarget();
			markFound();
			return;
		}

		if (!allConfirmed()) {
			advanceStep();
			return;
		}

		// Without option4 the routine ends after the three maps are confirmed.
		if (!SettingsForm5.option4) {
			this.phase = 2;
			resetIdleTimer();
			return;
		}

		handleStep();
	}

	private boolean allConfirmed() {
		return (this.confirmed[0] && this.confirmed[1] && this.confirmed[2]);
	}

	private static boolean isValidEntry(final Building entry) {
		// Buildings count only when hp is above 0 and state is neither 0 nor 1.
		return entry != null && entry.hp > 0 && entry.state != 0 && entry.state != 1;
	}

	private Building findTargetAmong() {
		Building selected = null;

		for (int i = 0; i < GameState.buildings.size(); i++) {
			final Building candidate = (Building) GameState.buildings.elementAt(i);
			if (!isEligible(candidate)) {
				continue;
			}
			if (isDuplicate(candidate)) {
				continue;
			}

			if (selected == null) {
				selected = candidate;
				continue;
			}

			// Higher level wins whatever the distance, so level 2 beats a closer level 1. On equal
			// levels the nearer one wins, and on equal distance the earlier one in the list stays.
			if (candidate.level > selected.level) {
				selected = candidate;
			} else if (candidate.level == selected.level) {
				final long cDist = MathUtil.distance(Player.getSelf().x, Player.getSelf().y, candidate.x, candidate.y);
				final long sDist = MathUtil.distance(Player.getSelf().x, Player.getSelf().y, selected.x, selected.y);
				if (cDist < sDist) {
					selected = candidate;
				}
			}
		}

		return selected;
	}

	private static int stepIndexForX(final int stepId) {
		if (stepId == 157) {
			return 0;
		}
		if (stepId == 158) {
			return 1;
		}
		if (stepId == 159) {
			return 2;
		}
		return -1;
	}

	private void resetIdleTimer() {
		if (this.idleSince == 0L) {
			this.idleSince = System.currentTimeMillis();
		}
		// Once 30 seconds pass from the first idle tick, the bonus is sent, the window is closed,
		// and the timer restarts.
		if (System.currentTimeMillis() - this.idleSince >= 30000) {
			CycleTask.sendBonus();
			CycleTask.endBonusWindow();
			this.idleSince = System.currentTimeMillis();
		}
	}

	private static boolean isEligible(final Building entry) {
		if (!isValidEntry(entry)) {
			return false;
		}
		if (entry.flagged) {
			return false;
		}
		// Buildings whose type is one of the step codes, type 225, or type 202 in state 8 are
		// never picked by the ranked search.
		if (entry.typeId == 199 || entry.typeId == 200 || entry.typeId == 198) {
			return false;
		}
		if ((entry.typeId == 202 && entry.state == 8) || entry.typeId == 225) {
			return false;
		}
		if (OptionsForm3.isAlert(entry)) {
			return false;
		}
		// Levels 0, 1 and 2 each follow a Player toggle, and any other level is never eligible.
		if (entry.level == 0) {
			return Player.allowLevelZero;
		}
		if (entry.level == 1) {
			return Player.allowLevelOne;
		}
		if (entry.level == 2) {
			return Player.allowLevelTwo;
		}
		return false;
	}

	@Override
	public String toString() {
		return displayName;
	}

	private static int defaultTarget() {
		if (SettingsForm5.cellWidth > 0) {
			return SettingsForm5.cellWidth;
		}
		return 72;
	}

	public void reset() {
		super.resetState();

		this.phase = 0;
		this.stepIndex = 0;
		this.stepCode = 199;
		this.subStep = 0;
		this.startTime = 0L;
		this.lastNoticeTime = 0L;
		this.lastLogTime = 0L;
		this.idleSince = 0L;

		this.lastX2 = -1;
		this.lastY2 = -1;
		this.lastStep = -1;
		this.lastSub = -1;
		this.preferredTarget = defaultTarget();
		this.currentTarget = defaultLevel();
		this.paused = GameConstants.isSpecialMap(this.preferredTarget);
		// Gives each map a fresh empty list, which isDuplicate needs because it reads the list
		// without a null check.
		for (int i = 0; i < this.entriesByX.length; i++) {
			this.entriesByX[i] = new SyncVector();
		}
		for (int i = 0; i < 3; i++) {
			this.found[i] = false;
			this.confirmed[i] = false;
			this.failed[i] = false;
		}
		// CycleTask's stage flags are cleared, and cycleStarted takes the value of
		// SettingsForm5.option4.
		CycleTask.cycleStarted = SettingsForm5.option4;
		CycleTask.paused2 = false;
		CycleTask.stageOneDone = false;
		CycleTask.stageTwoDone = false;
		CycleTask.stageThreeDone = false;
		CycleTask.stageFourDone = false;
		CycleTask.stageFiveDone = false;
		CycleTask.stageSixDone = false;
		if (CycleTask.resetPending) {
			CycleTask.resetPending = false;
		}
	}

	private static int stepToId(final int code) {
		// Matches stepIds and stepCodes by index; any code other than 199 or 200 maps to 159.
		if (code == 199) {
			return 157;
		}
		if (code == 200) {
			return 158;
		}
		return 159;
	}

	private static int defaultLevel() {
		if (SettingsForm5.cellHeight > 0) {
			return SettingsForm5.cellHeight;
		}
		return 22;
	}

	private Building matchesFlags(final int code, final int level) {
		// Returns the first match in list order, so which building is picked depends on the order
		// of GameState.buildings.
		for (int i = 0; i < GameState.buildings.size(); i++) {
			final Building entry = (Building) GameState.buildings.elementAt(i);
			if (!isValidEntry(entry)) {
				continue;
			}
			if (!entry.flagged) {
				continue;
			}
			if (entry.typeId != code) {
				continue;
			}
			if (entry.level != level) {
				continue;
			}
			return entry;
		}
		return null;
	}

	private static boolean isStepCode(final int value) {
		if (value == 157 || value == 158 || value == 159) {
			return true;
		}
		return false;
	}
}
