/*
 * Animated sprite effects that live in the shared activeList and are drawn by paint and advanced
 * by update on each tick. The four static spawn methods build an effect from GameWorld.animSets
 * and choose how long it lasts: until a wall-clock deadline (spawnTimed) or for a number of full
 * loops through the frames (the other three). An effect either follows a Player, copying that
 * player's screen position on every paint, or stays at fixed coordinates, which spawnAt can mirror
 * through direction.
 */
package app.strings;

public final class AnimEffect extends GameObject {
    private AnimationSet anim;
    private Player target;
    private int x, y;
    private int direction = 1;
    private int frame;
    /**
     * Loops left for a counted effect; it is read only while expireTime is 0.
     */
    private short ttl = 0;
    /**
     * Deadline in epoch milliseconds; 0 marks a counted effect rather than a timed one.
     */
    private long expireTime = 0L;

    @Override
    public final void paint(ScaledGraphics g) {
        if (target != null) {
            x = target.screenX;
            y = target.screenY;
        }

        // The frame's srcX offset is multiplied by direction so a mirrored effect shifts the other
        // way; for example x=100 and srcX=8 give 108 with direction 1 and 92 with direction -1.
        int drawX = x + anim.frames[frame].srcX * direction;
        int drawY = y + anim.frames[frame].srcY;

        if (MainCanvas.isInsideViewport(drawX, drawY)) {
            // Direction 1 draws with mode 0, and every other value draws with mode 2.
            int flipMode = (direction == 1) ? 0 : 2;
            SpriteSheets.drawFrame(g, anim.frames[frame].duration, drawX, drawY, flipMode, 3);
        }
    }

    @Override
    public final void update() {
        // A timed effect loops its frames until the deadline passes, however many loops that
        // takes.
        if (expireTime != 0L) {
            frame++;
            if (frame >= anim.frames.length) {
                frame = 0;
            }
            if ((System.currentTimeMillis() - expireTime) > 0L) {
                // Removing an effect whose animation has frameCount 120 also clears
                // MainCanvas.isFading.
                if (anim.frameCount == 120) {
                    MainCanvas.isFading = false;
                }
                activeList.removeElement(this);
            }
        } else {
            frame++;
            if (frame >= anim.frames.length) {
                // A loop has finished, so one ttl unit is spent; a ttl of 0 or less still plays
                // one full loop before removal, and ttl 3 plays three loops.
                ttl--;
                if (ttl <= 0) {
                    if (anim.frameCount == 120) {
                        MainCanvas.isFading = false;
                    }
                    activeList.removeElement(this);
                } else {
                    frame = 0;
                }
            }
        }

        // On every 11th canvas frame, an effect tied to a player who is neither the local player
        // nor in GameWorld.activePlayers is dropped, so the effect does not outlive its target.
        if (MainCanvas.frameCounter % 11 == 0) {
            if (target != null && target != Player.localPlayer() && !GameWorld.activePlayers.contains(target)) {
                activeList.removeElement(this);
            }
        }
    }

    public static void spawnTimed(int animIndex, Player player, int durationSeconds) {
        AnimEffect effect = new AnimEffect();
        effect.anim = GameWorld.animSets[animIndex];
        effect.target = player;
        // Seconds become milliseconds in int arithmetic; a value of 3 sets the deadline 3000 ms
        // ahead.
        effect.expireTime = System.currentTimeMillis() + durationSeconds * 1000;
        activeList.addElement(effect);
    }

    public static void spawnCounted(int animIndex, Player player, int ttl) {
        AnimEffect effect = new AnimEffect();
        effect.anim = GameWorld.animSets[animIndex];
        effect.target = player;
        // The loop count is narrowed to a short, and expireTime stays 0, so update treats this as
        // a counted effect.
        effect.ttl = (short) ttl;
        activeList.addElement(effect);
    }

    /**
     * Fixed-position counted effect with no target, so paint keeps the given x and y.
     */
    public static void spawnAt(int animIndex, int x, int y, int ttl, byte direction) {
        AnimEffect effect = new AnimEffect();
        effect.anim = GameWorld.animSets[animIndex];
        effect.x = x;
        effect.y = y;
        effect.ttl = (short) ttl;
        // The given direction is stored unchanged; 1 draws unmirrored, and any other value selects
        // flip mode 2 and scales the frame's x offset by that value.
        effect.direction = direction;
        activeList.addElement(effect);
    }

    /**
     * Behaves like spawnAt, keeping the default direction of 1.
     */
    public static void spawnFixed(int animIndex, int x, int y, int ttl) {
        AnimEffect effect = new AnimEffect();
        effect.anim = GameWorld.animSets[animIndex];
        effect.x = x;
        effect.y = y;
        effect.ttl = (short) ttl;
        activeList.addElement(effect);
    }
}
