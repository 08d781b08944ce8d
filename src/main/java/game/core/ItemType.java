/*
 * Pairs a type code with the "#" format that Item2 fills in.
 */
package game.core;

public final class ItemType {
   public int typeCode;
   public String format;
}
