/*
 * For the given building, repeatedly sends a use-slot request with its costA value, waiting
 * CommandMenu.timeLimit milliseconds after each send. It stops after CommandMenu.storedAmount
 * sends, when the screen is no longer a GameWorld, or when no empty slots remain.
 */
package app.strings;

public class PeriodicSpawner implements Runnable {
   private Building owner;
   private long lastTick;
   private int spawnCount = 0;

   public PeriodicSpawner(Building owner) {
      this.owner = owner;
   }

   @Override
   public void run() {
      while(this.spawnCount < CommandMenu.storedAmount && MainCanvas.currentScreen instanceof GameWorld && AutoPlayer.countEmptySlots2() > 0) {
         // lastTick starts at 0, so the first request goes out at once.
         if (System.currentTimeMillis() - this.lastTick >= CommandMenu.timeLimit) {
            PacketSender.getInstance().sendUseSlot(this.owner.costA);
            ++this.spawnCount;
            GameUtil.sleepMs(CommandMenu.timeLimit);
            this.lastTick = System.currentTimeMillis();
         }
      }

   }
}
