/*
 * AutoPlayer routine that keeps the local player parked on AutoBot's spawn point. On each update
 * it resets state if the player has no hp left. On the recorded map and zone it walks back to the
 * spawn coordinates when off them, or logs keepAliveText at most once a minute while standing
 * there. On any other map or zone it hands the last stored target back to handleCommand.
 */
package game.core;

public class KeepAliveScreen extends AutoPlayer {
   private long lastSentTime;
   private static String keepAliveText;
   private static String screenName;

   private static void initStrings() {
      byte[] data = new byte[]{};
      keepAliveText = decodeBytes(data);
      data = new byte[]{};
      screenName = decodeBytes(data);
   }

   @Override
   public String toString() {
      return screenName;
   }

   // Decodes an encoded string; returns "" when the trailing checksum does not match.
   private static String decodeBytes(byte[] data) {
      if (data.length < 2) return "";
      int length = data.length - 2;
      byte[] decoded = new byte[length];
      byte[] key = new byte[]{};
      if (key.length == 0) return "";

      int i;
      for (i = 0; i < length; i++) {
         decoded[i] = (byte)(((data[i] & 255) ^ i * 13 & 255 ^ key[i * 7 + 3 & 15] & 255)
            - (key[i & 15] & 255) & 255);
      }

      int checksum = 0;

      for (i = 0; i < length; i++) {
         // Same 16-bit rolling hash as the other decoders: multiply by 31, add the byte, keep the
         // low 16 bits.
         checksum = checksum * 31 + (decoded[i] & 255) & '\uffff';
      }

      if (checksum != (((data[length] & 255) << 8) | (data[length + 1] & 255))) {
         return "";
      } else {
         try {
            return new String(decoded, 0, length, "UTF-8");
         } catch (Exception e) {
            return "";
         }
      }
   }

   @Override
   protected void update() {
      if (Player.getLocal().hp <= 0) {
         this.resetState(true);
      } else if (this.lastType == Settings2.mapId && this.currentSlot == Settings2.zoneId) {
         if (Player.getLocal().posX != AutoBot.spawnX || Player.getLocal().posY != AutoBot.spawnY) {
            Player.moveTo(AutoBot.spawnX, AutoBot.spawnY);
            // Pauses half a second after ordering the move, before the next position check.
            GameController.sleepMillis(500L);
         } else if (System.currentTimeMillis() - this.lastSentTime >= 60000L) {
            AutoBot.log(keepAliveText);
            this.lastSentTime = System.currentTimeMillis();
         }
      } else {
         this.handleCommand(this.lastType, this.currentSlot, this.lastX, this.lastY);
      }
   }

   static {
      initStrings();
   }
}
