/*
 * Holds a point with a state and hit count. The constructor records a type-202 combatant in a
 * static shared by all areas. isInsideArea tests the point against the camera view.
 */
package game.core;

public final class SpawnArea {
   public byte state;
   public int hits = 0;
   public int posX;
   public int posY;
   public int extent;
   public static Combatant specialItem;

   public SpawnArea(int x, int y) {
      this.state = 0;
      this.posX = x;
      this.posY = y;

      // Scans every combatant, so the last with type 202 wins; if there is none, the earlier value
      // stays.
      for(int i = 0; i < AbilityTable.combatants.size(); ++i) {
         Combatant npc;
         if((npc = (Combatant)AbilityTable.combatants.elementAt(i)).typeId == 202) {
            specialItem = npc;
         }
      }

   }

   public final boolean isInsideArea() {
      if(this.posX < AbilityTable.cameraX) {
         return false;
      } else if(this.posX > AbilityTable.cameraX + AbilityTable.viewWidth) {
         return false;
      } else if(this.posY < AbilityTable.cameraY) {
         return false;
      } else if(this.posY > AbilityTable.cameraY + AbilityTable.viewHeight + 30) {
         return false;
      } else if(specialItem != null && specialItem.state == 8) {
         return false;
      } else {
         return true;
      }
   }
}
