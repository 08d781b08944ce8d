/*
 * Plays a sprite animation from GameState.effectTemplates as an entry in Entity.activeList, either
 * at a fixed point or following a Player. update() advances one frame per call and removes the
 * effect when its lifetime ends. That lifetime is measured in wall-clock time for spawnTimed and
 * in full passes for the other spawners. draw() places each frame at the base position plus that
 * frame's offsets.
 */
package game3;

public final class AnimatedEffect extends Entity {
    private FrameSet template;
    private Player owner;
    private int posX;
    /**
     * Holds the base y, despite its name.
     */
    private int repeatCount;
    private int frameIndex;
    /**
     * With 1 the frame is drawn with transform 0; any other value passes transform 2 and
     * multiplies the frame's x offset by it.
     */
    private int direction = 1;
    /**
     * Remaining full passes for a counted effect; it is not consulted once expireTime is set.
     */
    private short counter;
    /**
     * Absolute end time in ms; 0 marks a counted effect.
     */
    private long expireTime;

    public AnimatedEffect() {
        this.counter = 0;
        this.expireTime = 0L;
    }

    @Override
    public final void draw(ScaledGraphics g) {
        // A followed effect copies its owner's position on every draw, so it tracks the owner's
        // movement.
        if (this.owner != null) {
            this.posX = this.owner.playerX;
            this.repeatCount = this.owner.playerY;
        }
        // The frame's index field is the x offset and its duration field the y offset from the
        // base point.
        int x = this.posX + this.template.frames[this.frameIndex].index * this.direction;
        int y = this.repeatCount + this.template.frames[this.frameIndex].duration;
        if (MainCanvas.isInPlayArea(x, y)) {
            SpriteCache.drawFrameAt(g, this.template.frames[this.frameIndex].offset, x, y, this.direction == 1 ? 0 : 2, 3);
        }
    }

    @Override
    public final void update() {
        // Timed effects loop their frames until the expiry time has passed, whatever counter
        // holds.
        if (this.expireTime != 0L) {
            ++this.frameIndex;
            if (this.frameIndex >= this.template.frames.length) {
                this.frameIndex = 0;
            }
            if (System.currentTimeMillis() - this.expireTime > 0L) {
                // Templates whose count is 120 release MainCanvas.overlayActive when they end.
                if (this.template.count == 120) {
                    MainCanvas.overlayActive = false;
                }
                Entity.activeList.removeElement(this);
            }
        } else {
            ++this.frameIndex;
            if (this.frameIndex >= this.template.frames.length) {
                // Each completed pass decrements counter: 3 plays three passes, while 0 or 1 ends
                // after the first.
                --this.counter;
                if (this.counter <= 0) {
                    if (this.template.count == 120) {
                        MainCanvas.overlayActive = false;
                    }
                    Entity.activeList.removeElement(this);
                } else {
                    this.frameIndex = 0;
                }
            }
        }
        // On every 11th frame, an effect owned by a remote player who is no longer in
        // GameState.activePlayers is dropped.
        if (MainCanvas.frameCounter % 11 == 0 && this.owner != null && this.owner != Player.getLocalPlayer() && !GameState.activePlayers.contains(this.owner)) {
            Entity.activeList.removeElement(this);
        }
    }

    public static void spawnTimed(int templateIndex, Player owner, int seconds) {
        AnimatedEffect effect = new AnimatedEffect();
        effect.template = GameState.effectTemplates[templateIndex];
        effect.owner = owner;
        // The lifetime starts now; for example, 2 seconds gives an expiry 2000 ms ahead.
        effect.expireTime = System.currentTimeMillis() + (long) (seconds * 1000);
        Entity.activeList.addElement(effect);
    }

    public static void spawnOnObject(int templateIndex, Player owner, int counter) {
        AnimatedEffect effect = new AnimatedEffect();
        effect.template = GameState.effectTemplates[templateIndex];
        effect.owner = owner;
        effect.counter = (short) counter;
        Entity.activeList.addElement(effect);
    }

    public static void spawnAtPosition(int templateIndex, int x, int y, int counter, byte direction) {
        AnimatedEffect effect = new AnimatedEffect();
        effect.template = GameState.effectTemplates[templateIndex];
        effect.posX = x;
        effect.repeatCount = y;
        effect.counter = (short) counter;
        // Only this spawner sets a direction; the others keep the default of 1.
        effect.direction = (int) direction;
        Entity.activeList.addElement(effect);
    }

    public static void spawnAtPoint(int templateIndex, int x, int y, int counter) {
        AnimatedEffect effect = new AnimatedEffect();
        effect.template = GameState.effectTemplates[templateIndex];
        effect.posX = x;
        effect.repeatCount = y;
        effect.counter = (short) counter;
        Entity.activeList.addElement(effect);
    }
}
