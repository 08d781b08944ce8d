/*
 * Runs a base screen with three soft buttons (left, centre fire, right) that it triggers from key
 * flags or from touches in a strip along the bottom edge. show() makes the instance MainCanvas's
 * current screen after resetting the previous one, update() polls each button once per call and
 * fires it, and paint() draws the strip for whichever layer is on top plus a score, level and
 * health overlay for EffectTypes screens. The static fields are shared by all screens: button
 * geometry, and pressedButton, the last touched slot (0 left, 1 centre, 2 right, -1 none).
 * isButtonPressed checks an open overlay dialog before the current screen's own buttons.
 */
package unnamed;

import java.util.Random;

public class GameScreen {
   public MenuButton rightButton;
   /**
    * Set once at class load to the digit font's line height plus 8 pixels.
    */
   public static int topMargin;
   private static String statusFormat;
   /**
    * Width of each strip slot; scales with ScaledGraphics.scale, e.g. 70 at scale 1 and 140 at
    * scale 2.
    */
   public static int buttonWidth;
   public static int frameCounter;
   public MenuButton leftButton;
   private static String levelFormat;
   public MenuButton fireButton;
   public static int buttonHeight;
   /**
    * Written by isButtonPressed whenever the pointer is inside an occupied slot, and set back to
    * -1 by update after a button fires.
    */
   public static int pressedButton;
   private static String scoreFormat;

   public void reset() {
   }

   public void show() {
      // Pending key flags and key state are cleared before the switch, so the new screen starts
      // with no triggered keys.
      MainCanvas.clearKeyFlags();
      MainCanvas.clearKeyState();
      // The outgoing screen gets its reset() call; on the first show there is none.
      if (MainCanvas.currentScreen != null) {
         MainCanvas.currentScreen.reset();
      }

      MainCanvas.currentScreen = this;
      GameCanvas.instance.setFullScreenMode(true);
   }

   // Decodes an obfuscated string; returns an empty string when the checksum does not match.
   private static String decodeString(byte[] data) {
      // The last two bytes hold the checksum, so the payload is everything before them.
      int length = data.length - 2;
      byte[] out = new byte[length];
      byte[] key = new byte[]{};

      int i;
      for(i = 0; i < length; ++i) {
         out[i] = (byte)((data[i] & 255 ^ i * 13 & 255 ^ key[i * 7 + 3 & 15] & 255) - (key[i & 15] & 255) & 255);
      }

      i = 0;

      // Rolling hash kept to 16 bits; for payload bytes {1, 2} it is 0*31+1 = 1, then 1*31+2 = 33,
      // so the stored pair must be 0x00, 0x21.
      for(int j = 0; j < length; ++j) {
         i = i * 31 + (out[j] & 255) & '\uffff';
      }

      int stored = (data[length] & 255) << 8 | data[length + 1] & 255;
      // A checksum mismatch or a failed UTF-8 conversion both yield an empty string instead of
      // throwing.
      if (i != stored) {
         return "";
      } else {
         try {
            return new String(out, 0, length, "UTF-8");
         } catch (Exception e) {
            return "";
         }
      }
   }

   public static boolean isButtonPressed(MenuButton button) {
      // A null button is never pressed.
      if (button == null) {
         return false;
      } else if (button.x != 0 && button.y != 0) {
         return button.isClicked();
      } else {
         if (MainCanvas.overlay != null) {
            // Each slot starts buttonHeight+5 above the bottom and is buttonHeight+10 tall, so it
            // reaches 5 px past the edge; with screenHeight 320 and buttonHeight 26 it spans 289
            // to 325. The centre slot's x is (screenWidth - buttonWidth) >> 1, e.g. 85 for 240 and
            // 70.
            if (MainCanvas.overlay.fireButton != null && MainCanvas.isPointerInside(MainCanvas.screenWidth - buttonWidth >> 1, MainCanvas.screenHeight - buttonHeight - 5, buttonWidth, buttonHeight + 10)) {
               // pressedButton records the slot even when the queried button is a different one;
               // true needs the same button plus a held, active pointer.
               pressedButton = 1;
               if (button == MainCanvas.overlay.fireButton && MainCanvas.pointerHeld && MainCanvas.pointerActive) {
                  return true;
               }
            }

            if (((OverlayDialog)MainCanvas.overlay).leftButton != null && MainCanvas.isPointerInside(0, MainCanvas.screenHeight - buttonHeight - 5, buttonWidth, buttonHeight + 10)) {
               pressedButton = 0;
               if (button == ((OverlayDialog)MainCanvas.overlay).leftButton && MainCanvas.pointerHeld && MainCanvas.pointerActive) {
                  return true;
               }
            }

            if (((OverlayDialog)MainCanvas.overlay).rightButton != null && MainCanvas.isPointerInside(MainCanvas.screenWidth - buttonWidth, MainCanvas.screenHeight - buttonHeight - 5, buttonWidth, buttonHeight + 10)) {
               pressedButton = 2;
               // The right slot also answers for the input dialog's cancel button.
               if ((button == ((OverlayDialog)MainCanvas.overlay).rightButton || button == InputDialog.getInstance().cancelButton) && MainCanvas.pointerHeld && MainCanvas.pointerActive) {
                  return true;
               }
            }
         } else {
            // With no overlay, the current screen, cast to GameScreen, supplies the three buttons.
            if (button == ((GameScreen)MainCanvas.currentScreen).leftButton && MainCanvas.isPointerInside(0, MainCanvas.screenHeight - buttonHeight - 5, buttonWidth, buttonHeight + 10)) {
               pressedButton = 0;
               if (MainCanvas.pointerHeld && MainCanvas.pointerActive) {
                  return true;
               }
            }

            if (button == ((GameScreen)MainCanvas.currentScreen).rightButton && MainCanvas.isPointerInside(MainCanvas.screenWidth - buttonWidth, MainCanvas.screenHeight - buttonHeight - 5, buttonWidth, buttonHeight + 10)) {
               pressedButton = 2;
               if (MainCanvas.pointerHeld && MainCanvas.pointerActive) {
                  return true;
               }
            }

            // While a TextPopup is showing, the centre slot reports any queried button as pressed.
            if ((button == ((GameScreen)MainCanvas.currentScreen).fireButton || TextPopup.current != null) && MainCanvas.isPointerInside(MainCanvas.screenWidth - buttonWidth >> 1, MainCanvas.screenHeight - buttonHeight - 5, buttonWidth, buttonHeight + 10)) {
               pressedButton = 1;
               if (MainCanvas.pointerHeld && MainCanvas.pointerActive) {
                  return true;
               }
            }
         }

         return false;
      }
   }

