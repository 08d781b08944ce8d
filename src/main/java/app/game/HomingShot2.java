/*
 * Runs a homing projectile kept in Entity.running. spawn first sets the shared static level, then
 * builds one aimed at a Player (mode 0); spawnHoming builds one aimed at a TaggedShortPair point
 * (mode 1). Each update adds a trail Animation to the static shots list, turns the heading toward
 * the aim point and moves the shot. Once the shot is within 16 pixels on both axes, or its age
 * passes 60, it leaves the list, either registering a hit on the player or marking the point used.
 * render draws player shots from sprite frames chosen by weapon type, and other shots from
 * Display2.bulletImage sized by level.
 */
package app.game;

import java.util.Vector;

public final class HomingShot2 extends Entity {
  /**
   * kind, tag and weaponType are handed unchanged to registerHit when a mode 0 shot arrives.
   */
  private int kind;
  private int frame;
  private int age;

  private static int[] frameSpriteIds = new int[] 
  {
           
  };
  /**
   * Speed factor that is multiplied by MathUtil.sin or cos and shifted right by 10 to give velX
   * and velY; it starts at 256.
   */
  private short scale;
  private Player target;
  /**
   * Trail animations shared by every shot: each update appends one and advances all, and each
   * non-player render draws the whole list.
   */
  private static Vector shots;
  private int y;
  /**
   * 0 homes on target and ends with a hit; 1 homes on homeTarget and ends by setting its used
   * flag.
   */
  private int mode;
  private int x;
  private int phase;
  /**
   * Static, so every enemy shot passes drawImageRegion the value left by whichever shot updated
   * last.
   */
  private static int currentFrame;
  private int velX;
  private boolean player;
  private int angleIndex;
  private boolean active;
  private static byte[] frameTable = new byte[] 
  {
        
  };
  private int velY;
  /**
   * Static shot level set by spawn and shared by all shots; it picks the trail type in update and
   * the bullet region in render.
   */
  private static int level;
  private int tag;
  private int weaponType;
  private TaggedShortPair homeTarget;
  private int angle;

 private static int[] angleBounds = new int[] 
  {
     
  };
 
  static {
    shots = new Vector();
    currentFrame = 0;
  }

  /**
   * Stores the heading and derives both velocities; with scale 256 each one is the sine or cosine
   * times 256 divided by 1024, a quarter of it rounded down.
   */
  private void setAngle(int a) {
    angle = a;
    velX = (scale * MathUtil.sin(a)) >> 10;
    velY = (scale * MathUtil.cos(a)) >> 10;
  }

  public final void render(ScaledGraphics dc) {
    if (player) {
      // Player sprites cycle on GameCanvas.framesElapsed; for weapon 114 the period is 7, with
      // 1299 shown for indices 0 to 3 and 1307 for 4 to 6.
      int frameIdx = GameCanvas.framesElapsed % 7;

      if (weaponType == 114) {
        if (frameIdx < 4) {
          SpriteAtlas.drawFrame(dc, 1299, x, y, 0, 3);
        } else {
          SpriteAtlas.drawFrame(dc, 1307, x, y, 0, 3);
        }
      } else if (weaponType == 115) {
        // Period 20 in four 4-tick steps; indices 16 to 19 match no branch, so nothing is drawn
        // then. Example: framesElapsed 45 gives 5, so sprite 1380.
        frameIdx = GameCanvas.framesElapsed % 20;
        if (frameIdx < 4) {
          SpriteAtlas.drawFrame(dc, 1379, x, y, 0, 3);
        } else if (frameIdx < 8) {
          SpriteAtlas.drawFrame(dc, 1380, x, y, 0, 3);
        } else if (frameIdx < 12) {
          SpriteAtlas.drawFrame(dc, 1379, x, y, 0, 3);
        } else if (frameIdx < 16) {
          SpriteAtlas.drawFrame(dc, 1382, x, y, 0, 3);
        }
      } else if (weaponType == 116) {
        // Period 17, so only index 16 draws nothing and the shot blinks for one tick per cycle.
        frameIdx = GameCanvas.framesElapsed % 17;
        if (frameIdx < 4) {
          SpriteAtlas.drawFrame(dc, 1399, x, y, 0, 3);
        } else if (frameIdx < 8) {
          SpriteAtlas.drawFrame(dc, 1400, x, y, 0, 3);
        } else if (frameIdx < 12) {
          SpriteAtlas.drawFrame(dc, 1401, x, y, 0, 3);
        } else if (frameIdx < 16) {
          SpriteAtlas.drawFrame(dc, 1402, x, y, 0, 3);
        }
      } else if (weaponType == 139) {
        frameIdx = GameCanvas.framesElapsed % 20;
        if (frameIdx < 4) {
          SpriteAtlas.drawFrame(dc, 1459, x, y, 0, 3);
        } else if (frameIdx < 8) {
          SpriteAtlas.drawFrame(dc, 1380, x, y, 0, 3);
        } else if (frameIdx < 12) {
          SpriteAtlas.drawFrame(dc, 1461, x, y, 0, 3);
        } else if (frameIdx < 16) {
          SpriteAtlas.drawFrame(dc, 1382, x, y, 0, 3);
        }
      } else if (weaponType == 144 || weaponType == 163) {
        // Weapons 144 and 163 use the same four-step cycle as 139.
        frameIdx = GameCanvas.framesElapsed % 20;
        if (frameIdx < 4) {
          SpriteAtlas.drawFrame(dc, 1459, x, y, 0, 3);
        } else if (frameIdx < 8) {
          SpriteAtlas.drawFrame(dc, 1380, x, y, 0, 3);
        } else if (frameIdx < 12) {
          SpriteAtlas.drawFrame(dc, 1461, x, y, 0, 3);
        } else if (frameIdx < 16) {
          SpriteAtlas.drawFrame(dc, 1382, x, y, 0, 3);
        }
      }
    } else {
      // Enemy shots draw one region of Display2.bulletImage: 31 by 23 from the row at frame times
      // 23 above level 100, 14 by 14 for 51 to 100, and 8 by 8 for 1 to 50; level 0 or below draws
      // no bullet.
      if (level > 100) {
        dc.drawImageRegion(Display2.bulletImage, 0, frame * 23, 31, 23,
            currentFrame, x, y, 0);
      } else if (level > 50 && level <= 100) {
        dc.drawImageRegion(Display2.bulletImage, 0, 0, 14, 14,
            currentFrame, x, y, 0);
      } else if (level > 30 && level <= 50) {
        dc.drawImageRegion(Display2.bulletImage, 0, 0, 8, 8,
            currentFrame, x, y, 0);
      } else if (level > 0 && level <= 30) {
        dc.drawImageRegion(Display2.bulletImage, 0, 0, 8, 8,
            currentFrame, x, y, 0);
      }
      // Paints every trail in the shared list, so each rendered enemy shot draws all trails, not
      // only its own.
      for (int i = 0; i < shots.size(); i++) {
        Animation anim = (Animation) shots.elementAt(i);
        if (anim != null) {
          anim.draw(dc);
        }
      }
    }
  }

