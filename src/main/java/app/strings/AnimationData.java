/*
 * Plain holder for animation fields that other code reads and writes directly. The constructor
 * only clears the flag, makes pieces four null rows and makes data four zero bytes.
 */
package app.strings;

import javax.microedition.lcdui.Image;

public final class AnimationData {
   public byte flag;
   public byte[] palette;
   public byte level;
   public byte[] data;
   public byte kind;
   public byte[] extra;
   public LevelData[] frames;
   public byte count;
   public Image[] images;
   public short width;
   public int id;
   public Bounds[] layers;
   public byte[][] rows;
   public String name;
   public byte[][] pieces;

   public AnimationData() {
      this.flag = 0;
      this.pieces = new byte[4][];
      this.data = new byte[4];
   }
}
