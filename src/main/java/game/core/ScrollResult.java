/*
 * Carries a scroll's outcome: selected index (-1 none), tap and drag flags.
 */
package game.core;

public final class ScrollResult {
   public int selectedIndex = -1;
   public boolean tapped = false;
   public boolean dragging;
}
