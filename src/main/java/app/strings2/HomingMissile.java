/*
 * Moves a missile in two phases. While state is 1 to 3 it flies ballistically: each update adds 2
 * to velocityY and eases velocityX back toward the range -2..2. Once velocityY lands on 6 it
 * switches to homing (state 0 or 4). In that phase every update re-aims at the first player's top
 * centre, using timer as the scale, and timer grows by one per tick. It removes itself from
 * EffectTypes.homingMissiles once inside that player's half-size box.
 */
package app.strings2;

public final class HomingMissile {
    private int posY;
    private int posX;
    private int velocityX;
    private int velocityY;
    private int state;
    private int timer;
    private int frame;
    private int targetX;
    private int targetY;

    public final void update() {
        if (this.state > 0 && this.state < 4) {
            this.posX += this.velocityX;
            this.posY += this.velocityY;
            this.velocityY += 2;
            if (this.velocityX < -2)
                this.velocityX++;
            if (this.velocityX > 2)
                this.velocityX--;
            // This is reached only when velocityY steps exactly onto 6. Starting from -4 that
            // takes five updates (-2, 0, 2, 4, 6). The new velocity aims at the target last stored
            // by the homing branch, with timer reset to 11.
            if (this.velocityY == 6) {
                if (this.state == 2)
                    this.state = 0;
                else
                    this.state = 4;
                this.timer = 11;
                int angle = MathUtil.angleOf(this.targetX - this.posX,
                        this.targetY - this.posY);
                this.velocityX = MathUtil.scaledCos(angle, this.timer);
                this.velocityY = MathUtil.scaledSin(angle, this.timer);
            }
            return;
        }
        // state <= 0 or >= 4: locate leader (first player) as target
        Player leader = (Player) EffectTypes.players.elementAt(0);
        this.targetX = leader.centerX;
        this.targetY = leader.centerY - leader.halfHeight;
        this.posX += this.velocityX;
        this.posY += this.velocityY;
        this.timer++;
        int angle = MathUtil.angleOf(this.targetX - this.posX,
                this.targetY - this.posY);
        this.velocityX = MathUtil.scaledCos(angle, this.timer);
        this.velocityY = MathUtil.scaledSin(angle, this.timer);
        this.frame++;
        // The frame wraps at frameCycle[0], which is 4, so it cycles 0, 1, 2, 3, 0.
        if (this.frame == frameCycle[0])
            this.frame = 0;
        // Removal needs strict containment on both axes, so a missile exactly on the box edge
        // keeps flying.
        if (this.posX > this.targetX - leader.halfWidth)
            if (this.posX < this.targetX + leader.halfWidth)
                if (this.posY > this.targetY - leader.halfHeight)
                    if (this.posY < this.targetY + leader.halfHeight)
                        EffectTypes.homingMissiles
                                .removeElement(this);
    }

    private static int[] frameCycle = new int[] { 4, 1, 4 };
}
