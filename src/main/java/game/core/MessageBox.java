/*
 * Shows a message panel as an overlay, with up to three optional menu items along the bottom and
 * the wrapped text centred above them. show fills it with StringTable.defaultMessage and makes it
 * GameScreen.overlay. A positive timer counts down on each update and clears the overlay on the
 * tick it reaches 1.
 */
package game.core;

public final class MessageBox extends Screen
{
  public int timer;
  
  private String[] lines;
  public boolean highlighted;
  private int padding;
  private int textHeight;
  
  public MessageBox() {
    this.padding = 30;
    // Screens 176 px wide or narrower get 10 px side padding instead of 30.
    if (GameScreen.screenWidth <= 176) {
      this.padding = 10;
    }
  }
  
  public final void setup(final String text, final MenuItem2 topLayer, final MenuItem2 mainLayer, final MenuItem2 sideLayer) {
    // Wrapping leaves 20 px inside each panel edge: on a 240 px screen with padding 30, lines are
    // at most 140 px wide.
    this.lines = BitmapFont.fontO.wrapText(text, GameScreen.screenWidth - (this.padding * 2 + 40));
    super.topLayer = topLayer;
    super.mainLayer = mainLayer;
    super.sideLayer = sideLayer;
    // With a main item the buttons sit 80 px apart at centre -115, -35 and +45; without it the two
    // others sit at -80 and +10, all 26 px above the bottom.
    if (super.mainLayer != null) {
      super.mainLayer.x = GameScreen.screenWidth / 2 - 35;
      super.mainLayer.y = GameScreen.screenHeight - 26;
      if (super.topLayer != null) {
        super.topLayer.x = GameScreen.screenWidth / 2 - 115;
        super.topLayer.y = GameScreen.screenHeight - 26;
      }
      if (super.sideLayer != null) {
        super.sideLayer.x = GameScreen.screenWidth / 2 + 45;
        super.sideLayer.y = GameScreen.screenHeight - 26;
      }
    }
    else {
      if (super.topLayer != null) {
        super.topLayer.x = GameScreen.screenWidth / 2 - 80;
        super.topLayer.y = GameScreen.screenHeight - 26;
      }
      if (super.sideLayer != null) {
        super.sideLayer.x = GameScreen.screenWidth / 2 + 10;
        super.sideLayer.y = GameScreen.screenHeight - 26;
      }
    }
    this.highlighted = false;
    // Fewer than five lines keep an 80 px panel; five or more grow it to lines times line height
    // plus 20, e.g. 6 lines of 12 px give 92.
    this.textHeight = 80;
    if (this.lines.length >= 5) {
      this.textHeight = this.lines.length * BitmapFont.fontO.getLineHeight() + 20;
    }
  }

  @Override
  public final void draw(final Graphics2 painter) {
    // The panel's bottom edge sits 38 px above the screen bottom, clear of the buttons.
    final int n = GameScreen.screenHeight - this.textHeight - 38;
    Colors.drawPanel(this.padding, n, GameScreen.screenWidth - (this.padding * 2), this.textHeight, painter);
    int n2 = n + (this.textHeight - this.lines.length * BitmapFont.fontO.getLineHeight()) / 2 - 2;
    // The highlighted state shifts the text down 8 px and draws a spinner 12 px above the first
    // line.
    if (this.highlighted) {
      n2 += 8;
      GameScreen.drawSpinner(GameScreen.halfWidth, n2 - 12, painter, false);
    }
    for (int i = 0; i < this.lines.length; ++i) {
      BitmapFont.fontO.drawString(painter, this.lines[i], GameScreen.halfWidth, n2, 2);
      n2 += BitmapFont.fontO.getLineHeight();
    }
    super.draw(painter);
  }

  @Override
  public final void update() {
    // A start value of 3 clears the overlay on the second update; a start value of 1 only drops to
    // 0 without clearing.
    if (this.timer > 0) {
      --this.timer;
      if (this.timer == 1) {
        GameScreen.clearOverlay();
        this.timer = 0;
      }
    }
    super.update();
  }
  
  public final void show() {
    this.setup(StringTable.defaultMessage, null, null, null);
    GameScreen.overlay = this;
  }
}
