/*
 * Runnable that releases the map slot for its id, requests a GC, steps the engine only while
 * connected, then clears the overlay and the loading flag.
 */
package unnamed;

public class CleanupTask implements Runnable {
   private final int taskId;

   CleanupTask(int taskId) {
      this.taskId = taskId;
   }

   @Override
   public final void run() {
      try {
         MapInfo.releaseSlot(this.taskId);
      } catch (Exception e) {
      }

      System.gc();
      if (ServerConnection.getInstance().connected) {
         EffectTypes.getEngine().step();
      }

      MainCanvas.clearOverlay();
      MainCanvas.isLoading = false;
   }
}
