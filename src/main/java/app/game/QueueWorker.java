/*
 * Background loop that drains a connection's pending packet queue. The constructor installs a
 * fresh queue on the connection, so it must run before any packets are queued. While the
 * connection is connected and encrypted, packets are sent oldest first. The loop then sleeps 10
 * ms, and any exception is swallowed so the loop keeps going.
 */
package app.game;

final class QueueWorker implements Runnable {
    final ServerConnection owner;

    public QueueWorker(ServerConnection conn) {
        this.owner = conn;
        ServerConnection.setPending(conn, new SyncVector());
    }

    @Override
    public final void run() {
        while (owner.connected) {
            try {
                if (owner.encrypted) {
                    while (ServerConnection.getPending(owner).size() > 0) {
                        // The head is read before it is removed, so packets go out in arrival
                        // order.
                        Packet packet = (Packet) ServerConnection.getPending(owner).elementAt(0);
                        ServerConnection.getPending(owner).removeElementAt(0);
                        ServerConnection.sendPacket(owner, packet);
                    }
                }
                try {
                    Thread.sleep(10L);
                } catch (InterruptedException e) {}
            } catch (Exception e) {}
        }
    }
}
