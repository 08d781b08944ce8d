/*
 * Moves homing projectiles, kept in activeList, toward either a Player or a NameRecord. Each
 * update steers by at most 15 degrees, and the flight ends on contact within 16 pixels or after 60
 * frames. The NameRecord constructor marks its target selected on arrival. The Player constructor
 * calls onHit with the stored power, direction, side and weapon type. The static level, set by
 * spawnPlayerMissile from its angle argument, picks the trail puff type and the body sprite size
 * for non-friendly missiles. Trail puffs live in one static list shared by all missiles.
 */
package game3;

import java.util.Vector;

// Homing projectile that leaves a trail and hits a player or a name record.
public final class Missile extends Entity {

    private Missile(int posX, int posY, NameRecord target) {
        phase = 1;
        frame = 0;
        trajectory = 1;
        this.x = posX;
        this.y = posY;
        enemy = target;
        // The 240/300 heading is replaced just below by 180, and vx and vy are recomputed from
        // that at speed 256.
        if (posX > target.x) {
            setHeading(240);
        } else {
            setHeading(300);
        }
        vel = 256;
        heading = 180;
        // Velocity components are speed times the MathUtil trig value, shifted right by 10 bits.
        vx = vel * MathUtil.cosFixed(heading) >> 10;
        vy = vel * MathUtil.sinFixed(heading) >> 10;
    }

    private Missile(int x, int y, boolean friendly, short targetRange,
            int weaponType, int power, int direction,
            Player target) {
        phase = 1;
        frame = 0;
        trajectory = 0;
        this.x = x;
        this.y = y;
        this.friendly = friendly;
        this.weaponType = weaponType;
        this.power = power;
        this.direction = direction;
        this.target = target;

        // phase is always 1 here, so friendly missiles start at heading 90 and leave with phase 2.
        if (this.friendly) {
            setHeading(phase * 90);
            phase++;
            if (phase > 3) {
                phase = 1;
            }
        } else if (x > target.posX) {
            setHeading(240);
        } else {
            setHeading(300);
        }
    }

    // Speed, grows during flight up to a cap.
    private short vel = 256;
    private Player target;
    private static Vector trail = new Vector();
    private int y;
    // 0 = homes on target, 1 = homes on enemy.
    private int trajectory;
    private int x;
    private int phase;
    private static int frameIndex = 0;
    private int vx;
    private int vy;
    private boolean friendly;
    private int weaponType;
    // Direction sector index.
    private int sprite;
    private int power;
    private int direction;
    // Frames in flight; the missile ends past 60.
    private int flightTime;
    private NameRecord enemy;
    private int heading;
    private int frame;
    private static int[] sectorBounds = {};

    private void setHeading(int angle) {
        this.heading = angle;
        vx = vel * MathUtil.cosFixed(angle) >> 10;
        vy = vel * MathUtil.sinFixed(angle) >> 10;
    }

    private boolean done = false;

    private static int level;

    // Sprite frame per direction sector.
    private static byte[] sprites = {};

    private static int[] angleTable = {};

    public static void spawnEnemyMissile(int x, int y, NameRecord enemyTarget) {
        activeList.addElement(new Missile(x, y, enemyTarget));
    }

