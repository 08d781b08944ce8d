/*
 * Moves a trail point toward the owner's current target on each update using fixed-point easing,
 * and draws a direction sprite at that point. update takes the target mob first, else the target
 * character, and aims a quarter of its height above its position. It resets, clearing the owner's
 * followEffect and deactivating the owner, once there is no target, once the cooldown has run out,
 * or once the trail is inside the target's central box. draw reads the same trail and target
 * fields to choose a frame by angle.
 */
package app.strings;

public final class FollowCamera {
  /**
   * Decremented once per update while a target exists; while it is nonzero and the trail is
   * outside the box, the trail keeps following.
   */
  public int cooldown = 0;
  private Player owner;
  private int accumX;
  private int accumY;
  private int stepX;
  private int stepY;
  private int targetX;
  private int targetY;
  public int trailX;
  public int trailY;
  private SpriteSet spriteBank = null;
  private static byte[] spriteIndexes = new byte[]{};
  private static int[] angleBounds = new int[]{};
  private static int[] trailSizes = new int[]{};

  public FollowCamera(Player player, SpriteSet spriteMeta) {
    this.owner = player;
    this.spriteBank = spriteMeta;
  }

  private void reset() {
    this.owner.followEffect = null;
    this.accumY = 0;
    this.accumX = 0;
    this.stepY = 0;
    this.stepX = 0;
    this.targetY = 0;
    this.targetX = 0;
    this.trailY = 0;
    this.trailX = 0;
    this.owner.refresh();
    if (this.owner.active) {
      this.owner.deactivate();
    }
  }

  public final void update() {
    if (this.owner.targetMob != null || this.owner.targetChar != null) {
      if (this.owner.targetMob != null) {
        this.targetX = this.owner.targetMob.x;
        this.targetY = this.owner.targetMob.y - this.owner.targetMob.height / 4;
      } else if (this.owner.targetChar != null) {
        this.targetX = this.owner.targetChar.x;
        this.targetY = this.owner.targetChar.y - this.owner.targetChar.height / 4;
      }

      int distX = this.targetX - this.trailX;
      int distY = this.targetY - this.trailY;
      int speed = 4;
      // Speed is a shift amount, so a larger value moves a smaller fraction of the gap per update;
      // the test uses the signed sum of both gaps.
      if (distX + distY < 60) {
        speed = 3;
      } else if (distX + distY < 30) {
        speed = 2;
      }

      if (this.trailX != this.targetX) {
        // A gap under 5 pixels in either direction snaps straight to the target.
        if (distX > 0 && distX < 5) {
          this.trailX = this.targetX;
        } else if (distX < 0 && distX > -5) {
          this.trailX = this.targetX;
        } else {
          // Four times the gap is added to the accumulator, which is then shifted right by speed;
          // a gap of 100 at speed 4 gives 400 >> 4, a 25-pixel move. Only the low 4 bits stay for
          // the next update, carrying the fractional movement.
          this.stepX = (this.targetX - this.trailX) << 2;
          this.accumX += this.stepX;
          this.trailX += this.accumX >> speed;
          this.accumX &= 0xF;
        }
      }

      if (this.trailY != this.targetY) {
        if (distY > 0 && distY < 5) {
          this.trailY = this.targetY;
        } else if (distY < 0 && distY > -5) {
          this.trailY = this.targetY;
        } else {
          this.stepY = (this.targetY - this.trailY) << 2;
          this.accumY += this.stepY;
          this.trailY += this.accumY >> speed;
          this.accumY &= 0xF;
        }
      }

      // The box is half the target's width and height, centered on the aim point.
      int left = 0;
      int top = 0;
      int right = 0;
      int bottom = 0;
      if (this.owner.targetMob != null) {
        left = this.targetX - this.owner.targetMob.width / 4;
        right = this.targetX + this.owner.targetMob.width / 4;
        top = this.targetY - this.owner.targetMob.height / 4;
        bottom = this.targetY + this.owner.targetMob.height / 4;
      } else if (this.owner.targetChar != null) {
        left = this.targetX - this.owner.targetChar.width / 4;
        right = this.targetX + this.owner.targetChar.width / 4;
        top = this.targetY - this.owner.targetChar.height / 4;
        bottom = this.targetY + this.owner.targetChar.height / 4;
      }

      if (this.cooldown > 0) {
        --this.cooldown;
      }

      // keep following while the cooldown runs and the trail is still outside the target box
      if (this.cooldown != 0 && (this.trailX < left || this.trailX > right || this.trailY < top || this.trailY > bottom)) {
        return;
      }
    }

    this.reset();
  }

  public final void draw(ScaledGraphics canvas) {
    // Screen y grows downward, so the y difference is negated before the angle is taken.
    int angle = MathUtil.angleOf(this.targetX - this.trailX, -(this.targetY - this.trailY));
    int pick = 0;

    // The frame index is the first bracket of angleBounds that contains the angle; brackets 16 and
    // above use frame 0, and with no match it also stays 0.
    for (int i = 0; i < angleBounds.length - 1; ++i) {
      if (angle >= angleBounds[i] && angle <= angleBounds[i + 1]) {
        pick = i;
        if (i >= 16) {
          pick = 0;
        }
        break;
      }
    }

    int useAngle = pick;
    // Any exception from drawing is ignored, so a bad frame only skips the sprite for that call.
    try {
      SpriteSheets.drawFrame(canvas, this.spriteBank.frames[spriteIndexes[useAngle]], this.trailX, this.trailY, trailSizes[useAngle], 3);
    } catch (Exception e) {
    }
  }
}
