/*
 * A Screen task that records the session turn when run. On each tick it reports and drops itself
 * if the turn changed, closes if cancelled, heads for the target map, or enters the target spot,
 * requests it through PacketSender and opens WaitGate.
 */
package app.strings;

public class RefreshTask extends Screen {

	/**
	 * Turn captured in run(); a different turn in tick means the task is stale.
	 */
	private int lastTurn;


	private static String staleMessage;
	private static String failedMessage;
	private static String displayName;

	static {
		initStrings();
	}

	@Override
	public String toString() {
		return RefreshTask.displayName;
	}

	public void run() {
		super.prepare();
		lastTurn = Session.getInstance().turn;
	}

	private static void initStrings() {
		staleMessage = decodeString(new byte[] {});
		failedMessage = decodeString(new byte[] {});
		displayName = decodeString(new byte[] {});
	}

	// Decodes an obfuscated string; the last two bytes hold a checksum, "" is returned when it does not match.
	private static String decodeString(final byte[] data) {
		final int length = data.length - 2;
		final byte[] out = new byte[length];
		final byte[] key = { };
		for (int i = 0; i < length; ++i) {
			out[i] = (byte) ((data[i] & 0xFF ^ i * 13 & 0xFF ^ (key[i * 7 + 3 & 0xF] & 0xFF))
					- (key[i & 0xF] & 0xFF) & 0xFF);
		}
		int hash = 0;
		for (int j = 0; j < length; ++j) {
			hash = hash * 31 + (out[j] & 0xFF) & 0xFFFF;
		}
		if (hash != ((data[length] & 0xFF) << 8 | (data[length + 1] & 0xFF))) {
			return "";
		}
		try {
			return new String(out, 0, length, "UTF-8");
		} catch (final Exception e) {
			return "";
		}
	}

	@Override
	protected void tick() {
		// Staleness is checked before cancellation, so a stale task shows staleMessage and clears
		// Dialogs.activeTask.
		if (Session.getInstance().turn != lastTurn) {
			Dialogs.showMessage(staleMessage);
			Dialogs.activeTask = null;
		} else if (this.isCancelled()) {
			this.close(false);
			return;
		} else {
			final byte targetMap = GameWorld.getTargetMap();
			final byte targetSpot = GameWorld.getTargetSpot();
			// A negative map or spot means no target: report failure and clear the active task.
			if (targetMap < 0 || targetSpot < 0) {
				Dialogs.showMessage(failedMessage);
				Dialogs.activeTask = null;
				return;
			}
			// On another map only moveTo is issued; the spot is entered only once mapId equals
			// targetMap.
			if (GameState.mapId != targetMap) {
				this.moveTo(targetMap, -2, -1, -1);
				return;
			}
			GameWorld.enterSpot(targetSpot, 0, 0);
			final PacketSender packetSender = PacketSender.getInstance();
			packetSender.requestSpot(targetSpot, 0, -1);
			WaitGate.open();
			return;
		}
	}

}
