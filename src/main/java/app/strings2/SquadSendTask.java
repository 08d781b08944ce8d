/*
 * Sends up to 12 inventory items toward a named player. Each tick it first walks toward the target
 * or, within 50, sends the target id at most every 500 ms. While EffectTypes.busy is set, it picks
 * items (any category when group is -1), sends them, waits 300 ms, sends a follow-up packet and
 * then waits for busy to clear. When a RouteTask launched it with a group, outcomes are written to
 * Settings through recordResult so the route can advance or retry. Otherwise the used slots are
 * cleared at once and the method blocks until busy clears.
 */
package app.strings2;

public class SquadSendTask extends BotController {
	private static String abortMessage;
	private static String timeoutMessage;
	private static String doneMessage;
	private static String startMessage;
	private static String targetLabelPrefix;
	private static String groupLabelPrefix;
	/**
	 * Time of the last target-id packet, used for the 500 ms throttle.
	 */
	private long lastCheckTime;
	private String targetName;
	/**
	 * -1 means any item category. Any other value restricts both counting and selection to that
	 * category.
	 */
	private int group;

	private static void initStringsL() {
		abortMessage = decryptStringL(new byte[] {});
		timeoutMessage = decryptStringL(new byte[] {});
		doneMessage = decryptStringL(new byte[] {});
		startMessage = decryptStringL(new byte[] {});
		targetLabelPrefix = decryptStringL(new byte[] {});
		groupLabelPrefix = decryptStringL(new byte[] {});
	}

	public SquadSendTask(String targetName, int group) {
		super.reset();
		this.targetName = targetName;
		this.group = group;
	}

	public SquadSendTask(String targetName) {
		super.reset();
		this.targetName = targetName;
		this.group = -1;
	}

	private boolean isActive() {
		// Results are recorded only when this task runs under a route and has a category.
		if ((this.linkedController instanceof RouteTask) && (this.group != -1)) {
			return true;
		}
		return false;
	}

	private void recordResult(boolean firstTry, String message, int page) {
		if (!isActive()) {
			return;
		}
		Settings.selectedSlot = this.group;
		Settings.selectedPage = page;
		// Success puts the failure count back to 0. A failure adds 1 and steps RouteTask's cursor
		// back one, so stepAttackRoute retries the same step, and two failures end the route.
		if (firstTry) {
			Settings.selectedRow = 0;
		} else {
			Settings.selectedRow += 1;
			if (Settings.difficulty > 0) {
				Settings.difficulty -= 1;
			}
		}
	}

	@Override
	protected void update() {
		boolean active = isActive();
		// For a category, stackable items count by their cost, so one stack can make hasUnits true
		// on its own.
		boolean hasUnits = this.group == -1 ? hasAvailableUnits() : countUnitsInGroup(this.group) > 0;
		if (isAlive(Player.getLocalPlayer())) {
			refreshBuildings(false);
		} else if (hasUnits) {
			Item2[] items = new Item2[12];
			Player target;
			if ((target = GameController.findPlayerByName(this.targetName)) != null) {
				if ((Math.abs(target.posX - Player.getLocalPlayer().posX) <= 50)
						&& (Math.abs(target.posY - Player.getLocalPlayer().posY) <= 50)) {
					if ((System.currentTimeMillis() - this.lastCheckTime >= 500L)
							&& ((lastFinishTime == 0L) || (System.currentTimeMillis()
									- lastFinishTime >= 0L))) {
						PacketSender.getInstance().sendIntI(target.id);
						this.lastCheckTime = System.currentTimeMillis();
					}
				} else {
					Player.moveTo(target.posX, target.posY);
				}
			}
			if (EffectTypes.busy) {
				int count;
				// The count is capped at the 12 slots of the send array. A category holding a
				// 20-unit stack gives 20, which becomes 12.
				int limit = (count = this.group == -1 ? isLeaderTurn() : countUnitsInGroup(this.group)) >= 12 ? 12
						: count;
				EffectTypes.getTask().progress = 0;
				Item2[] toSend = isIgnoredAt(limit, this.group);
				int sent;
				// Nothing eligible to send: an active task closes its screen without recording a
				// result.
				if ((sent = countNonNull(toSend)) <= 0) {
					if (active) {
						GameLoop.currentScreen = null;
					}
					return;
				}
				EffectTypes.pendingItems = toSend;
				PacketSender.getInstance().sendIntItems(0, EffectTypes.pendingItems);
				EffectTypes.getTask().stage = 1;
				long start = System.currentTimeMillis();
				// Polls for up to 300 ms. If busy clears early, the send counts as aborted, and a
				// route is told so through finishSend.
				while (System.currentTimeMillis() - start < 300L) {
					GameController.sleepQuietly(100L);
					if (!EffectTypes.busy) {
						if (active) {
							finishSend(abortMessage, sent, false);
						}
						return;
					}
				}
				PacketSender.getInstance().sendEmptyT();

				EffectTypes.getTask().stage = 1;
				// Outside a route, the sent items are removed right away. healthLimit is used as
				// the inventory slot index.
				if (!active) {
					for (int i = 0; i < 12; i++) {
						if (toSend[i] != null) {
							int slot = toSend[i].healthLimit;
							Player.getLocalPlayer().inventory[slot] = null;
						}
					}
				}
				if (active) {
					long waitStart = System.currentTimeMillis();
					// Waits up to 15 s. A flag still set after that is treated as a timeout, and
					// the pending task is cancelled.
					while ((EffectTypes.busy) && (System.currentTimeMillis() - waitStart < 15000L)) {
						GameController.sleepQuietly(200L);
					}
					if (EffectTypes.busy) {
						finishSend(timeoutMessage, sent, true);
					} else {
						for (int i = 0; i < 12; i++) {
							if (toSend[i] != null) {
								int slot = toSend[i].healthLimit;
								Player.getLocalPlayer().inventory[slot] = null;
							}
						}
						recordResult(true, doneMessage, sent);
						// Marks the finish time for the throttle in the target-id check.
						lastFinishTime = System.currentTimeMillis();
					}
				} else {
					// Outside a route this wait has no time limit.
					while (EffectTypes.busy) {
						GameController.sleepQuietly(200L);
					}
				}
			}
		} else {
			GameLoop.log(startMessage);
			// With no items left, the task logs and closes its own screen.
			GameLoop.currentScreen = null;
		}
	}

