/*
 * Looks up a unit's drawing offsets and frame index by its grade from AbilityTable.
 */
package game.core;

public final class TileInfo {
   int offsetX;
   int offsetY;
   int frameIndex;

   public TileInfo(Unit unit) {
      // Categories are tested in this order and the first match wins; other units get offset 0, 0.
      // grade must index every table used.
      if (unit.isEvenCategory()) {
         this.offsetX = AbilityTable.offsetXTableA[unit.grade];
         this.offsetY = AbilityTable.offsetYTableA[unit.grade];
      } else if (unit.isSpecialCategory()) {
         this.offsetX = AbilityTable.offsetXTableB[unit.grade];
         this.offsetY = AbilityTable.offsetYTableB[unit.grade];
      } else if (unit.isCategoryOne()) {
         this.offsetX = AbilityTable.offsetXTableC[unit.grade];
         this.offsetY = AbilityTable.offsetYTableC[unit.grade];
      } else {
         this.offsetX = 0;
         this.offsetY = 0;
      }

      this.frameIndex = AbilityTable.frameIndexTable[unit.grade];
   }
}
