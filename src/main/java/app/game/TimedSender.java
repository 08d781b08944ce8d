/*
 * Runnable that sends target.weight through PacketSender again and again, at most MainMenu.delay
 * times, while the current screen is a Display2 and GameLoop reports a free slot.
 */
package app.game;

public class TimedSender implements Runnable {
   private Mission target;
   private int sentCount = 0;
   private long lastTick;

   public TimedSender(Mission target) {
      this.target = target;
   }

   public void run() {
      while(this.sentCount < MainMenu.delay && GameCanvas.currentScreen instanceof Display2 && GameLoop.countEmptySlots2() > 0) {
         // lastTick starts at 0, so the first send is immediate; after each send the thread sleeps
         // one interval.
         if (System.currentTimeMillis() - this.lastTick >= MainMenu.pollIntervalMs) {
            PacketSender.instance().sendByteP(this.target.weight);
            ++this.sentCount;
            GameHelper.sleepQuietly(MainMenu.pollIntervalMs);
            this.lastTick = System.currentTimeMillis();
         }
      }

   }
}
