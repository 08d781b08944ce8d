/*
 * Shows a centered panel with a title, one selectable option row and left and right command
 * buttons; choosing the row wipes stored records, saves the choice and ends the program. activate
 * sizes and places the panel and resets the selection. handleInput changes the selection from keys
 * or a pointer release, and paintControls draws from the same panelX and panelY fields.
 * handleMessage acts on command 1000. Labels and the storage key are decoded once in the static
 * initializer, before any instance exists.
 */
package app.strings;

public final class ExitChoiceScreen extends GameScreen2 implements CommandListener2 {
  private static String optionOneLabel;
  private static String optionTwoLabel;
  private static String leftButtonLabel;
  private static String rightButtonLabel;
  private static String titleText;
  private static String optionThreeLabel;
  private static String fallbackLabel;
  private static String rmsKey;
  private int panelX;
  private int panelY;
  private int panelWidth;
  private int panelHeight;
  /**
   * -1 means nothing is selected; activate starts at -1 on pointer devices and at 0 otherwise, so
   * key users always see a highlighted row.
   */
  private int selectedIndex = -1;

  static {
    initStrings();
  }

  @Override
  public final void onPause() {
    // The background scroll advances one unit per call and wraps back to 100 once it passes three
    // screen widths plus 100, e.g. at 821 on a 240-wide screen.
    if (++GameWorld.backgroundScroll > (MainCanvas.screenWidth * 3) + 100) {
      GameWorld.backgroundScroll = 100;
    }
    super.onPause();
  }

  @Override
  public final void activate() {
    GameWorld.viewHeight = MainCanvas.screenHeight;
    if (MainCanvas.currentLevel == 2) {
      MainCanvas.setLevel(0);
    } else {
      MainCanvas.setLevel(GameState.levelId);
    }
    super.activate();
    if (GameWorld.currentPopup != null) {
      GameWorld.currentPopup = null;
    }
    // Picks a level id from the clock, 0 to 8, and maps 5 and 6 to 4, so the result is one of 0-4,
    // 7 or 8.
    if ((GameState.levelId = (byte) (System.currentTimeMillis() % 9)) == 5 || GameState.levelId == 6) {
      GameState.levelId = 4;
    }
    GameWorld.resetView(true);
    GameWorld.backgroundScroll = 100;
    this.panelWidth = 170;
    this.panelHeight = 200;
    // Small or short screens get the smaller panel; the panel is then centered, e.g. a 240x320
    // screen with the large panel gives panelX 35 and panelY 60.
    if (MainCanvas.screenWidth == 128 || MainCanvas.screenHeight <= 208) {
      this.panelWidth = 126;
      this.panelHeight = 160;
    }
    this.panelX = MainCanvas.screenWidth / 2 - this.panelWidth / 2;
    this.panelY = MainCanvas.screenHeight / 2 - this.panelHeight / 2;
    if (MainCanvas.screenHeight <= 250) {
      this.panelY -= 10;
    }
    leftItem = new Button(leftButtonLabel, MainCanvas.instance, 8884, null);
    rightItem = new Button(rightButtonLabel, MainCanvas.instance, 8885, null);
    this.selectedIndex = -1;
    if (!MainCanvas.hasPointerEvents) {
      this.selectedIndex = 0;
    }
  }

  @Override
  public final void handleInput() {
    int[] choices = new int[]{0};
    // Any of the four direction keys selects the single row, index 0.
    if (MainCanvas.keyHit[2] || MainCanvas.keyHit[4] || MainCanvas.keyHit[6] || MainCanvas.keyHit[8]) {
      int oldIndex = this.selectedIndex;
      this.selectedIndex = 0;
    }

    int relY;
    // A pointer release after a drag counts only inside a 35-pixel band starting 45 below the
    // panel top, which covers the row drawn at panelY + 50; relY / 35 is then 0, and the choice is
    // confirmed at once through command 1000.
    if (MainCanvas.pointerReleased && MainCanvas.pointerDragged && (relY = MainCanvas.pointerY - (this.panelY + 45)) >= 0 && relY < 35) {
      this.selectedIndex = relY / 35;
      this.handleMessage(1000, null);
    }

    super.handleInput();
  }

