/*
 * Blocking waits with fixed timeouts of 2, 5, 7 and 10 seconds that another thread can end early.
 * Every wait and release uses one shared monitor, so any release wakes every thread then waiting,
 * whatever timeout it chose. Each wait sets its pending flag, and the matching release notifies
 * only while that flag is set, then clears it. Interrupts are swallowed and handled like a
 * wake-up.
 */
package game3;

public final class TimedWaitGate {
   private static Object lock = new Object();
   private static boolean briefWaitPending = false;
   private static boolean shortWaitPending = false;
   private static boolean longWaitPending = false;
   private static boolean mediumWaitPending = false;
   private static boolean sevenSecondWaitPending = false;

   // Returns true when the wait was released before the timeout ran out.
   public static boolean waitShortTimeout() {
      shortWaitPending = true;
      long startTime = System.currentTimeMillis();
      synchronized (lock) {
         try {
            lock.wait(2000L);
         } catch (InterruptedException e) {
         }
      }

      // Elapsed time decides the result: a wake at 1500 ms returns true, and one at 2000 ms or
      // later returns false. An interrupt or spurious wake-up before the limit also counts as
      // released.
      return System.currentTimeMillis() - startTime >= 2000L ? false : true;
   }

   public static void releaseShortWait() {
      if (shortWaitPending) {
         synchronized (lock) {
            lock.notifyAll();
         }

         // The flag is cleared after notifying, so a second call before the next wait does
         // nothing.
         shortWaitPending = false;
      }
   }

   public static void releaseSevenSecondWait() {
      if (sevenSecondWaitPending) {
         synchronized (lock) {
            lock.notifyAll();
         }

         sevenSecondWaitPending = false;
      }
   }

   /**
    * Wakes every waiter at once and clears the brief, short, seven-second and medium flags.
    */
   public static void resetAll() {
      synchronized (lock) {
         lock.notifyAll();
      }

      briefWaitPending = false;
      shortWaitPending = false;
      sevenSecondWaitPending = false;
      mediumWaitPending = false;
   }

   public static boolean waitMediumTimeout() {
      mediumWaitPending = true;
      long startTime = System.currentTimeMillis();
      synchronized (lock) {
         try {
            lock.wait(5000L);
         } catch (InterruptedException e) {
         }
      }

      return System.currentTimeMillis() - startTime >= 5000L ? false : true;
   }

   public static boolean waitLongTimeout() {
      longWaitPending = true;
      long startTime = System.currentTimeMillis();
      synchronized (lock) {
         try {
            lock.wait(10000L);
         } catch (InterruptedException e) {
         }
      }

      return System.currentTimeMillis() - startTime >= 10000L ? false : true;
   }

   /**
    * Uses the same two-second wait as the short variant, but returns nothing and marks the brief
    * flag instead.
    */
   public static void awaitBriefSignal() {
      briefWaitPending = true;
      synchronized (lock) {
         try {
            lock.wait(2000L);
         } catch (InterruptedException e) {
         }

      }
   }

   public static boolean waitSevenSecondTimeout() {
      sevenSecondWaitPending = true;
      long startTime = System.currentTimeMillis();
      synchronized (lock) {
         try {
            lock.wait(7000L);
         } catch (InterruptedException e) {
         }
      }

      return System.currentTimeMillis() - startTime >= 7000L ? false : true;
   }

   public static void releaseLongWait() {
      if (longWaitPending) {
         synchronized (lock) {
            lock.notifyAll();
         }

         longWaitPending = false;
      }
   }

   /**
    * No flag is set here, so only resetAll or a release that finds its own flag set can end this
    * wait early.
    */
   public static void pauseBriefly() {
      synchronized (lock) {
         try {
            lock.wait(2000L);
         } catch (InterruptedException e) {
         }
      }
   }

   public static void releaseMediumWait() {
      if (mediumWaitPending) {
         synchronized (lock) {
            lock.notifyAll();
         }

         mediumWaitPending = false;
      }
   }

   public static void releaseBriefWait() {
      if (briefWaitPending) {
         synchronized (lock) {
            lock.notifyAll();
         }

         briefWaitPending = false;
      }
   }
}