	/**
	 * Records a failure, cancels the effect task only when asked to and still busy, and then
	 * closes the screen.
	 */
	private void finishSend(String message, int count, boolean cancelTask) {
		recordResult(false, message, count);
		if ((cancelTask) && (EffectTypes.busy)) {
			EffectTypes.getTask().cancel();
		}
		GameLoop.currentScreen = null;
	}

	private int countNonNull(Item2[] items) {
		int count = 0;
		if (items == null) {
			return 0;
		}
		for (int idx = 0; idx < items.length; idx++) {
			if (items[idx] != null) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Same decoding as the other controllers: byte-wise XOR and subtract with a position value and
	 * key bytes, then a check against a 16-bit hash held in the last two bytes, returning "" on
	 * mismatch.
	 */
	private static String decryptStringL(byte[] encoded) {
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
		initStringsL();
	}

	/**
	 * Takes the first count non-new items in inventory order, optionally only one category, into a
	 * 12-slot array. The count must not exceed 12; update caps it. For example, count 2 and type 5
	 * give the first two category-5 items, and the other ten slots stay null.
	 */
	public Item2[] isIgnoredAt(int count, int type) {
		Item2[] inventory = Player.getLocalPlayer().inventory;
		Item2[] result = new Item2[12];

		int found = 0;
		for (int idx = 0; idx < inventory.length; idx++) {
			if ((inventory[idx] != null) && (!inventory[idx].isNew) && (count > 0)
					&& ((type == -1) || (inventory[idx].type.category == type))) {
				result[found++] = inventory[idx];
				count--;
			}
		}
		return result;
	}

	/**
	 * Counts non-new slots, one per slot. Unlike countUnitsInGroup, it ignores stack cost.
	 */
	private int isLeaderTurn() {
		Item2[] inventory = Player.getLocalPlayer().inventory;
		int count = 0;
		for (int idx = 0; idx < inventory.length; idx++) {
			if ((inventory[idx] != null) && (!inventory[idx].isNew)) {
				count++;
			}
		}
		return count;
	}

	@Override
	public String toString() {
		if (this.group == -1) {
			return targetLabelPrefix + this.targetName;
		}
		return groupLabelPrefix + this.group + "/" + this.targetName;
	}

	private int countUnitsInGroup(int type) {
		Item2[] inventory = Player.getLocalPlayer().inventory;
		int count = 0;
		for (int idx = 0; idx < inventory.length; idx++) {
			Item2 item;
			if (((item = inventory[idx]) != null) && (!item.isNew)
					&& (item.type.category == type)) {
				if (item.type.stackable) {
					// A stackable item adds its cost, so a 5-cost stack plus one single item gives
					// 6.
					count += item.cost;
				} else {
					count++;
				}
			}
		}
		return count;
	}

	private boolean hasAvailableUnits() {
		Item2[] inventory = Player.getLocalPlayer().inventory;
		for (int i = 0; i < inventory.length; i++) {
			if ((inventory[i] != null) && (!inventory[i].isNew)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Starts at 0, so the first finish-time check passes.
	 */
	private long lastFinishTime = 0L;
}
