/*
 * A per-tick task that drives the player toward the spot returned by Player.getSpot(0), fights
 * there and spends a retry when that spot's left reaches its top. onTick checks in a fixed order:
 * abort once retryCount passes 20, handle death, honour a pending reset, then branch on whether
 * GameState is busy. The static retryCount is shared: parseCommand sets it from incoming text, and
 * onTick and toString read it. resetState and aimAtTarget write the inherited targeting fields
 * currentTargetId, lastSelectedSlot and isBlocked.
 */
package app.strings;

public final class RetryTask2 extends AutoPlayer2 {

	private static int retryCount;
	public static boolean enabled;
	private MenuEntry target;
	private boolean pendingReset;
	/**
	 * Step that handleCommand moves to on a reset; resetState and restart put it back to 27.
	 */
	private int initialStep = 27;
	private static String[] commandTokens;
	private static String toStringPrefix;
	private static String cmdDoneKey;
	private static String noCreditsMessage;
	private static String retryLogPrefix;
	private static String maxRetryLog;
	private static String waitLogPrefix;
	private static String abortMessage;
	private static String attemptPrefix;
	private static String resultMarker;
	private static String resultPrefix;
	private static String logSuffix;

	static {
		// Order matters: initCommands copies cmdDoneKey, resultMarker and resultPrefix into the
		// token array, so they must be decoded first or the array would hold nulls.
		initStrings();
		initCommands();
	}

	/**
	 * Clears targeting through resetState, then issues handleCommand toward initialStep, so
	 * callers get a clean state and a move in one call.
	 */
	private void resetAndMove() {
		resetState();
		handleCommand(this.initialStep, -2, -1, -1);
	}

	private static void initCommands() {
		commandTokens = new String[] {
				cmdDoneKey,
				resultMarker,
				resultPrefix
		};
	}

	/**
	 * Copies the target's height into currentTargetId as the id to head for, clears the slot
	 * choice to -2 and records whether GameState reports that id as blocked; does nothing without
	 * a target.
	 */
	private void aimAtTarget() {
		if (target != null) {
			currentTargetId = this.target.height;
			lastSelectedSlot = -2;
			isBlocked = GameState.isBlockedAt(this.target.height);
		}
	}

	/**
	 * Picks a skill only when none is active or the active skill's owner type is 2 or 4. The first
	 * non-null entry of the local player's skills becomes both activeSkill and currentSkill, and
	 * its owner slot is sent; if every entry is null nothing changes.
	 */
	private void selectNextTarget() {
		if ((activeSkill == null)
				|| (activeSkill.owner.type == 2) || (activeSkill.owner.type == 4)) {
			Player localPlayer = Player.getLocalPlayer();
			int i = 0;
			while (i < localPlayer.skills.size()) {
				Cooldown nextSkill;
				if ((nextSkill = (Cooldown) localPlayer.skills.elementAt(i)) != null) {
					activeSkill = nextSkill;
					localPlayer.currentSkill = nextSkill;
					PacketSender.getInstance().sendShortA(nextSkill.owner.slot);
					return;
				}
				i++;
			}
		}
	}

	/**
	 * Sets the flag that handleReset acts on during the next onTick.
	 */
	public final void requestReset() {
		this.pendingReset = true;
		resetState();
	}

