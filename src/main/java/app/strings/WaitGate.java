/*
 * Provides timed waits on one shared static monitor, each paired with a wake method that notifies
 * only when its own flag shows a waiter of that kind has started. Each waitFor method sets its
 * flag, waits on lock for a fixed span, and reports an early return by comparing elapsed wall time
 * with that span. Because every wait uses the same lock and every wake calls notifyAll, any wake
 * method releases all current waiters, not just its own kind. A wake does nothing while its flag
 * is clear, so the wait must start before the wake.
 */
package app.strings;

public final class WaitGate {

    /**
     * Two seconds in milliseconds, used by the short wait both as the wait bound and as the
     * early-return threshold.
     */
    private static final long shortDelay = 2000L;

    private static boolean shortWaiting = false;
    private static boolean sevenSecondWaiting = false;
    private static boolean mediumWaiting = false;
    private static boolean longWaiting = false;


    /** Start a delay. Returns false if the delay expires naturally (not cut short). */
    public static boolean waitForShortSignal() {
        shortWaiting = true;

        long t0 = System.currentTimeMillis();
        synchronized (lock) {
            try { lock.wait(shortDelay); } catch (InterruptedException ignored) {}
        }
        // Example: notified after 800 ms, actual is 800, below 2000, so true. A caught interrupt
        // also ends the wait early and yields true.
        long actual = System.currentTimeMillis() - t0;
        return (actual < shortDelay);
    }

    public static void wakeShortWaiter() {
        if (shortWaiting) {
            synchronized (lock) {
                lock.notifyAll();
            }
            // Clearing after the notify makes a second wake with no new waiter a no-op.
            shortWaiting = false;
        }
    }

    /** Start a delay. Returns false if the delay expires naturally (not cut short). */
    public static boolean waitForSevenSecondSignal() {
        sevenSecondWaiting = true;
        long delay = 7000L;
        long t0 = System.currentTimeMillis();
        synchronized (lock) {
            try { lock.wait(delay); } catch (InterruptedException ignored) {}
        }
        long actual = System.currentTimeMillis() - t0;
        return (actual < delay);
    }

    public static void wakeSevenSecondWaiter() {
        if (sevenSecondWaiting) {
            synchronized (lock) {
                lock.notifyAll();
            }
            sevenSecondWaiting = false;
        }
    }

    /** Wakes every waiter and clears all flags except the long one. */
    public static void wakeAllAndReset() {
        synchronized (lock) {
            lock.notifyAll();
        }
        pausing = false;
        shortWaiting = false;
        sevenSecondWaiting = false;
        mediumWaiting = false;
    }

    /** Start a delay. Returns false if the delay expires naturally (not cut short). */
    public static boolean waitForMediumSignal() {
        mediumWaiting = true;
        long delay = 5000L;
        long t0 = System.currentTimeMillis();
        synchronized (lock) {
            try { lock.wait(delay); } catch (InterruptedException ignored) {}
        }
        long actual = System.currentTimeMillis() - t0;
        return (actual < delay);
    }

    public static void wakeMediumWaiter() {
        if (mediumWaiting) {
            synchronized (lock) {
                lock.notifyAll();
            }
            mediumWaiting = false;
        }
    }

    /**
     * Sets no flag, so only a notifyAll from some other method on this class ends it early. It
     * reports nothing either way.
     */
    public static void pauseTwoSeconds() {
        synchronized (lock) {
            try {
                lock.wait(2000L);
            } catch (InterruptedException ignored) { }
        }
    }

    /** Start a delay. Returns false if the delay expires naturally (not cut short). */
    public static boolean waitForLongSignal() {
        longWaiting = true;
        long delay = 10000L;
        long t0 = System.currentTimeMillis();
        synchronized (lock) {
            try { lock.wait(delay); } catch (InterruptedException ignored) {}
        }
        long actual = System.currentTimeMillis() - t0;
        // Example: woken after 4000 ms gives true, while a full 10000 ms wait gives false.
        return (actual < delay);
    }

    public static void wakeLongWaiter() {
        if (longWaiting) {
            synchronized (lock) {
                lock.notifyAll();
            }
            longWaiting = false;
        }
    }

    /**
     * Set by holdForShortPause and cleared by wakePausedWaiter or wakeAllAndReset.
     */
    private static boolean pausing=false;

    public static void wakePausedWaiter() {
        if (pausing) {
            synchronized (lock) {
                lock.notifyAll();
            }
            pausing = false;
        }
    }

    /** Start a two-second pause that wakePausedWaiter can cut short. */
    public static void holdForShortPause() {
        pausing = true;

        long delay =2000L;
        synchronized (lock) {
            // Elapsed time is not measured here, so the caller cannot tell whether the pause was
            // cut short.
            try { lock.wait(delay); } catch (InterruptedException ignored) {}
        }
    }


    // --- synchronization ---
    private static Object lock = new Object();

}
