/*
 * Holds a screen point and decides whether it lies inside the current game view. Each constructor
 * call rescans GameState.buildings and stores the last one with typeId 202 in the shared static
 * cancelItem. isInBounds then combines the view rectangle with that building's state.
 */
package game3;

public final class ClickZone {
    public byte visible = 0;
    public int index = 0;
    public int y;
    /**
     * Static, so every ClickZone shares it, and each new instance overwrites it. If no building
     * has typeId 202 it keeps its old value.
     */
    public static Building cancelItem;
    public int x;
    public int width;

    public ClickZone(int x, int y) {
      this.x = x;
      this.y = y;

      // The loop does not stop at the first match, so the last building with typeId 202 wins.
      for (int i = 0; i < GameState.buildings.size(); ++i) {
         Building building;
         if ((building = (Building) GameState.buildings.elementAt(i)).typeId == 202) {
            cancelItem = building;
         }
      }

   }

    /**
     * Accepts points up to 30 pixels below the view's bottom edge. For example, with viewY 100 and
     * viewHeight 200, y values from 100 to 330 pass.
     */
    public final boolean isInBounds() {
      if (this.x < GameState.viewX) {
         return false;
      } else if (this.x > GameState.viewX + GameState.viewWidth) {
         return false;
      } else if (this.y < GameState.viewY) {
         return false;
      } else if (this.y > GameState.viewY + GameState.viewHeight + 30) {
         return false;
      } else {
         // A point inside the view still counts as outside while the stored building is in state
         // 8.
         return cancelItem == null || cancelItem.state != 8;
      }
   }
}
