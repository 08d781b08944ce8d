/*
 * Singleton text-entry overlay. getInstance lazily builds one dialog whose InputField is 32 pixels
 * narrower than the scaled screen and holds at most 40 characters. showPrompt and openWithCallback
 * set the prompt, and they make the dialog visible only while GameScreen.overlay is null.
 * openWithCallback also types a first key and stores the AbilityTable that receives results.
 * onAction handles the two button ids: 8000 hands the text to that callback, and 8001 deletes a
 * character, closing the dialog once the field is empty; draw paints the field only while visible.
 */
package game.core;

public final class InputDialog implements Listener {
   public boolean visible = false;
   private long lastSubmitTime = 0L;
   /**
    * Action id 8000 routes presses back to onAction as a submit; the button sits at the left end
    * of the bottom button row.
    */
   public MenuItem2 submitButton = new MenuItem2(StringTable.submitLabel, this, 8000, null, 1, GameScreen.screenHeight - MainScreen3.buttonHeight + 1);
   /**
    * Action id 8001 is handled as backspace-then-close in onAction; the button is placed 53 pixels
    * in from the right edge.
    */
   public MenuItem2 cancelButton = new MenuItem2(StringTable.cancelLabel, this, 8001, null, GameScreen.screenWidth - 53, GameScreen.screenHeight - MainScreen3.buttonHeight + 1);
   public MenuItem2 extraButton;
   public InputField inputField;
   public String prompt;
   /**
    * Receives submit and cancel; only openWithCallback assigns it, so a dialog opened by
    * showPrompt alone ignores submit presses until a callback has been set.
    */
   AbilityTable callback;
   private static InputDialog instance;
   private static String hint;

   protected InputDialog() {
      this.extraButton = null;
      this.inputField = new InputField();
      // hint is filled by the static initializer, which runs when the class loads, before
      // getInstance can call this constructor.
      this.inputField.title = hint;
      this.inputField.left = 16;
      this.inputField.width = GameCanvas.instance.getScaledWidth() - 32;
      this.inputField.height = MainScreen3.rowHeight + 2;
      this.inputField.focused = true;
      this.inputField.setMaxLength(40);
   }

   public final void showPrompt(String text) {
      this.cancelButton.label = StringTable.promptText;
      this.prompt = text;
      if (GameScreen.overlay == null) {
         this.visible = true;
         if (GameScreen.hasPointer) {
            // On pointer devices the field's own text box is opened for typing.
            this.inputField.showTextBox();
         }
      }

      // The hint is updated even when another overlay keeps the dialog hidden.
      this.inputField.hint = text;
   }

   public static InputDialog getInstance() {
      return instance == null ? (instance = new InputDialog()) : instance;
   }

   // Decodes an encoded string; returns "" when the trailing checksum does not match.
   private static String decodeBytes(byte[] data) {
      if (data.length < 2) return "";
      int length = data.length - 2;
      byte[] decoded = new byte[length];
      byte[] key = new byte[]{};
      if (key.length == 0) return "";

      int i;
      for (i = 0; i < length; i++) {
         decoded[i] = (byte)(((data[i] & 255) ^ i * 13 & 255 ^ key[i * 7 + 3 & 15] & 255)
            - (key[i & 15] & 255) & 255);
      }

      int checksum = 0;

      for (i = 0; i < length; i++) {
         // Rolling 16-bit hash: each step multiplies by 31, adds the byte and keeps the low 16
         // bits, so bytes 1 then 2 give 1*31+2 = 33.
         checksum = checksum * 31 + (decoded[i] & 255) & '\uffff';
      }

      // The last two input bytes hold the expected checksum, high byte first.
      if (checksum != (((data[length] & 255) << 8) | (data[length + 1] & 255))) {
         return "";
      } else {
         try {
            return new String(decoded, 0, length, "UTF-8");
         } catch (Exception e) {
            return "";
         }
      }
   }

   @Override
   public final void onAction(int id, Object source) {
      switch (id) {
         case 8000:
            if (this.callback != null) {
               long now;
               // Ignore submissions less than a second apart.
               if ((now = System.currentTimeMillis()) - this.lastSubmitTime < 1000L) {
                  return;
               }

               this.lastSubmitTime = now;
               this.callback.submit(this.inputField.getText(), this.prompt);
               this.inputField.setText("");
               this.cancelButton.label = StringTable.promptText;
            }
            break;
         case 8001:
            // One character is removed per press, and the close only happens once that leaves the
            // field empty. A 3-character entry therefore closes on the third press, and an empty
            // field closes on the first.
            this.inputField.backspace();
            if (this.inputField.getText().equals("")) {
               this.visible = false;
               if (this.callback != null) {
                  this.callback.cancel();
               }
            }
      }
   }

   public final void draw(Graphics2 painter) {
      if (this.visible) {
         this.inputField.paint(painter);
      }
   }

   public final void openWithCallback(int key, AbilityTable target, String text) {
      this.cancelButton.label = StringTable.promptText;
      this.prompt = text;
      // The triggering key is typed in first, and the dialog opens only if that produced text; a
      // key that adds nothing leaves the dialog hidden and the old callback in place.
      this.inputField.handleKey(key);
      if (!this.inputField.getText().equals("") && GameScreen.overlay == null) {
         this.callback = target;
         this.visible = true;
      }

      this.inputField.hint = text;
   }

   static {
      initHint();
   }

   private static void initHint() {
      byte[] data = new byte[]{};
      hint = decodeBytes(data);
   }
}
