/*
 * Tracks one item's timed cooldown and draws its icon overlay. startTime and cooldownMs drive both
 * drawCooldown and isCoolingDown, and Logger flags can override the values returned for capacity
 * and limit.
 */
package app.strings;

public final class Cooldown {
	public short id;
	public ItemDef owner;
	public int tier;
	public int cooldownMs;
	public int baseMax;
	public int baseCount;
	public int ticks;
	public ItemVariant[] frames;
	public int posX;
	public int spriteIndex;
	public long startTime;
	public boolean cooling = false;

	public final void drawCooldown(int x, int y, ScaledGraphics g) {
		SpriteSheets.drawFrame(g, owner.size, x, y, 0, LevelTable.overlayFrame);

		long elapsed;

		// While cooling down, gray out the remaining part of the 18px icon; blink while the cooling flag is set.
		if ((elapsed = System.currentTimeMillis() - startTime) < cooldownMs) {
			g.setColor(0x333333);

			if (cooling && MainCanvas.frameCounter % 6 > 2) {
				g.setColor(0x444444);
			}

			// This is the share of the 18px box already elapsed. With cooldownMs 1000 and 500ms
			// elapsed, filled is 9, so the gray block covers only the lower 9 pixels.
			int filled = (int)(elapsed * 18L / cooldownMs);
			g.fillRect(x - 9, y - 9 + filled, 18, 18 - filled);
			return;
		}

		// Blinking stops once the full cooldown time has passed.
		cooling = false;
	}

	public final int getCapacity() {
		if (Logger.capacityOverride) {
			return Logger.capacityValue;
		}

		return baseMax;
	}

	public final int getLimit() {
		if (Logger.limitOverride) {
			return Logger.limitValue;
		}

		return baseCount;
	}

	public final boolean isCoolingDown() {
		if (System.currentTimeMillis() - startTime < cooldownMs) {
			return true;
		}

		return false;
	}
}
