/*
 * Missile effect held in EffectTypes.missiles that chases the first avatar in EffectTypes.avatars.
 * States 1 to 3 follow a ballistic arc under gravity. When velY reaches exactly 6, the missile
 * switches to homing: state 0 if it came from state 2, otherwise state 4. While homing, its speed
 * grows with timer each frame along the angle to the avatar's centre, and it removes itself once
 * inside the avatar's box.
 */
package unnamed;

public final class HomingMissile
{

    public HomingMissile()
    {
    }

    public final void update()
    {
        if(state <= 0 || state >= 4)
        {
            Avatar avatar = (Avatar)EffectTypes.avatars.elementAt(0);
            targetX = avatar.posX;
            targetY = avatar.posY - avatar.halfHeight;
            x += velX;
            y += velY;
            timer++;
            velX = MathUtil.cosScaled(MathUtil.angleOf(targetX - x, targetY - y), timer);
            velY = MathUtil.sinScaled(MathUtil.angleOf(targetX - x, targetY - y), timer);
            frame++;
            // frame counts up and wraps to 0 on reaching frameDelays[0].
            if(frame == frameDelays[0])
                frame = 0;
            if(x < targetX + avatar.halfWidth && x > targetX - avatar.halfWidth && y < targetY + avatar.halfHeight && y > targetY - avatar.halfHeight)
                EffectTypes.missiles.removeElement(this);
        } else
        {
            x += velX;
            y += velY;
            velY += 2;
            // Horizontal speed decays by 1 per frame toward the range -2 to 2.
            if(velX < -2)
                velX++;
            if(velX > 2)
                velX--;
            if(velY == 6)
            {
                if(state == 2)
                    state = 0;
                else
                    state = 4;
                // Homing restarts at speed 11 and grows by 1 on each following frame.
                timer = 11;
                velX = MathUtil.cosScaled(MathUtil.angleOf(targetX - x, targetY - y), timer);
                velY = MathUtil.sinScaled(MathUtil.angleOf(targetX - x, targetY - y), timer);
            }
        }
    }

    private int x;
    private int y;
    private int state;
    private int velX;
    private int velY;
    private int targetX;
    private int targetY;
    private int frame;
    private int timer;
    private static int frameDelays[] = {
        4, 1, 4
    };

}
