package unnamed;

public final class ThreadGate {

    public static boolean ready = false;

    public static boolean pendingA = false;

    private static boolean pendingB = false;
    private static boolean pendingC = false;
    private static boolean pendingD = false;

    private static Object lock = new Object();

    public static void wakeA() {
        if (pendingA) {
            synchronized (lock) {
                lock.notifyAll();
            }
            pendingA = false;
        }
    }

    public static void wakeB() {
        if (pendingB) {
            synchronized (lock) {
                lock.notifyAll();
            }
            pendingB = false;
        }
    }

    public static void wakeC() {
        if (pendingC) {
            synchronized (lock) {
                lock.notifyAll();
            }
            pendingC = false;
        }
    }

    public static void waitC() {

        pendingC = true;

        synchronized (lock) {
            try {
                lock.wait(2000);
            } catch (InterruptedException e) {

            }
        }
    }

    public static void waitB() {

        pendingB = true;

        synchronized (lock) {
            try {
                lock.wait(2000);
            } catch (InterruptedException e) {

            }
        }
    }

    public static void waitFor(long ms) {

        synchronized (lock) {
            try {
                lock.wait(ms);
            } catch (InterruptedException e) {

            }
        }
    }

    public static void wakeD() {
        if (pendingD) {
            synchronized (lock) {
                lock.notifyAll();
            }
            pendingD = false;
        }
    }

    public static boolean waitShortCheck() {
        pendingA = true;

        long start = System.currentTimeMillis();

        synchronized (lock) {
            try {
                lock.wait(350);
            } catch (InterruptedException e) {

            }
        }

        long duration = System.currentTimeMillis() - start;

        return duration < 350;
    }

    public static void waitTwoSeconds() {
        synchronized (lock) {
            try {
                lock.wait(2000);
            } catch (InterruptedException e) {

            }
        }
    }

    public static boolean waitTimed() {
        long start = System.currentTimeMillis();

        synchronized (lock) {
            try {
                lock.wait(2000);
            } catch (InterruptedException e) {

            }
        }

        long duration = System.currentTimeMillis() - start;

        return duration < 2000;
    }

    public static void waitD() {

        pendingD = true;

        synchronized (lock) {
            try {
                lock.wait(3000);
            } catch (InterruptedException e) {

            }
        }
    }

}
