/*
 * Moves homing projectiles in fixed-point steps and removes them on arrival. One constructor sets
 * mode 1, flying to a NamedCell that is flagged on arrival; the other sets mode 0, flying to a
 * Player who takes a hit on arrival. The static spawn methods add them to GameObject.activeList.
 * Each update turns the heading up to 15 degrees toward the target, moves, and ends the missile
 * within 16 pixels on both axes or once its age passes 60. The static damageLevel, set by the
 * latest spawnFromShooter call, picks the sprite size and trail type of non-player shots.
 */
package app.strings;

import java.util.Vector;

public final class Missile extends GameObject {
    private int age;
    private int angle;
    private boolean hidden;
    /**
     * vx and vy are speed times cosOf or sinOf of the angle, shifted right by 10 bits.
     */
    private short speed;
    private int dirIndex;
    private int weaponType;
    private int x;
    private int y;
    private int vx;
    private int vy;
    private boolean isPlayerShot;
    private Player target;
    private int owner;
    private int kind;
    private NamedCell targetPoint;
    private int mode;
    private int phase;
    private int frame;
    /**
     * Shared tables: a direction is looked up in angleBands to get an index into frames and
     * imageIds. imageId is static, so the last missile to steer sets the transform that every
     * non-player missile draws with.
     */
    private static int[] angleBands;
    private static byte[] frames;
    private static int imageId;
    private static int[] imageIds;
    private static int damageLevel;
    private static Vector effects;

    /**
     * The initial angle is 240 when starting right of the cell's column and 300 otherwise, but the
     * angle is then set to 180 and the velocity recomputed from that.
     */
    private Missile(int x, int y, NamedCell targetPoint) {
        this.speed = (short) 256;
        this.hidden = false;
        this.phase = 1;
        this.frame = 0;
        this.mode = 1;
        this.x = x;
        this.y = y;
        this.targetPoint = targetPoint;
        if (x > targetPoint.col) {
            this.setAngle(240);
        } else {
            this.setAngle(300);
        }
        this.speed = (short) 256;
        this.angle = 180;
        this.vx = ((this.speed * MathUtil.cosOf(this.angle)) >> 10);
        this.vy = ((this.speed * MathUtil.sinOf(this.angle)) >> 10);
    }

    /**
     * distance is not stored here; spawnFromShooter copies it into the static damageLevel. Player
     * shots take angle phase times 90, and phase starts at 1 for each new missile, so each begins
     * at 90.
     */
    private Missile(int x, int y, boolean isPlayerShot, short distance, int weaponType,
                    int owner, int kind, Player target) {
        this.speed = (short) 256;
        this.hidden = false;
        this.phase = 1;
        this.frame = 0;
        this.mode = 0;
        this.x = x;
        this.y = y;
        this.isPlayerShot = isPlayerShot;
        this.weaponType = weaponType;
        this.owner = owner;
        this.kind = kind;
        this.target = target;
        if (isPlayerShot) {
            this.setAngle(this.phase * 90);
            if (++this.phase > 3) {
                this.phase = 1;
            }
        } else if (x > target.playerX) {
            this.setAngle(240);
        } else {
            this.setAngle(300);
        }
    }