	@Override
	public final void onTick() {
		// parseCommand sets 21 on the done token, so this branch also serves as the stop signal.
		if (retryCount > 20) {
			AutoPlayer.log(abortMessage);
			AutoPlayer.popScreen();
			return;
		}
		if (isPlayerDead(Player.getLocalPlayer())) {
			refreshTargets(false);
			return;
		}
		// The spot is re-read every tick, so a spot from an earlier tick is not reused below.
		this.target = Player.getSpot(0);
		if (handleReset()) {
			return;
		}
		// A spot whose left has reached its top counts as finished; outside a busy state this only
		// schedules a reset for the next tick.
		if ((this.target != null)
				&& (this.target.left >= this.target.top)
				&& !GameState.isBusy(GameState.state)) {
			this.pendingReset = true;
			return;
		}
		if (GameState.isBusy(GameState.state)) {
			if (this.target == null) {
				AutoPlayer.log(new StringBuilder(attemptPrefix)
						.append(retryCount + 1).append(logSuffix).toString());
				// No spot while busy: performs action 25 with argument 0, blocks on WaitGate2
				// until it is released, which parseCommand's done token does, then re-reads the
				// spot.
				GameWorld.performAction(25, 1, 0);
				WaitGate2.waitB();
				this.target = Player.getSpot(0);
				return;
			}
			if (this.target.left >= this.target.top) {
				// A retry needs at least one empty slot; after the action and a one-second wait,
				// fewer than six empty slots ends the task by popping the screen.
				if (AutoPlayer.countEmptySlots2() <= 0) {
					AutoPlayer.log(noCreditsMessage);
					return;
				}
				AutoPlayer.log(new StringBuilder(retryLogPrefix)
						.append(retryCount).append(logSuffix).toString());
				GameWorld.performAction(25, 1, 2);
				GameUtil.sleepMs(1000L);
				if (AutoPlayer.countEmptySlots2() < 6) {
					AutoPlayer.log(maxRetryLog);
					AutoPlayer.popScreen();
					return;
				}
				this.target = null;
				this.pendingReset = true;
				resetState();
				return;
			}
			AutoPlayer.log(new StringBuilder(waitLogPrefix)
					.append(retryCount).append(logSuffix).toString());
			// Otherwise polls up to 40 times at 100 ms, about four seconds, for GameState.state to
			// equal the target's height, then falls back to handleCommand if it never does.
			GameWorld.performAction(25, 1, 3);
			aimAtTarget();
			GameState.reloadState();
			int i = 0;
			while ((this.target != null)
					&& (i < 40)
					&& (GameState.state != this.target.height)) {
				i++;
				GameUtil.sleepMs(100L);
			}
			if ((this.target != null)
					&& (GameState.state != this.target.height)) {
				handleCommand(this.target.height, -2, -1, -1);
			}
			return;
		}
		// Already in the target's state: a finished spot schedules a reset; otherwise a skill is
		// ensured and attackLoop runs with the target's width and argument 3.
		if ((this.target != null)
				&& (GameState.state == this.target.height)) {
			if (this.target.left >= this.target.top) {
				this.pendingReset = true;
				resetState();
				return;
			}
			selectNextTarget();
			attackLoop(this.target.width, 3);
			return;
		}

		if (this.target != null) {
			aimAtTarget();
			handleCommand(this.target.height, -2, -1, -1);
			return;
		}
		// No spot and not busy: full reset and a move to initialStep.
		this.pendingReset = true;
		resetAndMove();
	}

	/**
	 * Returns true when it used the tick. A busy state clears the flag and returns false so onTick
	 * carries on; idle resets and moves; any other state moves to a safe spot, sleeps 500 ms and
	 * keeps the flag so the next tick tries again.
	 */
	private boolean handleReset() {
		    if (!pendingReset) return false;
		    if (GameState.isBusy(GameState.state)) return pendingReset = false;
		    if (GameState.isIdle(GameState.state)) {
		      resetAndMove();
		      return true;
		    }
		    moveToSafeSpot();
		    GameUtil.sleepMs(500L);
		    return true;
		  }
	private static void initStrings() {
		// Each field receives decoded text, or "" when the checksum check fails.
		cmdDoneKey = decodeString51(new byte[] {  });

		resultMarker = decodeString51(new byte[] {  });

		byte[] encodedBuf5 = new byte[] {
				-18,
				-91,
				13,
				19,
				-63,
				-57,
				-50,
				-86,
				55,
				-40,
				121,
				-25,
				-70,
				-127,
				78,
				-39,
				-21,
				-127,
				-7,
				-35,
				-4,
				88,
				-98,
				-7,
				-23,
				-32,
				-96,
				71,
				74,
				75,
				18,
				-106,
				-50,
				10,
				95,
				-120,
				4,
				0,
				-2,
				-67,
				3,
				88,
				4,
				-4,
				-24,
				97,
				72,
				127,
				11,
				-17,
				111,
				-88,
				36,
				107,
				-113,
				5,
				78,
				75,
				58,
				-17,
				42,
				-17,
				105,
				-107,
				122,
				82,
				5,
				11,
				-127,
				-66,
				73,
				107,
				-20,
				119,
				-17,
				-44,
				93,
				-128,
				-69,
				117,
				-32
		};

		resultPrefix = decodeString51(encodedBuf5);

		abortMessage = decodeString51(
				new byte[] {  });

		attemptPrefix = decodeString51(
				new byte[] {  });

		logSuffix = decodeString51(
				new byte[] {  });

		noCreditsMessage = decodeString51(
				new byte[] {  });

		retryLogPrefix = decodeString51(
				new byte[] {  });

		maxRetryLog = decodeString51(
				new byte[] {  });

		waitLogPrefix = decodeString51(
				new byte[] {  });

		toStringPrefix = decodeString51(
				new byte[] {  });
	}

