/*
 * Map position with a level cut to a byte, a flag defaulting to 0 and a target id defaulting to
 * -1.
 */
package game.core;

public final class Tile {
   public int x;
   public byte flag = 0;
   public int y;
   public short targetId = -1;
   public byte level;

   public Tile(int x, int y) {
      this.x = x;
      this.y = y;
   }

   public Tile(int x, int y, int level) {
      this.x = x;
      this.y = y;
      this.level = (byte)level;
   }

   public Tile() {
   }
}
