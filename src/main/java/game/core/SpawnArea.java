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

      for(int i = 0; i < AbilityTable.combatants.size(); ++i) {
         Combatant npc;
         if((npc = (Combatant)AbilityTable.combatants.elementAt(i)).typeId == 202) {
            specialItem = npc;
         }
      }

   }

   public final boolean isInsideArea() {
      if(this.posX < AbilityTable.areaX) {
         return false;
      } else if(this.posX > AbilityTable.areaX + AbilityTable.areaWidth) {
         return false;
      } else if(this.posY < AbilityTable.areaY) {
         return false;
      } else if(this.posY > AbilityTable.areaY + AbilityTable.areaHeight + 30) {
         return false;
      } else if(specialItem != null && specialItem.statusCode == 8) {
         return false;
      } else {
         return true;
      }
   }
}
