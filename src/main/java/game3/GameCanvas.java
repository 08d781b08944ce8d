/*
 * Receives device key and pointer events and passes each one to the ScreenView that setScreen last
 * installed; paint is routed there too. Pointer coordinates are divided by the scale factor first.
 * Every input callback first calls MemoryMonitor.consumeAlert. The constructor fixes the scale at
 * 1 and copies it into ScaledGraphics, so drawing and input agree.
 */
package game3;

import javax.microedition.lcdui.Graphics;

import lib.Canvas;

// Canvas that scales input coordinates and forwards events to the current screen.
public final class GameCanvas extends Canvas {

    public GameCanvas() {
        this.scale = 1;
        // ScaledGraphics reads the same factor as a static, so the two must be set together if the
        // scale changes.
        ScaledGraphics.scale = this.scale;
    }

    public void pointerDragged(int tx, int ty) {
        MemoryMonitor.consumeAlert();
        // Integer division rounds touch points down to logical pixels; with a scale of 2, a touch
        // at 301 maps to 150.
        int sx = tx / this.scale;
        int sy = ty / this.scale;
        if (this.screen != null) {
            this.screen.onPointerDragged(sx, sy);
        }
    }

    // Logical (design-res) width after the runtime scale is factored out.
    public final int getLogicalWidth() {
        return super.getWidth() / this.scale;
    }

    // Logical height counterpart of getLogicalWidth().
    public final int getLogicalHeight() {
        return super.getHeight() / this.scale;
    }

    @Override
    public void leyReleased(int keyCode) {
        MemoryMonitor.consumeAlert();
        if (this.screen != null) {
            this.screen.onKeyReleased(keyCode);
        }
    }

    public void pointerPressed(int tx, int ty) {
        MemoryMonitor.consumeAlert();
        int sx = tx / this.scale;
        int sy = ty / this.scale;
        if (this.screen != null) {
            this.screen.onPointerPressed(sx, sy);
        }
    }

    /**
     * Always reports pointer support, whatever the device.
     */
    public boolean hasPointerEvents() {
        return true;
    }

    @Override
    public void leyPressed(int keyCode) {
        MemoryMonitor.consumeAlert();
        if (this.screen != null) {
            this.screen.onKeyPressed(keyCode);
        }
    }

    public void pointerReleased(int tx, int ty) {
        MemoryMonitor.consumeAlert();
        int sx = tx / this.scale;
        int sy = ty / this.scale;
        if (this.screen != null) {
            this.screen.onPointerReleased(sx, sy);
        }
    }

    @Override
    public void PAINT(Graphics graphics) {
        // Nothing is painted until a screen has been set.
        if (this.screen != null) {
            this.screen.paint(graphics);
        }
    }

    public final void setScreen(ScreenView screen) {
        this.screen = screen;
    }

    public ScreenView screen;
    public static GameCanvas instance;
    private int scale;
    private int tick = 1;
}
