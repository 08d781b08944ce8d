/*
 * Keeps the local player at a remembered location and point, then sends nearby eligible players
 * out in one packet. rememberOrigin copies the current SettingsForm9 values into the fields that
 * update reads. update then chooses one case per tick. If isAlive is true for the local player, it
 * refreshes buildings. If the player is on a different location, it travels there through
 * onCommand. Otherwise it walks to the stored point and calls gatherNearby once the player stands
 * on it.
 */
package app.strings2;

public class RallyMove extends BotController {
	private static String rallyLabel;
	/**
	 * Static, so every instance shares the single 300 ms throttle in gatherNearby.
	 */
	private static long lastRallyTime;

	private static void initStringsJ() {
		rallyLabel = decryptStringJ(new byte[] {});
	}

	@Override
	public String toString() {
		return rallyLabel;
	}

	public void rememberOrigin() {
		// Reset runs before the capture so that it cannot overwrite the values captured here.
		super.reset();
		this.pendingScreen = SettingsForm9.volumeLevel;
		this.targetIndex = SettingsForm9.menuHeight;
		savedX = SettingsForm9.brightness;
		savedY = SettingsForm9.difficulty;
	}

	@Override
	protected void update() {
		if (isAlive(Player.getLocalPlayer())) {
			refreshBuildings(true);
		} else if (GameState.locationX == this.pendingScreen && GameState.locationY == this.targetIndex) {
			if ((Player.getLocalPlayer().posX == SettingsForm9.brightness)
					&& (Player.getLocalPlayer().posY == SettingsForm9.difficulty)) {
				gatherNearby();
				GameLoop.refreshPlayerList();
			} else {
				// A value of -1 means no point is stored, so the current position is adopted
				// instead. On the next tick the position equals the stored point, and gathering
				// starts.
				if ((SettingsForm9.brightness != -1) && (SettingsForm9.difficulty != -1)) {
					Player.moveTo(SettingsForm9.brightness, SettingsForm9.difficulty);
				} else {
					SettingsForm9.brightness = Player.getLocalPlayer().posX;
					SettingsForm9.difficulty = Player.getLocalPlayer().posY;
				}
				// Gives the move time to progress before the position is checked again.
				GameController.sleepQuietly(500L);
			}
		} else {
			this.onCommand(this.pendingScreen, this.targetIndex, -1, -1);
		}
	}

	/**
	 * Each output byte is the input byte XORed with (idx*13)&0xFF and key[(idx*7+3)&15], minus
	 * key[idx&15]. The last two input bytes hold a big-endian 16-bit hash of the result
	 * (hash*31+byte, kept to 16 bits). A mismatch or a decode failure yields "".
	 */
	private static String decryptStringJ(byte[] encoded) {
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
		initStringsJ();
	}

	private void gatherNearby() {
		if (System.currentTimeMillis() - lastRallyTime < 300L) {
			return;
		}
		// Candidates are taken in player-list order until maxCount is reached. With a limit of 3
		// and five eligible players, only the first three are sent.
		int maxCount = this.activeSkill != null ? this.activeSkill.limit : 1;
		ItemList list = new ItemList();
		Player self = Player.getLocalPlayer();
		for (int idx = 0; (idx < EffectTypes.players.size()) && (list.size() < maxCount); idx++) {
			Player candidate;
			if (((candidate = (Player) EffectTypes.players.elementAt(idx)) != null)
					&& (candidate.id != self.id)
					&& (candidate.health > 0)
					&& (candidate.unitType != 14)
					&& (candidate.unitType != 5)
					&& (candidate.unitType != 15)
					&& (candidate.side == 3)
					&& (Math.abs(self.posX - candidate.posX) <= 50)
					&& (Math.abs(self.posY - candidate.posY) <= 50)
					&& (!GameLoop.isSelfOrFriend(candidate.name))
					&& (!SavedListMenu.containsItem(candidate.name))) {
				list.addElement(candidate);
			}
		}
		if (list.size() > 0) {
			PacketSender.getInstance().sendSlots(new ItemList(), list, 2);
			// The timestamp is set only after a send, so scans that find nobody do not delay the
			// next one.
			lastRallyTime = System.currentTimeMillis();
		}
	}
}
