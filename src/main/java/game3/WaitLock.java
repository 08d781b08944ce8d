package game3;

public final class WaitLock {

    private static boolean waitingFlagA;
    private static boolean waitingFlagB;
    private static boolean waitingFlagC;
    private static Object monitor;

    public static boolean ready = false;
    public static boolean busyFlag = false;

    static {
        waitingFlagA = false;
        waitingFlagC = false;
        waitingFlagB = false;
        monitor = new Object();
    }

    public static void releaseBusy() {
        if (busyFlag) {
            synchronized (monitor) {
                monitor.notifyAll();
            }
            busyFlag = false;
        }
    }

    public static void releaseWaitA() {
        if (waitingFlagA) {
            synchronized (monitor) {
                monitor.notifyAll();
            }
            waitingFlagA = false;
        }
    }

    public static void releaseWaitC() {
        if (waitingFlagC) {
            synchronized (monitor) {
                monitor.notifyAll();
            }
            waitingFlagC = false;
        }
    }

    public static void waitC() {
        waitingFlagC = true;
        synchronized (monitor) {
            try {
                monitor.wait(2000L);
            } catch (InterruptedException e) {
            }
        }
    }

    public static void waitA() {
        waitingFlagA = true;
        synchronized (monitor) {
            try {
                monitor.wait(2000L);
            } catch (InterruptedException e) {
            }
        }
    }

    public static void waitFor(long ms) {
        synchronized (monitor) {
            try {
                monitor.wait(ms);
            } catch (InterruptedException e) {
            }
        }
    }

    public static void releaseWaitB() {
        if (waitingFlagB) {
            synchronized (monitor) {
                monitor.notifyAll();
            }
            waitingFlagB = false;
        }
    }

    public static boolean waitBusyShort() {
        busyFlag = true;
        long startTime = System.currentTimeMillis();
        synchronized (monitor) {
            try {
                monitor.wait(350L);
            } catch (InterruptedException e) {
            }
        }
        long elapsed = System.currentTimeMillis() - startTime;
        if (elapsed < 350L) return true;
        return false;
    }

    public static void waitShort() {
        synchronized (monitor) {
            try {
                monitor.wait(2000L);
            } catch (InterruptedException e) {
            }
        }
    }

    public static boolean waitLong() {
        long startTime = System.currentTimeMillis();
        synchronized (monitor) {
            try {
                monitor.wait(2000L);
            } catch (InterruptedException e) {
            }
        }
        long elapsed = System.currentTimeMillis() - startTime;
        if (elapsed < 2000L) return true;
        return false;
    }

    public static void waitB() {
        waitingFlagB = true;
        synchronized (monitor) {
            try {
                monitor.wait(3000L);
            } catch (InterruptedException e) {
            }
        }
    }
}
