/*
 * Forwards painting and key and pointer input to whichever GameCanvasBase is set as the current
 * screen, and drops events while none is set. Every key and pointer handler first calls
 * MemoryMonitor.consumeIdleAlert. Pointer coordinates are divided by the scale factor before
 * delivery, so screens get the same logical space that getLogicalWidth and getLogicalHeight
 * report.
 */
package app.strings;

import javax.microedition.lcdui.Graphics;

import lib.Canvas;

public final class GameCanvas extends Canvas {
    public GameCanvasBase screen;
    /**
     * Integer divisor between physical and logical pixels; the constructor sets it and
     * ScaledGraphics.scale to 1, so both start unscaled.
     */
    private int scale;
    private int defaultScale = 1;

    public static GameCanvas instance;

    public GameCanvas() {
        this.scale = 1;
        ScaledGraphics.scale = 1;
    }

    public final void setScreen(GameCanvasBase screen) {
        this.screen = screen;
    }

    public final int getLogicalWidth() {
        return super.getWidth() / this.scale;
    }

    public final int getLogicalHeight() {
        return super.getHeight() / this.scale;
    }

    @Override
    public void PAINT(Graphics g) {
        if (this.screen != null) {
            this.screen.paint(g);
        }
    }

    @Override
    public void leyReleased(int keyCode) {
        MemoryMonitor.consumeIdleAlert();
        if (this.screen != null) {
            this.screen.onKeyReleased(keyCode);
        }
    }

    @Override
    public void leyPressed(int keyCode) {
        MemoryMonitor.consumeIdleAlert();
        if (this.screen != null) {
            this.screen.onKeyPressed(keyCode);
        }
    }

    public void pointerDragged(int x, int y) {
        MemoryMonitor.consumeIdleAlert();
        // Integer division truncates: with scale 2, a press at physical x 5 reaches the screen as
        // logical x 2.
        int sx = x / this.scale;
        int sy = y / this.scale;

        if (this.screen != null) {
            this.screen.onPointerDragged(sx, sy);
        }
    }

    public void pointerReleased(int x, int y) {
        MemoryMonitor.consumeIdleAlert();
        int sx = x / this.scale;
        int sy = y / this.scale;

        if (this.screen != null) {
            this.screen.onPointerReleased(sx, sy);
        }
    }

    public boolean hasPointerEvents() {
        return true;
    }

    public void pointerPressed(int x, int y) {
        MemoryMonitor.consumeIdleAlert();
        int sx = x / this.scale;
        int sy = y / this.scale;

        if (this.screen != null) {
            this.screen.onPointerPressed(sx, sy);
        }
    }
}
