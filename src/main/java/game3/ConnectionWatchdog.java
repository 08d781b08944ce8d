/*
 * Runs as the connect timeout started by SocketConnectTask. After 20 seconds, if the link is still
 * flagged as connecting, it closes the socket, clears both flags and reports the disconnect to the
 * listener.
 */
package game3;

/**
 * 20-second connect timeout watchdog.
 */
final class ConnectionWatchdog implements Runnable {
    @Override
    public final void run() {
        try {
            // An interrupt ends the sleep early, and the connecting check then runs at once.
            Thread.sleep(20000L);
        } catch (InterruptedException ignored) {
        }
        // SocketConnectTask clears connecting after sending its handshake, so this branch runs
        // only when that has not happened within the wait.
        if (SocketLink.instance.connecting) {
            try {
                SocketLink.instance.socket.close();
            } catch (Exception ignored) {
            }
            SocketLink.logEnabled = true;
            SocketLink.instance.connecting = false;
            SocketLink.instance.connected = false;
            SocketLink.instance.listener.onDisconnect();
        }
    }
}
