/*
 * Builds a singleton screen that, in getInstance, decodes segment 1 of a comma-separated byte
 * resource into an image for AccountScreen.logoImage and starts an ImageDecoder thread. activate
 * chooses the stage, picks the next background index, positions a centred box and schedules
 * LicenseCheck. render clears the screen to black and draws GameScreen.overlay when one is set.
 * The resource key, segment separator and default status text are filled once by the static
 * initializer.
 */
package game.core;

import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Image;

public class LoadingScreen extends MainScreen3
{
  private static String resourceKey;
  private int progress;
  private int boxX;
  private int boxY;
  private static String defaultText;
  private long startTime;
  private int boxHeight;
  private static LoadingScreen instance;
  private static String segmentSeparator;
  public static String statusText;
  private int frameCounter;
  public static SyncVector pendingMessages;
  public static String sharedText;
  private int boxWidth;
  private String message;

  static {
    initStrings();
    statusText = null;
    pendingMessages = new SyncVector();
  }

  public LoadingScreen() {
    this.message = "";
    this.frameCounter = 0;
    startTime = 0L;
  }
  
  /**
   * Each call reloads the image, replaces pendingMessages with a new empty list and starts another
   * loader thread, even when the instance already exists; only construction happens once.
   */
  public static LoadingScreen getInstance() {
    AccountScreen.logoImage = createImage(loadSegment(resourceKey, 1));
    pendingMessages = new SyncVector();
    startLoader();
    if (instance == null) {
      instance = new LoadingScreen();
    }
    return instance;
  }
  
  /**
   * Returns null for a null buffer or when Image.createImage throws on bytes that do not form a
   * readable image.
   */
  private static Image createImage(final byte[] buffer) {
    if (buffer == null) {
      return null;
    }
    final ByteArrayInputStream inputStream = new ByteArrayInputStream(buffer);
    try {
      return Image.createImage(inputStream);
    }
    catch (Exception ex) {
      return null;
    }
  }

  @Override
  public final void activate() {
    AbilityTable.viewHeight = GameScreen.screenHeight;
    // Style 2 always uses stage 0; otherwise the bgIndex chosen on the previous activation is
    // used, and a new one is picked below for next time.
    if (GameScreen.styleIndex == 2) {
      GameScreen.setStage(0);
    }
    else {
      GameScreen.setStage(Settings2.bgIndex);
    }
    super.activate();
    if (AbilityTable.pendingDialog != null) {
      AbilityTable.pendingDialog = null;
    }
    // The millisecond clock mod 9 gives 0 to 8, with 5 and 6 mapped to 4, so 4 is three times as
    // likely as each other value; a clock ending in 5 yields 4.
    Settings2.bgIndex = (byte)(System.currentTimeMillis() % 9L);
    if (Settings2.bgIndex == 5 || Settings2.bgIndex == 6) {
      Settings2.bgIndex = 4;
    }
    AbilityTable.setFlag(true);
    AbilityTable.cameraX = 100;
    this.boxWidth = 120;
    this.boxHeight = 38;
    // On a 240x320 screen the box lands at (60, 163): 120 - 60 across and 160 - 19 + 22 down.
    this.boxX = GameScreen.screenWidth / 2 - this.boxWidth / 2;
    this.boxY = GameScreen.screenHeight / 2 - this.boxHeight / 2 + 22;
    this.progress = 0;
    // A status text set elsewhere is kept; the default only fills an empty slot.
    if (LoadingScreen.statusText == null) {
      LoadingScreen.statusText = LoadingScreen.defaultText;
    }
    LicenseCheck.scheduleCheck();
  }
  
  private static void initStrings() {
    resourceKey = decodeString(new byte[0]);
    segmentSeparator = decodeString(new byte[0]);
    defaultText = decodeString(new byte[0]);
  }
  
  @Override
  public final void onLeave() {
    super.onLeave();
  }
  
  private static void startLoader() {
    new Thread(new ImageDecoder()).start();
  }
  
  @Override
  public final void render(final Graphics2 g) {
    // Undoes any translation so the fill starts at the real top-left; the clip is one pixel taller
    // than the screen.
    g.translate(-g.getOriginX(), -g.getOriginY());
    g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight + 1);
    g.setColor(0);
    g.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
    if (GameScreen.overlay != null) {
      GameScreen.overlay.draw(g);
    }
  }
  
  // Decodes an obfuscated string; returns "" when the trailing checksum does not match.
  private static String decodeString(final byte[] array) {
    if (array.length < 2) return "";
    final byte[] i = new byte[array.length - 2];
    final byte[] array2 = new byte[0];
    if (array2.length == 0) return "";
    for (int j = 0; j < i.length; ++j) {
      i[j] = (byte)((((array[j] & 0xFF) ^ (j * 13 & 0xFF) ^ (array2[j * 7 + 3 & 0xF] & 0xFF)) - (array2[j & 0xF] & 0xFF)) & 0xFF);
    }
    int n = 0;
    for (int k = 0; k < i.length; ++k) {
      n = (n * 31 + (i[k] & 0xFF)) & 0xFFFF;
    }
    if (n != (((array[i.length] & 0xFF) << 8) | (array[i.length + 1] & 0xFF))) {
      return "";
    }
    try {
      return new String(i, 0, i.length, "UTF-8");
    }
    catch (Exception ex) {
      return "";
    }
  }
  
  /**
   * Returns null when the resource is missing or index is past the last segment; empty or
   * unparsable fields stay 0, e.g. "12,-3,,7" gives {12, -3, 0, 7}.
   */
  private static byte[] loadSegment(final String key, final int index) {
    if (GameMidlet.readResource(key) == null) {
      return null;
    }
    final String[] split = GameMidlet.readResource(key).split(LoadingScreen.segmentSeparator);
    if (index >= split.length) {
      return null;
    }
    final String[] split2 = split[index].split(",");
    final byte[] array = new byte[split2.length];
    for (int i = 0; i < split2.length; ++i) {
      if (!split2[i].equals("")) {
        try {
          array[i] = Byte.parseByte(split2[i]);
        }
        catch (Exception ex) {}
      }
    }
    return array;
  }
}
