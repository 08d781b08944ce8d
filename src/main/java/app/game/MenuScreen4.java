/*
 * A base screen with three soft-key buttons (left, center, right), plus the shared layout and
 * hit-test state for the soft-key row at the bottom of the screen. activate makes an instance the
 * GameCanvas's current screen and notifies the previous one through onHide. render draws the
 * panel, chooses which button set fills the soft-key row, and overlays score, level and HP text
 * when a Display2 is current. updateSoftKeys turns key flags 5, 12 and 13, or pointer taps found
 * by isItemTriggered, into a fire() on the matching button. The static softKey* sizes and
 * activeSoftKey are shared by all screens.
 */
package app.game;

import java.util.Random;

public class MenuScreen4 {
  /**
   * Prefix for the Board.score line in render; the three labels are set once by initStrings from
   * the static block.
   */
  private static String scoreLabel;
  
  private static String levelLabel;
  
  private static String hpLabel;
  
  public static int menuState;
  
  /**
   * The left, center and right buttons are drawn in the soft-key row only when no speech bubble,
   * chat input, overlay or dialog panel takes that row, and updateSoftKeys fires them.
   */
  public Button leftItem;
  
  public Button centerItem;
  
  public Button rightItem;
  
  /**
   * Outline-font line height plus 8 pixels, e.g. a 12-pixel line height gives 20.
   */
  public static int fontOffset;
  
  /**
   * Width of each soft-key hit area, scaled with the graphics, e.g. scale 2 gives 140 pixels.
   */
  public static int softKeyWidth;
  
  /**
   * Starts at 22 until updateSoftKeyHeight sets 24 or 26; each hit area is this plus 10 tall and
   * starts this plus 5 above the bottom, so it reaches 5 pixels below the screen.
   */
  public static int softKeyHeight;
  
  /**
   * -1 means none, 0 left, 1 center, 2 right; isItemTriggered sets it whenever the pointer is over
   * an area, even without firing, and updateSoftKeys resets it after a fire.
   */
  public static int activeSoftKey;
  
  static {
    initStrings();
    new Random();
    menuState = 0;
    // Reads BitmapFont.outlineFont during class initialisation, so that font must already be set
    // when this class is first used.
    fontOffset = BitmapFont.outlineFont.getLineHeight() + 8;
    softKeyWidth = 70 * ScaledGraphics.scale;
    softKeyHeight = 22;
    activeSoftKey = -1;
  }
  
  public void onEnter() {}
  
  public void onHide() {}
  
  /**
   * Clearing key state first keeps a key held during the switch from acting on the new screen;
   * onEnter is not called here.
   */
  public void activate() {
    GameCanvas.clearKeyState();
    GameCanvas.clearKeyPressed();
    if (GameCanvas.currentScreen != null)
      GameCanvas.currentScreen.onHide(); 
    GameCanvas.currentScreen = this;
    GameCanvas2.instance.setFullScreenMode(true);
  }
  
