/*
 * Walks the character through a login and arrival sequence with two static stage flags, so every
 * instance shares the same progress. With neither flag set, it either notices map 110 and starts a
 * timed stage, or heads to the map and zone set by SettingsForm3.volume and SettingsForm3.speed.
 * Once there, it sends the login action and then any pending slot. In stage one on map 110, it
 * walks onto the player in slot 0 and sends SettingsForm3.delayMs. Reaching map 111 completes the
 * stage, and leaving map 111 afterwards clears both flags. resetState clears the flags and the
 * per-instance markers.
 */
package game3;

public final class LoginSequence extends Screen {

	private static String labelText;
	/**
	 * Time the stage-one wait began; it is used for the 30 second give-up check.
	 */
	private long startedAt;
	public boolean ready;
	/**
	 * Set only after the server action is confirmed by TimedWaitGate, so a timed-out attempt is
	 * sent again on the next tick.
	 */
	private boolean loginSent;

	private static void initStrings() {
		labelText = decodeText(new byte[] {});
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
	}

	/**
	 * Time of the last delay value sent or movement step; it limits sends to one every 2 seconds.
	 */
	private long lastCallTime = 0;
	/**
	 * These flags are static, so every LoginSequence shares them. Neither set means idle, stageOne
	 * alone means waiting on map 110, and both set means map 111 was reached.
	 */
	private static boolean stageOne = false;
	private static boolean stageTwo = false;
	/**
	 * Slot to send once the target zone is reached; only values above 0 are sent, and -1 marks
	 * nothing pending.
	 */
	public int pendingSlot;

	@Override
	protected final void runTick() {
		if (isLocalDead()) {
			// While dead off map 111, targets are refreshed and the tick ends; on map 111 nothing
			// is done.
			if (GameConstants.mapId != 111) {
				Screen.refreshTargets(true);
				return;
			}
			if (SettingsForm3.showHints) {
				final boolean wasReady = this.ready;
			}
			return;
		}

		if (!stageOne && !stageTwo) {
			if (GameConstants.mapId == 110) {
				stageOne = true;
				stageTwo = false;
				this.startedAt = System.currentTimeMillis();
			} else {
				// The settings fields volume and speed act as the target map and zone here.
				if (GameConstants.mapId == SettingsForm3.volume && GameConstants.zoneId == SettingsForm3.speed) {
					if (!this.loginSent) {
						GameState.requestAction(5, 1, 0);
						if (TimedWaitGate.waitMediumTimeout()) {
							this.loginSent = true;
							GameUtil.sleepMillis(1000L);
						}
					}
					if (this.pendingSlot > 0) {
						PacketSender.getInstance().sendSlot(this.pendingSlot);
						// Resetting to -1 ensures the slot is sent only once per pending request.
						this.pendingSlot = -1;
					}
					return;
				}
				// Maps 111, 129 and 149 end the screen after one second without stepping through
				// the stages.
				if (GameConstants.mapId == 111 || GameConstants.mapId == 129 || GameConstants.mapId == 149) {
					GameUtil.sleepMillis(1000L);
					finish();
					return;
				}
				handleCommand(SettingsForm3.volume, SettingsForm3.speed, -1, -1);
			}
		} else if (stageOne && !stageTwo) {
			if (GameConstants.mapId == 111) {
				stageOne = true;
				stageTwo = true;
				return;
			}
			if (GameConstants.mapId == 110) {
				final Player enemy = GameState.playerAt(0);
				// Both coordinates must match exactly. Until they do, the tick moves toward the
				// player and restarts the 2 second timer.
				if (enemy != null && Player.getSelf().x == enemy.x && Player.getSelf().y == enemy.y) {
					if (System.currentTimeMillis() - this.lastCallTime >= 2000L) {
						PacketSender.getInstance().sendShortAndStringB((short) 3, String.valueOf(SettingsForm3.delayMs));
						GUICanvas.clearKeyStates();
						GameUtil.sleepMillis(3000L);
						this.lastCallTime = System.currentTimeMillis();
					}
					return;
				} else if (enemy != null) {
					Player.moveTo(enemy.x, enemy.y);
				}
				GameUtil.sleepMillis(1000L);
				this.lastCallTime = System.currentTimeMillis();
				return;
			} else {
				// Off map 110 for more than 30 seconds since the stage began, both flags reset so
				// the sequence starts over.
				if (System.currentTimeMillis() - this.startedAt > 30000L) {
					stageOne = false;
					stageTwo = false;
				}
				return;
			}
		} else {
			// The flags clear only once the character has left map 111, which returns the machine
			// to its idle state.
			if (stageOne && stageTwo && GameConstants.mapId != 111) {
				stageOne = false;
				stageTwo = false;
				GameUtil.sleepMillis(1000L);
			}
			return;
		}
	}

	@Override
	public final String toString() {
		return labelText;
	}

	@Override
	public final void resetState() {
		super.resetState();

		stageOne = false;
		stageTwo = false;
		// -1 means no slot is pending, because the send only happens for values above 0.
		this.pendingSlot = -1;
		this.ready = false;
		this.loginSent = false;
	}
}
