package app.game;

public final class ThreadGate {
    private static Object monitor = new Object();
    public static boolean enabled = false;
    public static boolean flagA = false;
    private static boolean flagB = false;
    private static boolean flagC = false;
    private static boolean flagD = false;

    public static void notifyFlagA() {
        if (flagA) {
            synchronized (monitor) {
                monitor.notifyAll();
            }
            flagA = false;
        }
    }

    public static void notifyFlagB() {
        if (flagB) {
            synchronized (monitor) {
                monitor.notifyAll();
            }
            flagB = false;
        }
    }

    public static void notifyFlagC() {
        if (flagC) {
            synchronized (monitor) {
                monitor.notifyAll();
            }
            flagC = false;
        }
    }

    public static void waitFlagC() {
        flagC = true;
        synchronized (monitor) {
            try {
                monitor.wait(2000);
            } catch (InterruptedException ignored) {
            }
        }
    }

    public static void waitFlagB() {
        flagB = true;
        synchronized (monitor) {
            try {
                monitor.wait(2000);
            } catch (InterruptedException ignored) {
            }
        }
    }

    public static void waitFor(long ms) {
        synchronized (monitor) {
            try {
                monitor.wait(ms);
            } catch (InterruptedException ignored) {
            }
        }
    }

    public static void notifyFlagD() {
        if (flagD) {
            synchronized (monitor) {
                monitor.notifyAll();
            }
            flagD = false;
        }
    }

    public static boolean waitShortAndCheck() {
        flagA = true;
        long after;
        long before = System.currentTimeMillis();
        synchronized (monitor) {
            try {
                monitor.wait(350);
            } catch (InterruptedException ignored) {
            }
        }
        after = System.currentTimeMillis();
        return after - before < 350;
    }

    public static void waitTwoSeconds() {
        synchronized (monitor) {
            try {
                monitor.wait(2000);
            } catch (InterruptedException ignored) {
            }
        }
    }

    public static boolean waitTimedOut() {
        long after;
        long before = System.currentTimeMillis();
        synchronized (monitor) {
            try {
                monitor.wait(2000);
            } catch (InterruptedException ignored) {
            }
        }
        after = System.currentTimeMillis();
        return after - before < 2000;
    }

    public static void waitFlagD() {
        flagD = true;
        synchronized (monitor) {
            try {
                monitor.wait(3000);
            } catch (InterruptedException ignored) {
            }
        }
    }
}