   public static void updateButtonHeight() {
      // Touch devices get a 26 px strip, others 24; until this runs, the static initializer's 22
      // applies.
      if (MainCanvas.hasPointerEvents) {
         buttonHeight = 26;
      } else {
         buttonHeight = 24;
      }

   }

   public void handleKey(int key) {
   }

   public void paint(ScaledGraphics g) {
      // Undoes any leftover translation so drawing starts at the screen origin, and the clip
      // covers one extra row below the screen.
      g.translate(-g.getOffsetX(), -g.getOffsetY());
      g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight + 1);
      ButtonFrame.draw(g);
      // Only the topmost layer's buttons are drawn: the popup (centre slot only, its timer), then
      // the input dialog, and this screen's own buttons only when no overlay and no notify box is
      // showing.
      if (TextPopup.current != null) {
         ButtonFrame.draw(g, null, TextPopup.current.timer, null);
      } else if (InputDialog.getInstance().visible) {
         ButtonFrame.draw(g, InputDialog.getInstance().sendButton, InputDialog.getInstance().optionButton, InputDialog.getInstance().cancelButton);
      } else if (MainCanvas.overlay == null && !MainCanvas.notifyBox.isShowing) {
         ButtonFrame.draw(g, this.leftButton, this.fireButton, this.rightButton);
      }

      // The three HUD lines sit 10 px apart, starting 5 px inside the MapInfo position.
      if (MainCanvas.currentScreen instanceof EffectTypes) {
         String scoreText = scoreFormat + MapInfo.score;
         String levelText = levelFormat + MapInfo.level;
         String statusText = statusFormat + Avatar.getSelf().currentHealth + "/" + Avatar.getSelf().maxHealth;
         BitmapFont.fontItalic.drawTextShadow(g, scoreText, MapInfo.posX + 5, MapInfo.posY + 5, 0, BitmapFont.fontOutline);
         BitmapFont.fontItalic.drawTextShadow(g, levelText, MapInfo.posX + 5, MapInfo.posY + 15, 0, BitmapFont.fontOutline);
         BitmapFont.fontItalic.drawTextShadow(g, statusText, MapInfo.posX + 5, MapInfo.posY + 25, 0, BitmapFont.fontOutline);
      }

   }

   public void update() {
      // The trigger flag, pressedButton and pointerActive are all cleared, so the same press
      // cannot fire again on the next update, because isButtonPressed requires pointerActive.
      if (MainCanvas.keyTriggered[5] || isButtonPressed(((GameScreen)MainCanvas.currentScreen).fireButton)) {
         MainCanvas.keyTriggered[5] = false;
         pressedButton = -1;
         MainCanvas.pointerActive = false;
         if (this.fireButton != null) {
            this.fireButton.fire();
         }
      }

      if (MainCanvas.keyTriggered[12] || isButtonPressed(((GameScreen)MainCanvas.currentScreen).leftButton)) {
         MainCanvas.keyTriggered[12] = false;
         pressedButton = -1;
         MainCanvas.pointerActive = false;
         // While the input dialog is visible, the left action goes to its send button instead of
         // this screen's left button.
         if (InputDialog.getInstance().visible) {
            if (InputDialog.getInstance().sendButton != null) {
               InputDialog.getInstance().sendButton.fire();
            }
         } else if (this.leftButton != null) {
            this.leftButton.fire();
         }
      }

      if (MainCanvas.keyTriggered[13] || isButtonPressed(((GameScreen)MainCanvas.currentScreen).rightButton)) {
         MainCanvas.keyTriggered[13] = false;
         pressedButton = -1;
         MainCanvas.pointerActive = false;
         // Likewise the right action goes to the dialog's cancel button.
         if (InputDialog.getInstance().visible) {
            if (InputDialog.getInstance().cancelButton != null) {
               InputDialog.getInstance().cancelButton.fire();
            }
         } else if (this.rightButton != null) {
            this.rightButton.fire();
         }
      }

   }

   public void onHide() {
   }

   /**
    * These three strings are the prefixes paint puts before score, level and health.
    */
   private static void initStrings() {
      scoreFormat = decodeString(new byte[]{});
      levelFormat = decodeString(new byte[]{});
      statusFormat = decodeString(new byte[]{});
   }

   static {
      // The strings are decoded before any other static setup.
      initStrings();
      new Random();
      frameCounter = 0;
      topMargin = BitmapFont.fontDigits.getLineHeight() + 8;
      buttonWidth = 70 * ScaledGraphics.scale;
      buttonHeight = 22;
      pressedButton = -1;
   }
}