    @Override
    public final void paint(ScaledGraphics gfx) {
        // Player shots animate by weaponType: frameCounter modulo the cycle length picks a sprite
        // every 4 frames. For 116, frameCounter 35 gives 35 % 17 = 1 and sprite 1399, while 16
        // draws nothing, so the shot blinks.
        if (this.isPlayerShot) {
            int cycle = MainCanvas.frameCounter % 7;
            if (this.weaponType == 114) {
                if (cycle < 4) {
                    SpriteSheets.drawFrame(gfx, 1299, this.x, this.y, 0, 3);
                } else {
                    SpriteSheets.drawFrame(gfx, 1307, this.x, this.y, 0, 3);
                }
                return;
            }
            if (this.weaponType == 115) {
                cycle = MainCanvas.frameCounter % 20;
                if (cycle < 4) {
                    SpriteSheets.drawFrame(gfx, 1379, this.x, this.y, 0, 3);
                } else if (cycle < 8) {
                    SpriteSheets.drawFrame(gfx, 1380, this.x, this.y, 0, 3);
                } else if (cycle < 12) {
                    SpriteSheets.drawFrame(gfx, 1379, this.x, this.y, 0, 3);
                } else if (cycle < 16) {
                    SpriteSheets.drawFrame(gfx, 1382, this.x, this.y, 0, 3);
                }
                return;
            }
            if (this.weaponType == 116) {
                cycle = MainCanvas.frameCounter % 17;
                if (cycle < 4) {
                    SpriteSheets.drawFrame(gfx, 1399, this.x, this.y, 0, 3);
                } else if (cycle < 8) {
                    SpriteSheets.drawFrame(gfx, 1400, this.x, this.y, 0, 3);
                } else if (cycle < 12) {
                    SpriteSheets.drawFrame(gfx, 1401, this.x, this.y, 0, 3);
                } else if (cycle < 16) {
                    SpriteSheets.drawFrame(gfx, 1402, this.x, this.y, 0, 3);
                }
                return;
            }
            if (this.weaponType == 139) {
                cycle = MainCanvas.frameCounter % 20;
                if (cycle < 4) {
                    SpriteSheets.drawFrame(gfx, 1459, this.x, this.y, 0, 3);
                } else if (cycle < 8) {
                    SpriteSheets.drawFrame(gfx, 1380, this.x, this.y, 0, 3);
                } else if (cycle < 12) {
                    SpriteSheets.drawFrame(gfx, 1461, this.x, this.y, 0, 3);
                } else if (cycle < 16) {
                    SpriteSheets.drawFrame(gfx, 1382, this.x, this.y, 0, 3);
                }
                return;
            }
            if (this.weaponType == 144 || this.weaponType == 163) {
                cycle = MainCanvas.frameCounter % 20;
                if (cycle < 4) {
                    SpriteSheets.drawFrame(gfx, 1459, this.x, this.y, 0, 3);
                } else if (cycle < 8) {
                    SpriteSheets.drawFrame(gfx, 1380, this.x, this.y, 0, 3);
                } else if (cycle < 12) {
                    SpriteSheets.drawFrame(gfx, 1461, this.x, this.y, 0, 3);
                } else if (cycle < 16) {
                    SpriteSheets.drawFrame(gfx, 1382, this.x, this.y, 0, 3);
                }
            }
            // Player shots of other weapon types draw nothing, and no player shot draws the trail
            // effects.
            return;
        }
        // Other shots choose a region by damageLevel: above 100 a 31 by 23 cell on the row given
        // by frame, 51 to 100 a 14 by 14 cell, 1 to 50 an 8 by 8 cell, and 0 or below none.
        if (damageLevel > 100) {
            gfx.drawRegion(GameWorld.missileImage, 0, this.frame * 23, 31, 23, imageId, this.x, this.y, 0);
        } else if (damageLevel > 50 && damageLevel <= 100) {
            gfx.drawRegion(GameWorld.missileImage, 0, 0, 14, 14, imageId, this.x, this.y, 0);
        } else if (damageLevel > 30 && damageLevel <= 50) {
            gfx.drawRegion(GameWorld.missileImage, 0, 0, 8, 8, imageId, this.x, this.y, 0);
        } else if (damageLevel > 0 && damageLevel <= 30) {
            gfx.drawRegion(GameWorld.missileImage, 0, 0, 8, 8, imageId, this.x, this.y, 0);
        }
        // effects is static, so each non-player missile draws the whole shared trail list.
        for (int i = 0; i < effects.size(); i++) {
            final FrameAnimation effect = (FrameAnimation) effects.elementAt(i);
            if (effect != null) {
                effect.draw(gfx);
            }
        }
    }

    private void setAngle(int angle) {
        this.angle = angle;
        this.vx = ((this.speed * MathUtil.cosOf(angle)) >> 10);
        this.vy = ((this.speed * MathUtil.sinOf(angle)) >> 10);
    }

    public static void spawnFromShooter(int x, int y, boolean playerShot, short distance, int weaponType, int owner, int kind, Player target) {
        damageLevel = distance;
        GameObject.activeList.addElement(new Missile(x, y, playerShot, distance, weaponType, owner, kind, target));
    }

    public static void spawnAtTarget(int x, int y, NamedCell pt) {
        GameObject.activeList.addElement(new Missile(x, y, pt));
    }

