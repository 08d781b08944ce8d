/*
 * Holds one ability's display and cooldown state. The start time and the cooldown length in
 * milliseconds drive both the shaded overlay drawn over the actor's tile and the isCoolingDown
 * check. The two getters return GameLoop's global values when its flags are set, and the slot's
 * own base values otherwise.
 */
package app.strings2;

public final class AbilitySlot {
	public short id;
	public ItemLabel[] labels;
	public ActorDef info;
	public int cooldownTicks, baseCooldown, baseFrames, cooldownMillis;
	public boolean flashing = false;
	public int iconX, iconY, slotIndex;
	public long startedAt;

	// draws the icon with its cooldown overlay
	public final void drawCooldown(final int x, final int y, final ScaledGraphics g) {
		TileCache.drawTile(g, this.info.imageId, x, y, 0, Colors.tileColor);
		long elapsed;
		if ((elapsed = System.currentTimeMillis() - this.startedAt) < this.cooldownMillis) {
			g.setColor(3355443);
			// While flashing, the shade alternates every three idle ticks: remainders 3 to 5 of
			// idleTicks mod 6 use the lighter color.
			if (this.flashing && Actions.idleTicks % 6 > 2) {
				g.setColor(4473924);
			}
			// the dark overlay shrinks from the top as the cooldown runs out
			final int offset;
			// The box is 18 pixels square and centered on (x, y). For example, with cooldownMillis
			// 1000 and 500 ms elapsed, offset is 9, so the box is drawn from y down with height 9.
			g.fillRect(x - 9, y - 9 + (offset = (int) (elapsed * 18L / this.cooldownMillis)), 18, 18 - offset);
		} else {
			// Flashing is cleared once the cooldown has expired, so a later cooldown starts
			// unflashed unless it is set again.
			this.flashing = false;
		}
	}

	public final int getCooldownTicks() {
		if (GameLoop.cooldownOverride) {
			return GameLoop.stepCount;
		}
		return this.baseCooldown;
	}

	public final int getCooldownFrames() {
		if (GameLoop.ready) {
			return GameLoop.multiplier;
		}
		return this.baseFrames;
	}

	public final boolean isCoolingDown() {
		return System.currentTimeMillis() - this.startedAt < this.cooldownMillis;
	}
}
