/*
 * Projectiles kept in the shared effectList. Each update turns a projectile toward its goal by at
 * most 15 degrees, moves it, and removes it on arrival. Mode 0 instances fly at an Avatar and
 * report through onMissileHit; mode 1 instances fly to a NamedPoint and re-enable it. The static
 * level, set by spawnEffect, picks the trail particle and sprite size for every instance. The
 * particle list and spriteId are static too, so all instances share one trail and one sprite
 * transform.
 */
package unnamed;

import java.util.Vector;

/** Missile or effect projectile that homes on its target, with a particle trail. */
public final class Missile extends Entity {
    /**
     * Shared by all instances and overwritten by each spawnEffect; spawn leaves it unchanged. At 0
     * or below, no trail is spawned and no missile sprite is drawn.
     */
    private static int level;
    private static int spriteId = 0;

    private static int[] angleSprites = {
    };
    private static byte[] spriteIndices = {
    };
    private static int[] angleBounds = {
    };

    /** Trail particles left behind by the projectile. */
    private static Vector particles = new Vector();
    private int angle;

    private boolean settled = false;
    private int variant;
    private Avatar target;
    private boolean isEffect;
    private int type;
    private int slot;
    private int stage;
    private int mode;

    /**
     * Update counter; once it passes 60 the missile is removed whatever its distance. In mode 0
     * with a target, it rises by two per update: once in the homing block and once in the mode
     * check.
     */
    private int age;
    private int velX;
    private int velY;

    private int posX;
    private int posY;

    private NamedPoint source;
    private int angleIndex;
    private int spriteIndex;
    /**
     * Speed factor applied to the cos and sin values. Each velocity is that product shifted right
     * by 10 bits.
     */
    private short scale = 256;

    private Missile(int startX, int startY, boolean isEffect, short value, int type, int slot, int variant, Avatar target) {
        this.stage = 1;
        this.spriteIndex = 0;
        this.mode = 0;
        this.posX = startX;
        this.posY = startY;
        this.isEffect = isEffect;
        this.type = type;
        this.slot = slot;
        this.variant = variant;
        this.target = target;
        // Effect instances start at 90 degrees. Others aim at 240 or 300, depending on whether
        // they start right or left of the target's x.
        if (isEffect) {
            setAngle(this.stage * 90);
            this.stage++;
            if (this.stage > 3) {
                this.stage = 1;
                return;
            }
            return;
        }
        if (startX > target.avatarX) {
            setAngle(240);
        } else {
            setAngle(300);
        }
    }

    private Missile(int startX, int startY, NamedPoint from) {
        this.stage = 1;
        this.spriteIndex = 0;
        this.mode = 1;
        this.posX = startX;
        this.posY = startY;
        this.source = from;
        if (this.posX > from.x) {
            setAngle(240);
        } else {
            setAngle(300);
        }
        // The side-based heading chosen above is replaced by 180, and the velocity is recomputed
        // with scale 256.
        this.scale = (short) 256;
        this.angle = 180;
        this.velX = (MathUtil.cosOf(this.angle) * this.scale) >> 10;
        this.velY = (MathUtil.sinOf(this.angle) * this.scale) >> 10;
    }

