package unnamed;

/**
 * Moves a marker smoothly toward the owner's target mob, or else target avatar, aiming a quarter
 * of its height above its origin, and draws a direction arrow from that marker. updatePosition
 * eases posX and posY a fraction of the gap each call, snapping when within 4 px. With no target,
 * tracking resets at once. Otherwise it resets once the marker enters a box around the target or
 * the grace timer reaches 0. Reset also clears the owner's target and stops auto-attack.
 */
public final class TargetTracker {

	public int posX;
	public int posY;
	public int graceTimer = 0;
	private Avatar owner;
	private int accumulatedX;
	private int accumulatedY;
	private int velocityDeltaX;
	private int velocityDeltaY;
	private int targetX;
	private int targetY;
	private SpriteSet sprites = null;

	private static int[] arrowAngleBounds = new int[] {

	};
	private static int[] arrowOffsets = new int[] {

	};
	private static byte[] arrowFrameIndex = new byte[] {

	};

	public TargetTracker(Avatar owner, SpriteSet sprites) {
		this.owner = owner;
		this.sprites = sprites;
	}

	/**
	 * Zeroes all tracking state, clears the owner's tracked target and current target, and stops
	 * auto-attack when it is on.
	 */
	private void resetTracking() {
		owner.trackedTarget = null;
		accumulatedX = accumulatedY = 0;
		velocityDeltaX = velocityDeltaY = 0;
		targetX = targetY = 0;
		posX = posY = 0;
		owner.clearTarget();
		if (owner.autoAttack) {
			owner.stopAutoAttack();
		}
	}

	public final void updatePosition() {
		if (owner.targetMob != null || owner.targetAvatar != null) {
			if (owner.targetMob != null) {
				targetX = owner.targetMob.x;
				targetY = owner.targetMob.y - owner.targetMob.height / 4;
			} else if (owner.targetAvatar != null) {
				targetX = owner.targetAvatar.posX;
				targetY = owner.targetAvatar.posY - owner.targetAvatar.height / 4;
			}
			int deltaX = targetX - posX;
			int deltaY = targetY - posY;
			int shift = 4;
			// A signed sum, not a true distance. For example, deltas 20 and 5 give 25, so shift
			// becomes 2.
			int distance = deltaX + deltaY;
			if (distance < 30) {
				shift = 2;
			} else if (distance < 60) {
				shift = 3;
			}
			if (posX != targetX) {
				// Gaps of 1..4 px in either direction snap straight to the target.
				if (deltaX > 0 && deltaX < 5) {
					posX = targetX;
				} else if (deltaX < 0 && deltaX > -5) {
					posX = targetX;
				} else {
					// Velocity is gap × 4. The accumulator adds it, moves by accumulator >> shift,
					// and keeps the low 4 bits as a remainder. For a 40-px gap and a zero
					// accumulator, shift 4 moves 10 px, shift 3 moves 20 px and shift 2 moves 40
					// px.
					velocityDeltaX = targetX - posX << 2;
					accumulatedX += velocityDeltaX;
					posX += accumulatedX >> shift;
					accumulatedX &= 15;
				}
			}
			if (posY != targetY) {
				if (deltaY > 0 && deltaY < 5) {
					posY = targetY;
				} else if (deltaY < 0 && deltaY > -5) {
					posY = targetY;
				} else {
					velocityDeltaY = targetY - posY << 2;
					accumulatedY += velocityDeltaY;
					posY += accumulatedY >> shift;
					accumulatedY &= 15;
				}
			}
			int left = 0;
			int top = 0;
			int right = 0;
			int bottom = 0;
			if (owner.targetMob != null) {
				// The box spans a quarter of the target's size on each side, so it is half its
				// width and height.
				left = targetX - owner.targetMob.width / 4;
				right = targetX + owner.targetMob.width / 4;
				top = targetY - owner.targetMob.height / 4;
				bottom = targetY + owner.targetMob.height / 4;
			} else if (owner.targetAvatar != null) {
				left = targetX - owner.targetAvatar.width / 4;
				right = targetX + owner.targetAvatar.width / 4;
				top = targetY - owner.targetAvatar.height / 4;
				bottom = targetY + owner.targetAvatar.height / 4;
			}
			if (graceTimer > 0) {
				graceTimer--;
			}
			// Tracking continues only while the timer is non-zero and the marker is still outside
			// the box. Otherwise execution falls through to resetTracking.
			if (graceTimer != 0 && (posX < left || posX > right || posY < top || posY > bottom)) {
				return;
			}
		}
		resetTracking();
	}

	public final void drawArrow(ScaledGraphics g) {
		// The y difference is negated because screen y grows downward.
		int angle = MathUtil.angleOf(targetX - posX, -(targetY - posY));
		int bestIdx = 0;
		// Takes the first band [bounds[i], bounds[i+1]] holding the angle. Bands from index 16 up
		// map to frame 0, and no match also leaves 0.
		for (int i = 0; i < arrowAngleBounds.length - 1; i++) {
			if (angle < arrowAngleBounds[i] || angle > arrowAngleBounds[i + 1]) {
				continue;
			}
			bestIdx = i >= 16 ? 0 : i;
			break;
		}
		final int idx = bestIdx;
		try {
			SpriteCache.drawFrame(g, sprites.frames[arrowFrameIndex[idx]], posX, posY, arrowOffsets[idx], 3);
		} catch (Exception e) {
		}
	}
}
