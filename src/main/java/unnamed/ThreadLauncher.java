/*
 * Starts background threads: the connection's worker thread, or one running a new HandlerRunnable.
 */
package unnamed;

public final class ThreadLauncher {

    public static void startWorker() {
        ServerConnection.instance.workerThread.start();
    }

    /**
     * Passes title as the first and third arguments and s as the second.
     */
    public static void launch(String s, String title, MenuButton labelB, MenuButton cancelLabel) {
        (new Thread(new HandlerRunnable(title, s, title, labelB, cancelLabel))).start();
    }
}
