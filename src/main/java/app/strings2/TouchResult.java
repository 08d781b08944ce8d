/*
 * Result record that ScrollController.handleTouch creates and returns on each call.
 */
package app.strings2;

public final class TouchResult {
	public int selectedIndex = -1;
	public boolean tapped = false;
	public boolean dragging;
}