    @Override
    public final void update() {
        // Each update adds one trail effect at the current position, its type chosen by the same
        // damageLevel bands as in paint; 0 or below adds none.
        if (damageLevel > 100) {
            final FrameAnimation frameAnim = new FrameAnimation(this.x, this.y, 2);
            effects.addElement(frameAnim);
        } else if (damageLevel > 50 && damageLevel <= 100) {
            final FrameAnimation frameAnim = new FrameAnimation(this.x, this.y, 5);
            effects.addElement(frameAnim);
        } else if (damageLevel > 30 && damageLevel <= 50) {
            final FrameAnimation frameAnim = new FrameAnimation(this.x, this.y, 4);
            effects.addElement(frameAnim);
        } else if (damageLevel > 0 && damageLevel <= 30) {
            final FrameAnimation frameAnim = new FrameAnimation(this.x, this.y, 3);
            effects.addElement(frameAnim);
        }
        int dx = 0;
        int dy = 0;
        // Extra steering step for missiles with a Player target, run before the arrival test
        // below; it also increments age, so a mode 0 missile ages by two per update.
        if (this.target != null) {
            dx = this.target.playerX - this.x;
            dy = this.target.playerY - (this.target.spriteHeight >> 1) - this.y;
            ++this.age;
            if ((MathUtil.absValue(dx) >= 16 || MathUtil.absValue(dy) >= 16) && this.age <= 60) {
                final int targetAngle = MathUtil.angleOf(dx, dy);
                // Turns only when the target is within 90 degrees of the heading or more than 64
                // pixels away (dx²+dy² above 4096); within 15 degrees it snaps to the target
                // angle, otherwise it turns 15 degrees the shorter way round.
                if (Math.abs(targetAngle - this.angle) < 90 || dx * dx + dy * dy > 4096) {
                    if (Math.abs(targetAngle - this.angle) < 15) {
                        this.angle = targetAngle;
                    } else if ((targetAngle - this.angle >= 0 && targetAngle - this.angle < 180) || targetAngle - this.angle < -180) {
                        this.angle += 15;
                        this.angle = MathUtil.normalizeAngle(this.angle);
                    } else {
                        this.angle -= 15;
                        this.angle = MathUtil.normalizeAngle(this.angle);
                    }
                }
                // Speed grows by 1024 per step while below 8192; from 256 it stops at 8448 after
                // eight steps.
                if (this.speed < 8192) {
                    this.speed += 1024;
                }
                this.vx = ((this.speed * MathUtil.cosOf(this.angle)) >> 10);
                this.vy = ((this.speed * MathUtil.sinOf(this.angle)) >> 10);
                // The shift binds looser than the plus, so this adds (dx + vx) >> 10, and part of
                // the remaining offset is added to every step.
                this.x += dx + this.vx >> 10;
                this.y += dy + this.vy >> 10;
                int idx = 0;
                // The direction uses the same step with y negated; the first band pair containing
                // it gives the index, and an index of 16 or more, or no match, falls back to 0.
                final int dir = MathUtil.angleOf(dx + this.vx >> 10, -(dy + this.vy >> 10));
                for (int i = 0; i < angleBands.length - 1; ++i) {
                    if (dir >= angleBands[i] && dir <= angleBands[i + 1]) {
                        idx = ((i < 16) ? i : 0);
                        break;
                    }
                }
                this.dirIndex = idx;
                this.frame = frames[this.dirIndex];
                imageId = imageIds[this.dirIndex];
            }
        }
        // Mode 1 aims 10 pixels above the cell's row; on arrival the cell is flagged and the
        // missile leaves activeList without a further move.
        if (this.mode != 0) {
            if (this.mode == 1) {
                dx = this.targetPoint.col - this.x;
                dy = this.targetPoint.row - 10 - this.y;
                ++this.age;
                if ((MathUtil.absValue(dx) < 16 && MathUtil.absValue(dy) < 16) || this.age > 60) {
                    this.targetPoint.flagged = true;
                    GameObject.activeList.removeElement(this);
                    return;
                }
            }
        } else {
            dx = this.target.playerX - this.x;
            dy = this.target.playerY - 10 - this.y;
            ++this.age;
            // For target states 5 and 14 the missile also jumps half the remaining distance each
            // update, so 40 pixels becomes 20.
            if (this.target.state == 5 || this.target.state == 14) {
                this.x += (this.target.playerX - this.x) / 2;
                this.y += (this.target.playerY - this.y) / 2;
            }
            if ((MathUtil.absValue(dx) < 16 && MathUtil.absValue(dy) < 16) || this.age > 60) {
                // Arrival reports owner, kind, shot side and weapon type to takeHit, then removes
                // the missile from activeList.
                this.target.takeHit(this.owner, this.kind, this.isPlayerShot, this.weaponType);
                GameObject.activeList.removeElement(this);
                return;
            }
        }
        final int targetAngle = MathUtil.angleOf(dx, dy);
        // Same turning rule as above, but vx and vy are not recomputed after this turn; they
        // change only in setAngle and in the Player-target block.
        if (Math.abs(targetAngle - this.angle) < 90 || dx * dx + dy * dy > 4096) {
            if (Math.abs(targetAngle - this.angle) < 15) {
                this.angle = targetAngle;
            } else if ((targetAngle - this.angle >= 0 && targetAngle - this.angle < 180) || targetAngle - this.angle < -180) {
                this.angle += 15;
                this.angle = MathUtil.normalizeAngle(this.angle);
            } else {
                this.angle -= 15;
                this.angle = MathUtil.normalizeAngle(this.angle);
            }
        }
        this.x += dx + this.vx >> 10;
        this.y += dy + this.vy >> 10;
        // Each missile's update advances the shared effects and drops those whose frame passes 3.
        for (int j = 0; j < effects.size(); ++j) {
            final FrameAnimation anim = (FrameAnimation) effects.elementAt(j);
            anim.advance();
            if (anim.frame > 3) {
                effects.removeElementAt(j);
            }
        }
    }

    static {
        Missile.frames = new byte[0];
        Missile.imageId = 0;
        Missile.imageIds = new int[0];
        Missile.angleBands = new int[0];
        Missile.effects = new Vector();
    }
}
