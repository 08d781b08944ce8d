/*
 * Animates an effect in one of two modes, chosen by the constructor, and removes itself from
 * EffectTypes.swoopers when done. In mode 1 a single sprite rises to originY, randomInt(40) + 20
 * above its spawn point. It then closes in on a player and vanishes on contact or after a timeout.
 * In mode 2 five points drift upward and bounce sideways within 20 of originX until one passes the
 * top.
 */
package app.strings2;

public final class Swooper
{
   private int posX;
   private int posY;
   private int originX;
   private int originY;
   private int timer;
    private int mode;
    private int state;
    private int[] xOffsets;
    private int[] yOffsets;
    private int[] directions;
    private Player target;

    public Swooper(int x, int y, Player target) {
        this.posX = x;
        this.posY = y;
        this.originX = x;
        this.originY = y - (MathUtil.randomInt(40) + 20);
        this.state = 1;
        this.mode = 1;
        this.target = target;
    }

    public Swooper(int x, int y) {
        this.state = 1;
        this.mode = 2;
        this.originX = x;
        this.originY = y;
        this.xOffsets = new int[5];
        this.yOffsets = new int[5];
        this.directions = new int[5];
        this.timer = 300;
        for (int i = 0; i < this.xOffsets.length; i++) {
            this.xOffsets[i] = MathUtil.randomRange(x - 20, x + 20);
            this.yOffsets[i] = y - 10;
            this.directions[i] = i % 2 == 0 ? 1 : -1;
        }
    }

    public final void draw(ScaledGraphics g) {
        if (this.mode == 1) {
            // Remainders 3 and 4 of idleTicks % 5 draw 1433 and remainders 0 to 2 draw 1434, so
            // the two frames alternate on a five-tick cycle.
            if (Actions.idleTicks % 5 > 2)
                TileCache.drawTile(g, 1433, this.posX, this.posY, 0, 3);
            else
                TileCache.drawTile(g, 1434, this.posX, this.posY, 0, 3);
        } else {
            for (int i = 0; i < this.xOffsets.length; i++) {
                if (Actions.idleTicks % 5 > 2)
                    TileCache.drawTile(g, 1433, this.xOffsets[i],
                            this.yOffsets[i], 0, 3);
                else
                    TileCache.drawTile(g, 1434, this.xOffsets[i],
                            this.yOffsets[i], 0, 3);
            }
        }
    }

    public final void update() {
        if (this.mode == 1) {
            if (this.target == null) {
                EffectTypes.swoopers.removeElement(this);
                return;
            }
            if (this.state == 1) {
                if (this.posY > this.originY) {
                    this.posY -= 2;
                    // The x position drifts by 1 - idleTicks % 3, which is +1, 0 or -1.
                    this.posX += 1 - Actions.idleTicks % 3;
                } else
                    this.state = 2;
                // timer is reset on every rising tick, so the chase always starts from 100.
                this.timer = 100;
                return;
            }
            this.timer--;
            // Each tick moves a quarter of the gap when either axis is within 50, otherwise a
            // tenth. For example, gaps of 80 and 30 move by 20 and 7, since integer division
            // truncates.
            if (MathUtil.absolute(this.target.centerX - this.posX) < 50
                    || MathUtil.absolute(this.target.centerY - this.posY) < 50) {
                this.posX += (this.target.centerX - this.posX) / 4;
                this.posY += (this.target.centerY - this.posY) / 4;
            } else {
                this.posX += (this.target.centerX - this.posX) / 10;
                this.posY += (this.target.centerY - this.posY) / 10;
            }
            // Once timer drops below 0, the sprite snaps to the target's mid-height every tick. It
            // is removed on the sixth such tick, when timer reaches -6.
            if (this.timer < 0) {
                this.posX = this.target.centerX;
                this.posY = this.target.centerY - this.target.height / 2;
                if (this.timer < -5)
                    EffectTypes.swoopers.removeElement(this);
            } else if (MathUtil.absolute(this.target.centerX - this.posX) < 10
                    && MathUtil.absolute(this.target.centerY - this.posY) < 10)
                EffectTypes.swoopers.removeElement(this);
        } else if (this.mode == 2) {
            for (int i = 0; i < this.xOffsets.length; i++) {
                this.yOffsets[i] -= Actions.idleTicks % 5;
                if (this.directions[i] == -1)
                    this.xOffsets[i]--;
                else
                    this.xOffsets[i]++;
                // Reaching either bound flips the direction; even-index points start at +1 and odd
                // ones at -1.
                if (this.xOffsets[i] <= this.originX - 20
                        || this.xOffsets[i] >= this.originX + 20)
                    this.directions[i] = -this.directions[i];
                // One point passing above 0 removes the whole swooper, and the loop still updates
                // the remaining points this tick.
                if (this.yOffsets[i] < 0)
                    EffectTypes.swoopers.removeElement(this);
            }
        }
    }
}
