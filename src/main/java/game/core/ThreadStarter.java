/*
 * Starts either the connect thread held by the SocketSession instance or a new thread running a
 * CallbackTask built from the given arguments.
 */
package game.core;

public final class ThreadStarter {

    public static void start() {
        // A Thread can be started only once, so a second call on the same thread throws
        // IllegalThreadStateException.
        Thread t = SocketSession.instance.connectThread;
        t.start();
    }

    public static void start(final String range,
            final String fromLevel,
            final MenuItem2 downloadEnd,
            final MenuItem2 uploadEnd) {
        Thread t = new Thread(new CallbackTask(fromLevel,
                range,
                fromLevel,
                downloadEnd,
                uploadEnd));
        t.start();
    }

}
