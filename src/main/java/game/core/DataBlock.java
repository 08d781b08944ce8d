/*
 * Holds a raw byte array in its public data field.
 */
package game.core;

public final class DataBlock {
   public byte[] data;

   public DataBlock() {
      new SyncVector();
      new SyncVector();
   }
}
