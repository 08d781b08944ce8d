/*
 * Draws and moves a two-frame effect in one of two modes. The three-argument constructor makes a
 * single sprite that rises to a random height, then chases a Player until it reaches it or times
 * out; the two-argument one makes five particles that sway sideways and drift upward. Both remove
 * themselves from Display2.waves when done.
 */
package app.game;

public final class WaveSprite {
   private int posX;
   private int[] offsetsX;
   private int originX;
   private int phase;
   private int mode;
   private int originY;
   private int[] directions;
   private int posY;
   private int timer;
   private Player target;
   private int[] offsetsY;

   public WaveSprite(int x, int y, Player target) {
      this.posX = x;
      this.posY = y;
      this.originX = x;
      // The rise target is randomInt(40) plus 20 pixels above the start.
      this.originY = y - (MathUtil.randomInt(40) + 20);
      this.phase = 1;
      this.mode = 1;
      this.target = target;
   }

   public WaveSprite(int x, int y) {
      this.phase = 1;
      this.mode = 2;
      this.originX = x;
      this.originY = y;
      this.offsetsX = new int[5];
      this.offsetsY = new int[5];
      this.directions = new int[5];
      this.timer = 300;

      for(int i = 0; i < this.offsetsX.length; ++i) {
         this.offsetsX[i] = MathUtil.randomRange(x - 20, x + 20);
         this.offsetsY[i] = y - 10;
         // Even-numbered particles start moving right and odd ones left.
         this.directions[i] = i % 2 == 0 ? 1 : -1;
      }

   }

   public final void draw(ScaledGraphics g) {
      if (this.mode == 1) {
         // The frame id follows frameCounter mod 5: values 3 and 4 pick the first id, 0 to 2 the
         // second.
         if (GameCanvas.frameCounter % 5 > 2) {
            Renderer.drawFrame(g, 1433, this.posX, this.posY, 0, 3);
         } else {
            Renderer.drawFrame(g, 1434, this.posX, this.posY, 0, 3);
         }
      } else {
         for(int i = 0; i < this.offsetsX.length; ++i) {
            if (GameCanvas.frameCounter % 5 > 2) {
               Renderer.drawFrame(g, 1433, this.offsetsX[i], this.offsetsY[i], 0, 3);
            } else {
               Renderer.drawFrame(g, 1434, this.offsetsX[i], this.offsetsY[i], 0, 3);
            }
         }
      }

   }

   public final void update() {
      if (this.mode == 1) {
         if (this.target == null) {
            Display2.waves.removeElement(this);
            return;
         }

         if (this.phase == 1) {
            if (this.posY > this.originY) {
               this.posY -= 2;
               // x wobbles by 1 - frameCounter % 3, that is +1, 0 or -1.
               this.posX += 1 - GameCanvas.frameCounter % 3;
            } else {
               this.phase = 2;
            }

            // timer is reset on every rising tick, so the 100-tick countdown starts only when
            // chasing begins.
            this.timer = 100;
            return;
         }

         --this.timer;
         // Within 50 on either axis it closes a quarter of the gap per tick, otherwise a tenth; a
         // 200-pixel gap shrinks by 20.
         if (MathUtil.absValue(this.target.posX - this.posX) < 50 || MathUtil.absValue(this.target.posY - this.posY) < 50) {
            this.posX += (this.target.posX - this.posX) / 4;
            this.posY += (this.target.posY - this.posY) / 4;
         } else {
            this.posX += (this.target.posX - this.posX) / 10;
            this.posY += (this.target.posY - this.posY) / 10;
         }

         if (this.timer >= 0) {
            if (MathUtil.absValue(this.target.posX - this.posX) < 10 && MathUtil.absValue(this.target.posY - this.posY) < 10) {
               Display2.waves.removeElement(this);
               return;
            }
         } else {
            // Once the countdown passes zero it sticks to the target's centre, and it is removed
            // on the sixth such tick, when timer falls below -5.
            this.posX = this.target.posX;
            this.posY = this.target.posY - this.target.height / 2;
            if (this.timer < -5) {
               Display2.waves.removeElement(this);
               return;
            }
         }
      } else if (this.mode == 2) {
         for(int i = 0; i < this.offsetsX.length; ++i) {
            // Each particle climbs by frameCounter % 5, from 0 to 4 pixels, per update.
            this.offsetsY[i] -= GameCanvas.frameCounter % 5;
            if (this.directions[i] == -1) {
               --this.offsetsX[i];
            } else {
               ++this.offsetsX[i];
            }

            // Direction flips at the edges of the band 20 pixels either side of originX.
            if (this.offsetsX[i] <= this.originX - 20 || this.offsetsX[i] >= this.originX + 20) {
               this.directions[i] = -this.directions[i];
            }

            // Any particle above the top edge removes the whole group.
            if (this.offsetsY[i] < 0) {
               Display2.waves.removeElement(this);
            }
         }
      }

   }
}
