/*
 * A plain holder that pairs a Building with its row, slot, count and label.
 */
package app.strings;

public final class Slot {
	public int row;
	public int count;
	public int slot;
	public String label = "";
	public Building building;
}
