/*
 * Opens a socket session in the background. It starts a watchdog, opens the connection and both
 * data streams, starts the queue and receive threads, then sends an opening packet. On any failure
 * it waits half a second, disconnects the session and, if a listener is set, tells it the
 * connection was lost.
 */
package game.core;

import javax.microedition.io.SocketConnection;

import javax.microedition.io.Connector;

final class ConnectTask implements Runnable {
   private final String address;
   private SocketSession connection;

   ConnectTask(SocketSession connection, String address) {
      this.connection = connection;
      this.address = address;
   }

   public final void run() {
      // The watchdog starts before the blocking open, so an open that hangs is still cut off after
      // its 20-second wait.
      this.connection.sendThread = new Thread(new ConnectionWatchdog());
      this.connection.sendThread.start();
      // closed stays true until the opening packet has been sent below; it is the flag the
      // watchdog checks when its wait ends.
      this.connection.closed = true;
      this.connection.connected = true;

      try {
         String address = this.address;
         this.connection.socket = (SocketConnection)Connector.open(address);
         SocketSession.setOutput(this.connection, this.connection.socket.openDataOutputStream());
         this.connection.input = this.connection.socket.openDataInputStream();
         this.connection.receiveThread = new Thread(SocketSession.getQueue(this.connection));
         this.connection.receiveThread.start();
         this.connection.keepAliveThread = new Thread(new ReceiveLoop(this.connection));
         this.connection.keepAliveThread.start();
         // ReceiveLoop compares against this time when the connection later drops, to tell an
         // early drop from a later one.
         this.connection.lastActivity = System.currentTimeMillis();
         SocketSession.send(this.connection, new StreamPacket((byte)-27));
         this.connection.closed = false;
      } catch (Exception e) {
         try {
            Thread.sleep(500L);
         } catch (InterruptedException e1) {
            ;
         }

         this.connection.disconnect();
         if(this.connection.listener != null) {
            this.connection.listener.onConnectionLost();
         }

      }

   }
}
