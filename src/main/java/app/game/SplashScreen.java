/*
 * Runs the splash screen. getInstance loads a logo image from a text resource of comma-separated
 * byte values, resets the pending list, starts an AppSettings thread and returns the single shared
 * instance. activate sets the level to show, draws a random level for the next activation, sizes a
 * centred bar, marks Display2 busy and starts ActivationState verification. render blanks the
 * screen in black and paints any overlay. Resource keys and texts are decoded from masked byte
 * arrays when the class loads.
 */
package app.game;

import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Image;

public class SplashScreen extends MenuScreen4 {
  private static SplashScreen instance;

  /**
   * Every call reloads the logo, replaces pending and starts another loader thread, even when the
   * instance already exists.
   */
  public static SplashScreen getInstance() {
    RegistrationScreen.logoImage = createImage(
        loadBytes(logoKey, 1));
    pending = new SyncVector();
    startLoader();
    if (instance == null) {
      instance = new SplashScreen();
    }
    return instance;
  }

  /**
   * Returns null for missing data and for bytes that Image.createImage rejects.
   */
  private static Image createImage(byte[] data) {
    if (data == null) {
      return null;
    } else {
      ByteArrayInputStream in = new ByteArrayInputStream(data);
      try {
        return Image.createImage(in);
      } catch (Exception e) {
        return null;
      }
    }
  }

  public SplashScreen() {
    elapsed = 0;
    startTime = 0L;
  }

  public final void onEnter() {
    super.onEnter();
  }

  /**
   * Fills logoKey, entrySeparator and defaultText; the static initializer runs it before it
   * creates pending.
   */
  private static void initStrings() {
    byte[] encoded;
    encoded = new byte[] 
    {
           
    };
    logoKey = decodeString(encoded);

    encoded = new byte[] 
    {
          
    };
    entrySeparator = decodeString(encoded);

    encoded = new byte[] 
    {
           
    };
    defaultText = decodeString(encoded);
  }

  public static SyncVector pending;
  public static String statusText;
  private static String logoKey;
  private static String text;
  private static String entrySeparator;
  private String message = "";
  private int barHeight;
  private int phase;
  private int barWidth;
  private int barX;
  private int barY;
  private long startTime;
  private int elapsed;
  private static String defaultText;

  public final void activate() {
    Display2.lastHeight = GameCanvas.screenHeight;
    // Level 2 switches to level 0; any other level switches to the random level that the previous
    // activation picked.
    if (GameCanvas.currentLevel == 2) {
      GameCanvas.setLevel(0);
    } else {
      GameCanvas.setLevel(Board.randomLevel);
    }
    super.activate();
    if (Display2.pendingOverlay != null) {
      Display2.pendingOverlay = null;
    }
    // Takes the clock modulo 9, giving 0 to 8, and replaces 5 and 6 with 4, so 4 comes up three
    // times as often as any other value.
    Board.randomLevel = (byte) (System.currentTimeMillis() % 9);
    if (Board.randomLevel == 5) {
      Board.randomLevel = 4;
    }
    if (Board.randomLevel == 6) {
      Board.randomLevel = 4;
    }
    Display2.setBusy(true);
    Display2.fadeSpeed = 100;
    barWidth = 120;
    barHeight = 38;
    // Centres the 120 by 38 bar horizontally and 22 pixels below the vertical middle: a 240 by 320
    // screen gives barX 60 and barY 163.
    barX = (GameCanvas.screenWidth / 2 - barWidth / 2);
    barY = (GameCanvas.screenHeight / 2 - barHeight / 2 + 22);
    phase = 0;
    // text is static, so defaultText is copied in only on the first activation.
    if (text == null) {
      text = defaultText;
    }
    ActivationState.startVerify();
  }

  private static void startLoader() {
    Thread thread = new Thread(new AppSettings());
    thread.start();
  }

  public final void render(ScaledGraphics dc) {
    // Undoes any translation so the clip and fill use absolute screen coordinates; the clip
    // extends one row past the screen height.
    dc.translate(-dc.getOriginX(), -dc.getOriginY());
    dc.setClip(0, 0, GameCanvas.screenWidth,
        GameCanvas.screenHeight + 1);
    dc.setColor(0);
    dc.fillRect(0, 0, GameCanvas.screenWidth,
        GameCanvas.screenHeight);
    if (GameCanvas.overlay != null) {
      GameCanvas.overlay.paint(dc);
    }
  }

  // encoded string initializer
  static {
    initStrings();
    pending = new SyncVector();
  }

  /**
   * Same steps as SettingsStore2.decodeString: XOR with 13 times the index and one key byte,
   * subtract another key byte, then check the trailing 16-bit sum; a mismatch or an encoding error
   * gives an empty string.
   */
  private static String decodeString(byte[] encoded) {
    byte[] xorKey = new byte[] 
    {
            
    };
    int clen = encoded.length - 2;
    byte[] decrypted = new byte[clen];
    for (int i = 0; i < clen; i++) {
      int b = (encoded[i] & 0xFF)
          ^ ((i * 13) & 0xFF)
          ^ (xorKey[(i * 7 + 3) & 0xF] & 0xFF);
      b = (b - (xorKey[i & 0xF] & 0xFF)) & 0xFF;
      decrypted[i] = (byte) b;
    }
    int sum = 0;
    for (int i = 0; i < clen; i++) {
      sum = (sum * 31 + (decrypted[i] & 0xFF)) & 0xFFFF;
    }
    int stored = ((encoded[clen] & 0xFF) << 8) | (encoded[clen + 1] & 0xFF);
    if (sum != stored) {
      return "";
    }
    try {
      return new String(decrypted, 0, clen, "UTF-8");
    } catch (Exception e) {
      return "";
    }
  }

  // loads one row of comma-separated byte values from a text resource
  private static byte[] loadBytes(String rosKey, int row) {
    // Returns null when the resource text is missing or has no row at the requested index; rows
    // split on entrySeparator and values on commas.
    if (GameMidlet.readResourceText(rosKey) == null)
      return null;
    String[] rows = GameMidlet.readResourceText(rosKey).split(entrySeparator);
    if (row >= rows.length)
      return null;
    String[] parts = rows[row].split(",");
    byte[] data = new byte[parts.length];
    for (int i = 0; i < parts.length; i++) {
      // Empty or unparsable fields stay 0, so "1,,x,4" gives 1, 0, 0, 4; values outside the signed
      // byte range also fail to parse and stay 0.
      if (!parts[i].equals("")) {
        try {
          data[i] = Byte.parseByte(parts[i]);
        } catch (Exception e) {
        }
      }
    }
    return data;
  }
}
