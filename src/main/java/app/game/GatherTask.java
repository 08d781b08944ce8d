/*
 * Keeps the character at a saved map, zone and tile read from SettingsForm7, then sends batches of
 * nearby players through PacketSender. Each doAction tick goes: dead, so resetCombat(true); wrong
 * map or zone, so travel with onCommand; off the saved tile, so walk there or adopt the current
 * tile; on the tile, so collectNearby and then GameLoop.requestPeriodicSync. The static
 * lastScanTime is shared by every instance and limits sends to one per 300 ms.
 */
package app.game;

/**
 * Holds the saved map and position, then periodically submits eligible nearby players.
 */
public class GatherTask extends CombatBot {
	/**
	 * Static, so one throttle covers all instances; it is stamped only after a non-empty send.
	 */
	private static long lastScanTime;
	private static String label;

	static {
		initStrings();
	}

	@Override
	public String toString() {
		return label;
	}

	public void setStart() {
		super.prepareSpells();
		// stance and chosenSpell hold the map and zone ids that doAction compares with Board.mapId
		// and Board.zoneId.
		stance = SettingsForm7.valueC;
		chosenSpell = SettingsForm7.valueB;
		lastPosX = SettingsForm7.valueD;
		lastPosY = SettingsForm7.valueE;
	}

	@Override
	protected void doAction() {
		if (isDead(Player.getLocal())) {
			resetCombat(true);
			return;
		}
		if (Board.mapId != stance || Board.zoneId != chosenSpell) {
			onCommand(stance, chosenSpell, -1, -1);
			return;
		}
		if (Player.getLocal().x != SettingsForm7.valueD || Player.getLocal().y != SettingsForm7.valueE) {
			// A value of -1 means no saved tile, so the current tile becomes the anchor and the
			// next tick goes on to collecting.
			if (SettingsForm7.valueD != -1 && SettingsForm7.valueE != -1) {
				Player.moveTo(SettingsForm7.valueD, SettingsForm7.valueE);
			} else {
				SettingsForm7.valueD = Player.getLocal().x;
				SettingsForm7.valueE = Player.getLocal().y;
			}
			// The half-second pause follows either branch, before the next tick checks the
			// position again.
			GameHelper.sleepQuietly(500);
		} else {
			collectNearby();
			GameLoop.requestPeriodicSync();
		}
	}

	private static void initStrings() {
		label = decode(new byte[] {});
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

	private void collectNearby() {
		if (System.currentTimeMillis() - lastScanTime < 300) return;
		// Batch size is currentTarget.maxCount, or 1 when there is no target.
		int target = currentTarget != null ? currentTarget.maxCount : 1;
		SyncVector candidates = new SyncVector();
		Player local = Player.getLocal();
		for(int i = 0; i < Display2.players.size() && candidates.size() < target; i++) {
			Player player = (Player)Display2.players.elementAt(i);
			if (player == null || player.id == local.id) continue;
			if (player.hp <= 0) continue;
			if (player.kind == 14 || player.kind == 5 || player.kind == 15) continue;
			if (player.state != 3) continue;
			// Chebyshev box of 50: with the local player at (100,100), a player at (150,60) passes
			// (dx 50, dy 40) and one at (151,100) is skipped.
			if (Math.abs(local.x - player.x) > 50 || Math.abs(local.y - player.y) > 50) continue;
			if (GameLoop.isKnownPlayer(player.name)) continue;
			if (SavedNameMenu.containsName(player.name)) continue;
			candidates.addElement(player);
		}
		if (candidates.size() > 0) {
			PacketSender.instance().sendItemLists(new SyncVector(), candidates, 2);
			// The time is stamped only on a send, so a scan that finds no one is retried on the
			// very next tick.
			lastScanTime = System.currentTimeMillis();
		}
	}
}