    /** Spawn trail particle based on level, then steer toward the target. */
    @Override
    public final void update() {
        // Every update of every missile adds one particle to the shared list, so three live
        // missiles grow the trail by three per frame. The particle kind depends only on the shared
        // level.
        if (level > 100) {
            AnimatedSprite particle = new AnimatedSprite(this.posX, this.posY, 2);
            particles.addElement(particle);
        } else if (level > 50 && level <= 100) {
            AnimatedSprite particle = new AnimatedSprite(this.posX, this.posY, 5);
            particles.addElement(particle);
        } else if (level > 30 && level <= 50) {
            AnimatedSprite particle = new AnimatedSprite(this.posX, this.posY, 4);
            particles.addElement(particle);
        } else if (level > 0 && level <= 30) {
            AnimatedSprite particle = new AnimatedSprite(this.posX, this.posY, 3);
            particles.addElement(particle);
        }
        if (target != null) {
            int dx = target.avatarX - this.posX;
            // Aims at the target's vertical middle, which is avatarY minus half its height.
            int dy = target.avatarY - (target.avatarHeight >> 1) - this.posY;
            this.age++;
            if ((MathUtil.abs(dx) >= 16 || MathUtil.abs(dy) >= 16) && this.age <= 60) {
                int dstAngle = MathUtil.angleOf(dx, dy);
                // The heading turns only when the goal is within 90 degrees of it or more than 64
                // pixels away (squared distance above 4096).
                if (Math.abs(dstAngle - this.angle) < 90 || dx * dx + dy * dy > 4096) {
                    if (Math.abs(dstAngle - this.angle) < 15) {
                        this.angle = dstAngle;
                    } else if ((dstAngle - this.angle >= 0 && dstAngle - this.angle < 180) || dstAngle - this.angle < -180) {
                        this.angle = MathUtil.normalizeAngle(this.angle + 15);
                    } else {
                        this.angle = MathUtil.normalizeAngle(this.angle - 15);
                    }
                }
                // The speed factor grows by 1024 per update from 256 until it reaches at least
                // 8192; it stops after eight steps, at 8448.
                if (this.scale < 8192) {
                    this.scale = (short) (this.scale + 1024);
                }
                this.velX = (MathUtil.cosOf(this.angle) * this.scale) >> 10;
                this.velY = (MathUtil.sinOf(this.angle) * this.scale) >> 10;
                // Each step adds the velocity to the remaining distance, then shifts right by 10
                // bits.
                int tx = (this.velX + dx) >> 10;
                this.posX += tx;
                int ty = (this.velY + dy) >> 10;
                this.posY += ty;
                // The step direction, with y negated, picks the angleBounds interval, and that
                // interval picks the sprite row and transform. No match, or an index of 16 or
                // more, falls back to 0.
                int angle2 = MathUtil.angleOf(tx, -ty);
                int angleCount = angleBounds.length - 1;
                int i = 0;
                int index;
                // Find the angle range that contains the movement direction
                while (true) {
                    if (i >= angleCount) {
                        index = 0;
                        break;
                    }
                    if (angle2 >= angleBounds[i] && angle2 <= angleBounds[i + 1]) {
                        index = i >= 16 ? 0 : i;
                        break;
                    }
                    i++;
                }
                this.angleIndex = index;
                this.spriteIndex = spriteIndices[this.angleIndex];
                spriteId = angleSprites[this.angleIndex];
            }
        }

        int dx2 = 0;
        int dy2 = 0;
        // Mode 0 dereferences target here, so spawnEffect must pass a non-null Avatar. This goal
        // is 10 pixels above avatarY.
        if (this.mode == 0) {
            dx2 = target.avatarX - this.posX;
            dy2 = target.avatarY - 10 - this.posY;
            this.age++;
            // In avatar states 5 and 14, the missile also jumps halfway to the target on each
            // update.
            if (target.avatarState == 5 || target.avatarState == 14) {
                this.posX += (target.avatarX - this.posX) / 2;
                this.posY += (target.avatarY - this.posY) / 2;
            }
            // Arrival means within 16 pixels on both axes. The instance then removes itself and
            // returns, skipping the final move and the particle update.
            if ((MathUtil.abs(dx2) < 16 && MathUtil.abs(dy2) < 16) || this.age > 60) {
                target.onMissileHit(this.slot, this.variant, this.isEffect, this.type);
                effectList.removeElement(this);
                return;
            }
        } else if (this.mode == 1) {
            dx2 = this.source.x - this.posX;
            dy2 = this.source.y - 10 - this.posY;
            this.age++;
            if ((MathUtil.abs(dx2) < 16 && MathUtil.abs(dy2) < 16) || this.age > 60) {
                // On arrival back at the point, the point's enabled flag is set and the missile is
                // removed.
                source.enabled = true;
                effectList.removeElement(this);
                return;
            }
        }
        int angle3 = MathUtil.angleOf(dx2, dy2);
        if (Math.abs(angle3 - this.angle) < 90 || dx2 * dx2 + dy2 * dy2 > 4096) {
            if (Math.abs(angle3 - this.angle) < 15) {
                this.angle = angle3;
            } else if ((angle3 - this.angle >= 0 && angle3 - this.angle < 180) || angle3 - this.angle < -180) {
                this.angle = MathUtil.normalizeAngle(this.angle + 15);
            } else {
                this.angle = MathUtil.normalizeAngle(this.angle - 15);
            }
        }
        int tx2 = (this.velX + dx2) >> 10;
        this.posX += tx2;
        int ty2 = (this.velY + dy2) >> 10;
        this.posY += ty2;

        // Every live missile advances all shared particles, and particles past frame 3 are
        // dropped.
        for (int i2 = 0; i2 < particles.size(); i2++) {
            AnimatedSprite particle = (AnimatedSprite) particles.elementAt(i2);
            particle.advance();
            if (particle.frame > 3) {
                particles.removeElementAt(i2);
            }
        }
    }

    /** Spawn a single projectile aimed at a point. */
    public static void spawn(int startX, int startY, NamedPoint dstPoint) {
        // Uses the point constructor (mode 1); the shared level keeps the value from the last
        // spawnEffect.
        effectList.addElement(new Missile(startX, startY, dstPoint));
    }