  public void render(ScaledGraphics g) {
    // Undoes any translation still on g, so all following coordinates are absolute screen
    // positions.
    g.translate(-g.getOriginX(), -g.getOriginY());
    g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight + 1);
    PanelRenderer.renderPanel(g);
    // Priority for the soft-key row: a speech bubble shows only its page timer in the center, then
    // chat input buttons, then this screen's own items.
    if (SpeechBubble.current != null) {
      PanelRenderer.renderPanel(g, null, SpeechBubble.current.pageTimer, null);
    } else if (ChatInput.getInstance().visible) {
      PanelRenderer.renderPanel(g, ChatInput.getInstance().sendButton, ChatInput.getInstance().extraButton, ChatInput.getInstance().closeButton);
    } else if (GameCanvas.overlay == null && !GameCanvas.dialogPanel.active) {
      PanelRenderer.renderPanel(g, this.leftItem, this.centerItem, this.rightItem);
    } 
    if (GameCanvas.currentScreen instanceof Display2) {
      // The three info lines sit 10 pixels apart from Board.infoY + 5; HP is shown as hp/maxHp,
      // e.g. 35/50.
      BitmapFont.jumboFont.drawTextShadowed(g, new StringBuilder(scoreLabel).append(Board.score).toString(), Board.infoX + 5, Board.infoY + 5, 0, BitmapFont.keyFont);
      BitmapFont.jumboFont.drawTextShadowed(g, new StringBuilder(levelLabel).append(Board.level).toString(), Board.infoX + 5, Board.infoY + 15, 0, BitmapFont.keyFont);
      BitmapFont.jumboFont.drawTextShadowed(g, new StringBuilder(hpLabel).append(Player.getLocalPlayer().hp).append("/").append(Player.getLocalPlayer().maxHp).toString(), Board.infoX + 5, Board.infoY + 25, 0, BitmapFont.keyFont);
    } 
  }
  
  /**
   * Returns true only when the pointer lies over the area for this button and both pointerMoved
   * and pointerActive are set. A button counts as positioned only if both x and y are nonzero;
   * otherwise it is matched against the three bottom areas.
   */
  public static boolean isItemTriggered(Button button) {
    if (button == null)
      return false; 
    // Positioned buttons handle their own hit test; soft keys are matched by screen area
    if (button.x != 0 && button.y != 0)
      return button.updateHover(); 
    if (GameCanvas.overlay != null) {
      // The center x is (screenWidth - softKeyWidth) >> 1, because the shift binds looser than the
      // minus, e.g. 240 and 70 give 85.
      if (GameCanvas.overlay.fireButton != null && GameCanvas.isPointerOver(GameCanvas.screenWidth - softKeyWidth >> 1, GameCanvas.screenHeight - softKeyHeight - 5, softKeyWidth, softKeyHeight + 10)) {
        activeSoftKey = 1;
        if (button == GameCanvas.overlay.fireButton && GameCanvas.pointerMoved && GameCanvas.pointerActive)
          return true; 
      } 
      // With an overlay present, it is cast to ControlPanel for the jump and move buttons.
      if (((ControlPanel)GameCanvas.overlay).jumpButton != null && GameCanvas.isPointerOver(0, GameCanvas.screenHeight - softKeyHeight - 5, softKeyWidth, softKeyHeight + 10)) {
        activeSoftKey = 0;
        if (button == ((ControlPanel)GameCanvas.overlay).jumpButton && GameCanvas.pointerMoved && GameCanvas.pointerActive)
          return true; 
      } 
      if (((ControlPanel)GameCanvas.overlay).moveButton != null && GameCanvas.isPointerOver(GameCanvas.screenWidth - softKeyWidth, GameCanvas.screenHeight - softKeyHeight - 5, softKeyWidth, softKeyHeight + 10)) {
        activeSoftKey = 2;
        // The right area also fires the chat close button while an overlay is shown.
        if ((button == ((ControlPanel)GameCanvas.overlay).moveButton || ChatInput.getInstance().closeButton == button) && GameCanvas.pointerMoved && GameCanvas.pointerActive)
          return true; 
      } 
    } else {
      // Without an overlay, the current screen is cast to MenuScreen4 and the button must be one
      // of its own items.
      if (button == ((MenuScreen4)GameCanvas.currentScreen).leftItem && GameCanvas.isPointerOver(0, GameCanvas.screenHeight - softKeyHeight - 5, softKeyWidth, softKeyHeight + 10)) {
        activeSoftKey = 0;
        if (GameCanvas.pointerMoved && GameCanvas.pointerActive)
          return true; 
      } 
      if (button == ((MenuScreen4)GameCanvas.currentScreen).rightItem && GameCanvas.isPointerOver(GameCanvas.screenWidth - softKeyWidth, GameCanvas.screenHeight - softKeyHeight - 5, softKeyWidth, softKeyHeight + 10)) {
        activeSoftKey = 2;
        if (GameCanvas.pointerMoved && GameCanvas.pointerActive)
          return true; 
      } 
      // While a speech bubble is shown, a tap in the center area triggers for any button passed
      // in.
      if ((button == ((MenuScreen4)GameCanvas.currentScreen).centerItem || SpeechBubble.current != null) && GameCanvas.isPointerOver(GameCanvas.screenWidth - softKeyWidth >> 1, GameCanvas.screenHeight - softKeyHeight - 5, softKeyWidth, softKeyHeight + 10)) {
        activeSoftKey = 1;
        if (GameCanvas.pointerMoved && GameCanvas.pointerActive)
          return true; 
      } 
    }  
    return false;
  }
  
  /**
   * A pointer device gets a taller row, 26 instead of 24, both replacing the initial 22.
   */
  public static void updateSoftKeyHeight() {
    if (GameCanvas.hasPointer) {
      softKeyHeight = 26;
    } else {
      softKeyHeight = 24;
    } 
  }
  
  /**
   * Checks center, then left, then right. Each hit clears pointerActive, so a single tap cannot
   * also trigger a later area in the same call. The current screen's items are hit-tested, but
   * this instance's items are fired.
   */
  public void updateSoftKeys() {
    if (GameCanvas.keyPressed[5] || isItemTriggered(((MenuScreen4)GameCanvas.currentScreen).centerItem)) {
      GameCanvas.keyPressed[5] = false;
      activeSoftKey = -1;
      GameCanvas.pointerActive = false;
      if (this.centerItem != null)
        this.centerItem.fire(); 
    } 
    if (GameCanvas.keyPressed[12] || isItemTriggered(((MenuScreen4)GameCanvas.currentScreen).leftItem)) {
      GameCanvas.keyPressed[12] = false;
      activeSoftKey = -1;
      GameCanvas.pointerActive = false;
      // While chat input is visible, left sends and right closes instead of firing this screen's
      // items; the center key is not redirected.
      if (ChatInput.getInstance().visible) {
        if (ChatInput.getInstance().sendButton != null)
          ChatInput.getInstance().sendButton.fire(); 
      } else if (this.leftItem != null) {
        this.leftItem.fire();
      } 
    } 
    if (GameCanvas.keyPressed[13] || isItemTriggered(((MenuScreen4)GameCanvas.currentScreen).rightItem)) {
      GameCanvas.keyPressed[13] = false;
      activeSoftKey = -1;
      GameCanvas.pointerActive = false;
      if (ChatInput.getInstance().visible) {
        if (ChatInput.getInstance().closeButton != null)
          ChatInput.getInstance().closeButton.fire(); 
      } else if (this.rightItem != null) {
        this.rightItem.fire();
      } 
    } 
  }
  
  public void onKeyPressed(int keyCode) {}
  
  /**
   * Runs first in the static block, so the labels exist before any render.
   */
  private static void initStrings() {
    scoreLabel = decryptString(new byte[] {});
    levelLabel = decryptString(new byte[] {});
    hpLabel = decryptString(new byte[] {});
  }
  
  // Decodes an obfuscated string; returns "" when the trailing checksum does not match
  private static String decryptString(byte[] data) {
    // The last two bytes of data hold a big-endian 16-bit checksum, and the bytes before them are
    // the payload.
    int i = data.length - 2;
    byte[] ubytes = new byte[i];
    byte[] keyBytes = {};
    for (int j = 0; j < i; j++)
      ubytes[j] = (byte)((data[j] & 0xFF ^ j * 13 & 0xFF ^ keyBytes[j * 7 + 3 & 0xF] & 0xFF) - (keyBytes[j & 0xF] & 0xFF) & 0xFF); 
    int k = 0;
    for (int m = 0; m < i; m++)
      k = k * 31 + (ubytes[m] & 0xFF) & 0xFFFF; 
    int n = (data[i] & 0xFF) << 8 | data[i + 1] & 0xFF;
    if (k != n)
      return ""; 
    try {
      return new String(ubytes, 0, i, "UTF-8");
    } catch (Exception exception) {
      return "";
    } 
  }
}
