/*
 * Quest step that stands at (365, 335) and uses item 219 again and again until 150 of item 220 are
 * held. The static fire flag links updates: when it is set and item 219 is held, one use packet is
 * sent and the flag is cleared. A rise in the 220 count sets the flag again. run seeds lastType
 * 24, the baseline count and fire = true, and must precede update.
 */
package game.core;

/**
 * Quest step that farms until item count threshold.
 */
public class QuestStepWait extends AutoPlayer {

   private static String finishMessage;
   /**
    * Set by run and after each rise in item 220, and cleared after each use, so at most one use is
    * sent per rise.
    */
   private static boolean fire;
   private static String displayName;
   private static int lastCount = 0;

   @Override
   protected void update() {
      if (AutoPlayer.isSelfDead()) {
         this.resetState(true);
         return;
      }

      // Off the expected map, handleCommand(24, ...) is issued and this update ends; run sets
      // lastType to 24.
      if (lastType != Settings2.mapId) {
         handleCommand(24, -1, -1, -1);
         return;
      }

      // Finish
      if (Player.countItem(220) >= 150) {
         AutoBot.log(finishMessage);
         AutoBot.currentScreen = null;
         return;
      }

      // Move to farming zone
      if (Player.getLocal().posX != 365 || Player.getLocal().posY != 335) {
         Player.moveTo(365, 335);
         return;
      }

      // Sends item 219's upgradeLevel, then waits one second before the count is checked.
      if (fire && Player.getItem(219) != null) {
         ServerPacketSender.getInstance().sendByteO(Player.getItem(219).upgradeLevel);
         GameController.sleepMillis(1000L);
         fire = false;
      }

      // Item count rose, use the item again
      if (Player.countItem(220) > lastCount) {
         // Raising the baseline means the same count will not set fire again on later updates.
         lastCount = Player.countItem(220);
         fire = true;
         return;
      }
   }
   static {
      finishMessage = decodeString16(new byte[] { });

      displayName = decodeString16(new byte[] { });
   }
   private static String decodeString16(byte[] data) {
      if (data.length < 2) return "";

      int dataLen = data.length - 2;
      byte[] decoded = new byte[dataLen];
      byte[] key = new byte[16];
      for (int i = 0; i < dataLen; i++) {
         decoded[i] = (byte) ((data[i] & 0xFF) ^ ((i * 13) & 0xFF) ^ (key[(i * 7 + 3) & 0xF] & 0xFF));
         decoded[i] = (byte) (((decoded[i] & 0xFF) - (key[i & 0xF] & 0xFF)) & 0xFF);
      }

      int checksum = 0;
      for (int i = 0; i < dataLen; i++) {
         checksum = (checksum * 31 + (decoded[i] & 0xFF)) & 0xFFFF;
      }

      int expected = ((data[dataLen] & 0xFF) << 8) | (data[dataLen + 1] & 0xFF);
      if (checksum != expected) {

         return "";
      }

      try {
         return new String(decoded, 0, dataLen, "UTF-8");
      } catch (Exception e) {
         return "";
      }
   }

   @Override
   public String toString() {
      return displayName;
   }
   /**
    * Seeds state before the first update; fire starts true so the first update at the spot sends a
    * use.
    */
   public void run() {
      super.beginRound();
      lastType = 24;
      currentSlot = 0;
      lastCount = Player.countItem(220);
      fire = true;
   }
}
