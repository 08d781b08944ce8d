/*
 * Shows a bottom-anchored text panel with up to three buttons as the GameCanvas overlay. setup
 * wraps the message to the panel width, places the buttons and sizes the panel. paint draws the
 * panel, the centred lines and an optional title frame, then the inherited controls. A positive
 * timer counts down in processPresses and clears overlays when it reaches 1.
 */
package app.game;

public final class MessageDialog extends ControlPanel {
  private String[] lines;
  /**
   * Horizontal margin of the panel; the constructor cuts it to 10 on screens 176 pixels wide or
   * narrower.
   */
  private int padding = 30;
  public int timer;
  private int textHeight;
  public boolean showIcon;

  public final void processPresses() {
    if (timer > 0) {
      timer--;
      // Clearing happens when the count reaches 1; starting from 5, that is the fourth call.
      if (timer == 1) {
        GameCanvas.clearOverlays();
        timer = 0;
      }
    }
    super.processPresses();
  }

  public MessageDialog() {
    if (GameCanvas.screenWidth <= 176) {
      padding = 10;
    }
  }

  public final void paint(ScaledGraphics dc) {
    // Places the panel 38 pixels above the bottom edge, leaving room for the button row that setup
    // puts 26 above the bottom.
    int y = GameCanvas.screenHeight - textHeight - 38;
    PanelRenderer.drawPanel(padding, y,
        GameCanvas.screenWidth - (padding << 1), textHeight, dc);
    // Centres the text block vertically: with textHeight 80, three lines of height 12 start (80 -
    // 36) / 2 - 2 = 20 below the panel top.
    int textY = y + (textHeight - lines.length * BitmapFont.outlineFont.getLineHeight())
        / 2 - 2;
    if (showIcon) {
      textY += 8;
      GameCanvas.drawTitleFrame(GameCanvas.screenCenterX, textY - 12,
          dc, false);
    }
    for (int i = 0; i < lines.length; i++) {
      BitmapFont.outlineFont.drawText(dc, lines[i],
          GameCanvas.screenCenterX, textY,
          2);
      textY += BitmapFont.outlineFont.getLineHeight();
    }
    super.paint(dc);
  }

  public final void setup(String message, Button jump,
      Button fire, Button move) {
    // Wraps to the screen width minus both margins and 40 more; at width 240 with padding 30,
    // lines may be 140 wide.
    lines = BitmapFont.outlineFont.splitLines(message,
        GameCanvas.screenWidth - ((padding << 1) + 40));
    jumpButton = jump;
    fireButton = fire;
    moveButton = move;
    // With a fire button the three buttons sit at centre -115, -35 and +45; without one, jump and
    // move sit at -80 and +10.
    if (fireButton != null) {
      fireButton.x = GameCanvas.screenWidth / 2 - 35;
      fireButton.y = GameCanvas.screenHeight - 26;
      if (jumpButton != null) {
        jumpButton.x = GameCanvas.screenWidth / 2 - 115;
        jumpButton.y = GameCanvas.screenHeight - 26;
      }
      if (moveButton != null) {
        moveButton.x = GameCanvas.screenWidth / 2 + 45;
        moveButton.y = GameCanvas.screenHeight - 26;
      }
    } else {
      if (jumpButton != null) {
        jumpButton.x = GameCanvas.screenWidth / 2 - 80;
        jumpButton.y = GameCanvas.screenHeight - 26;
      }
      if (moveButton != null) {
        moveButton.x = GameCanvas.screenWidth / 2 + 10;
        moveButton.y = GameCanvas.screenHeight - 26;
      }
    }
    showIcon = false;
    // Panels are at least 80 pixels tall; five or more lines grow them to line height times line
    // count plus 20.
    textHeight = 80;
    if (lines.length >= 5) {
      textHeight = lines.length * BitmapFont.outlineFont.getLineHeight() + 20;
    }
  }

  /**
   * Resets the text to EncodedStrings.okLabel with no buttons and makes this dialog the current
   * overlay.
   */
  public final void show() {
    setup(EncodedStrings.okLabel, null, null, null);
    GameCanvas.overlay = this;
  }
}
