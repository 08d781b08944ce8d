/*
 * Waits 20 seconds and, if the shared connection is still marked as connecting, closes its socket,
 * clears both connection flags, sets debugEnabled and tells the handler it was disconnected.
 */
package app.strings;

final class ReconnectWatchdog implements Runnable {

    ReconnectWatchdog() {
    }

    @Override
    public final void run() {
        try {
            Thread.sleep(20000L);
        } catch (InterruptedException ignore) {
        }
        if (ServerConnection.instance.connecting) {
            try {
                ServerConnection.instance.socket.close();
            } catch (Exception ignore) {
            }
            ServerConnection.debugEnabled = true;
            ServerConnection.instance.connecting = false;
            ServerConnection.instance.connected = false;
            ServerConnection.instance.handler.onDisconnected();
        }
    }
}
