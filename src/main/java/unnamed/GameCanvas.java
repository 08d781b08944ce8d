/*
 * Receives platform key, pointer and paint events and hands each one to the current CanvasPainter,
 * doing nothing while no screen is set. Every input event first calls
 * SystemMonitor.consumeIdleTimeout. Pointer coordinates are integer-divided by the scale before
 * they are forwarded, and so are the logical width and height, so screens work in unscaled units.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import lib.Canvas;

/**
 * Canvas that forwards key, pointer and paint events to the current screen,
 * dividing pointer coordinates by the scale factor.
 */
public final class GameCanvas extends Canvas {
    public CanvasPainter screen;
    private int scale = 1;
    private int spare = 1;
    public static GameCanvas instance;

    public GameCanvas() {
        // Pushes the scale, fixed at 1 here, into ScaledGraphics so that drawing and pointer
        // division use the same factor.
        ScaledGraphics.scale = scale;
    }

    public final void setScreen(CanvasPainter screen) {
        this.screen = screen;
    }

    @Override
    public void leyPressed(int i) {
        SystemMonitor.consumeIdleTimeout();
        if (this.screen != null) {
            this.screen.onKeyPressed(i);
        }
    }

    @Override
    public void leyReleased(int i) {
        SystemMonitor.consumeIdleTimeout();
        if (this.screen != null) {
            this.screen.onKeyReleased(i);
        }
    }

    public void pointerPressed(int i, int i2) {
        SystemMonitor.consumeIdleTimeout();
        // Integer division truncates: with a scale of 2, a press at (101, 55) reaches the screen
        // as (50, 27).
        int i3 = i / scale;
        int i4 = i2 / scale;
        if (this.screen != null) {
            this.screen.onPointerPressed(i3, i4);
        }
    }

    public void pointerDragged(int i, int i2) {
        SystemMonitor.consumeIdleTimeout();
        int i3 = i / scale;
        int i4 = i2 / scale;
        if (this.screen != null) {
            this.screen.onPointerReleased(i3, i4);
        }
    }

    public void pointerReleased(int i, int i2) {
        SystemMonitor.consumeIdleTimeout();
        int i3 = i / scale;
        int i4 = i2 / scale;
        if (this.screen != null) {
            this.screen.onPointerDragged(i3, i4);
        }
    }

    public boolean hasPointerEvents() {
        return true;
    }

    public final int getLogicalWidth() {
        return super.getWidth() / scale;
    }

    public final int getLogicalHeight() {
        return super.getHeight() / scale;
    }

    @Override
    public void PAINT(Graphics g) {
        if (this.screen != null) {
            this.screen.paintContent(g);
        }
    }
}
