/*
 * Passive holder of public fields with no methods; construction only allocates a four-byte header
 * and a four-slot rows array whose inner arrays start null, and flags starts at zero.
 */
package app.game;

import javax.microedition.lcdui.Image;

public final class GameData {
   public byte kind;
   public byte mode;
   public Image[] images;
   public byte[][] rows = new byte[4][];
   public String name;
   public byte[] payload;
   public byte level;
   public byte flags = 0;
   public byte[] header;
   public short width;
   public int count;
   public Bounds[] sprites;
   public byte[][] cells;
   public byte[] extra;
   public SpriteData[] tiles;

   public GameData() {
      this.header = new byte[4];
   }
}
