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
      if ((centerId = AutoBot.indexOfPlayer(37)) == -1) {
         centerId = AutoBot.indexOfPlayer(35);
      }

      Player self;
      if ((self = AbilityTable.findPlayer(13)) == null || self.status == 15) {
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
              && (Math.abs(self.x - Player.getMe().x) > 22
              || Math.abs(self.y - Player.getMe().y) > 22)) {
         Player.moveTo(self.x, self.y);
         GameController.sleepMillis(200L);
      }

      ServerPacketSender.getInstance().sendByteIntD(this.expectedState, centerId);
      Settings2.pause(10000L);
   }
}
