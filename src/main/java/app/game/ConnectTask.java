package app.game;

import javax.microedition.io.SocketConnection;

import lib.Connector;

/**
 * Opens the socket for its owning Connection when run: it starts a DisconnectTimer, opens the
 * socket and its data streams, starts a ping thread on the connection's queue and a ReadLoop
 * thread, stamps the connect time and sends an opening packet of type -27. On any exception it
 * waits half a second, disconnects and notifies the listener if one is set.
 */
final class ConnectTask implements Runnable {
    private final String url;
    private Connection owner;

    ConnectTask(Connection owner, String url) {
        this.owner = owner;
        this.url = url;
    }

    @Override
    public final void run() {
        owner.timeoutThread = new Thread(new DisconnectTimer());
        owner.timeoutThread.start();
        // connecting stays true until the opening packet has gone out, so DisconnectTimer can
        // abort an attempt that stalls in any step before that.
        owner.connecting = true;
        owner.connected = true;
        try {
            String address = url;
            owner.socket = (SocketConnection) Connector.open(address);
            Connection.setOutput(owner, owner.socket.openDataOutputStream());
            owner.input = owner.socket.openDataInputStream();
            owner.pingThread = new Thread(Connection.getQueue(owner));
            owner.pingThread.start();
            owner.readThread = new Thread(new ReadLoop(owner));
            owner.readThread.start();
            owner.connectTime = System.currentTimeMillis();
            Connection.sendPacket(owner, new Packet((byte) -27));
            owner.connecting = false;
            AppSettings listener = owner.listener;
        } catch (Exception e) {
            try {
                Thread.sleep(500L);
            } catch (InterruptedException ignored) {
            }
            owner.disconnect();
            if (owner.listener != null) {
                owner.listener.onDisconnect();
            }
        }
    }
}
