/*
 * Deferred callback: running it fires the action of the second menu item it was built with.
 */
package game.core;

final class CallbackTask implements Runnable {
   private final String footer;
   private final MenuItem2 first;
   private final String title;
   private final String subtitle;
   private final MenuItem2 second;

	CallbackTask(String title, String subtitle, String footer, MenuItem2 first, MenuItem2 second) {
      this.title = title;
      this.subtitle = subtitle;
      this.footer = footer;
      this.first = first;
      this.second = second;
   }

   public final void run() {
      // Only the second item is touched at run time; a null second item makes run throw.
      this.second.fireAction();
   }
}
