/*
 * Base screen that draws and handles three soft buttons (left, center and right) along the bottom
 * edge, for both touch and key input. activate makes an instance the current GameScreen. render
 * draws the frame and the active button set, giving the tooltip precedence, then the input dialog,
 * then the screen's own buttons. handleInput maps keys and pointer hits to those buttons and fires
 * them, using isButtonPressed for pointer hit-testing; that method writes pressedSide for
 * highlighting and reads the current screen and overlay from GameScreen.
 */
package game.core;

import java.util.Random;

public class MainScreen3 {
   public static int state = 0;
   /**
    * Bottom zone the pointer is over: 0 left, 1 center, 2 right, -1 none; reset after each fired
    * button.
    */
   public static int pressedSide = -1;
   public MenuItem2 leftButton;
   public MenuItem2 centerButton;
   public MenuItem2 rightButton;
   public static int buttonWidth;
   public static int buttonHeight;
   public static int rowHeight;
   private static String scorePrefix;
   private static String levelPrefix;
   private static String coinsPrefix;

   static {
      initStrings();
      new Random();
      // Row height is the font line height plus 8 px of padding; button width scales with the
      // graphics scale, giving 140 at scale 2, and the height of 22 holds until updateLayout runs.
      rowHeight = BitmapFont.fontO.getLineHeight() + 8;
      buttonWidth = 70 * Graphics2.scale;
      buttonHeight = 22;
   }

   public void activate() {
      // Clears pending key state so a key that caused the switch is not handled again by the new
      // screen.
      GameScreen.clearKeyPressed();
      GameScreen.clearKeyDown();
      if (GameScreen.currentScreen != null) {
         // The screen being replaced receives an onShow call before this one becomes current.
         GameScreen.currentScreen.onShow();
      }

      GameScreen.currentScreen = this;
      GameCanvas.instance.setFullScreenMode(true);

   }

   // Decodes an obfuscated string; returns an empty string when the trailing checksum does not match.
   private static String decodeString(byte[] data) {
      // Same scheme as the other decoder: the last two bytes hold a big-endian 16-bit checksum of
      // the decoded payload.
      if (data.length < 2) return "";
      int length = data.length - 2;
      byte[] decoded = new byte[length];
      byte[] key = new byte[0];
      if (key.length == 0) return "";

      for(int i = 0; i < length; ++i) {
         decoded[i] = (byte)(data[i] & 255 ^ i * 13 & 255 ^ key[i * 7 + 3 & 15] & 255);
         decoded[i] = (byte)(decoded[i] - key[i & 15] & 255);
      }

      int hash = 0;

      for(int j = 0; j < length; ++j) {
         hash = hash * 31 + (decoded[j] & 255) & '\uffff';
      }

      int expected = (data[length] & 255) << 8 | data[length + 1] & 255;
      if (hash != expected) {
         return "";
      } else {
         try {
            return new String(decoded, 0, length, "UTF-8");
         } catch (Exception e) {
            return "";
         }
      }
   }

   /**
    * Null buttons never count as pressed. A button with nonzero x and y does its own hit test; any
    * other button is matched against the three fixed bottom zones.
    */
   public static boolean isButtonPressed(MenuItem2 button) {
      if (button == null) {
         return false;
      } else if (button.x != 0 && button.y != 0) {
         return button.isPointerOver();
      } else {
         if (GameScreen.overlay != null) {
            // Zones are buttonWidth wide and start buttonHeight+5 above the bottom, running
            // buttonHeight+10 down, so 5 px past the edge; a 240x320 screen with 70x26 buttons
            // puts the center zone at x 85, y 289, size 70 by 36.
            if (GameScreen.overlay.mainLayer != null && GameScreen.isPointerInRect(GameScreen.screenWidth - buttonWidth >> 1, GameScreen.screenHeight - buttonHeight - 5, buttonWidth, buttonHeight + 10)) {
               // pressedSide is set whenever the pointer is inside a zone, even without a press,
               // but true is returned only when the button belongs to that zone and the pointer is
               // both engaged and started.
               pressedSide = 1;
               if (button == GameScreen.overlay.mainLayer && GameScreen.pointerEngaged && GameScreen.pointerStartedFlag) {
                  return true;
               }
            }

            if (((Screen)GameScreen.overlay).topLayer != null && GameScreen.isPointerInRect(0, GameScreen.screenHeight - buttonHeight - 5, buttonWidth, buttonHeight + 10)) {
               pressedSide = 0;
               if (button == ((Screen)GameScreen.overlay).topLayer && GameScreen.pointerEngaged && GameScreen.pointerStartedFlag) {
                  return true;
               }
            }

            if (((Screen)GameScreen.overlay).sideLayer != null && GameScreen.isPointerInRect(GameScreen.screenWidth - buttonWidth, GameScreen.screenHeight - buttonHeight - 5, buttonWidth, buttonHeight + 10)) {
               pressedSide = 2;
               // The right zone also accepts the input dialog's cancel button.
               if ((button == ((Screen)GameScreen.overlay).sideLayer || button == InputDialog.getInstance().cancelButton) && GameScreen.pointerEngaged && GameScreen.pointerStartedFlag) {
                  return true;
               }
            }
         } else {
            // With no overlay the current screen must be a MainScreen3, since its buttons are read
            // through a cast.
            if (button == ((MainScreen3)GameScreen.currentScreen).leftButton && GameScreen.isPointerInRect(0, GameScreen.screenHeight - buttonHeight - 5, buttonWidth, buttonHeight + 10)) {
               pressedSide = 0;
               if (GameScreen.pointerEngaged && GameScreen.pointerStartedFlag) {
                  return true;
               }
            }

            if (button == ((MainScreen3)GameScreen.currentScreen).rightButton && GameScreen.isPointerInRect(GameScreen.screenWidth - buttonWidth, GameScreen.screenHeight - buttonHeight - 5, buttonWidth, buttonHeight + 10)) {
               pressedSide = 2;
               if (GameScreen.pointerEngaged && GameScreen.pointerStartedFlag) {
                  return true;
               }
            }

            // While a tooltip is shown, any button tested here counts as hitting the center zone.
            if ((button == ((MainScreen3)GameScreen.currentScreen).centerButton || Tooltip.current != null) && GameScreen.isPointerInRect(GameScreen.screenWidth - buttonWidth >> 1, GameScreen.screenHeight - buttonHeight - 5, buttonWidth, buttonHeight + 10)) {
               pressedSide = 1;
               if (GameScreen.pointerEngaged && GameScreen.pointerStartedFlag) {
                  return true;
               }
            }
         }

         return false;
      }
   }

