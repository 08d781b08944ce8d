/*
 * Background loop that drains a connection's outgoing packet queue. The constructor installs a
 * fresh empty queue on the owner. run then polls every 10 ms while the owner stays connected. It
 * sends queued packets oldest first, but only once the connection is marked encrypted; until then
 * packets build up in the queue.
 */
package app.strings2;

final class QueueWorker
implements Runnable {
    final ConnectionManager owner;

    public QueueWorker(ConnectionManager owner) {
        this.owner = owner;
        ConnectionManager.setQueue(this.owner, new ItemList());
    }

    @Override
    public final void run() {
        while (this.owner.connected) {
            try {
                PacketStream p;
                if (this.owner.encrypted) {
                    while (ConnectionManager.getQueue(this.owner).size() > 0) {
                        p = (PacketStream)ConnectionManager.getQueue(this.owner).elementAt(0);
                        // The head is removed before sending, so a packet whose send throws is not
                        // retried; the exception ends this drain pass and the loop carries on.
                        ConnectionManager.getQueue(this.owner).removeElementAt(0);
                        ConnectionManager.sendPacket(this.owner, p);
                    }
                }
                try {
                    Thread.sleep(10L);
                    continue;
                }
                catch (InterruptedException e) {
                    continue;
                }
            }
            catch (Exception e) {
            }
        }
    }
}
