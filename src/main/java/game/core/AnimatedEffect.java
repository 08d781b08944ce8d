/*
 * Plays short sprite animations as actors in the shared allActors list. Each static spawn method
 * picks a frame set from AbilityTable.frameSets, sets either a player to follow or a fixed
 * position, and adds the effect to the list. Each update advances one frame. A timed effect cycles
 * its frames until a clock deadline passes, while a counted effect uses up one loop per wrap and
 * removes itself when none are left. draw places the tile using the current frame's offsets and
 * skips it outside the play area.
 */
package game.core;

public final class AnimatedEffect extends Actor {
    private int scale = 1;
    private FrameSet frameSet;
    private int x;
    private int y;
    private int frame;
    private Player target;
    /**
     * Remaining passes through the frame set; only consulted while expireTime is 0.
     */
    private short loops = 0;
    /**
     * Absolute System.currentTimeMillis deadline; 0 means the effect ends by counting loops
     * instead of by time.
     */
    private long expireTime = 0L;

    public AnimatedEffect() {
    }

    @Override
    public final void draw(Graphics2 g) {
        // An effect bound to a player is re-anchored to that player's current position on every
        // draw, so it follows movement.
        if (target != null) {
            x = target.posX;
            y = target.posY;
        }
        // Only the horizontal offset is multiplied by scale; the vertical offset is added
        // unchanged. E.g. sourceX 4 with scale 2 shifts the tile 8 to the right.
        int drawX = x + frameSet.frames[frame].sourceX * scale;
        int drawY = y + frameSet.frames[frame].sourceY;
        if (GameScreen.isInPlayArea(drawX, drawY)) {
            // Scale 1 selects draw mode 0; any other scale selects mode 2.
            ImageCache2.drawTile(g, frameSet.frames[frame].delay, drawX, drawY, scale == 1 ? 0 : 2, 3);
        }
    }

    @Override
    public final void update() {
        if (expireTime != 0L) {
            frame++;
            if (frame >= frameSet.frames.length) {
                frame = 0;
            }
            // The frame is advanced before the deadline check, and the effect is removed only once
            // the current time is past expireTime.
            if (System.currentTimeMillis() - expireTime > 0L) {
                // A frame set whose frameCount is 120 also clears the screen flash flag when the
                // effect ends.
                if (frameSet.frameCount == 120) {
                    GameScreen.flashActive = false;
                }
                allActors.removeElement(this);
            }
        } else {
            frame++;
            if (frame >= frameSet.frames.length) {
                loops--;
                // A count of 1 plays the frames once; a count of 0 or less also ends after one
                // pass, since the decrement leaves it at or below zero.
                if (loops <= 0) {
                    if (frameSet.frameCount == 120) {
                        GameScreen.flashActive = false;
                    }
                    allActors.removeElement(this);
                } else {
                    frame = 0;
                }
            }
        }
        // Every 11th screen frame, an effect tied to a player who is neither the local player nor
        // in AbilityTable.players is dropped, whatever its remaining time or loops.
        if (GameScreen.frameCounter % 11 == 0 && target != null && target != Player.getLocal() && !AbilityTable.players.contains(target)) {
            allActors.removeElement(this);
        }
    }

    public static void spawnTimed(int effectType, Player target, int durationSeconds) {
        AnimatedEffect effect = new AnimatedEffect();
        effect.frameSet = AbilityTable.frameSets[effectType];
        effect.target = target;
        // durationSeconds * 1000 is computed in int before being added to the long time; e.g. 5
        // gives a deadline 5000 ms ahead.
        effect.expireTime = System.currentTimeMillis() + durationSeconds * 1000;
        allActors.addElement(effect);
    }

    /**
     * Follows the target for animationCount passes; expireTime stays 0, so update counts loops.
     */
    public static void spawnOnce(int effectType, Player target, int animationCount) {
        AnimatedEffect effect = new AnimatedEffect();
        effect.frameSet = AbilityTable.frameSets[effectType];
        effect.target = target;
        effect.loops = (short) animationCount;
        allActors.addElement(effect);
    }

    /**
     * Fixed-position variant; only the horizontal frame offset honours scale, and scale also picks
     * the draw mode.
     */
    public static void spawnScaled(int effectType, int x, int y, int animationCount, byte scale) {
        AnimatedEffect effect = new AnimatedEffect();
        effect.frameSet = AbilityTable.frameSets[effectType];
        effect.x = x;
        effect.y = y;
        effect.loops = (short) animationCount;
        effect.scale = scale;
        allActors.addElement(effect);
    }

    public static void spawnAt(int effectType, int x, int y, int animationCount) {
        AnimatedEffect effect = new AnimatedEffect();
        effect.frameSet = AbilityTable.frameSets[effectType];
        effect.x = x;
        effect.y = y;
        effect.loops = (short) animationCount;
        allActors.addElement(effect);
    }
}
