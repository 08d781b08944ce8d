package app.game;

/**
 * Walk to a spot and wait for something to happen.
 */
public class WalkToSpotStep extends CombatBot {
   private static String cleared;
   private static String label;
   private static int bestLevel;
   private static boolean rewardPending;

   private static void initStrings() {
      cleared = decodeText12(new byte[]{});
      label = decodeText12(new byte[]{});
   }

   @Override
   protected void doAction() {
      if(isLocalPlayerBusy()) {
         resetCombat(true);
      } else {
         if(stance == GameState4.screenId) {
            if(Player.countItem(220) >= 150) {
               GameLoop.log(cleared);
               GameLoop.currentScreen = null;
               return;
            }

            if(Player.getLocalPlayer().posX != 365 || Player.getLocalPlayer().posY != 335) {
               Player.walkTo(365, 335);
               return;
            }

            if(rewardPending && Player.findItem(219) != null) {
               Network.instance().sendByteP(Player.findItem(219).slotId);
               Delay.sleepQuietly(1000L);
               rewardPending = false;
            }

            if(Player.countItem(220) > bestLevel) {
               bestLevel = Player.countItem(220);
               rewardPending = true;
               return;
            }
         } else {
            onCommand(24, -1, -1, -1);
         }

      }
   }

   private static String decodeText12(byte[] data) {
      int len = data.length - 2;
      byte[] result = new byte[len];
      byte[] key = new byte[]{-8, 36, -61, -90, -82, -62, -18, 17, -65, 103, 75, -10, 11, 12, 71, 0};
      for(int i = 0; i < len; ++i) {
         int b = data[i] & 255;
         b ^= i * 13 & 255;
         b ^= key[i * 7 + 3 & 15] & 255;
         b -= key[i & 15] & 255;
         result[i] = (byte)b;
      }
      int checksum = 0;
      for(int i = 0; i < len; ++i) {
         checksum = checksum * 31 + (result[i] & 255) & '\uffff';
      }
      int expected = (data[len] & 255) << 8 | data[len + 1] & 255;
      if(checksum != expected) {
         return "";
      } else {
         try {
            return new String(result, 0, len, "UTF-8");
         } catch (Exception e) {
            return "";
         }
      }
   }

   @Override
   public String toString() {
      return label;
   }

   public void run() {
      super.prepareSpells();
      stance = 24;
      chosenSpell = 0;
      bestLevel = Player.countItem(220);
      rewardPending = true;
   }

   static {
      initStrings();
   }
}
