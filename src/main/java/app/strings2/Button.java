/*
 * Models a rectangular on-screen button that draws itself and turns a touch inside its bounds into
 * an action. Each frame a screen calls update, which runs checkTouch against the shared pointer
 * state in Actions and, on a tap, calls fireAction. fireAction passes the action code and data to
 * the button's own listener or, when none is set, to the current EffectTypes dispatcher. paint
 * draws either the custom image or a normal or hover background plus the label.
 */
package app.strings2;

import javax.microedition.lcdui.Image;

public final class Button {
   public int action;
   public String text;
   public int x = 0;
   public int y = 0;
   public Object data;
   public int width;
   public int height;
   public ActionListener listener;
   public boolean hovered;
   public String[] options;
   public Image image;
   private Image normalImage;
   private Image hoverImage;

   public Button(String text, ActionListener listener, int action, Object data) {
      this.width = GameScreen.buttonWidth;
      this.height = GameScreen.buttonHeight;
      this.hovered = false;
      this.text = text;
      this.action = action;
      this.listener = listener;
      this.data = data;
   }

   public Button(String text, int action, Object data) {
      this.width = GameScreen.buttonWidth;
      this.height = GameScreen.buttonHeight;
      this.hovered = false;
      this.text = text;
      this.action = action;
      this.data = data;
   }

   public Button(String text, int action) {
      this.width = GameScreen.buttonWidth;
      this.height = GameScreen.buttonHeight;
      this.hovered = false;
      this.text = text;
      this.action = action;
   }

   public Button(String text, ActionListener listener, int action, Object data, int x, int y) {
      this.width = GameScreen.buttonWidth;
      this.height = GameScreen.buttonHeight;
      this.hovered = false;
      this.text = text;
      this.action = action;
      this.listener = listener;
      this.data = data;
      this.x = x;
      this.y = y;
      this.width = GameScreen.buttonWidth;
      this.height = GameScreen.buttonHeight;
      this.normalImage = null;
      this.hoverImage = null;
   }

   public Button(String text, int action, int x, int y) {
      this.width = GameScreen.buttonWidth;
      this.height = GameScreen.buttonHeight;
      this.hovered = false;
      this.text = text;
      this.action = action;
      this.x = x;
      this.y = y;
   }

   public final void update() {
      // A button whose x or y is 0, as the constructors without coordinates leave it, is never
      // tested for touch. After firing, clearing Actions.pointerDown stops this press from marking
      // any button hovered afterwards.
      if (this.x > 0 && this.y > 0 && this.checkTouch()) {
         this.fireAction();
         Actions.pointerDown = false;
         this.hovered = false;
      }

   }

   public final void paint(ScaledGraphics g) {
      if (this.image != null) {
         // With anchor 3, taken as centre in MIDP terms, adding half the scaled size puts the
         // image's top-left corner at x, y.
         g.drawImage(this.image, this.x + ScaledGraphics.getScaledWidth(this.image) / 2, this.y + ScaledGraphics.getScaledHeight(this.image) / 2, 3);
      } else {
         // The background is skipped for an empty label, while the label draw below still runs.
         if (this.text != "") {
            if (!this.hovered) {
               g.drawImage(EffectTypes.buttonNormal, this.x, this.y, 0);
            } else {
               g.drawImage(EffectTypes.buttonHover, this.x, this.y, 0);
            }
         }

         // The label starts 36 pixels right of and 6 pixels below the button's corner.
         BitmapFont.Mono.drawText(g, this.text, this.x + 36, this.y + 6, 2);
      }
   }

   public final boolean checkTouch() {
      this.hovered = false;
      // The hit box is widened by 3 pixels on each side, so a 60x20 button accepts touches over
      // 66x26.
      if (Actions.isPointerInside(this.x - 3, this.y - 3, this.width + 6, this.height + 6)) {
         if (Actions.pointerDown) {
            this.hovered = true;
         }

         // hovered only reflects a held pointer; only a pending tap while touch is active counts
         // as a press.
         if (Actions.pointerPending && Actions.touchActive) {
            return true;
         }
      }

      return false;
   }

   public final void fireAction() {
      // Action codes of zero or below do nothing.
      if (this.action > 0) {
         if (this.listener != null) {
            this.listener.onAction(this.action, this.data);
         } else {
            EffectTypes.current().dispatch(this.action, this.data);
         }
      }

   }
}
