/*
 * A per-tick task that runs a staged sequence keyed on GameState.state codes 110 and 111. Two
 * static flags, phaseStarted and phaseWaiting, encode three states: both false, started only, and
 * both true. In the first state it walks to the first world player's position and, once there,
 * sends the saved name from SettingsForm2. In state 110 it enters the started phase, re-syncs
 * position and periodically sends the delay setting. In state 111 it waits about 59 seconds, then
 * repeatedly targets the player named SettingsForm2.savedText with activeSkill. Timeouts of 30 and
 * 300 seconds, leaving state 111, resetAndSync and the static initializer return both flags to
 * false.
 */
package app.strings;

public final class SessionWatchdog extends AutoPlayer2 {

	private static String toStringLabel;
	private long stateStartMillis;
	private long lastTargetCheckMillis;
	private long lastRetryMillis = 0;
	/**
	 * Static, so the phase is shared by every instance and survives a new task object.
	 */
	private static boolean phaseWaiting;
	private long phaseStartMillis;
	private long lastMoveMillis;
	private static boolean phaseStarted = false;

	static {
		initStrings();
		phaseWaiting = phaseStarted = false;
	}

	@Override
	public final void resetAndSync() {
		super.resetAndSync();
		phaseWaiting = phaseStarted = false;
	}

	@Override
	public final String toString() {
		return toStringLabel;
	}

	/**
	 * Same scheme as the other decoders: the trailing two bytes hold a 16-bit checksum, and a
	 * mismatch yields "".
	 */
	private static String decodeString50(byte[] encoded) {
		int length = encoded.length - 2;

		byte[] buffer = new byte[length];

		byte[] keys = {};

		for (int i = 0; i < length; ++i) {
			buffer[i] = (byte) (((encoded[i] & 0xFF)
					^ ((i * 13) & 0xFF)
					^ (keys[((i * 7) + 3) & 0x0F] & 0xFF)) - (keys[i & 0x0F] & 0xFF) & 0xFF);
		}

		int calculatedChecksum = 0;

		int e = 0;

		while (e < length) {
			calculatedChecksum = calculatedChecksum * 31 + (buffer[e++] & 0xFF);
			calculatedChecksum &= 0xFFFF;
		}

		int expectedChecksum = ((encoded[length] & 0xFF) << 8) | (encoded[length + 1] & 0xFF);

		if (calculatedChecksum != expectedChecksum) {
			return "";
		}

		try {
			return new String(buffer, 0, length, "UTF-8");
		} catch (Exception e1) {
		}

		return "";
	}

	private static void initStrings() {
		toStringLabel = decodeString50(new byte[] {});
	}

