/*
 * Sprite effect held in EffectTypes.flyingEnemies, with update and render called each frame. Mode
 * 1 is built with a target Avatar. It first rises to a random height above its start, then homes
 * on the target until it reaches it or its timer runs out, and then removes itself. Mode 2 makes
 * five sprites that drift upward while swaying within 20 pixels of baseX, and it removes the whole
 * effect once any sprite passes the top. Both modes switch between two sprite frames according to
 * the frame counter.
 */
package unnamed;

public final class FlyingEnemy
{

    public FlyingEnemy(int x, int y, Avatar target)
    {
        this.x = x;
        this.y = y;
        baseX = x;
        // The rise target is y minus 20 minus a random amount from randomInt(40), so the sprite
        // climbs before it starts homing.
        baseY = y - (MathUtil.randomInt(40) + 20);
        phase = 1;
        mode = 1;
        this.target = target;
    }

    public FlyingEnemy(int baseX, int baseY)
    {
        phase = 1;
        mode = 2;
        this.baseX = baseX;
        this.baseY = baseY;
        xs = new int[5];
        ys = new int[5];
        dirs = new int[5];
        timer = 300;
        for(int i = 0; i < xs.length; i++)
        {
            xs[i] = MathUtil.randomInRange(baseX - 20, baseX + 20);
            ys[i] = baseY - 10;
            // Even-indexed sprites start moving right and odd ones left, so neighbouring sprites
            // sway in opposite directions.
            dirs[i] = i % 2 != 0 ? -1 : 1;
        }

    }

    public final void render(ScaledGraphics g)
    {
        if(mode == 1)
        {
            // frameCounter mod 5 gives 3 or 4 for one frame and 0 to 2 for the other, so in each
            // 5-frame cycle the first frame shows twice and the second three times.
            if(MainCanvas.frameCounter % 5 > 2)
                SpriteCache.drawFrame(g, 1433, x, y, 0, 3);
            else
                SpriteCache.drawFrame(g, 1434, x, y, 0, 3);
        } else
        {
            for(int i = 0; i < xs.length; i++)
                if(MainCanvas.frameCounter % 5 > 2)
                    SpriteCache.drawFrame(g, 1433, xs[i], ys[i], 0, 3);
                else
                    SpriteCache.drawFrame(g, 1434, xs[i], ys[i], 0, 3);

        }
    }

    public final void update()
    {
        if(mode == 1)
        {
            // Without a target there is nothing to chase, so the effect removes itself at once.
            if(target == null)
            {
                EffectTypes.flyingEnemies.removeElement(this);
                return;
            }
            if(phase == 1)
            {
                if(y > baseY)
                {
                    y -= 2;
                    // x jitters by +1, 0 and -1 as frameCounter mod 3 cycles through 0, 1 and 2.
                    x += 1 - MainCanvas.frameCounter % 3;
                } else
                {
                    phase = 2;
                }
                // The timer is reset on every rising frame, so the 100-frame homing countdown
                // starts only when phase 2 begins.
                timer = 100;
            } else
            {
                timer--;
                // When the target is within 50 pixels on either axis, the sprite closes a quarter
                // of the gap each frame, otherwise a tenth. For example, a gap of 80 shrinks by 8
                // and then by 7. Because of integer division, small gaps stop shrinking, and the
                // timer fallback below covers that case.
                if(MathUtil.abs(target.posX - x) < 50 || MathUtil.abs(target.posY - y) < 50)
                {
                    x += (target.posX - x) / 4;
                    y += (target.posY - y) / 4;
                } else
                {
                    x += (target.posX - x) / 10;
                    y += (target.posY - y) / 10;
                }
                // Once the timer goes negative, the sprite snaps to the target's posX and half its
                // height above posY. It does this while the timer runs from -1 to -5 and is
                // removed at -6.
                if(timer < 0)
                {
                    x = target.posX;
                    y = target.posY - target.height / 2;
                    if(timer < -5)
                    {
                        EffectTypes.flyingEnemies.removeElement(this);
                        return;
                    }
                } else
                if(MathUtil.abs(target.posX - x) < 10 && MathUtil.abs(target.posY - y) < 10)
                {
                    EffectTypes.flyingEnemies.removeElement(this);
                    return;
                }
            }
        } else
        if(mode == 2)
        {
            for(int i = 0; i < xs.length; i++)
            {
                // The rise per frame cycles from 0 to 4 pixels with frameCounter, which gives a
                // stepped climb.
                ys[i] -= MainCanvas.frameCounter % 5;
                if(dirs[i] == -1)
                    xs[i]--;
                else
                    xs[i]++;
                // Each sprite reverses at the edges of a 40-pixel band centred on baseX.
                if(xs[i] <= baseX - 20 || xs[i] >= baseX + 20)
                    dirs[i] = -dirs[i];
                // Any single sprite going above y 0 removes the whole group.
                if(ys[i] < 0)
                    EffectTypes.flyingEnemies.removeElement(this);
            }

        }
    }

    private int x;
    private int y;
    private int mode;
    private int baseX;
    private int baseY;
    private int[] xs;
    private int[] ys;
    private int[] dirs;
    private int phase;
    private Avatar target;
    private int timer;
}
