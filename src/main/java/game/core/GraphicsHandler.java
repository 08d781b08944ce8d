/*
 * Abstract base declaring the paint, key and pointer callbacks a concrete handler must implement;
 * it holds no state.
 */
package game.core;

import javax.microedition.lcdui.Graphics;

public abstract class GraphicsHandler {

  protected abstract void onPointerPressed(int x, int y);

  protected abstract void onKeyPressed(int keyCode);

  protected abstract void paint(Graphics g);

  protected abstract void onKeyReleased(int keyCode);

  protected abstract void onPointerDragged(int x, int y);

  protected abstract void onPointerReleased(int x, int y);

}
