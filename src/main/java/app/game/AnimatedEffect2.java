/*
 * Runs short-lived sprite animations kept in the inherited running list. Each spawn method builds
 * an effect from a sprite layout and appends it to that list. update then advances one frame per
 * call and removes the effect either when a deadline passes or when a counted number of passes is
 * used up. An effect can follow a player's draw position, and is dropped once that player is no
 * longer present.
 */
package app.game;

public final class AnimatedEffect2 extends Entity
{
    private SpriteLayout animation;
    private Player anchor;
    /**
     * A non-zero value selects time-limited mode; zero selects loop counting.
     */
    private long expireTime;
    private int frameIndex;
    private short remainingLoops;
    private int offsetX;
    private int offsetY;
    /**
     * 1 draws the sprite unmirrored; any other value mirrors the piece offsets and uses transform
     * 2.
     */
    private int direction;
    
    public AnimatedEffect2() {
        super();
        this.direction = 1;
        this.remainingLoops = 0;
        this.expireTime = 0L;
    }
    
    @Override
    public final void render(final ScaledGraphics g) {
        if (this.anchor != null) {
            this.offsetX = this.anchor.drawX;
            this.offsetY = this.anchor.drawY;
        }
        // Piece offsets are multiplied by direction, so a mirrored effect also flips its
        // horizontal placement.
        final int drawX = this.offsetX + this.animation.pieces[this.frameIndex].srcX * this.direction;
        final int drawY = this.offsetY + this.animation.pieces[this.frameIndex].srcY;
        if (GameCanvas.isInsideBandArea(drawX, drawY)) {
            Renderer.drawFrame(g, this.animation.pieces[this.frameIndex].size, drawX, drawY, (this.direction == 1) ? 0 : 2, 3);
        }
    }
    
    @Override
    public final void update() {
        // Time-limited effects cycle their frames until the clock passes expireTime.
        if (this.expireTime != 0L) {
            ++this.frameIndex;
            if (this.frameIndex >= this.animation.pieces.length) {
                this.frameIndex = 0;
            }
            if (System.currentTimeMillis() - this.expireTime > 0L) {
                // Removing a layout whose pieceCount is 120 also clears GameCanvas.inTransition.
                if (this.animation.pieceCount == 120) {
                    GameCanvas.inTransition = false;
                }
                AnimatedEffect2.running.removeElement(this);
            }
        }
        else {
            ++this.frameIndex;
            if (this.frameIndex >= this.animation.pieces.length) {
                // Each full pass uses up one loop; loops of 3 play three passes, while 0 or 1 play
                // a single pass.
                --this.remainingLoops;
                if (this.remainingLoops <= 0) {
                    if (this.animation.pieceCount == 120) {
                        GameCanvas.inTransition = false;
                    }
                    AnimatedEffect2.running.removeElement(this);
                }
                else {
                    this.frameIndex = 0;
                }
            }
        }
        // Every 11th frame, an effect is removed if its anchor is neither the local player nor in
        // Display2.players.
        if (GameCanvas.frameCounter % 11 == 0 && this.anchor != null && this.anchor != Player.getLocalPlayer() && !Display2.players.contains(this.anchor)) {
            AnimatedEffect2.running.removeElement(this);
        }
    }
    
    public static void spawnTimed(final int spriteId, final Player anchor, final int timeoutSeconds) {
        final AnimatedEffect2 effect = new AnimatedEffect2();
        effect.animation = Display2.spriteLayouts[spriteId];
        effect.anchor = anchor;
        // The seconds become milliseconds; for example, 3 gives a deadline 3000 ms from now.
        effect.expireTime = System.currentTimeMillis() + timeoutSeconds * 1000;
        AnimatedEffect2.running.addElement(effect);
    }
    
    public static void spawnAttached(final int spriteId, final Player anchor, final int loops) {
        final AnimatedEffect2 effect = new AnimatedEffect2();
        effect.animation = Display2.spriteLayouts[spriteId];
        effect.anchor = anchor;
        effect.remainingLoops = (short)loops;
        AnimatedEffect2.running.addElement(effect);
    }
    
    public static void spawnAt(final int spriteId, final int x, final int y, final int loops, final byte direction) {
        final AnimatedEffect2 effect = new AnimatedEffect2();
        effect.animation = Display2.spriteLayouts[spriteId];
        effect.offsetX = x;
        effect.offsetY = y;
        effect.remainingLoops = (short)loops;
        effect.direction = direction;
        AnimatedEffect2.running.addElement(effect);
    }
    
    public static void spawnAtPosition(final int spriteId, final int x, final int y, final int loops) {
        final AnimatedEffect2 effect = new AnimatedEffect2();
        effect.animation = Display2.spriteLayouts[spriteId];
        effect.offsetX = x;
        effect.offsetY = y;
        effect.remainingLoops = (short)loops;
        AnimatedEffect2.running.addElement(effect);
    }
}