    @Override
    public final void update() {
        // Each update adds one puff whose type depends on the level band: above 100 type 2,
        // 51..100 type 5, 31..50 type 4, 1..30 type 3. A level of 0 or below adds none.
        if (level > 100) {
            Animation puff = new Animation(x, y, 2);
            trail.addElement(puff);
        } else if ((level > 50) && (level <= 100)) {
            Animation puff = new Animation(x, y, 5);
            trail.addElement(puff);
        } else if ((level > 30) && (level <= 50)) {
            Animation puff = new Animation(x, y, 4);
            trail.addElement(puff);
        } else if ((level > 0) && (level <= 30)) {
            Animation puff = new Animation(x, y, 3);
            trail.addElement(puff);
        }

        if (target != null) {
            // Aim point is the target's vertical middle, half its height above posY.
            int dx = target.posX - x,
                    dy = target.posY - (target.height >> 1) - y;
            flightTime += 1;
            if (((MathUtil.abs(dx) >= 16) || (MathUtil.abs(dy) >= 16))
                    && (flightTime <= 60)) {
                int angle;
                // Turns only when the target lies within 90 degrees of the heading or farther than
                // 64 pixels (4096 = 64 squared). Within 15 degrees it snaps to the target.
                // Otherwise it turns 15 degrees the short way: heading 10 and angle 350 differ by
                // 340, not below 180, so it turns -15 to 355.
                if (((Math.abs((angle = MathUtil.arcTan2(dx, dy))
                        - heading) < 90)
                        || (dx * dx + dy * dy > 4096))) {
                    if ((Math.abs(angle - heading) < 15)) {
                        heading = angle;
                    } else if (((angle - heading >= 0)
                            && (angle - heading < 180))
                            || (angle - heading < -180)) {
                        heading = MathUtil.normalizeAngle(((heading + 15)));
                    } else {
                        heading = MathUtil.normalizeAngle(((heading - 15)));
                    }
                }
                // Speed grows by 1024 per update while below 8192, so from 256 it stops at 8448
                // after eight updates.
                if ((vel < 8192)) {
                    vel += 1024;
                }
                vx = vel * MathUtil.cosFixed(heading) >> 10;
                vy = vel * MathUtil.sinFixed(heading) >> 10;
                // Position moves by the remaining offset plus velocity, both shifted right by 10,
                // so the distance term pulls the missile in even when the heading is off.
                x += (dx + vx) >> 10;
                y += (dy + vy) >> 10;
                // The direction of this step, with y negated, picks a sector from sectorBounds.
                // That sector indexes both the frame and the draw transform, and an index of 16 or
                // more wraps to 0.
                int sx = MathUtil.arcTan2(dx + vx >> 10,
                        -(dy + vy >> 10));
                int idx = 0;

                for (int i = 0; i < sectorBounds.length - 1; i++) {
                    if ((sx >= sectorBounds[i])
                            && (sx <= sectorBounds[i + 1])) {
                        idx = i;
                        if (idx >= 16) {
                            idx = 0;
                        }
                        break;
                    }
                }
                sprite = idx;
                frame = sprites[sprite];
                // frameIndex is static, so the latest missile's value is used by every missile
                // drawn afterwards.
                frameIndex = angleTable[sprite];
            }
        }
        int dx = 0,
                dy = 0;
        // The trajectory set by the constructor decides which target ends the flight: 0 for a
        // Player, 1 for a NameRecord.
        switch (trajectory) {
            case 0: {
                dx = target.posX - x;
                dy = target.posY - 10 - y;
                flightTime += 1;
                // While the player target is in state 5 or 14, the missile jumps half the
                // remaining distance each update.
                if ((target.state == 5)
                        || (target.state == 14)) {
                    x += (target.posX - x) / 2;
                    y += (target.posY - y) / 2;
                }

                // Contact and timeout are handled alike: onHit is called even when the 60-frame
                // limit runs out.
                if (((MathUtil.abs(dx) < 16) && (MathUtil.abs(dy) < 16))
                        || (flightTime > 60)) {
                    target.onHit(power, direction,
                            friendly, weaponType);
                    activeList.removeElement(this);
                    return;
                }
            }
            break;

            case 1: {
                dx = enemy.x - x;
                dy = enemy.y - 10 - y;
                flightTime += 1;
                if (((MathUtil.abs(dx) < 16) && (MathUtil.abs(dy) < 16))
                        || (flightTime > 60)) {
                    // Reaching the NameRecord only flags it as selected; the missile is then
                    // removed from activeList.
                    enemy.selected = true;
                    activeList.removeElement(this);
                    return;
                }
            }
            break;
            default:
                break;
        }
        int angle;
        // Same steering rule as in the player branch, applied to the offset chosen by the
        // trajectory.
        if (((Math.abs((angle = MathUtil.arcTan2(dx, dy))
                - heading) < 90)
                || (dx * dx + dy * dy > 4096))) {
            if ((Math.abs(angle - heading) < 15)) {
                heading = angle;
            } else if (((angle - heading >= 0)
                    && (angle - heading < 180))
                    || (angle - heading < -180)) {
                heading = MathUtil.normalizeAngle(((heading + 15)));
            } else {
                heading = MathUtil.normalizeAngle(((heading - 15)));
            }
        }
        // Moves by the vx and vy last computed, either in the player branch or in the constructor.
        x += (dx + vx) >> 10;
        y += (dy + vy) >> 10;

        // Every missile's update advances all shared puffs, and a puff past frame 3 is dropped.
        // After a removal the next puff moves into index i and waits until the next pass.
        for (int i = 0; i < trail.size(); i++) {
            Animation fx;
            (fx = (Animation) trail.elementAt(i)).advance();
            if (fx.frame > 3) {
                trail.removeElementAt(i);
            }
        }
    }

