/*
 * Background loop for a SocketSession. The constructor installs a fresh empty receive queue on the
 * session. While the session is connected and its encrypting flag is set, run drains that queue
 * front to back through SocketSession.send, then sleeps 10 ms before checking again.
 */
package game.core;

final class QueuePump implements Runnable {
   final SocketSession owner;

   public QueuePump(SocketSession session) {
      this.owner = session;
      SocketSession.setReceiveQueue(session, new SyncVector());
   }

   public final void run() {
      while (this.owner.connected) {
         try {
            if (this.owner.encrypting) {
               while (SocketSession.getReceiveQueue(this.owner).size() > 0) {
                  // The packet at index 0 is read and then removed, so packets go out in the order
                  // they were queued.
                  StreamPacket packet = (StreamPacket)SocketSession.getReceiveQueue(this.owner).elementAt(0);
                  SocketSession.getReceiveQueue(this.owner).removeElementAt(0);
                  SocketSession.send(this.owner, packet);
               }
            }

            try {
               Thread.sleep(10L);
            } catch (InterruptedException e) {
            }
         } catch (Exception e) {
         }
      }
   }
}
