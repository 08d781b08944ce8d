/*
 * Plain mutable holder of one record's count, kind and level.
 */
package game.core;

public final class RecordFields {
   public int count;
   public byte kind;
   public byte level;
}
