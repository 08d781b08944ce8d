/*
 * Opens the server socket on a worker thread and starts the threads that use it: a
 * ReconnectWatchdog, the outgoing packet queue, and a ReadLoop for incoming frames. The first
 * packet sent has type -27, the same type ReadLoop treats as the key packet. If any step throws,
 * the task waits 500 ms, disconnects and notifies the handler.
 */
package app.strings;

import javax.microedition.io.SocketConnection;

import lib.Connector;

final class ConnectTask implements Runnable {

    private ServerConnection owner;
    private final String url;

    ConnectTask(ServerConnection connection, String url) {
        this.owner = connection;
        this.url = url;
    }

    @Override
    public final void run() {
        // The watchdog starts before Connector.open, so a socket that never opens is still given
        // up on after 20 seconds.
        owner.receiveThread = new Thread(new ReconnectWatchdog());
        owner.receiveThread.start();
        owner.connecting = true;
        owner.connected = true;
        try {
            String target = this.url;
            owner.socket = (SocketConnection) Connector.open(target);
            ServerConnection.setOutput(owner, owner.socket.openDataOutputStream());
            owner.input = owner.socket.openDataInputStream();
            owner.heartbeatThread = new Thread(ServerConnection.getQueue(owner));
            owner.heartbeatThread.start();
            owner.timerThread = new Thread(new ReadLoop(owner));
            owner.timerThread.start();
            owner.timestamp = System.currentTimeMillis();
            ServerConnection.sendPacket(owner, new DataPacket((byte) -27));
            // Clearing connecting only after the handshake is queued means the watchdog forces a
            // disconnect only if setup has not reached this point.
            owner.connecting = false;
            Assets assets = owner.handler;
        } catch (Exception ex) {
            try {
                Thread.sleep(500L);
            } catch (InterruptedException ie) {
            }
            owner.disconnect();
            if (owner.handler != null) {
                owner.handler.onDisconnected();
            }
        }
    }
}
