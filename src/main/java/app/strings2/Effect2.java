/*
 * Short-lived animated effect that draws the frames of one animation at a fixed point or following
 * a player. Each static factory builds an instance and appends it to Entity.activeTasks. From
 * there update advances the frame and removes the instance once its time or repeat count runs out,
 * and render draws the current frame. Timed effects loop until their deadline, and counted effects
 * stop after a set number of full cycles.
 */
package app.strings2;

public final class Effect2 extends Entity {
    private Polygon animation;
    /**
     * Zero selects counted mode in update, and a non-zero value is the wall-clock deadline in
     * milliseconds.
     */
    private long expireTime;
    private int frame;
    /**
     * A value of 1 draws frame offsets as given; any other value multiplies the x offset and
     * selects tile transform 2 instead of 0.
     */
    private int direction = 1;
    private Player target;
    private int baseX,
                baseY;
    private short repeatCount = 0;

    public Effect2() {
        expireTime = 0L;
    }

    @Override
    public final void render(ScaledGraphics g) {
        // A followed player overrides the base position each frame, so the effect tracks movement.
        if (target != null) {
            baseX = target.posX;
            baseY = target.posY;
        }

        int x = baseX + animation.points[frame].x * direction;
        int y = baseY + animation.points[frame].y;
        if (Actions.isInsideMarkerArea(x, y)) {
            TileCache.drawTile(
                    g,
                    animation.points[frame].z,
                    x,
                    y,
                    direction == 1 ? 0 : 2,
                    3
            );
        }
    }

    @Override
    public final void update() {
        if (expireTime != 0L) {
            frame++;
            if (frame >= animation.points.length)
                frame = 0;

            // Timed mode ignores repeatCount and removes the effect on the first update after the
            // deadline.
            if (System.currentTimeMillis() - expireTime > 0L) {
                if (animation.count == 120)
                    Actions.isTransitioning = false;

                Entity.activeTasks.removeElement(this);
            }
        } else {
            frame++;
            if (frame >= animation.points.length) {
                // One full cycle consumes one repeat; a count of 2 plays twice, and a count of 0
                // or less ends after the first cycle.
                repeatCount--;
                if (repeatCount <= 0) {
                    if (animation.count == 120)
                        Actions.isTransitioning = false;

                    Entity.activeTasks.removeElement(this);
                } else {
                    frame = 0;
                }
            }
        }

        // Every 11th idle tick, an effect that follows a non-local player no longer in
        // EffectTypes.activeTargets is dropped.
        if (Actions.idleTicks % 11 == 0
                && target != null
                && target != Player.getInstance()
                && !EffectTypes.activeTargets.contains(target)) {
            Entity.activeTasks.removeElement(this);
        }
    }

    public static void addTimed(int index, Player target, int seconds) {
        Effect2 effect;
        (effect = new Effect2()).animation = EffectTypes.animations[index];
        effect.target = target;
        // seconds is converted to milliseconds; addTimed(i, p, 3) expires three seconds after
        // creation.
        effect.expireTime = System.currentTimeMillis() + seconds * 1000;
        Entity.activeTasks.addElement(effect);
    }

    public static void addRepeated(int index, Player target, int count) {
        Effect2 effect;
        (effect = new Effect2()).animation = EffectTypes.animations[index];
        effect.target = target;
        effect.repeatCount = (short) count;
        Entity.activeTasks.addElement(effect);
    }

    public static void addAt(int index, int x, int y, int count, byte direction) {
        Effect2 effect;
        (effect = new Effect2()).animation = EffectTypes.animations[index];
        effect.baseX = x;
        effect.baseY = y;
        effect.repeatCount = (short) count;
        effect.direction = direction;
        Entity.activeTasks.addElement(effect);
    }

    public static void addFixed(int index, int x, int y, int count) {
        Effect2 effect;
        (effect = new Effect2()).animation = EffectTypes.animations[index];
        effect.baseX = x;
        effect.baseY = y;
        effect.repeatCount = (short) count;
        Entity.activeTasks.addElement(effect);
    }
}
