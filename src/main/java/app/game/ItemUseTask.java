package app.game;

/**
 * Walks to the named player and offers matching inventory items in a trade, recording the result when run from a sequence.
 */
public class ItemUseTask extends CombatBot {
	private static void initStrings() {
		failMessage = decode(new byte[] {});
		timeoutMessage = decode(new byte[] {});
		doneMessage = decode(new byte[] {});
		startMessage = decode(new byte[] {});
		anyPrefix = decode(new byte[] {});
		slotPrefix = decode(new byte[] {});
	}

	private static String failMessage;
	private static String timeoutMessage;
	private static String doneMessage;
	private static String startMessage;
	private static String anyPrefix;
	private static String slotPrefix;

	static {
		initStrings();
	}

	private String targetName;
	private int slot;
	private long lastActionTime = 0;
	/**
	 * Time of the last trade request, which is sent at most once per 500 ms.
	 */
	private long lastCheckTime;

	public ItemUseTask(String userName, int slot) {
		super.prepareSpells();
		this.targetName = userName;
		this.slot = slot;
	}

	public ItemUseTask(String userName) {
		super.prepareSpells();
		this.targetName = userName;
		this.slot = -1;
	}

	/**
	 * selectionPhase counts failures in a row: success resets it to 0, and failure increments it
	 * and steps menuIndex back one, so SequenceTask.attackEach retries the same step.
	 */
	private void recordResult(boolean success, String message, int total) {
		if (!hasSlot()) return;
		Settings.selectedIndex = slot;
		Settings.selectionCount = total;
		if (success) {
			Settings.selectionPhase = 0;
		} else {
			Settings.selectionPhase++;
			if (Settings.menuIndex > 0) Settings.menuIndex--;
		}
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
		// A 16-bit rolling hash (times 31) of the output bytes, compared with the last two input
		// bytes read big-endian.
		for(int i = 0; i < len; i++) cs = (cs * 31 + (out[i] & 0xFF)) & 0xFFFF;
		if(cs != (((b[len] & 0xFF) << 8) | (b[len + 1] & 0xFF))) return "";
		try {
			return new String(out, 0, len, "UTF-8");
		} catch(Exception e) {
			return "";
		}
	}

	/**
	 * Fills a fixed 12-entry array in inventory order, skipping null or selected entries and, when
	 * slot is not -1, other typeIds; entries after the filled ones stay null. count must not
	 * exceed 12. Example: count 3, slot 7, inventory [type 7, type 2, type 7 selected, type 7]
	 * gives entries 0 and 3.
	 */
	public Mission[] isNearBlocked(int count, int slot) {
		Mission[] items = Player.getLocal().inventory;
		Mission[] transfer = new Mission[12];
		int out = 0;
		for(int i = 0; i < items.length; i++) {
			if (items[i] == null || items[i].selected) continue;
			if (count <= 0) continue;
			if (slot != -1 && items[i].info.typeId != slot) continue;
			transfer[out++] = items[i];
			count--;
		}
		return transfer;
	}

	private int isFollowingTarget() {
		Mission[] items = Player.getLocal().inventory;
		int count = 0;
		for(int i = 0; i < items.length; i++) {
			if (items[i] == null || items[i].selected) continue;
			count++;
		}
		return count;
	}

