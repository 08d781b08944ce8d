/*
 * Runs one pass that follows another player and then sends card costs to the server. If the player
 * in slot 5 is more than 22 units away on either axis, runTick first moves to that player's
 * position. It then sets mode 4 and, while AutoBot reports an empty slot, sends the cost of every
 * held card, or only the cards whose group matches filterId. Afterwards it waits one second and
 * clears AutoBot.currentScreen.
 */
package game3;

public class FollowTask2 extends Screen {

	private static String labelText;
	/**
	 * Group id used to pick which cards are sent; -1 means every card.
	 */
	private int filterId;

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

	public FollowTask2(final int id) {
		super.resetState();

		this.filterId = id;
	}

	@Override
	public String toString() {
		return labelText;
	}

	@Override
	protected void runTick() {
		if (isDead(Player.getSelf())) {
			Screen.refreshTargets(false);
			return;
		}
		// Each axis is checked on its own, so a gap of 30 on x with 0 on y is enough to trigger
		// the move.
		if (GameState.playerAt(5) != null && (Math.abs(GameState.playerAt(5).x - Player.getSelf().x) > 22 || Math.abs(GameState.playerAt(5).y - Player.getSelf().y) > 22)) {
			Player.moveTo(GameState.playerAt(5).x, GameState.playerAt(5).y);
		}
		GameState.getInstance().setMode(4);
		// Cards are only sent when AutoBot reports at least one empty slot; otherwise the loop is
		// skipped and the pass just ends.
		if (AutoBot.countEmptySlots2() > 0) {
			for (int i = 0; i < Player.getSelf().cards.length; i++) {
				final Card item = Player.getSelf().cards[i];
				if (this.filterId == -1) {
					if (item != null) {
						PacketSender.getInstance().sendByteValueK(item.cost);
						// The 10 ms pause spaces out the packets, one for each card that is sent.
						GameUtil.sleepMillis(10L);
					}
				} else if (item != null && item.def.groupId == this.filterId) {
					PacketSender.getInstance().sendByteValueK(item.cost);
					GameUtil.sleepMillis(10L);
				}
			}
		}
		GameUtil.sleepMillis(1000L);
		// Clearing the current screen makes each FollowTask2 a one-shot pass rather than a
		// repeating task.
		AutoBot.currentScreen = null;
	}
}
