/*
 * Forwards canvas input and painting to the current ScreenHandler, which setScreen replaces; each
 * forward is skipped while no screen is set. Every key and pointer callback first calls
 * SystemMonitor.consumeTimeoutFlag, and pointer coordinates are divided by scale before they reach
 * the screen.
 */
package app.game;

import javax.microedition.lcdui.Graphics;

import lib.Canvas;

public final class GameCanvas2 extends Canvas {
  public static GameCanvas2 instance;
  public ScreenHandler screen;
  private int scale = 1;
  private int ticks = 1;

  public GameCanvas2() {
    // Scale is set only here and stays 1, so the divisions in the pointer handlers and size
    // getters leave values unchanged.
    scale = 1;
    ScaledGraphics.scale = 1;
  }

  public void pointerDragged(int x, int y) {
    SystemMonitor.consumeTimeoutFlag();
    x /= scale;
    y /= scale;
    if (screen != null) {
      screen.onDragged(x, y);
    }
  }

  /**
   * Width in scaled units; with scale 1 a 240-pixel canvas reports 240.
   */
  public final int getScaledWidth() {
    return super.getWidth() / scale;
  }

  public final int getScaledHeight() {
    return super.getHeight() / scale;
  }

  @Override
  public void leyReleased(int keyCode) {
    SystemMonitor.consumeTimeoutFlag();
    if (screen != null) {
      screen.onKeyReleased(keyCode);
    }
  }

  public void pointerPressed(int x, int y) {
    SystemMonitor.consumeTimeoutFlag();
    x /= scale;
    y /= scale;
    if (screen != null) {
      screen.onPressed(x, y);
    }
  }

  public boolean hasPointerEvents() {
    return true;
  }

  @Override
  public void leyPressed(int keyCode) {
    SystemMonitor.consumeTimeoutFlag();
    if (screen != null) {
      screen.onKeyPressed(keyCode);
    }
  }

  public void pointerReleased(int x, int y) {
    SystemMonitor.consumeTimeoutFlag();
    x /= scale;
    y /= scale;
    if (screen != null) {
      screen.onReleased(x, y);
    }
  }

  @Override
  public void PAINT(Graphics g) {
    if (screen != null) {
      screen.paint(g);
    }
  }

  public final void setScreen(ScreenHandler screen) {
    this.screen = screen;
  }
}
