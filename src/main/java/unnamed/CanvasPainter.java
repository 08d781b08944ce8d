/*
 * Declares the callbacks a concrete canvas supplies: pointer press, drag and release, key press
 * and release, and painting.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class CanvasPainter {

    protected abstract void onPointerPressed(int x, int y);

    protected abstract void onKeyReleased(int code);

    protected abstract void paintContent(Graphics graphics);

    protected abstract void onKeyPressed(int code);

    protected abstract void onPointerDragged(int x, int y);

    protected abstract void onPointerReleased(int x, int y);
}