  @Override
  public final void paintControls(ScaledGraphics canvas) {
    canvas.setColor(0);
    canvas.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
    MainCanvas.drawBackground(canvas);
    FontManager.drawPanel(this.panelX, this.panelY, this.panelWidth, this.panelHeight, canvas);
    String title = titleText;
    canvas.setColor(FontManager.panelColor);
    // The title pill is centered on the screen, 22 pixels wider than the text and starting 12
    // pixels left of it; the fill and the outline use the same rectangle.
    canvas.fillRoundRect(MainCanvas.halfWidth - BitmapFont.tinyFont.measureWidth(title) / 2 - 12, this.panelY + 7, BitmapFont.tinyFont.measureWidth(title) + 22, 24, 6, 6);
    canvas.setColor(FontManager.highlightColor);
    canvas.drawRoundRect(MainCanvas.halfWidth - BitmapFont.tinyFont.measureWidth(title) / 2 - 12, this.panelY + 7, BitmapFont.tinyFont.measureWidth(title) + 22, 24, 6, 6);
    BitmapFont.tinyFont.drawText(canvas, title, MainCanvas.halfWidth, this.panelY + 12, 2);
    String[] labels = new String[]{optionOneLabel, optionTwoLabel, optionThreeLabel};
    int[] choices = new int[]{0};
    int y = this.panelY + 50;

    for (int i = 0; i < choices.length; ++i) {
      // An index outside the labels array shows the fallback label instead.
      String displayText = choices[0] >= 0 && choices[0] < labels.length ? labels[choices[0]] : fallbackLabel;
      canvas.setColor(FontManager.panelColor);
      canvas.setClip(this.panelX + 10, y, this.panelWidth - 20, 28);
      canvas.setColor(0x574949);
      canvas.fillRect(this.panelX + 10, y, this.panelWidth - 20, 28);
      // The selected row is repainted in a lighter grey over the dark base before its text is
      // drawn.
      if (this.selectedIndex == 0) {
        canvas.setColor(FontManager.highlightColor);
        canvas.setClip(this.panelX + 10, y, this.panelWidth - 20, 28);
        canvas.setColor(0xa8a8a8);
        canvas.fillRect(this.panelX + 10, y, this.panelWidth - 20, 28);
      }

      BitmapFont.dialogFont.drawText(canvas, displayText, this.panelX + this.panelWidth / 2, y + 8, 2);
    }

    super.paintControls(canvas);
    FontManager.drawCommands(canvas, leftItem, centerItem, rightItem);
  }

  @Override
  public final void handleMessage(int command, Object payload) {
    switch (command) {
      case 1000:
        int[] choices = new int[]{0};
        // Only a selected index inside the choices array acts, so -1 on a pointer device with no
        // pick does nothing.
        if (this.selectedIndex >= 0 && this.selectedIndex < choices.length) {
          int selected = choices[this.selectedIndex];
          MainCanvas.overlay = null;
          // Records are deleted before the save, so the chosen value is written after the wipe and
          // is not removed by it; the process then exits with status -1.
          RMS.deleteAllResInNso();
          RMS.saveInt(rmsKey, selected);
          System.exit(-1);
        }
        break;
      default:
    }
  }

  private static void initStrings() {
    leftButtonLabel = decodeString33(new byte[]{});
    rightButtonLabel = decodeString33(new byte[]{});
    titleText = decodeString33(new byte[]{});
    optionOneLabel = decodeString33(new byte[]{});
    optionTwoLabel = decodeString33(new byte[]{});
    optionThreeLabel = decodeString33(new byte[]{});
    fallbackLabel = decodeString33(new byte[]{});
    rmsKey = decodeString33(new byte[]{});
  }

  /**
   * Reverses a per-byte transform: each byte is XORed with (i*13) and with the key byte at
   * (i*7+3)&15, then reduced by the key byte at i&15, modulo 256. The last two bytes hold a
   * big-endian 16-bit checksum, computed as hash*31 plus each byte and kept to 16 bits; bytes 1, 2
   * give 33. A mismatch or a decoding failure returns an empty string.
   */
  private static String decodeString33(byte[] encoded) {
    int length = encoded.length - 2;
    byte[] decoded = new byte[length];

    byte[] key = new byte[]{};

    for(int i = 0; i < length; ++i) {
      decoded[i] = (byte)((encoded[i] & 0xFF ^ (i * 13) & 0xFF ^ key[(i * 7 + 3) & 0xF] & 0xFF) - (key[i & 0xF] & 0xFF) & 0xFF);
    }

    int checksum = 0;
    for(int i = 0; i < length; ++i) {
      checksum = (checksum * 31 + (decoded[i] & 0xFF)) & 0xFFFF;
    }

    int expected = ((encoded[length] & 0xFF) << 8) | (encoded[length + 1] & 0xFF);
    if(checksum != expected) {
      return "";
    }

    try {
      return new String(decoded, 0, length, "UTF-8");
    } catch(Exception e) {
      return "";
    }
  }
}
