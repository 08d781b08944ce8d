/*
 * Starts threads: the shared Connection's connect thread, or a new Worker built from a title, a
 * message and two buttons.
 */
package app.game;

public final class TaskLauncher {
  public static void startWorker() {
    Connection.instance.connectThread.start();
  }

  public static void startTask(String errorTitle, String msg, Button button1, Button button2) {
    // msg is passed as both the first and the third Worker argument.
    new Thread(new Worker(msg, errorTitle, msg, button1, button2)).start();
  }
}
