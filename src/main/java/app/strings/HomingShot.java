/*
 * Moves a projectile that first flies a gravity arc, then homes in on the first player in
 * GameWorld.players and removes itself from GameWorld.shots on contact. States 1 to 3 are the arc
 * phase; any other state is the homing phase, in which speed grows by one each tick.
 */
package app.strings;

public final class HomingShot {
   private int timer;
   private int frame;
   private int targetX;
   private int targetY;
   private int state;
   private int posX;
   private int posY;
   private int velX;
   private int velY;
   private static int[] frameSequence = new int[]{4, 1, 4};

   public final void updateMotion() {
      Player player;
      if (this.state > 0 && this.state < 4) {
         this.posX += this.velX;
         this.posY += this.velY;
         // Gravity adds 2 to velY per tick, while velX is pulled toward the range -2..2 by one per
         // tick.
         this.velY += 2;
         if (this.velX < -2) {
            ++this.velX;
         }

         if (this.velX > 2) {
            --this.velX;
         }

         // The arc ends when velY equals 6 on the way down. State 2 becomes 0 and states 1 and 3
         // become 4, both of which home, starting at speed 11.
         if (this.velY == 6) {
            if (this.state == 2) {
               this.state = 0;
            } else {
               this.state = 4;
            }

            this.timer = 11;
            this.velX = MathUtil.scaledCos(MathUtil.angleOf(this.targetX - this.posX, this.targetY - this.posY), this.timer);
            this.velY = MathUtil.scaledSin(MathUtil.angleOf(this.targetX - this.posX, this.targetY - this.posY), this.timer);
         }
      } else {
         player = (Player)GameWorld.players.elementAt(0);
         this.targetX = player.x;
         this.targetY = player.y - player.yOffset;
         this.posX += this.velX;
         this.posY += this.velY;
         ++this.timer;
         // Velocity is re-aimed at the target every tick, with length equal to timer, so the shot
         // speeds up as it chases.
         this.velX = MathUtil.scaledCos(MathUtil.angleOf(this.targetX - this.posX, this.targetY - this.posY), this.timer);
         this.velY = MathUtil.scaledSin(MathUtil.angleOf(this.targetX - this.posX, this.targetY - this.posY), this.timer);
         ++this.frame;
         // frameSequence[0] is 4, so frame cycles 0 to 3.
         if (this.frame == frameSequence[0]) {
            this.frame = 0;
         }

         // The hit box extends hitRange either side of the target x and yOffset either side of the
         // target y.
         if (this.posX < this.targetX + player.hitRange && this.posX > this.targetX - player.hitRange && this.posY < this.targetY + player.yOffset && this.posY > this.targetY - player.yOffset) {
            GameWorld.shots.removeElement(this);
         }
      }

   }
}