	@Override
	protected void doAction() {
		boolean hs = hasSlot();
		// With slot -1 this checks for any unselected item; otherwise it checks the unit count of
		// that type.
		boolean hi = slot == -1 ? hasAnyItem() : (countStacked(slot) > 0);
		if (isDead(Player.getLocal())) {
			resetCombat(false);
			return;
		}
		// Nothing left to give, so the task logs and removes itself.
		if (!hi) {
			GameLoop.log(startMessage);
			GameLoop.currentScreen = null;
			return;
		}
		Player follow = GameHelper.findPlayerByName(targetName);
		if (follow != null) {
			// Beyond 50 on either axis it walks; otherwise it sends a trade request no more than
			// every 500 ms.
			if (Math.abs(follow.x - Player.getLocal().x) > 50 || Math.abs(follow.y - Player.getLocal().y) > 50) {
				Player.moveTo(follow.x, follow.y);
			} else if (System.currentTimeMillis() - lastCheckTime >= 500 && (lastActionTime == 0 || System.currentTimeMillis() - lastActionTime >= 0)) {
				PacketSender.instance().sendIntI(follow.id);
				lastCheckTime = System.currentTimeMillis();
			}
		}
		if (!Display2.tradeOpen) return;
		int map = slot == -1 ? isFollowingTarget() : countStacked(slot);
		// The cap matches the 12-entry array that isNearBlocked fills.
		if (map >= 12) map = 12;
		Display2.getInstance().offerState = 0;
		Mission[] items = isNearBlocked(map, slot);
		int total = countNonNull(items);
		if (total <= 0) {
			if (hs) GameLoop.currentScreen = null;
			return;
		}
		Display2.offeredItems = items;
		PacketSender.instance().sendIntItems(0, Display2.offeredItems);
		Display2.getInstance().confirmState = 1;
		long t1 = System.currentTimeMillis();
		// Polls every 100 ms for 300 ms; in sequence mode a trade that closes during this window
		// counts as a failure.
		while (System.currentTimeMillis() - t1 < 300) {
			GameHelper.sleepQuietly(100);
			if (!Display2.tradeOpen) {
				if (hs) finish(failMessage, total, false);
				return;
			}
		}
		PacketSender.instance().sendQueryK();
		Display2.getInstance().confirmState = 1;
		if (!hs) {
			// Outside sequence mode, each offered item's weight field is used as its inventory
			// index, and that slot is cleared straight away.
			for(int i = 0; i < 12; i++) {
				if (items[i] == null) continue;
				int slot_ = items[i].weight;
				Player.getLocal().inventory[slot_] = null;
			}
		}
		if (hs) {
			long t2 = System.currentTimeMillis();
			// Polls every 200 ms for up to 15000 ms for the partner to finish.
			while (Display2.tradeOpen && System.currentTimeMillis() - t2 < 15000) {
				GameHelper.sleepQuietly(200);
			}
			// Still open after the wait, so this is recorded as a timeout and the trade is
			// cancelled.
			if (Display2.tradeOpen) {
				finish(timeoutMessage, total, true);
				return;
			}
			for(int i = 0; i < 12; i++) {
				if (items[i] == null) continue;
				int slot_ = items[i].weight;
				Player.getLocal().inventory[slot_] = null;
			}
			recordResult(true, doneMessage, total);
			lastActionTime = System.currentTimeMillis();
		} else {
			// Outside sequence mode it blocks with no time limit until the trade closes.
			while (Display2.tradeOpen) {
				GameHelper.sleepQuietly(200);
			}
		}
	}

	/**
	 * Records a failure, cancels the trade only when clearForm is set and it is still open, then
	 * ends the task.
	 */
	private void finish(String msg, int total, boolean clearForm) {
		recordResult(false, msg, total);
		if (clearForm && Display2.tradeOpen) Display2.getInstance().cancelTrade();
		GameLoop.currentScreen = null;
	}

	private boolean hasSlot() {
		// Result recording applies only when the partner is a SequenceTask and a specific type was
		// given.
		if (!(partner instanceof SequenceTask)) return false;
		return slot != -1;
	}

	@Override
	public String toString() {
		if (slot == -1) return new StringBuilder(anyPrefix).append(targetName).toString();
		return new StringBuilder(slotPrefix).append(slot).append("/").append(targetName).toString();
	}

	private int countNonNull(Mission[] items) {
		int count = 0;
		if (items == null) return 0;
		for(int i = 0; i < items.length; i++) {
			if (items[i] != null) count++;
		}
		return count;
	}

	/**
	 * Unit count for one typeId: a stackable entry adds its index field, others add 1. Example:
	 * stackable entries with index 10 and 3 plus one plain entry give 14.
	 */
	private int countStacked(int slot) {
		Mission[] items = Player.getLocal().inventory;
		int total = 0;
		for(int i = 0; i < items.length; i++) {
			Mission mission;
			if ((mission = items[i]) == null || mission.selected) continue;
			if (mission.info.typeId != slot) continue;
			if (mission.info.stackable) {
				total += mission.index;
			} else {
				total++;
			}
		}
		return total;
	}

	private boolean hasAnyItem() {
		Mission[] items = Player.getLocal().inventory;
		for(int i = 0; i < items.length; i++) {
			if (items[i] == null || items[i].selected) continue;
			return true;
		}
		return false;
	}
}
