/*
 * Per-frame snapshot from ScrollPhysics.handleTouch(): focus, tap and drag state.
 */
package unnamed;

public final class TouchResult {
   public int focusedIndex = -1;
   public boolean tapHandled = false;
   public boolean dragging;
}
