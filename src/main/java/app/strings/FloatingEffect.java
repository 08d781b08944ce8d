/*
 * Animates a flickering sprite effect in two forms, both kept in GameWorld.effects, stepped by
 * update each tick and painted by draw each frame. Kind 1 is built with a target Player. It rises
 * from its start point to a random height, then homes in on the target, and it removes itself on
 * arrival or once its countdown runs out. Kind 2 is built from a point only. It scatters five
 * sprites that drift upward while swaying within 20 pixels either side of the origin, until one
 * passes the top edge.
 */
package app.strings;

public final class FloatingEffect {
   private Player target;
   private int posX;
   private int posY;
   private int lifetime;
   private int originX;
   private int originY;
   private int kind;
   private int phase = 1;
   private int[] xs;
   private int[] ys;
   private int[] dirs;

   public FloatingEffect(int x, int y, Player target) {
      this.posX = x;
      this.posY = y;
      this.originX = x;
      // originY is where the rise ends: y minus 20 plus a random extra.
      this.originY = y - (20 + MathUtil.randomInt(40));
      this.kind = 1;
      this.target = target;
   }

   public FloatingEffect(int x, int y) {
      this.kind = 2;
      this.originX = x;
      this.originY = y;
      this.xs = new int[5];
      this.ys = new int[5];
      this.dirs = new int[5];
      this.lifetime = 300;

      for(int index = 0; index < this.xs.length; ++index) {
         this.xs[index] = MathUtil.randomRange(x - 20, x + 20);
         this.ys[index] = y - 10;
         // Even indexes start moving right and odd ones left, so neighbouring sprites sway in
         // opposite directions.
         this.dirs[index] = index % 2 == 0 ? 1 : -1;
      }

   }

   public final void draw(ScaledGraphics graphics) {
      if (this.kind == 1) {
         // frameCounter % 5 runs 0 to 4; 3 and 4 show one frame and 0 to 2 the other, so the
         // sprite flickers on a five-frame cycle.
         if (MainCanvas.frameCounter % 5 > 2) {
            SpriteSheets.drawFrame(graphics, 1433, this.posX, this.posY, 0, 3);
         } else {
            SpriteSheets.drawFrame(graphics, 1434, this.posX, this.posY, 0, 3);
         }
      } else {
         for(int index = 0; index < this.xs.length; ++index) {
            if (MainCanvas.frameCounter % 5 > 2) {
               SpriteSheets.drawFrame(graphics, 1433, this.xs[index], this.ys[index], 0, 3);
            } else {
               SpriteSheets.drawFrame(graphics, 1434, this.xs[index], this.ys[index], 0, 3);
            }
         }
      }

   }

   public final void update() {
      if (this.kind == 1) {
         if (this.target == null) {
            GameWorld.effects.removeElement(this);
            return;
         }

         if (this.phase == 1) {
            if (this.posY > this.originY) {
               this.posY -= 2;
               // 1 - frameCounter % 3 gives 1, 0 or -1, a small sideways wobble while rising.
               this.posX += 1 - MainCanvas.frameCounter % 3;
            } else {
               this.phase = 2;
            }

            // Reset on every rising tick, including the tick that switches to phase 2, so the
            // homing countdown always starts from 100.
            this.lifetime = 100;
            return;
         }

         --this.lifetime;
         // Within 50 pixels on either axis it closes a quarter of the gap per tick, otherwise a
         // tenth. Example: 80 away on x and 30 on y; y is within 50, so x moves 20 and y moves 7
         // after integer division.
         if (MathUtil.absValue(this.target.x - this.posX) < 50 || MathUtil.absValue(this.target.y - this.posY) < 50) {
            this.posX += (this.target.x - this.posX) / 4;
            this.posY += (this.target.y - this.posY) / 4;
         } else {
            this.posX += (this.target.x - this.posX) / 10;
            this.posY += (this.target.y - this.posY) / 10;
         }

         // Once lifetime is negative the effect sits on the target's middle (y minus half its
         // height) for lifetime -1 to -5, and it is removed on the tick lifetime reaches -6.
         if (this.lifetime < 0) {
            this.posX = this.target.x;
            this.posY = this.target.y - this.target.height / 2;
            if (this.lifetime < -5) {
               GameWorld.effects.removeElement(this);
            }
         } else if (MathUtil.absValue(this.target.x - this.posX) < 10 && MathUtil.absValue(this.target.y - this.posY) < 10) {
            GameWorld.effects.removeElement(this);
            return;
         }
      } else if (this.kind == 2) {
         for(int index = 0; index < this.xs.length; ++index) {
            // Rises 0 to 4 pixels per tick, depending on the frame counter.
            this.ys[index] -= MainCanvas.frameCounter % 5;
            if (this.dirs[index] == -1) {
               --this.xs[index];
            } else {
               ++this.xs[index];
            }

            // Reversing at 20 pixels either side keeps each sprite inside the spawn band.
            if (this.xs[index] <= this.originX - 20 || this.xs[index] >= this.originX + 20) {
               this.dirs[index] = -this.dirs[index];
            }

            // The whole effect is dropped as soon as any one sprite passes y = 0.
            if (this.ys[index] < 0) {
               GameWorld.effects.removeElement(this);
            }
         }
      }

   }
}