	@Override
	protected final void onTick() {
		Player player1;

		// When dead, refreshTargets(true) runs except in state 111.
		if (!isPlayerDead()) {
			if ((phaseStarted) || (phaseWaiting)) {
				if ((phaseStarted) && (!phaseWaiting)) {
					// Started phase plus state 111 moves to the waiting phase and starts its
					// timer.
					if (GameState.state == 111) {
						phaseStarted = true;
						phaseWaiting = true;
						this.stateStartMillis = System.currentTimeMillis();
						return;
					}
					if (GameState.state == 110) {
						player1 = GameWorld.getPlayerAt(0);
						// No player at index 0, or a different position, means move if possible
						// and wait one second; the retry timer restarts, so the send below waits
						// three seconds after arrival.
						if ((player1 == null)
								|| (Player.getLocalPlayer().posX != player1.posX) || (Player.getLocalPlayer().posY != player1.posY)) {
							if (player1 != null) {
								Player.moveTo(player1.posX, player1.posY);
							}

							GameUtil.sleepMs(1000L);
							this.lastRetryMillis = System.currentTimeMillis();
							return;
						}

						// Sends code 3 with the delay setting at most every three seconds, then
						// clears keys and sleeps three seconds.
						if (System.currentTimeMillis() - this.lastRetryMillis >= 3000L) {
							PacketSender.getInstance().sendShortNamed((short) 3,
									String.valueOf(SettingsForm2.delay));
							MainCanvas.clearAllKeys();
							GameUtil.sleepMs(3000L);
							this.lastRetryMillis = System.currentTimeMillis();
						}

						return;
					}

					// Started phase in any other state ends after more than 30 s from
					// phaseStartMillis.
					if (System.currentTimeMillis() - this.phaseStartMillis > 30000L) {
						phaseStarted = false;
						phaseWaiting = false;
					}
				}

				else if ((phaseStarted) && (phaseWaiting)) {
					// Leaving 111 ends the waiting phase and restarts stateStartMillis.
					if (GameState.state != 111) {
						phaseStarted = false;
						phaseWaiting = false;
						this.stateStartMillis = System.currentTimeMillis();
						GameUtil.sleepMs(2000L);
						return;
					}

					// Acts only once 59000 ms have passed since entering 111.
					if (System.currentTimeMillis() - this.stateStartMillis >= 59000L) {
						Player targetPlayer = null;
						int stateTimeout = 0;
						// Linear search by exact name; the first match wins.
						while (stateTimeout < GameWorld.players.size()) {
							Player slot1 = (Player) GameWorld.players.elementAt(stateTimeout);

							if (slot1.name.equals(SettingsForm2.savedText)) {
								targetPlayer = slot1;
								break;
							}

							++stateTimeout;
						}

						// If the named player stays absent for more than 300 s since
						// stateStartMillis, the phases reset.
						if (targetPlayer == null) {
							if (System.currentTimeMillis() - this.stateStartMillis > 300000L) {
								phaseStarted = false;
								phaseWaiting = false;
								this.stateStartMillis = System.currentTimeMillis();
								GameUtil.sleepMs(2000L);
							}
							return;
						}

						if ((activeSkill != null) && (targetPlayer.hitPoints > 0)) {
							Cooldown skill = activeSkill;
							Player localPlayer = Player.getLocalPlayer();

							// Owner type 2 sends the slot and player detail with no target list.
							// Types 1 and 3 move closer when farther than range plus 30 on either
							// axis, at most every 1.5 s; with baseMax 100, an x gap of 131
							// triggers a move. The target list then holds only that player.
							if (skill.owner.type == 2) {
								PacketSender.getInstance().sendShortA(skill.owner.slot);
								PacketSender.getInstance().sendPlayerDetail();
							} else {
								if (((skill.owner.type == 1)
										|| (skill.owner.type == 3))
										&& (((MathUtil.absValue(localPlayer.posX - targetPlayer.posX) > skill.baseMax + 30)
												|| (MathUtil.absValue(localPlayer.posY - targetPlayer.posY) > skill.baseCount + 30)) && ((System
												.currentTimeMillis() - this.lastMoveMillis) > 1500L))) {
									moveAndAttack(targetPlayer, 50L);
									this.lastMoveMillis = System.currentTimeMillis();
								}

								nearbyTiles.removeAllElements();
								nearbyPlayers.removeAllElements();
								nearbyPlayers.addElement(targetPlayer);
								PacketSender.getInstance().sendShortA(skill.owner.slot);
								PacketSender.getInstance().sendTargets(nearbyTiles, nearbyPlayers, 2);
							}

							// Fires once cooldownMs plus 50 ms has elapsed; a cooldownMs of 1000
							// needs 1050 ms. useSkill runs only while auto-fight is off.
							if (System.currentTimeMillis() - skill.startTime >= skill.cooldownMs + 50L) {
								skill.startTime = System.currentTimeMillis();
								skill.cooling = true;
								if (!AutoPlayer.autoFightEnabled) {
									localPlayer.useSkill(GameWorld.skillTypes[skill.owner.slot], 0);
								}
							}

							// Updated on every attempt, whether or not the cooldown fired.
							lastActionTime = System.currentTimeMillis();
						}
					}
				}
			} else if (GameState.state == 110) {
				phaseStarted = true;
				phaseWaiting = false;
				this.phaseStartMillis = System.currentTimeMillis();
			} else if ((GameState.state == SettingsForm2.duration) && (GameState.phase == SettingsForm2.interval)) {
				Player towerPlayer = GameWorld.getPlayerAt(0);
				if ((towerPlayer != null)
						&& (Player.getLocalPlayer().posX == towerPlayer.posX)
						&& (Player.getLocalPlayer().posY == towerPlayer.posY)) {
					int tidx = 0;
					while (tidx < GameWorld.players.size()) {
						Player tp = (Player) GameWorld.players
								.elementAt(tidx);
						if (SettingsForm2.savedText.equals(tp.name)
								&& System.currentTimeMillis()
										- this.lastTargetCheckMillis >= 5000L) {
							PacketSender.getInstance().sendShortNamed((short) 2,
									SettingsForm2.savedText);
							MainCanvas.clearAllKeys();
							this.lastTargetCheckMillis = System
									.currentTimeMillis();
							return;
						}
						++tidx;
					}
					return;
				}

				if (towerPlayer != null) {
					Player.moveTo(towerPlayer.posX, towerPlayer.posY);
				}
				GameUtil.sleepMs(1000L);
			} else {
				// Outside a phase, states 111, 129 and 149 wait and move to a safe spot; any other
				// state uses handleCommand to head for the configured state and phase.
				if ((GameState.state == 111) || (GameState.state == 129)
						|| (GameState.state == 149)) {
					GameUtil.sleepMs(1000L);
					moveToSafeSpot();
				} else {
					handleCommand(SettingsForm2.duration, SettingsForm2.interval,
							-1, -1);
				}
			}
		}

		else if (GameState.state != 111) {
			boolean targetSet = true;

			refreshTargets(targetSet);
		}
	}
}
