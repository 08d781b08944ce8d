package game.core;

/**
 * TimedWaitGate
 * 
 * <p>RU: Утилита синхронизации: короткие паузы (2с), расширенные ожидания (5/7/10с) и ручное управление освобождением.
 * ENG: Synchronization helper: short waits (2s), extended waits (5/7/10s) and manual release control.
 * PT: Barreira de sincronização: pausas curtas (2s), esperas estendidas (5/7/10s) e controle de liberação.
 * ES: Puerta de sincronización: pausas cortas (2s), esperas extendidas (5/7/10s) y control de liberación.
 */
public final class TimedWaitGate {

    /**
     * Every wait and release uses this one monitor, so any release that passes its flag check
     * wakes all current waiters, whatever their duration.
     */
    private static final Object lock = new Object();

    private static boolean pauseActive = false;
    private static boolean shortWaitActive = false;
    private static boolean sevenSecondActive = false;
    private static boolean fiveSecondActive = false;

    private static boolean tenSecondActive = false;

    /**
     * Ожидает 2 секунды или до сигнала release. /
     * Waits up to 2 s or until the matching release is called.
     * 
     * @return true if signaled early, false if full timeout elapsed
     */
    public static boolean awaitTwoSecondsOrSignal() {
        // The flag is set before waiting, so a release called earlier sees it false and does
        // nothing; signals are not stored.
        shortWaitActive = true;
        long start = System.currentTimeMillis();
        synchronized (lock) {
            try {
                lock.wait(2000);
            } catch (InterruptedException ignored) {
            }
        }
        // An early return is judged by wall-clock time, so an interrupt also yields true. For
        // example, waking after 1200 ms returns true, and waking at 2000 ms or later returns
        // false.
        return (System.currentTimeMillis() - start) < 2000;
    }

    /** Будит ожидающих, если активно 2-секундное ожидание / wakes waiters if the short wait is active */
            public static void releaseShortWait() {
        // The flag is cleared only after notifying. If no short wait has set it, this returns
        // without waking anyone.
        if (!shortWaitActive) return;
        synchronized (lock) { lock.notifyAll(); }
        shortWaitActive = false;
    }

    public static void releaseSevenSecondWait() {
        if (!sevenSecondActive) return;
        synchronized (lock) { lock.notifyAll(); }
        sevenSecondActive = false;
    }

    /**
     * Снимает активные блокировки сразу (флаг 10-секундного ожидания не сбрасывается).
     */
    public static void releaseAllWaits() {
        // This notifies unconditionally, so it also wakes pauseTwoSeconds and any ten-second
        // waiter.
        synchronized (lock) { lock.notifyAll(); }
        pauseActive = false;
        shortWaitActive = false;
        sevenSecondActive = false;
        fiveSecondActive = false;
    }

    /**
     * Ожидает 5 секунд или до сигнала.
     * 
     * @return true if signaled early, false if timed out fully
     */
    public static boolean awaitFiveSeconds() {
        fiveSecondActive = true;
        long start = System.currentTimeMillis();
        synchronized (lock) {
            try {
                lock.wait(5000);
            } catch (InterruptedException ignored) {
            }
        }
        return (System.currentTimeMillis() - start) < 5000;
    }

    /**
     * Ожидает 10 секунд или до сигнала.
     * 
     * @return true if signaled early
     */
    public static boolean awaitTenSeconds() {
        tenSecondActive = true;
        long start = System.currentTimeMillis();
        synchronized (lock) {
            try {
                lock.wait(10000);
            } catch (InterruptedException ignored) {
            }
        }
        return (System.currentTimeMillis() - start) < 10000;
    }

    /**
     * Ждёт 2 сек и отмечает флаг паузы.
     */
    public static void awaitTwoSecondsFlagged() {
        // Only releaseTwoSecondSignal checks this flag.
        pauseActive = true;
        synchronized (lock) {
            try { lock.wait(2000); } catch (InterruptedException ignored) {}
        }
    }

    /**
     * Ожидает 7 секунд или до сигнала. / Waits up to 7 s or until signaled.
     * @return true if signaled early
     */
    public static boolean awaitSevenSeconds() {
        sevenSecondActive = true;
        long start = System.currentTimeMillis();
        synchronized (lock) {
            try { lock.wait(7000); } catch (InterruptedException ignored) {}
        }
        return (System.currentTimeMillis() - start) < 7000;
    }

    /** Будит ожидающих, если активно 10-секундное ожидание / wakes waiters if the ten-second wait is active */
            public static void releaseTenSecondWait() {
        if (!tenSecondActive) return;
        synchronized (lock) { lock.notifyAll(); }
        tenSecondActive = false;
    }

    /**
     * No flag is set here, so this wakes only when some other release notifies the shared monitor.
     */
    public static void pauseTwoSeconds() {
        synchronized (lock) { try { lock.wait(2000);} catch (InterruptedException ignored) {} }
    }

    public static void releaseFiveSecondWait() {
        if (!fiveSecondActive) return;
        synchronized (lock) { lock.notifyAll(); }
        fiveSecondActive = false;
    }

    public static void releaseTwoSecondSignal() {
            if (pauseActive) {
                synchronized (lock) { lock.notifyAll(); }
                pauseActive = false;
            }
        }


    }
