/*
 * Route-walking quest step that collects item 347 until 99 are held. On each update it walks to
 * the current route point and requests pickup of any matching ground item at the paired target
 * tile. Once the item count rises, stepIndex advances. After the last point stepIndex wraps to
 * zero, currentSlot advances and switchTo is called. run must be called first to seed lastType,
 * currentSlot and lastCount.
 */
package game.core;

/**
 * Quest step: route through a series of tiles.
 */
public class QuestStepRoute extends AutoPlayer {

   private static String finishMessage;
   /**
    * Static, so the route position is shared by all instances and is kept when a new one is
    * created.
    */
   private static int stepIndex = 0;
   private static String displayName;

   /**
    * stepsX/stepsY are where the player stands and targetX/targetY are where the item lies. Entry
    * i of all four arrays belongs together, so they must keep equal lengths.
    */
   private int[] stepsX = new int[] { 535, 760 };
   private int[] stepsY = new int[] { 528, 504 };
   private int[] targetX = new int[] { 503, 745 };
   private int[] targetY = new int[] { 528, 480 };
   private static int lastCount;

   public QuestStepRoute() {
   }

   @Override
   protected void update() {
      if (AutoPlayer.isSelfDead()) {
         this.resetState(true);
         return;
      }

      // Off the expected map, handleCommand(42, ...) is issued and this update ends; run sets
      // lastType to 42.
      if (lastType != Settings2.mapId) {
         handleCommand(42, -1, -1, -1);
         return;
      }

      // Finish
      if (Player.countItem(347) >= 99) {
         AutoBot.log(finishMessage);
         AutoBot.currentScreen = null;
         return;
      }

      // Move to next route point
      if (Player.getLocal().posX != stepsX[stepIndex] || Player.getLocal().posY != stepsY[stepIndex]) {
         Player.moveTo(stepsX[stepIndex], stepsY[stepIndex]);
         return;
      }

      // Pick up the matching item at this route point
      selectQuestItem();

      // Item count rose, advance to the next route point
      if (Player.countItem(347) > lastCount) {
         // lastCount is the count seen at the last advance, so only a rise moves the route on. A
         // steady count keeps the player at the same point, retrying pickup.
         lastCount = Player.countItem(347);

         stepIndex += 1;
         if (stepIndex >= stepsX.length) {
            stepIndex = 0;
            // After the last route point (stepIndex 1 becomes 2, which is not below 2), the index
            // wraps to 0 and currentSlot moves on, wrapping from 29 back to 0.
            currentSlot += 1;
            if (currentSlot > 29) {
               currentSlot = 0;
            }
            this.switchTo(currentSlot);
            return;
         }
         return;
      }
   }

   @Override
   public String toString() {
      return displayName;
   }

   static {
      finishMessage = decodeString15(new byte[] { });

      displayName = decodeString15(new byte[] { });
   }

   private static String decodeString15(byte[] data) {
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

   /**
    * Scans AbilityTable.motions for unfinished entries of type 347 whose x and targetY match the
    * current target tile. Each match becomes the local moveTarget and has its id sent, so with
    * several matches each one is requested and the last stays the target.
    */
   void selectQuestItem() {
      for (int i = 0; i < AbilityTable.motions.size(); i++) {
         Motion motion;
         if ((motion = (Motion) AbilityTable.motions.elementAt(i)) != null && !motion.isDone && motion.unitType.typeId == 347 && motion.x == this.targetX[stepIndex] && motion.targetY == this.targetY[stepIndex]) {
            Player.getLocal().moveTarget = motion;
            ServerPacketSender.getInstance().sendShortF(motion.id);
         }
      }
   }
   /**
    * Must run before update: seeds lastType and currentSlot and takes the current 347 count as the
    * baseline for detecting pickups.
    */
   public void run() {
      super.beginRound();
      lastType = 42;
      currentSlot = 0;
      lastCount = Player.countItem(347);
   }
}
