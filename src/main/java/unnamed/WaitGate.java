/*
 * Blocks callers on one shared monitor for fixed timeouts and lets other threads wake them early.
 * Each await method sets its flag, waits on the monitor and reports whether it was woken before
 * its limit. The matching release method notifies only while that flag is set, then clears it.
 * Because every wait uses the same monitor, any release wakes all threads waiting in any method.
 */
package unnamed;

// Timed waits on a shared monitor; each await returns true when released before its timeout.
public final class WaitGate {
    private static Object mutex = new Object();

    /**
     * Each flag is set when a wait starts and gates only its own release method; nothing else here
     * reads them.
     */
    private static boolean pendingWaitActive = false;
    private static boolean shortWaitActive = false;
    private static boolean sevenSecondWaitActive = false;
    private static boolean fiveSecondWaitActive = false;
    private static boolean tenSecondWaitActive = false;

    public static boolean awaitShortWait() {
        shortWaitActive = true;

        long mark = System.currentTimeMillis();
        synchronized (mutex) {
            try { mutex.wait(2000); } catch (InterruptedException e) { }
        }

        long spent = System.currentTimeMillis() - mark;

        // Elapsed time decides the result: a thread woken after 1200 ms gives 1200 < 2000, so
        // true, while a full timeout measures at least 2000 ms, so false. An interrupt or spurious
        // wakeup also ends the wait early and returns true.
        return spent < 2000L;
    }

    public static void releaseShortWait() {
        // If no await has set the flag, it is false, so this call notifies nothing.
        if (shortWaitActive) {
            synchronized (mutex) {
                mutex.notifyAll();
            }
            shortWaitActive =  false;
        }
    }

    public static void releaseSevenSecondWait() {
        if (sevenSecondWaitActive) {
            synchronized (mutex) {
                mutex.notifyAll();
            }
            sevenSecondWaitActive = false;
        }
    }

    /**
     * Notifies without checking any flag, so it wakes waiters even when none of their flags is
     * set.
     */
    public static void releaseAll() {
        synchronized (mutex) {
            mutex.notifyAll();
        }
        pendingWaitActive = false;
        shortWaitActive = false;
        sevenSecondWaitActive =  false;
        fiveSecondWaitActive = false;
    }

    public static boolean awaitFiveSecondWait() {
        fiveSecondWaitActive = true;

        long mark = System.currentTimeMillis();
        synchronized (mutex) {
            try { mutex.wait(5000); } catch (InterruptedException e) { }
        }

        long spent = System.currentTimeMillis() - mark;

        return spent < 5000;
    }

    public static boolean awaitTenSecondWait() {
        tenSecondWaitActive = true;

        long mark = System.currentTimeMillis();
        synchronized (mutex) {
            try { mutex.wait(10000); } catch (InterruptedException e) { }
        }

        long spent = System.currentTimeMillis() - mark;

        return spent < 10000;
    }

    /**
     * Uses the same two-second wait as awaitShortWait but returns nothing, so callers cannot tell
     * a release from a timeout.
     */
    public static void beginPendingWait() {
        pendingWaitActive = true;

        synchronized (mutex) {
            try { mutex.wait(2000); } catch (InterruptedException e) { }
        }
    }

    public static boolean awaitSevenSecondWait() {
        sevenSecondWaitActive = true;

        long mark = System.currentTimeMillis();
        synchronized (mutex) {
            try { mutex.wait(7000); } catch (InterruptedException e) { }
        }

        long spent = System.currentTimeMillis() - mark;

        return spent < 7000;
    }

    public static void releaseTenSecondWait() {
        if (tenSecondWaitActive) {
            synchronized (mutex) {
                mutex.notifyAll();
            }
            tenSecondWaitActive = false;
        }
    }

    /**
     * Waits up to two seconds without touching any flag. Apart from an interrupt, only releaseAll
     * or another method's release while its own flag is set can cut it short.
     */
    public static void pauseBriefly() {
        synchronized (mutex) {
            try { mutex.wait(2000); } catch (InterruptedException e) { }
        }

    }

    public static void releaseFiveSecondWait() {
        if (fiveSecondWaitActive) {
            synchronized (mutex) {
                mutex.notifyAll();
            }
            fiveSecondWaitActive = false;
        }
    }

    public static void releasePendingWait() {
        if (pendingWaitActive) {
            synchronized (mutex) {
                mutex.notifyAll();
            }
            pendingWaitActive = false;
        }
    }
}
