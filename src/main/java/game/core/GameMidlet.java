/*
 * Starts the application: the constructor builds the canvas, attaches a listener to the socket
 * session, starts the game screen thread and sets the main screen, and startApp shows the canvas.
 * Static helpers open a URL, read a bundled text resource and write the parallel record arrays to
 * record storage. quit clears the running flag before notifying the platform.
 */
package game.core;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet {
  public static byte mode;

  public static byte version;

  public static int appId;

  public static String extraText;

  /**
   * recordNames, recordValues, recordScores, recordLevels and recordCounts are parallel: index i
   * across them forms one record.
   */
  public static String[] recordNames;

  public static String[] recordValues;

  public static short[] recordScores;

  public static byte[] recordLevels;

  public static int[] recordCounts;

  public static byte[] recordFlags;

  public static GameMidlet instance;

  static {
    mode = (byte) 0;
    version = (byte) 1;
    appId = 14444;
    extraText = "";
  }

  public GameMidlet() {
    GameController.silenceOutput();
    GameCanvas.instance = new GameCanvas();
    SocketSession.getInstance().setListener(ImageDecoder.getInstance());
    // Set before the game screen thread starts; openUrl uses it.
    instance = this;
    new GameScreen().startThread();
    TickRefresher.tickCount = 0;
    GameScreen.currentScreen = new MainScreen();
  }

  @Override
  protected void destroyApp(boolean unconditional) {
  }

  @Override
  protected void pauseApp() {
  }

  @Override
  protected void startApp() {
    Display.getDisplay(this).setCurrent(GameCanvas.instance);
  }

  public final void quit() {
    // Clears the running flag before telling the platform the app has ended.
    GameScreen.running = false;
    System.gc();
    notifyDestroyed();
  }

  public static void openUrl(String url) {
    // An empty URL does nothing; a null one throws, as equals is called on it.
    if (!url.equals("")) {
      try {
        instance.platformRequest(url);
        // The app ends only once the platform request succeeds; on an exception it keeps running.
        instance.notifyDestroyed();
        return;
      } catch (Exception e) {
      }
    }
  }

  public static String readResource(String name) {
    // The leading slash makes the name resolve from the root of the application's resources; a
    // missing resource makes in null, which the catch turns into an empty string.
    InputStream in = "".getClass().getResourceAsStream("/".concat(String.valueOf(name)));
    try {
      byte[] data = new byte[in.available()];
      in.read(data);
      return new String(data, "UTF-8");
    } catch (Exception ex) {
    }
    return "";
  }

  public static void saveRecords() {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    DataOutputStream dos = new DataOutputStream(baos);
    try {
      // writeByte keeps only the low 8 bits, so more than 255 records would store a wrong count.
      dos.writeByte(recordNames.length);
      for (int i = 0; i < recordNames.length; i++) {
        dos.writeUTF(recordNames[i]);
        dos.writeUTF(recordValues[i]);
        dos.writeShort(recordScores[i]);
        dos.writeByte(recordLevels[i]);
        // Any companion array shorter than recordNames throws here, and the catch skips the
        // storage write.
        dos.writeInt(recordCounts[i]);
      }
      // Storage is written only after every record serialized, and loadSelectedLevel then runs.
      RMS.writeBytes("NJlink", baos.toByteArray());
      dos.close();
      GameMenu.loadSelectedLevel();
    } catch (Exception e) {
    }
  }
}
