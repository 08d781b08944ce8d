/*
 * Coordinates threads through one shared monitor. Each wait method sets its own pending flag and
 * then blocks on the monitor for a fixed timeout of 2, 5, 7 or 10 seconds. The matching notify
 * method calls notifyAll only if that flag is set, and then clears it. Because every notify wakes
 * all threads on the same monitor, a notify of one kind also ends waits of every other kind.
 */
package app.strings2;

/*
* This class provides static wait and notify helpers that share a single monitor object,
* with one pending flag per kind of wait.
 */

public final class SignalWaiter {

    //flags to track if a call to the appropriate wait() has been made with no notification
    private static boolean briefWaitPending = false;
    private static boolean shortWaitPending = false;
    private static boolean longWaitPending = false;
    private static boolean mediumWaitPending = false;
    private static boolean longestWaitPending = false;

    /**
     * The sole monitor: every wait and notify must hold its lock, which is why each one runs
     * inside a synchronized block on it.
     */
    private static Object the_object = new Object();



    /*
    * Waits up to 2 seconds or until any notification, without setting a pending flag.
     */
    public static void pause(){
        // No flag is set here, so this wait ends early only when some notify method passes its
        // flag check or resetAndNotifyAll runs.
        synchronized (the_object){
            try {
                the_object.wait(2000);
            } catch (InterruptedException ie) {
                //pass
            }
        }
    }

    public static void notifyBrief(){
        // When no brief wait is marked, the call does nothing at all.
        if (briefWaitPending) {
            synchronized (the_object) {
                the_object.notifyAll();
            }
            // Cleared after the lock is released, so a second notifyBrief call does nothing until
            // another waitBrief sets the flag again.
            briefWaitPending = false;
        }
    }

    public static boolean waitShort(){
        shortWaitPending = true;
        // The start time is taken before the lock is acquired, so any time spent waiting for the
        // lock counts toward the timeout check.
        long first = System.currentTimeMillis();
        synchronized (the_object){
            try {
                the_object.wait(2000);
            } catch (InterruptedException ie) {
                //pass
            }
        }
        //true if the wait ended before the timeout elapsed
        if(System.currentTimeMillis() - first < 2000) {
            // For example, a wake-up after 800 ms gives 800 < 2000, so the result is true. An
            // interrupt that ends the wait early also returns true.
            return true;
        } else {
            return false;
        }
    }

    /*
    * Waits up to 2 seconds or until notified, marking a brief wait as pending.
     */
    public static void waitBrief(){
        // The flag must be set so that notifyBrief goes on to call notifyAll.
        briefWaitPending = true;
        synchronized (the_object){
            try {
                the_object.wait(2000);
            } catch (InterruptedException ie) {
                //pass
            }
        }
    }

    public static void notifyShort(){
        if (shortWaitPending) {
            synchronized (the_object) {
                the_object.notifyAll();
            }
            shortWaitPending = false;
        }
    }

    public static boolean waitMedium(){
        mediumWaitPending = true;
        long first = System.currentTimeMillis();
        synchronized (the_object){
            try {
                the_object.wait(5000);
            } catch (InterruptedException ie) {
                //pass
            }
        }
        // Same elapsed-time test as waitShort, with a 5000 ms limit.
        if(System.currentTimeMillis() - first < 5000) {
            return true;
        } else {
            return false;
        }
    }

    public static void notifyMedium(){
        if (mediumWaitPending) {
            synchronized (the_object) {
                the_object.notifyAll();
            }
            mediumWaitPending = false;
        }
    }

    public static boolean waitLong(){
        longWaitPending = true;
        long first = System.currentTimeMillis();
        synchronized (the_object){
            try {
                the_object.wait(7000);
            } catch (InterruptedException ie) {
                //pass
            }
        }
        // Returns true only if the wait ended in under 7000 ms.
        if(System.currentTimeMillis() - first < 7000) {
            return true;
        } else {
            return false;
        }
    }

    public static void notifyLong(){
        if (longWaitPending) {
            synchronized (the_object) {
                the_object.notifyAll();
            }
            longWaitPending = false;
        }
    }

    public static boolean waitLongest(){
        longestWaitPending = true;
        long first = System.currentTimeMillis();
        synchronized (the_object){
            try {
                the_object.wait(10000);
            } catch (InterruptedException ie) {
                //pass
            }
        }
        // Returns true only if the wait ended in under 10000 ms.
        if(System.currentTimeMillis() - first < 10000) {
            return true;
        } else {
            return false;
        }
    }

    public static void notifyLongest(){
        if (longestWaitPending) {
            synchronized (the_object) {
                the_object.notifyAll();
            }
            longestWaitPending = false;
        }
    }

    /**
     * Wakes every waiter on the monitor whatever the flags say, then clears the brief, short, long
     * and medium flags.
     */
    public static void resetAndNotifyAll(){
        synchronized (the_object) {
            the_object.notifyAll();
        }
        briefWaitPending = false;
        shortWaitPending = false;
        longWaitPending = false;
        mediumWaitPending = false;
    }

}