  /**
   * Builds a mode 1 shot and queues it; level keeps whatever the last spawn call set.
   */
  public static void spawnHoming(int x, int y,
      TaggedShortPair target) {
    Entity.running.addElement(new HomingShot2(x, y, target));
  }

  public final void update() {
    // Appends a trail at the current position: type 2 above level 100, 5 for 51 to 100, 4 for 31
    // to 50, 3 for 1 to 30, and none otherwise.
    if (level > 100) {
      final Animation anim = new Animation(x, y, 2);
      shots.addElement(anim);
    } else if (level > 50 && level <= 100) {
      final Animation anim = new Animation(x, y, 5);
      shots.addElement(anim);
    } else if (level > 30 && level <= 50) {
      final Animation anim = new Animation(x, y, 4);
      shots.addElement(anim);
    } else if (level > 0 && level <= 30) {
      final Animation anim = new Animation(x, y, 3);
      shots.addElement(anim);
    }

    if (target != null) {
      int dx = target.posX - x;
      // Aims at posY minus half of bodyHeight; a bodyHeight of 40 puts the aim point 20 above
      // posY.
      int dy = target.posY - (target.bodyHeight >> 1) - y;
      age++;
      // Close or aged shots skip this steering step; the arrival test further down handles them.
      if ((MathUtil.absValue(dx) < 16 && MathUtil.absValue(dy) < 16)
          || age > 60) {
      } else {
        int targetAngle = MathUtil.angleOf(dx, dy);
        int diff = Math.abs(targetAngle - angle);
        // Turns only when the target lies under 90 degrees off the heading or farther than 64
        // pixels (squared distance above 4096). Under 15 degrees it snaps to the target; otherwise
        // it turns 15 toward the shorter side, down for a delta from -180 to -1 or from 180 up,
        // and up otherwise. Example: heading 90 with target 30 gives delta -60 and heading 75;
        // heading 350 with target 10 gives -340 and 365 before normalizeAngle.
        if (diff < 90 || dx * dx + dy * dy > 64 * 64) {
          int deltaAngle = targetAngle - angle;
          if (diff < 15) {
            angle = targetAngle;
          } else if ((deltaAngle < 0 || deltaAngle >= 180)
              && deltaAngle >= -180) {
            angle = MathUtil.normalizeAngle(angle - 15);
          } else {
            angle = MathUtil.normalizeAngle(angle + 15);
          }
        }
        // Accelerates by 1024 per update while below 8192: from 256 it goes 1280, 2304 and so on,
        // stopping at 8448 after eight steps.
        if (scale < 8 << 10) {
          scale += 1 << 10;
        }
        velX = (scale * MathUtil.sin(angle)) >> 10;
        velY = (scale * MathUtil.cos(angle)) >> 10;
        // Moves by distance plus velocity shifted right by 10, which rounds toward negative
        // infinity: dx 2048 with velX 0 moves 2 pixels, and dx -5 moves -1.
        int dxScaled = (dx + velX) >> 10;
        x += dxScaled;
        int dyScaled = (dy + velY) >> 10;
        y += dyScaled;
        // The step becomes an angle with y negated; the first angleBounds bracket that holds it
        // sets angleIndex, and an index of 16 or more, or no match, falls back to 0.
        int checkAngle = MathUtil
            .angleOf(dxScaled, -dyScaled);
        findIndex: {
          for (int i = 0; i < angleBounds.length - 1; i++) {
            if (checkAngle >= angleBounds[i]
                && checkAngle <= angleBounds[i + 1]) {
              if (i >= 16) {
                angleIndex = 0;
              } else {
                angleIndex = i;
              }
              break findIndex;
            }
          }
          angleIndex = 0;
        }
        // frame selects the image row that render uses above level 100.
        frame = frameTable[angleIndex];
        currentFrame = frameSpriteIds[angleIndex];
      }
    }

    int dx = 0, dy = 0;

    if (mode == 0) {
      dx = target.posX - x;
      dy = target.posY - 10 - y;
      age++;

      // For stance 5 or 14 the shot also closes half the remaining gap each update: x 100 with
      // posX 140 becomes 120.
      if (target.stance == 5 || target.stance == 14) {
        x += (target.posX - x) / 2;
        y += (target.posY - y) / 2;
      }

      // Arrival within 16 pixels on both axes of a point 10 above posY, or age over 60, registers
      // the hit and drops the shot; the return skips the move and trail upkeep for this update.
      if ((MathUtil.absValue(dx) < 16)
          && (MathUtil.absValue(dy) < 16)
          || age > 60) {
        target.registerHit(tag, kind, player,
            weaponType);
        Entity.running.removeElement(this);
        return;
      }
    } else if (mode == 1) {
      // Applies the same 16-pixel and age test to firstValue and secondValue minus 10, but sets
      // used instead of registering a hit.
      dx = homeTarget.firstValue - x;
      dy = homeTarget.secondValue - 10 - y;
      age++;

      if ((MathUtil.absValue(dx) < 16)
          && (MathUtil.absValue(dy) < 16)
          || age > 60) {
        homeTarget.used = true;
        Entity.running.removeElement(this);
        return;
      }
    }

    // Same steering rule as in the block above, aimed at this mode's target point.
    int targetAngle = MathUtil.angleOf(dx, dy);
    int deltaAngle;
    int diff = Math.abs(targetAngle - angle);

    if (diff < 90 || dx * dx + dy * dy > 64 * 64) {
      deltaAngle = targetAngle - angle;
      if (diff < 15) {
        angle = targetAngle;
      } else if ((deltaAngle < 0 || deltaAngle >= 180)
          && deltaAngle >= -180) {
        angle = MathUtil.normalizeAngle(angle - 15);
      } else {
        angle = MathUtil.normalizeAngle(angle + 15);
      }
    }

    dx = (dx + velX) >> 10;
    x += dx;
    dy = (dy + velY) >> 10;
    y += dy;

    // Advances every trail and drops those whose frame has passed 3.
    for (int i = 0; i < shots.size(); i++) {
      final Animation anim = (Animation) shots.elementAt(i);
      anim.advance();
      if (anim.frame > 3) {
        shots.removeElementAt(i);
      }
    }
  }