	@Override
	public final String toString() {
		// Uses the same suffix as the log lines, around the current shared retryCount.
		return new StringBuilder(toStringPrefix)
				.append(retryCount)
				.append(logSuffix)
				.toString();
	}

	/**
	 * Zeroes the shared retry counter, lets the superclass resync, re-reads the spot and leaves a
	 * reset pending for the first tick.
	 */
	public final void restart() {
		retryCount = 0;
		super.resetAndSync();
		this.initialStep = 27;
		this.target = Player.getSpot(0);
		this.pendingReset = true;
		resetState();
	}

	/**
	 * The last two input bytes are a big-endian 16-bit checksum. Each other byte is XORed with
	 * i*13 and with the key byte at (i*7+3) mod 16, then reduced by the key byte at i mod 16, all
	 * mod 256.
	 */
	private static String decodeString51(byte[] encoded) {
		int length = encoded.length - 2;

		byte[] buffer = new byte[length];

		byte[] keys = new byte[] {  };

		for (int i = 0; i < length; ++i) {
			buffer[i] = (byte) (((encoded[i] & 0xFF)
					^ ((i * 13) & 0xFF)
					^ (keys[((i * 7) + 3) & 0x0F] & 0xFF)) - (keys[i & 0x0F] & 0xFF) & 0xFF);
		}

		int calculatedChecksum = 0;

		// Rolling hash by 31 kept to 16 bits; bytes 65 and 66 give 65, then 65*31+66 = 2081.
		for (int i = 0; i < length; ++i) {
			calculatedChecksum = calculatedChecksum * 31 + (buffer[i] & 0xFF);
			calculatedChecksum &= 0xFFFF;
		}

		int expectedChecksum = ((encoded[length] & 0xFF) << 8) | (encoded[length + 1] & 0xFF);

		// A mismatch returns an empty string instead of throwing.
		if (calculatedChecksum != expectedChecksum) {
			return "";
		}

		try {
			return new String(buffer, 0, length, "UTF-8");
		} catch (Exception e) {
		}

		return "";
	}

	private void resetState() {
		this.initialStep = 27;
		currentTargetId = this.initialStep;
		lastSelectedSlot = -2;
		isBlocked = false;
	}

	@Override
	public final void onStart() {
		this.target = Player.getSpot(0);
		// Leaves a reset pending unless the state is neither idle nor busy and an unfinished spot
		// exists; only in that case does it aim directly.
		if ((GameState.isIdle(GameState.state))
				|| (GameState.isBusy(GameState.state))
				|| (this.target == null)
				|| (this.target.left >= this.target.top)) {
			this.pendingReset = true;
			resetState();
			return;
		}
		aimAtTarget();
	}

	/**
	 * An exact match of the first token forces retryCount to 21, past the limit of 20, so the next
	 * onTick aborts, and releases the wait gate. Otherwise the trimmed integer between the second
	 * and third tokens becomes retryCount; marker, " 7 ", end token sets 7.
	 */
	public static void parseCommand(String input) {
		if (input.equals(commandTokens[0])) {
			retryCount = 21;
			WaitGate2.releaseB();
			return;
		}
		int markerIndex;

		if ((markerIndex = input.indexOf(commandTokens[1])) >= 0) {
			// The end token is searched only after the marker, so an earlier occurrence is
			// ignored.
			int endIndex = input.indexOf(commandTokens[2], markerIndex + commandTokens[1].length());
			if (endIndex < 0) {
				return;
			}
			String value = input.substring(markerIndex
					+ commandTokens[1].length(),
					endIndex).trim();
			try {
				// Non-numeric text leaves retryCount unchanged.
				retryCount = Integer.parseInt(value);
			} catch (NumberFormatException e) {
			}
		}
	}
}
