/*
 * Speech bubble drawn above a Player. show splits text on newlines: one line gives a plain bubble,
 * and several lines give paged bubbles. On paged bubbles, action 8000 from pageTimer replaces
 * current with the next page. create registers the bubble in Actor.allActors and makes it the
 * owner's activeTooltip. update follows the owner and counts down timeout and slideOffset. It
 * removes the bubble when timeout reaches 0 or the owner no longer points at it.
 */
package game.core;

public final class Tooltip extends Actor implements Listener {
   private int timeout;
   public static Tooltip current;
   private String[] pages;
   public MenuItem2 pageTimer;
   private Player state;
   private int pageIndex;

   @Override
   public final void onAction(int id, Object source) {
      if (id == 8000) {
         int nextIndex = current.pageIndex + 1;
         // After the last page, the owner's tooltip and current are cleared; the old bubble leaves
         // on its next update because the owner no longer points at it.
         if (nextIndex >= current.pages.length) {
            current.state.activeTooltip = null;
            current = null;
         } else {
            Tooltip next;
            (next = create(current.pages[nextIndex], current.timeout, current.state)).pageIndex = nextIndex;
            next.pages = current.pages;
            next.pageTimer = current.pageTimer;
            current = next;
         }
      }
   }

   public static void show(String text, int duration, Player owner) {
      String[] parts;
      if ((parts = MathUtil.splitString(text, "\n", 0)).length == 1) {
         // Both branches give the bubble a timeout of 1000 updates.
         create(parts[0], 1000, owner);
      } else {
         (current = create(parts[0], 1000, owner)).pageIndex = 0;
         current.pages = parts;
         current.pageTimer = new MenuItem2(StringTable.nextLabel, current, 8000, null);
      }
   }

   @Override
   public final void update() {
      if (this.state != null) {
         this.anchorX = this.state.posX;
         this.anchorY = this.state.posY;
         this.yOffset = this.state.height + 10;
      }

      if (this.timeout > 0) {
         this.timeout--;
      }

      if (this.slideOffset > 1) {
         // slideOffset starts at 7 and stops at 1, so the bubble rises 6 pixels over six updates.
         this.slideOffset--;
      }

      // When there is an owner, the bubble is kept only while it is the owner's activeTooltip and
      // timeout is nonzero. Without an owner, it is kept until timeout reaches 0.
      if ((this.state == null || this.state.activeTooltip == null || this.state.activeTooltip == this)
         && (this.state == null || this.state.activeTooltip != null)
         && this.timeout != 0) {
         return;
      }

      Actor.drawQueue.removeElement(this);
      Actor.allActors.removeElement(this);
   }

   public static Tooltip create(String text, int timeout, Player owner) {
      Tooltip tooltip = new Tooltip();
      // Texts under 10 characters get a 64-pixel bubble; a 128-pixel-wide screen forces 128 pixels
      // either way.
      if (text.length() < 10) {
         tooltip.width = 64;
      }

      if (GameScreen.screenWidth == 128) {
         tooltip.width = 128;
      }

      // Wrapping 10 pixels narrower than the bubble leaves 5 pixels of padding on each side.
      tooltip.lines = BitmapFont.fontL.wrapText(text, tooltip.width - 10);
      tooltip.timeout = timeout;
      tooltip.state = owner;
      tooltip.anchorX = owner.posX;
      tooltip.anchorY = owner.posY;
      owner.activeTooltip = tooltip;
      tooltip.slideOffset = 7;
      Actor.allActors.addElement(tooltip);
      return tooltip;
   }

   @Override
   public final void draw(Graphics2 painter) {
      int x = this.anchorX;
      int y = this.anchorY;
      painter.setColor(16777215);
      // The box spans one 12-pixel row per line plus one extra row, ending above anchor minus
      // yOffset minus 15; two lines give a filled height of (2+1)*12+1 = 37.
      painter.fillRoundRect(
         x - this.width / 2 - 1,
         y - this.yOffset - 15 + this.slideOffset - this.lines.length * 12 - 10,
         this.width + 2,
         (this.lines.length + 1) * 12 + 1,
         12,
         12
      );
      painter.setColor(0);
      painter.drawRoundRect(
         x - this.width / 2 - 1,
         y - this.yOffset - 15 + this.slideOffset - this.lines.length * 12 - 10,
         this.width + 1,
         (this.lines.length + 1) * 12,
         12,
         12
      );
      ImageCache2.drawTile(painter, 941, x - 3, y - this.yOffset - 15 + this.slideOffset + 2, 0, 17);

      for (int i = 0; i < this.lines.length; i++) {
         BitmapFont.fontG2
            .drawString(
               painter, this.lines[i], x, y - this.yOffset - 15 + this.slideOffset + i * 12 - this.lines.length * 12 - 4, 2
            );
      }
   }

   public Tooltip() {
      this.width = 100;
      this.started = false;
   }

   private int anchorX;
   private int anchorY;
   private int yOffset;
   private int width;
   private int slideOffset;
   private String[] lines;
   private boolean started;
}