   public void onLeave() {
   }

   public void onKey(int key) {
   }

   /**
    * Touch devices get a taller button row, 26 px instead of 24 px.
    */
   public static void updateLayout() {
      if (GameScreen.hasPointer) {
         buttonHeight = 26;
      } else {
         buttonHeight = 24;
      }

   }

   public void onShow() {
   }

   public void render(Graphics2 painter) {
      // Undoes any translation left by earlier drawing so buttons land in screen coordinates; the
      // clip extends one row below the screen.
      painter.translate(-painter.getOriginX(), -painter.getOriginY());
      painter.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight + 1);
      Colors.drawFrame(painter);
      // When an overlay or message box is up with no tooltip or dialog, no buttons are drawn here.
      if (Tooltip.current != null) {
         Colors.drawButtons(painter, null, Tooltip.current.pageTimer, null);
      } else if (InputDialog.getInstance().visible) {
         Colors.drawButtons(painter, InputDialog.getInstance().submitButton, InputDialog.getInstance().extraButton, InputDialog.getInstance().cancelButton);
      } else if (GameScreen.overlay == null && !GameScreen.messageBox.visible) {
         Colors.drawButtons(painter, this.leftButton, this.centerButton, this.rightButton);
      }

      if (GameScreen.currentScreen instanceof AbilityTable) {
         // Stat lines are drawn 10 px apart from the panel origin; the third shows the local
         // player's current and maximum hp.
         BitmapFont.fontJ.drawStringShadowed(painter, scorePrefix + Settings2.score, Settings2.panelX + 5, Settings2.panelY + 5, 0, BitmapFont.fontK);
         BitmapFont.fontJ.drawStringShadowed(painter, levelPrefix + Settings2.level, Settings2.panelX + 5, Settings2.panelY + 15, 0, BitmapFont.fontK);
         BitmapFont.fontJ.drawStringShadowed(painter, coinsPrefix + Player.getLocal().hp + "/" + Player.getLocal().maxHp, Settings2.panelX + 5, Settings2.panelY + 25, 0, BitmapFont.fontK);
      }

   }

   public void handleInput() {
      // Key 5 or a center hit fires the center button; the key flag, pressedSide and pointer
      // engagement are cleared first so the same press does not fire again on the next frame.
      if (GameScreen.keyPressed[5] || isButtonPressed(((MainScreen3)GameScreen.currentScreen).centerButton)) {
         GameScreen.keyPressed[5] = false;
         pressedSide = -1;
         GameScreen.pointerEngaged = false;
         if (this.centerButton != null) {
            this.centerButton.fireAction();
         }
      }

      if (GameScreen.keyPressed[12] || isButtonPressed(((MainScreen3)GameScreen.currentScreen).leftButton)) {
         GameScreen.keyPressed[12] = false;
         pressedSide = -1;
         GameScreen.pointerEngaged = false;
         // While the input dialog is visible, left goes to its submit button and right to its
         // cancel button instead of this screen's own buttons.
         if (InputDialog.getInstance().visible) {
            if (InputDialog.getInstance().submitButton != null) {
               InputDialog.getInstance().submitButton.fireAction();
            }
         } else if (this.leftButton != null) {
            this.leftButton.fireAction();
         }
      }

      if (GameScreen.keyPressed[13] || isButtonPressed(((MainScreen3)GameScreen.currentScreen).rightButton)) {
         GameScreen.keyPressed[13] = false;
         pressedSide = -1;
         GameScreen.pointerEngaged = false;
         if (InputDialog.getInstance().visible) {
            if (InputDialog.getInstance().cancelButton != null) {
               InputDialog.getInstance().cancelButton.fireAction();
            }
         } else if (this.rightButton != null) {
            this.rightButton.fireAction();
         }
      }

   }

   /**
    * Called from the static block, so the prefixes are set before render first uses them.
    */
   private static void initStrings() {
      scorePrefix = decodeString(new byte[]{});
      levelPrefix = decodeString(new byte[]{});
      coinsPrefix = decodeString(new byte[]{});
   }
}
