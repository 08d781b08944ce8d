/*
 * Source position and display delay for one animation frame.
 */
package game.core;

public final class Frame {
   public int sourceX;
   public int sourceY;
   public int delay;
}
