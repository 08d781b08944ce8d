/*
 * Opens the socket for a SocketLink on a background thread. It first starts a ConnectionWatchdog
 * and sets both connecting and connected. It then opens the streams, starts the outbox thread and
 * a MessageReader, and sends a -27 handshake packet. connecting is cleared only after that send
 * succeeds, which is what stops the watchdog from closing the socket. On any failure it waits 500
 * ms, shuts the link down and notifies the listener.
 */
package game3;

import javax.microedition.io.SocketConnection;

import lib.Connector;

/**
 * Background connect task.
 */
final class SocketConnectTask implements Runnable {
    private final String address;
    private SocketLink connection;

    SocketConnectTask(SocketLink connection, String address) {
        this.connection = connection;
        this.address = address;
    }

    @Override
    public final void run() {
        // timeout watchdog
        connection.receiveThread = new Thread(new ConnectionWatchdog());
        connection.receiveThread.start();

        connection.connecting = true;
        // connected is set before the socket opens, so the reader thread started below sees a live
        // link from its first check.
        connection.connected = true;
        try {
            String line = this.address;
            connection.socket = (SocketConnection) Connector.open(line);
            SocketLink.setOutput(connection, connection.socket.openDataOutputStream());
            connection.input = connection.socket.openDataInputStream();
            connection.watchdogThread = new Thread(SocketLink.getOutbox(connection));
            connection.watchdogThread.start();
            connection.monitorThread = new Thread(new MessageReader(connection));
            connection.monitorThread.start();
            // Marks the start of activity that MessageReader compares against its 500 ms threshold
            // when the loop ends.
            connection.lastActivity = System.currentTimeMillis();
            // Type -27 is the same type that MessageReader treats as the cipher key reply.
            SocketLink.sendPacket(connection, new Packet((byte) -27));
            connection.connecting = false;
        } catch (Exception e) {
            try {
                Thread.sleep(500L);
            } catch (InterruptedException ignored) {
            }
            connection.shutdown();
            if (connection.listener != null) {
                connection.listener.onDisconnect();
            }
        }
    }
}
