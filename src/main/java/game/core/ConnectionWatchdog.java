/*
 * Gives a connect attempt 20 seconds. If the shared session is still flagged closed by then, it
 * closes the socket, clears the flags and reports the loss to the listener.
 */
package game.core;

final class ConnectionWatchdog implements Runnable {
   public final void run() {
      try {
         Thread.sleep(20000L);
      } catch (InterruptedException e) {
         ;
      }

      if(SocketSession.instance.closed) {
         try {
            SocketSession.instance.socket.close();
         } catch (Exception e) {
            ;
         }

         SocketSession.active = true;
         SocketSession.instance.closed = false;
         SocketSession.instance.connected = false;
         SocketSession.instance.listener.onConnectionLost();
      }

   }
}
