package unnamed;

/**
 * Runnable that, unless the current slot already equals the target slot, looks up a source slot
 * (id 37, else 35) and asks the client to change slots. When avatar 13 is present and not in state
 * 15, it may first walk toward it. Otherwise the change only happens on a fixed set of maps.
 * Afterwards it sets a 10-second wait on MapInfo.
 */
final class AutoActionTask implements Runnable {

	private final int targetSlot;

	AutoActionTask(int targetSlot) {
		this.targetSlot = targetSlot;
	}

	@Override
	public final void run() {
		if (MapInfo.currentSlot == targetSlot) {
			return;
		}
		int bestSlot = Logger2.findSlotIndex(37);
		// -1 means id 37 was not found, so 35 is tried; -1 after both lookups means neither was
		// found.
		if (bestSlot == -1) {
			bestSlot = Logger2.findSlotIndex(35);
		}
		Avatar avatar;
		if ((avatar = EffectTypes.findAvatar(13)) != null && avatar.state != 15) {
			// without a usable item, walk close to the avatar first
			if (bestSlot == -1 && (Math.abs(avatar.posX - Avatar.getPlayer().posX) > 22
					|| Math.abs(avatar.posY - Avatar.getPlayer().posY) > 22)) {
				Avatar.moveTo(avatar.posX, avatar.posY);
				BotController.sleepQuietly(200);
			}
		} else {
			// With no avatar 13, or one in state 15, the change needs one of these six maps and a
			// found slot.
			if (MapInfo.mapId != 99 && MapInfo.mapId != 103 && MapInfo.mapId != 134 && MapInfo.mapId != 135
					&& MapInfo.mapId != 136 && MapInfo.mapId != 137) {
				return;
			}
			if (bestSlot == -1) {
				return;
			}
		}
		Client.getInstance().changeSlot(targetSlot, bestSlot);

		MapInfo.setWaitTime(10000L);
	}
}
