/*
 * Abstract input and drawing callbacks: pointer press, drag and release with coordinates, key
 * press and release codes, and paint on LCDUI Graphics.
 */
package app.game;

import javax.microedition.lcdui.Graphics;

public abstract class ScreenHandler {
  protected abstract void onPressed(int x, int y);

  protected abstract void onKeyPressed(int keyCode);

  protected abstract void paint(Graphics g);

  protected abstract void onKeyReleased(int keyCode);

  protected abstract void onDragged(int x, int y);

  protected abstract void onReleased(int x, int y);

}
