/*
 * Quest step that on each update either restarts after death, finishes once item 267 is held, or
 * works toward it. Without item 266 it sets view 20 and sends the matching two-byte request, then
 * waits a second. With 266 it walks near NPC 20 and sends a packet carrying that item's
 * upgradeLevel, waiting 500 ms before and 2.5 s after. finish starts a new round through the base
 * class.
 */
package game.core;

/**
 * Quest step: use specific item quantity.
 */
public class QuestStepItem extends AutoPlayer {

   private static String finishMessage;
   private static String displayName;

   @Override
   public String toString() {
      return displayName;
   }

   @Override
   protected void update() {
      if (Player.getLocal().hp <= 0) {
         this.resetState(true);
         return;
      }

      // Holding 267 ends the step; otherwise the branch depends on whether 266 is held yet.
      if (Player.getLocal().indexOfItem(267) == -1) {
         if (Player.getLocal().indexOfItem(266) == -1) {
            AbilityTable.setView(20, 0, 0);
            ServerPacketSender.getInstance().sendTwoBytes(20, 0, 0);
            GameController.sleepMillis(1000L);
         } else {
            if (AbilityTable.findNpc(20) != null) {
               // Stands 168 units below NPC 20; without that NPC only the pauses and the send run.
               Player.moveTo(AbilityTable.findNpc(20).posX, AbilityTable.findNpc(20).posY + 168);
            }
            GameController.sleepMillis(500L);
            // The upgradeLevel of the held item 266 is the value sent to the server.
            ServerPacketSender.getInstance().sendByteO(Player.getItem(266).upgradeLevel);
            GameController.sleepMillis(2500L);
         }
      } else {
         AutoBot.log(finishMessage);
         AutoBot.currentScreen = null;
      }
   }

   public final void finish() {
      super.beginRound();
   }
   static {
      finishMessage = decodeString14(new byte[] { });

      displayName = decodeString14(new byte[] { });
   }
   /**
    * Same checksum-verified scheme as the other decoders: the last two bytes are the expected
    * 16-bit checksum of the decoded body, and a mismatch or bad UTF-8 gives an empty string.
    */
   private static String decodeString14(byte[] data) {
      if (data.length < 2) return "";

      int dataLen = data.length - 2;
      byte[] decoded = new byte[dataLen];
      byte[] key = {};
      if (key.length == 0) return "";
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
}
