/*
 * Short-lived animated sprite kept in the shared effectList: each update advances one frame, and
 * the effect removes itself when its expiry time passes (timed mode, expireTime non-zero) or when
 * its pass count runs out (loop mode). The four factories differ only in setup: spawnTimed and
 * spawnAttached follow an Avatar, spawnAt and spawnDirected use a fixed point, and spawnDirected
 * can mirror. An anchored effect is also dropped once its avatar is neither the local player nor
 * in activeAvatars. When an effect whose animation count is 120 ends, it clears
 * MainCanvas.isTransitioning.
 */
package unnamed;

public final class SpriteEffect extends Entity {
    private SegmentList animation;
    private int frameIndex;
    /**
     * 1 draws unmirrored; any other value negates each frame's x offset and draws with transform
     * 2.
     */
    private int direction = 1;
    /**
     * When set, render copies the avatar's world position into offsetX and offsetY every frame,
     * overwriting any fixed point.
     */
    private Avatar anchor;
    private int offsetX;
    private int offsetY;
    /**
     * Loop-mode pass counter; it is decremented before the <= 0 test, so a value of 0 still plays
     * one full pass.
     */
    private short remainingLoops = 0;
    /**
     * Absolute end time in milliseconds; 0 selects loop mode.
     */
    private long expireTime = 0L;

    @Override
    public final void render(ScaledGraphics g) {
        if (anchor != null) {
            offsetX = anchor.worldX;
            offsetY = anchor.worldY;
        }
        // Each segment holds a frame's offset from the anchor point, plus in its length field the
        // frame passed to SpriteCache; e.g. segment x 5 with direction -1 at offsetX 100 draws at
        // 95.
        int drawX = offsetX + animation.segments[frameIndex].x * direction;
        int drawY = offsetY + animation.segments[frameIndex].y;
        if (MainCanvas.isInView(drawX, drawY)) {
            SpriteCache.drawFrame(g, this.animation.segments[frameIndex].length,
                    drawX, drawY,
                    direction == 1 ? 0 : 2, 3);
        }
    }

    @Override
    public final void update() {
        if (expireTime != 0L) {
            // Timed effect
            frameIndex++;
            if (frameIndex >= animation.segments.length) {
                frameIndex = 0;
            }
            if (System.currentTimeMillis() - expireTime > 0L) {
                if (animation.count == 120) {
                    MainCanvas.isTransitioning = false;
                }
                effectList.removeElement(this);
            }
        } else {
            // Looping effect
            frameIndex++;
            // One pass is consumed per wrap; e.g. loops 2 plays the sequence twice, then the
            // effect removes itself.
            if (frameIndex >= animation.segments.length) {
                remainingLoops--;
                if (remainingLoops <= 0) {
                    if (animation.count == 120) {
                        MainCanvas.isTransitioning = false;
                    }
                    effectList.removeElement(this);
                } else {
                    frameIndex = 0;
                }
            }
        }
        // Validate anchor periodically
        if (MainCanvas.frameCounter % 11 == 0 && anchor != null
                && anchor != Avatar.getLocalPlayer()
                && !EffectTypes.activeAvatars.contains(anchor)) {
            // Checked every 11th canvas frame, so an effect on an avatar that left stops within 11
            // frames.
            effectList.removeElement(this);
        }
    }

    /**
     * Duration is in seconds; e.g. 3 started at time T ends on the first update after T + 3000 ms.
     */
    public static void spawnTimed(int animIndex, Avatar anchor, int durationSec) {
        SpriteEffect effect = new SpriteEffect();
        effect.animation = EffectTypes.animations[animIndex];
        effect.anchor = anchor;
        effect.expireTime = System.currentTimeMillis() + durationSec * 1000;
        effectList.addElement(effect);
    }

    /**
     * Follows the avatar for the given number of passes; loops is narrowed to a short.
     */
    public static void spawnAttached(int animIndex, Avatar anchor, int loops) {
        SpriteEffect effect = new SpriteEffect();
        effect.animation = EffectTypes.animations[animIndex];
        effect.anchor = anchor;
        effect.remainingLoops = (short) loops;
        effectList.addElement(effect);
    }

    /**
     * direction is stored as given: 1 draws normally and any other value mirrors.
     */
    public static void spawnDirected(int animIndex, int x, int y, int loops, byte direction) {
        SpriteEffect effect = new SpriteEffect();
        effect.animation = EffectTypes.animations[animIndex];
        effect.offsetX = x;
        effect.offsetY = y;
        effect.remainingLoops = (short) loops;
        effect.direction = direction;
        effectList.addElement(effect);
    }

    /**
     * Fixed-point, unmirrored effect that plays the given number of passes.
     */
    public static void spawnAt(int animIndex, int x, int y, int loops) {
        SpriteEffect effect = new SpriteEffect();
        effect.animation = EffectTypes.animations[animIndex];
        effect.offsetX = x;
        effect.offsetY = y;
        effect.remainingLoops = (short) loops;
        effectList.addElement(effect);
    }
}