    @Override
    public final void render(ScaledGraphics g) {
        if (this.isEffect) {
            // Effect projectiles pick frames from the global frameCounter, not from their heading.
            // Type 114 shows frame 1299 for four ticks, then 1307 for three.
            int phase7 = MainCanvas.frameCounter % 7;
            if (this.type == 114) {
                if (phase7 < 4) {
                    SpriteCache.drawFrame(g, 1299, this.posX, this.posY, 0, 3);
                    return;
                }
                SpriteCache.drawFrame(g, 1307, this.posX, this.posY, 0, 3);
            } else if (this.type == 115) {
                // The frame changes every 4 ticks over a 20-tick cycle. Phases 16 to 19 draw
                // nothing, so frameCounter 37 (phase 17) leaves the projectile invisible.
                int phase = MainCanvas.frameCounter % 20;
                if (phase < 4) {
                    SpriteCache.drawFrame(g, 1379, this.posX, this.posY, 0, 3);
                } else if (phase < 8) {
                    SpriteCache.drawFrame(g, 1380, this.posX, this.posY, 0, 3);
                } else if (phase < 12) {
                    SpriteCache.drawFrame(g, 1379, this.posX, this.posY, 0, 3);
                } else if (phase < 16) {
                    SpriteCache.drawFrame(g, 1382, this.posX, this.posY, 0, 3);
                }
            } else if (this.type == 116) {
                int phase2 = MainCanvas.frameCounter % 17;
                if (phase2 < 4) {
                    SpriteCache.drawFrame(g, 1399, this.posX, this.posY, 0, 3);
                } else if (phase2 < 8) {
                    SpriteCache.drawFrame(g, 1400, this.posX, this.posY, 0, 3);
                } else if (phase2 < 12) {
                    SpriteCache.drawFrame(g, 1401, this.posX, this.posY, 0, 3);
                } else if (phase2 < 16) {
                    SpriteCache.drawFrame(g, 1402, this.posX, this.posY, 0, 3);
                }
            } else if (this.type == 139) {
                int phase3 = MainCanvas.frameCounter % 20;
                if (phase3 < 4) {
                    SpriteCache.drawFrame(g, 1459, this.posX, this.posY, 0, 3);
                } else if (phase3 < 8) {
                    SpriteCache.drawFrame(g, 1380, this.posX, this.posY, 0, 3);
                } else if (phase3 < 12) {
                    SpriteCache.drawFrame(g, 1461, this.posX, this.posY, 0, 3);
                } else if (phase3 < 16) {
                    SpriteCache.drawFrame(g, 1382, this.posX, this.posY, 0, 3);
                }
            } else if (this.type == 144 || this.type == 163) {
                int phase4 = MainCanvas.frameCounter % 20;
                if (phase4 < 4) {
                    SpriteCache.drawFrame(g, 1459, this.posX, this.posY, 0, 3);
                } else if (phase4 < 8) {
                    SpriteCache.drawFrame(g, 1380, this.posX, this.posY, 0, 3);
                } else if (phase4 < 12) {
                    SpriteCache.drawFrame(g, 1461, this.posX, this.posY, 0, 3);
                } else if (phase4 < 16) {
                    SpriteCache.drawFrame(g, 1382, this.posX, this.posY, 0, 3);
                }
            }
            return;
        }
        // Above level 100, the sprite row is spriteIndex times 23 in a 31-by-23 cell; lower levels
        // draw the top-left 14- or 8-pixel square. The static spriteId, written by the last homing
        // update of any instance, is passed as the sixth argument.
        if (level > 100) {
            g.drawRegion(EffectTypes.missileSheet, 0, this.spriteIndex * 23, 31, 23, spriteId, this.posX, this.posY, 0);
        } else if (level > 50 && level <= 100) {
            g.drawRegion(EffectTypes.missileSheet, 0, 0, 14, 14, spriteId, this.posX, this.posY, 0);
        } else if (level > 30 && level <= 50) {
            g.drawRegion(EffectTypes.missileSheet, 0, 0, 8, 8, spriteId, this.posX, this.posY, 0);
        } else if (level > 0 && level <= 30) {
            g.drawRegion(EffectTypes.missileSheet, 0, 0, 8, 8, spriteId, this.posX, this.posY, 0);
        }
        // Each missile draws the whole shared particle list, so with several missiles alive each
        // particle is drawn once per missile.
        for (int i = 0; i < particles.size(); i++) {
            AnimatedSprite particle = (AnimatedSprite) particles.elementAt(i);
            if (particle != null) {
                particle.draw(g);
            }
        }
    }

    public static void spawnEffect(int i, int i2, boolean flag, short level, int i3, int i4, int i5, Avatar avatar) {
        // Set before construction, so the new instance and all existing ones switch to this level
        // at once.
        Missile.level = level;
        Missile effect = new Missile(i, i2, flag, level, i3, i4, i5, avatar);
        effectList.addElement(effect);
    }

    /** Cache the rotation angle and precompute the matching velocity. */
    private void setAngle(int value) {
        // Reads the current scale; when a constructor calls this, the field initializer has
        // already set scale to 256.
        this.angle = value;
        this.velX = (MathUtil.cosOf(this.angle) * this.scale) >> 10;
        this.velY = (MathUtil.sinOf(this.angle) * this.scale) >> 10;
    }
}
