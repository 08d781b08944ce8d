/*
 * Moves a projectile in two stages: while state is 1 to 3 it arcs under gravity, and once its fall
 * speed reaches 6 it homes on the first entry of Display2.players, removing itself from
 * Display2.shots when it overlaps that player. Only move is exposed, so it must be called once per
 * tick.
 */
package app.game;

public final class HomingShot {
   private int velY;
   private int posY;
   private int state;
   private int frame;
   private int timer;
   private int targetX;
   private int targetY;
   private int posX;
   private int velX;
   private static int[] FRAME_CYCLE = new int[]{4, 1, 4};

   public final void move() {
      // Gravity adds 2 to velY each tick and velX decays by 1 toward the band -2 to 2; state
      // defaults to 0, which takes the homing branch.
      if (this.state > 0 && this.state < 4) {
         this.posX += this.velX;
         this.posY += this.velY;
         this.velY += 2;
         if (this.velX < -2) {
            ++this.velX;
         }

         if (this.velX > 2) {
            --this.velX;
         }

         // Exact match: starting at -4, velY passes -2, 0, 2 and 4 and hits 6 on the fifth tick;
         // state 2 becomes 0 and the others become 4, both homing states, with timer 11 as the
         // first aim scale.
         if (this.velY == 6) {
            if (this.state == 2) {
               this.state = 0;
            } else {
               this.state = 4;
            }

            this.timer = 11;
            this.velX = MathUtil.scaledSin(MathUtil.angleOf(this.targetX - this.posX, this.targetY - this.posY), this.timer);
            this.velY = MathUtil.scaledCos(MathUtil.angleOf(this.targetX - this.posX, this.targetY - this.posY), this.timer);
         }

      } else {
         Player player = (Player)Display2.players.elementAt(0);
         this.targetX = player.posX;
         this.targetY = player.posY - player.halfHeight;
         this.posX += this.velX;
         this.posY += this.velY;
         ++this.timer;
         // timer grows by one each homing tick and is passed as the scale, so the aim vector is
         // rebuilt larger every tick.
         this.velX = MathUtil.scaledSin(MathUtil.angleOf(this.targetX - this.posX, this.targetY - this.posY), this.timer);
         this.velY = MathUtil.scaledCos(MathUtil.angleOf(this.targetX - this.posX, this.targetY - this.posY), this.timer);
         ++this.frame;
         if (this.frame == FRAME_CYCLE[0]) {
            this.frame = 0;
         }

         // The hit box spans the player's half width and half height around the aimed point, whose
         // y is the player's centre.
         if (this.posX < player.posX + player.halfWidth && this.posX > player.posX - player.halfWidth && this.posY < this.targetY + player.halfHeight && this.posY > this.targetY - player.halfHeight) {
            Display2.shots.removeElement(this);
         }

      }
   }
}
