/*
 * Holds one handleTouch outcome: item index, selection-finished flag, drag state.
 */
package app.strings;

public final class TouchResult {
    public int index = -1;
    public boolean scrolled = false;
    public boolean dragging;
}