    @Override
    public final void draw(ScaledGraphics dc1) {
        // Friendly missiles draw an animated sprite chosen by weapon type and skip the trail;
        // weapon types not listed here draw nothing.
        if (friendly) {
            // Type 114 alternates two frames over a 7-frame cycle: four frames of one image, then
            // three of the other.
            final int d = MainCanvas.frameCounter % 7;
            if (weaponType == 114) {
                if (d < 4) {
                    SpriteCache.drawFrameAt(dc1, 1299, x, y, 0, 3);
                } else {
                    SpriteCache.drawFrameAt(dc1, 1307, x, y, 0, 3);
                }
            } else if (weaponType == 115) {
                int fn;
                // 20-frame cycle of four 4-frame steps; counts 16..19 draw nothing, so the shot
                // blinks.
                if ((fn = MainCanvas.frameCounter % 20) < 4) {
                    SpriteCache.drawFrameAt(dc1, 1379, x, y, 0, 3);
                } else if (fn < 8) {
                    SpriteCache.drawFrameAt(dc1, 1380, x, y, 0, 3);
                } else if (fn < 12) {
                    SpriteCache.drawFrameAt(dc1, 1379, x, y, 0, 3);
                } else if (fn < 16) {
                    SpriteCache.drawFrameAt(dc1, 1382, x, y, 0, 3);
                }
            } else if (weaponType == 116) {
                int fn;
                // Type 116 uses a 17-frame cycle, leaving only count 16 blank.
                if ((fn = MainCanvas.frameCounter % 17) < 4) {
                    SpriteCache.drawFrameAt(dc1, 1399, x, y, 0, 3);
                } else if (fn < 8) {
                    SpriteCache.drawFrameAt(dc1, 1400, x, y, 0, 3);
                } else if (fn < 12) {
                    SpriteCache.drawFrameAt(dc1, 1401, x, y, 0, 3);
                } else if (fn < 16) {
                    SpriteCache.drawFrameAt(dc1, 1402, x, y, 0, 3);
                }
            } else if (weaponType == 139) {
                int fn;
                if ((fn = MainCanvas.frameCounter % 20) < 4) {
                    SpriteCache.drawFrameAt(dc1, 1459, x, y, 0, 3);
                } else if (fn < 8) {
                    SpriteCache.drawFrameAt(dc1, 1380, x, y, 0, 3);
                } else if (fn < 12) {
                    SpriteCache.drawFrameAt(dc1, 1461, x, y, 0, 3);
                } else if (fn < 16) {
                    SpriteCache.drawFrameAt(dc1, 1382, x, y, 0, 3);
                }
            } else if ((weaponType == 144)
                    || (weaponType == 163)) {
                int fn;
                if ((fn = MainCanvas.frameCounter % 20) < 4) {
                    SpriteCache.drawFrameAt(dc1, 1459, x, y, 0, 3);
                } else if (fn < 8) {
                    SpriteCache.drawFrameAt(dc1, 1380, x, y, 0, 3);
                } else if (fn < 12) {
                    SpriteCache.drawFrameAt(dc1, 1461, x, y, 0, 3);
                } else if (fn < 16) {
                    SpriteCache.drawFrameAt(dc1, 1382, x, y, 0, 3);
                }
            }
            return;
        }

        // Non-friendly missiles pick the source rectangle by level band. Above 100 it is a 31x23
        // cell stepped down the sheet by frame; otherwise it is a 14x14 or 8x8 cell at the origin.
        // Levels of 0 or less draw no body but still draw the trail.
        if (level > 100) {
            dc1.drawRegion(GameState.missileSheet,
                    0,
                    frame * 23,
                    31, 23,
                    frameIndex,
                    x, y, 0);
        } else if ((level > 50) && (level <= 100)) {
            dc1.drawRegion(GameState.missileSheet,
                    0, 0,
                    14, 14,
                    frameIndex,
                    x, y, 0);
        } else if ((level > 30) && (level <= 50)) {
            dc1.drawRegion(GameState.missileSheet,
                    0, 0,
                    8, 8,
                    frameIndex,
                    x, y, 0);
        } else if ((level > 0) && (level <= 30)) {
            dc1.drawRegion(GameState.missileSheet,
                    0, 0,
                    8, 8,
                    frameIndex,
                    x, y, 0);
        }

        for (int i = 0; i < trail.size(); i++) {
            Animation fx;
            // Null slots in the shared trail are skipped.
            if ((fx = (Animation) trail.elementAt(i)) != null) {
                fx.draw(dc1);
            }
        }
    }

    public static void spawnPlayerMissile(int x, int y, boolean friendly, short angle, int weaponType, int power, int direction, Player target) {
        // The angle argument becomes the shared level, which also changes the trail and sprite of
        // missiles already in flight.
        level = angle;
        activeList.addElement(new Missile(x, y, friendly, angle, weaponType, power, direction, target));
    }
}