  private HomingShot2(int x, int y, boolean playerFlag,
      short shotLevel, int weaponType, int tag, int kind, Player target) {
    // Both constructors start at speed 256 and phase 1; mode 0 makes update home on target.
    scale = 256;
    phase = 1;
    frame = 0;
    active = false;
    mode = 0;

    this.x = x;
    this.y = y;
    player = playerFlag;
    this.weaponType = weaponType;
    this.tag = tag;
    this.kind = kind;

    this.target = target;

    // Player shots start at heading 90 (phase 1 times 90); enemy shots start at 240 when right of
    // the target and at 300 otherwise.
    if (player) {
      setAngle(phase * 90);
      phase++;
      if (phase > 3) {
        phase = 1;
      }
    } else {
      if (x > target.posX) {
        setAngle(240);
      } else {
        setAngle(300);
      }
    }
  }

  private HomingShot2(int x, int y, TaggedShortPair t) {
    scale = 256;
    phase = 1;
    frame = 0;
    active = false;
    mode = 1;

    this.x = x;
    this.y = y;

    homeTarget = t;

    if (x > homeTarget.firstValue) {
      setAngle(240);
    } else {
      setAngle(300);
    }

    // After the side check the heading is set to 180 and the velocities are recomputed from it.
    scale = 256;
    angle = 180;

    velX = (scale * MathUtil.sin(angle)) >> 10;
    velY = (scale * MathUtil.cos(angle)) >> 10;
  }

  /** Sets the shared shot level and spawns a shot homing on the given target. */
  public static void spawn(int x, int y, boolean playerFlag, short shotLevel,
      int weaponType, int tag, int kind, Player target) {
    level = shotLevel;
    Entity.running.addElement(new HomingShot2(x, y, playerFlag, shotLevel,
        weaponType, tag, kind, target));
  }
}
