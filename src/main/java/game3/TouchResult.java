/*
 * Holds one processTouch outcome: picked index, pick flag and drag state.
 */
package game3;

public final class TouchResult {
    public int index = -1;
    public boolean dragging;
    public boolean scrolled = false;

    public TouchResult() {
    }
}
