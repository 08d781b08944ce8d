/*
 * Entry point of the MIDlet. The constructor builds the game canvas, passes a loaded key to the
 * server connection, starts the main canvas thread and sets the start screen, and startApp then
 * makes the canvas current. quit clears the running flag and destroys the app. Static helpers open
 * a platform URL, read a bundled resource as UTF-8 text, and write the parallel record arrays to
 * record storage.
 */
package app.strings;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import lib.Display;
import lib.MIDlet;

public class GameMidlet extends MIDlet {

  public static byte flag = 1;
  public static int magic = 14444;
  public static String label = "";
  public static GameMidlet instance;
  public static byte mode = 0;

  public static String[] keys;
  public static String[] values;
  public static short[] weights;
  public static byte[] levels;
  public static int[] scores;
  public static byte[] buffer;

  public GameMidlet() {
    GameUtil.silenceOutput();
    GameCanvas.instance = new GameCanvas();
    ServerConnection.getInstance().xorNext(Assets.loadKey());
    instance = this;
    MainCanvas canvas = new MainCanvas();
    canvas.startThread();
    SplashScreen.tickCount = 0;
    MainCanvas.currentScreen = new StartScreen();
  }

  protected void destroyApp(boolean unconditional) {}

  protected void pauseApp() {}

  protected void startApp() {
    Display.getDisplay(this).setCurrent(GameCanvas.instance);
  }

  public final void quit() {
    MainCanvas.running = false;
    System.gc();
    notifyDestroyed();
  }

  /**
   * An empty url does nothing. Otherwise the app is destroyed right after the platform request,
   * and if the request throws, the exception is ignored and the app keeps running.
   */
  public static void openUrl(String url) {
    if (!url.equals("")) {
      try {
        instance.platformRequest(url);
        instance.notifyDestroyed();
        return;
      } catch (Exception ex) {
      }
    }
  }

  /**
   * The name is resolved from the jar root by prefixing "/". available() is taken as the full
   * length and filled by a single read, and any failure returns an empty string.
   */
  public static String readResource(String name) {
    Class loader = "".getClass();
    InputStream stream = loader.getResourceAsStream("/".concat(String.valueOf(name)));
    String content;
    try {
      byte[] chunk = new byte[stream.available()];
      stream.read(chunk);
      content = new String(chunk, "UTF-8");
    } catch (Exception ex) {
      content = "";
    }
    return content;
  }

  /**
   * keys, values, weights, levels and scores are parallel arrays read at the same index, so each
   * must be at least keys.length long. The count is written as one byte, so more than 255 entries
   * wrap, and any exception abandons the save silently.
   */
  public static void saveRecords() {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    DataOutputStream output = new DataOutputStream(baos);
    try {
      output.writeByte(keys.length);
      for (int i = 0; i < keys.length; i++) {
        output.writeUTF(keys[i]);
        output.writeUTF(values[i]);
        output.writeShort(weights[i]);
        output.writeByte(levels[i]);
        output.writeInt(scores[i]);
      }
      RMS.saveBytes("NJlink", baos.toByteArray());
      output.close();
      SaveSlotMenu.loadCurrentSlot();
      return;
    } catch (Exception ex) {
      return;
    }
  }

}
