/*
 * Holds a text, a name and an integer value together.
 */
package game.core;

public final class TextEntry {
   public String text;
   public String name;
   public int value;
}
