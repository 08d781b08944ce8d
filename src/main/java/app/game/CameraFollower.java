package app.game;

/**
 * Tracks a follow target with smooth acceleration and draws a
 * directional arrow indicator.
 */
public final class CameraFollower {

    /** Tracked player. */
    private Player trackedTarget;

    /** Arrow sprite set. */
    private SpriteSet target = null;

    /** Current smooth X position. */
    public int curX;

    /** Current smooth Y position. */
    public int curY;

    /** Frames left during which the follow continues outside the target box. */
    public int delayFrames = 0;

    /** Final target X. */
    private int targetX;

    /** Final target Y. */
    private int targetY;

    /** X acceleration step. */
    private int stepX;

    /** Y acceleration step. */
    private int stepY;

    /** X sub-step accumulator. */
    private int accumX;

    /** Y sub-step accumulator. */
    private int accumY;

    /** Sector → frame index mapping. */
    private static byte[] frameIndexMap = new byte[]{};

    /** Per-sector value passed to the frame drawer. */
    private static int[] spriteSizes = new int[]{};

    /** Angle boundaries between sectors. */
    private static int[] angleBounds = new int[]{};

    public CameraFollower(Player trackedTarget, SpriteSet target) {
        this.target = null;
        this.trackedTarget = trackedTarget;
        this.target = target;
    }

    /**
     * Reset camera state — clear target references and accumulators.
     */
    private void reset() {
        trackedTarget.pendingTarget = null;
        accumX = accumY = stepX = stepY = targetY = targetX = curY = curX = 0;
        trackedTarget.stopMoving();
        if (trackedTarget.moving) {
            trackedTarget.cancelMove();
        }
    }

    /**
     * Tick one smooth-follow step.
     */
    public final void update() {
        int shift;
        int bxLo = 0, bxHi = 0, byLo = 0, byHi = 0;

        if (trackedTarget.followUnit == null && trackedTarget.followObject == null) {
            reset();
            return;
        }

        // Set target position
        if (trackedTarget.followUnit != null) {
            targetX = trackedTarget.followUnit.screenX;
            targetY = trackedTarget.followUnit.screenY - trackedTarget.followUnit.height / 4;
        } else if (trackedTarget.followObject != null) {
            targetX = trackedTarget.followObject.posX;
            targetY = trackedTarget.followObject.posY - trackedTarget.followObject.height / 4;
        }

        // Choose shift based on distance
        int dist = (targetX - curX) + (targetY - curY);
        shift = 4;
        if (dist < 60) shift = 3;
        else if (dist < 30) shift = 2;

        // ── X axis ──
        if (curX != targetX) {
            dist = targetX - curX;
            if (dist > 0 && dist < 5) {
                curX = targetX;
            } else if (dist < 0 && dist > -5) {
                curX = targetX;
            } else {
                stepX = (targetX - curX) << 2;
                accumX += stepX;
                curX += accumX >> shift;
                accumX &= 15;
            }
        }

        // ── Y axis ──
        if (curY != targetY) {
            dist = targetY - curY;
            if (dist > 0 && dist < 5) {
                curY = targetY;
            } else if (dist < 0 && dist > -5) {
                curY = targetY;
            } else {
                stepY = (targetY - curY) << 2;
                accumY += stepY;
                curY += accumY >> shift;
                accumY &= 15;
            }
        }

        // Compute boundaries for arrival detection
        if (trackedTarget.followUnit != null) {
            bxLo = targetX - trackedTarget.followUnit.width / 4;
            bxHi = targetX + trackedTarget.followUnit.width / 4;
            byLo = targetY - trackedTarget.followUnit.height / 4;
            byHi = targetY + trackedTarget.followUnit.height / 4;
        } else if (trackedTarget.followObject != null) {
            bxLo = targetX - trackedTarget.followObject.width / 4;
            bxHi = targetX + trackedTarget.followObject.width / 4;
            byLo = targetY - trackedTarget.followObject.height / 4;
            byHi = targetY + trackedTarget.followObject.height / 4;
        }

        // Keep following while the countdown runs and the position is outside the box
        if (delayFrames > 0) --delayFrames;
        if (delayFrames != 0 && (curX < bxLo || curX > bxHi || curY < byLo || curY > byHi)) {
            return;
        }

        reset();
    }

    /**
     * Draw the arrow indicator at the current (smoothed) position.
     * Angle from current pos → target → sector → frame.
     */
    public final void draw(ScaledGraphics g) {
        int angle = MathUtil.angleOf(targetX - curX, -(targetY - curY));

        // Find sector containing this angle
        int sector = 0;
        for (int i = 0; i < angleBounds.length - 1; ++i) {
            if (angle >= angleBounds[i] && angle <= angleBounds[i + 1]) {
                sector = i >= 16 ? 0 : i;
                break;
            }
        }

        try {
            SpriteAtlas.drawFrame(g, target.frames[frameIndexMap[sector]], curX, curY,
                    spriteSizes[sector], 3);
        } catch (Exception e) {
            // Drawing errors are ignored
        }
    }
}
