/*
 * Asks the server to change to the zone given at construction and then blocks until the zone
 * changes or 10 seconds pass. Before sending, it picks an inventory slot and may walk to an NPC.
 * It reads shared state from Settings2 and does nothing when the current zone already equals the
 * target.
 */
package game.core;

final class PositionSyncTask implements Runnable {
   private final int expectedState;

   PositionSyncTask(int expectedState) {
      this.expectedState = expectedState;
   }

   @Override
   public final void run() {
      if (Settings2.zoneId == this.expectedState) {
         return;
      }

      int centerId;
      // Prefers the slot holding item 37 and falls back to item 35; -1 means neither is held.
      if ((centerId = AutoBot.inventorySlotOf(37)) == -1) {
         centerId = AutoBot.inventorySlotOf(35);
      }

      Player self;
      // Without NPC 13, or when its actionState is 15, the request goes out only on maps 99, 103
      // and 134 to 137, and only if a slot was found.
      if ((self = AbilityTable.findNpc(13)) == null || self.actionState == 15) {
         if (Settings2.mapId != 99
                 && Settings2.mapId != 103
                 && Settings2.mapId != 134
                 && Settings2.mapId != 135
                 && Settings2.mapId != 136
                 && Settings2.mapId != 137) {
            return;
         }

         if (centerId == -1) {
            return;
         }
      } else if (centerId == -1
              && (Math.abs(self.posX - Player.getLocal().posX) > 22
              || Math.abs(self.posY - Player.getLocal().posY) > 22)) {
         // With no slot, the player first walks to the NPC when more than 22 units away on either
         // axis, then pauses 200 ms before the request.
         Player.moveTo(self.posX, self.posY);
         GameController.sleepMillis(200L);
      }

      ServerPacketSender.getInstance().sendByteIntD(this.expectedState, centerId);
      Settings2.waitForZone(10000L);
   }
}
