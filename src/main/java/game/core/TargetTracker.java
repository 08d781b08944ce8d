/*
 * Moves an on-screen cursor toward the entity's mob or character target and draws a directional
 * tile there. update eases cursorX/cursorY toward a point a quarter of the target's height above
 * its position. It calls resetTracking once stepCount runs out or the cursor enters a box half the
 * target's size around that point. draw picks a frame and an offset from the angle between cursor
 * and target.
 */
package game.core;

/**
 * Tracks locked target movement and draws target indicator.
 */
public final class TargetTracker {

   private SpriteSet owner = null;
   private Player entity;
   /**
    * Frames left before tracking stops. update decrements it and resets at zero, so a value of 0
    * on entry ends tracking on the first update.
    */
   public int stepCount = 0;
   public int cursorX;
   public int cursorY;
   /**
    * Sub-pixel remainders in sixteenths, carried between frames by the easing step.
    */
   private int velocityX;
   private int velocityY;
   private int deltaX;
   private int deltaY;
   private int targetX;
   private int targetY;

   private static byte[] angleIndexMap = new byte[] { };
   private static int[] angleBounds = new int[] { };
   private static int[] angleOffsets = new int[] { };

   public TargetTracker(Player entity, SpriteSet owner) {
      this.entity = entity;
      this.owner = owner;
   }

   /**
    * Clears the entity's tracked target and zeroes all motion state, then refreshes the entity
    * only when it sets needsRefresh.
    */
   private void resetTracking() {
      this.entity.trackedTarget = null;
      this.velocityX = this.velocityY = 0;
      this.deltaX = this.deltaY = 0;
      this.targetX = this.targetY = this.cursorX = this.cursorY = 0;
      this.entity.clearTarget();
      if (this.entity.needsRefresh) {
         this.entity.refresh();
      }
   }

   public final void update() {
      if (this.entity.targetMob != null || this.entity.targetChar != null) {
         if (this.entity.targetMob != null) {
            this.targetX = this.entity.targetMob.posX;
            // Aims a quarter of the target's height above its position.
            this.targetY = this.entity.targetMob.posY - this.entity.targetMob.height / 4;
         } else if (this.entity.targetChar != null) {
            this.targetX = this.entity.targetChar.posX;
            this.targetY = this.entity.targetChar.posY - this.entity.targetChar.height / 4;
         }

         int dx = this.targetX - this.cursorX;
         int dy = this.targetY - this.cursorY;
         // When dx + dy is under 60 the shift is 3, otherwise 4, so a nearer target moves a larger
         // fraction per frame.
         int shift = dx + dy < 60 ? 3 : dx + dy < 30 ? 2 : 4;
         if (this.cursorX != this.targetX) {
            // Within 4 pixels the cursor snaps straight to the target.
            if (dx > 0 && dx < 5) {
               this.cursorX = this.targetX;
            } else if (dx < 0 && dx > -5) {
               this.cursorX = this.targetX;
            } else {
               // Adds four times the gap to velocity, moves by velocity >> shift and keeps the low
               // four bits; a gap of 40 with shift 3 and velocity 0 gives 160, a 20-pixel move,
               // and 0 kept.
               this.deltaX = this.targetX - this.cursorX << 2;
               this.velocityX += this.deltaX;
               this.cursorX += this.velocityX >> shift;
               this.velocityX &= 15;
            }
         }

         if (this.cursorY != this.targetY) {
            if (dy > 0 && dy < 5) {
               this.cursorY = this.targetY;
            } else if (dy < 0 && dy > -5) {
               this.cursorY = this.targetY;
            } else {
               this.deltaY = this.targetY - this.cursorY << 2;
               this.velocityY += this.deltaY;
               this.cursorY += this.velocityY >> shift;
               this.velocityY &= 15;
            }
         }

         int minX = 0;
         int minY = 0;
         int maxX = 0;
         int maxY = 0;
         if (this.entity.targetMob != null) {
            // The arrival box spans a quarter of the target's width and height on each side of the
            // aim point.
            minX = this.targetX - this.entity.targetMob.width / 4;
            maxX = this.targetX + this.entity.targetMob.width / 4;
            minY = this.targetY - this.entity.targetMob.height / 4;
            maxY = this.targetY + this.entity.targetMob.height / 4;
         } else if (this.entity.targetChar != null) {
            minX = this.targetX - this.entity.targetChar.width / 4;
            maxX = this.targetX + this.entity.targetChar.width / 4;
            minY = this.targetY - this.entity.targetChar.height / 4;
            maxY = this.targetY + this.entity.targetChar.height / 4;
         }

         if (this.stepCount > 0) {
            --this.stepCount;
         }

         // Stop once the steps run out or the cursor has reached the target area
         if (this.stepCount == 0 || (this.cursorX >= minX && this.cursorX <= maxX && this.cursorY >= minY && this.cursorY <= maxY)) {
            this.resetTracking();
         }
      } else {
         this.resetTracking();
      }
   }

   public final void draw(Graphics2 g) {
      // Screen Y grows downward, so dy is negated to give MathUtil.angleOf an upward-positive
      // vector.
      int vecX = this.targetX - this.cursorX;
      int vecY = -(this.targetY - this.cursorY);
      int angle = MathUtil.angleOf(vecX, vecY);

      int idx = 0;
      // Takes the first sector whose bounds contain the angle; if none matches, idx stays 0.
      for (int i = 0; i < angleBounds.length - 1; i++) {
         if (angle >= angleBounds[i] && angle <= angleBounds[i + 1]) {
            idx = i;
            break;
         }
      }
      // Indices 16 and above fall back to sector 0.
      if (idx >= 16) {
         idx = 0;
      }
      // Any exception while drawing the tile is caught and ignored, so that frame simply shows no
      // indicator.
      try {
         ImageCache2.drawTile(g, this.owner.frames[angleIndexMap[idx]], this.cursorX, this.cursorY, angleOffsets[idx], 3);
      } catch (Exception e) {
      }
   }
}
