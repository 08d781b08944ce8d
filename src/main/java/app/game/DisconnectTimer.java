package app.game;

/**
 * Watchdog for the shared Connection instance. After sleeping 20 seconds, if the connection is
 * still marked as connecting, it closes the socket, sets the timed-out flag, clears both state
 * flags and notifies the listener.
 */
final class DisconnectTimer implements Runnable {
    @Override
    public final void run() {
        try {
            Thread.sleep(20000L);
        } catch (InterruptedException ignored) {
        }

        if (Connection.instance.connecting) {
            try {
                Connection.instance.socket.close();
            } catch (Exception ignored) {
            }
            Connection.timedOut = true;
            Connection.instance.connecting = false;
            Connection.instance.connected = false;
            Connection.instance.listener.onDisconnect();
        }

    }
}
