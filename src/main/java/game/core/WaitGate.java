package game.core;

public final class WaitGate {

    public static boolean enabled = false;
    public static boolean shortWaiting = false;
	private static boolean mediumWaiting = false;
    private static boolean extraWaiting = false;
    private static Object  monitor = new Object();
	private static boolean longWaiting = false;

    /** Cancels a short timed wait (350 ms) and wakes the waiting threads. */
    public static void releaseShortWait() {
        if (shortWaiting) {
            synchronized (monitor) {
                monitor.notifyAll();
            }
            shortWaiting = false;
        }
    }

    /** Cancels a medium timed wait (2000 ms) and wakes the waiting threads. */
    public static void releaseMediumWait() {
        if (mediumWaiting) {
            synchronized (monitor) {
                monitor.notifyAll();
            }
			mediumWaiting = false;
		}
	}

    /** Cancels a long timed wait (2000 ms) and wakes the waiting threads. */
    public static void releaseLongWait() {
        if (longWaiting) {
            synchronized (monitor) {
                monitor.notifyAll();
            }
			longWaiting = false;
		}
	}

    /** Waits up to 2000 ms unless a long wait is cancelled externally. */
    public static void awaitLongWait() {
        longWaiting = true;
        synchronized (monitor) {
            try {
                monitor.wait(2000L);
            }
            catch (InterruptedException ex) {
            }
		}
	}

    /** Waits up to 2000 ms unless a medium wait is cancelled externally. */
    public static void awaitMediumWait() {
        mediumWaiting = true;
        synchronized (monitor) {
            try {
                monitor.wait(2000L);
            }
            catch (InterruptedException ex) {
            }
		}
	}

    /** Waits on the shared monitor for up to the provided number of milliseconds. */
    public static void waitMillis(long ms) {
        synchronized (monitor) {
            try {
                monitor.wait(ms);
            }
            catch (InterruptedException e) {}
        }
    }

	/** Cancels an extra-long wait window and wakes the waiter. */
    public static void releaseExtraWait() {
        if (extraWaiting) {
            synchronized (monitor) {
                monitor.notifyAll();
            }
            extraWaiting = false;
        }
    }

    /** Performs a 350 ms wait and returns true if it was woken before the full duration elapsed. */
    public static boolean waitShortAndCheck() {
        shortWaiting = true;
        long startMs = System.currentTimeMillis();
        synchronized (monitor) {
            try {
                monitor.wait(350L);
            }
            catch (InterruptedException ex) {
            }
        }
        return (System.currentTimeMillis() - startMs < 350L) ? true : false;
    }

    /** The default 2-second synchronization barrier. */
    public static void waitDefault() {
        synchronized (monitor) {
            try {
                monitor.wait(2000L);
            }
            catch (InterruptedException ex) {
            }
        }
    }

	/** Waits the default long window and checks whether it was woken early. */
    public static boolean waitLongAndCheck() {
        long startMs = System.currentTimeMillis();
        synchronized (monitor) {
            try {
                monitor.wait(2000L);
            }
            catch (InterruptedException ex) {
            }
        }
        return (System.currentTimeMillis() - startMs < 2000L) ? true : false;
    }

    /** Opens the extra-long wait window and suspends the caller for up to 3000 ms. */
    public static void awaitExtraWait() {
        extraWaiting = true;
        synchronized (monitor) {
            try {
                monitor.wait(3000L);
            }
            catch (InterruptedException ex) {
            }
        }
    }
}
