/*
 * Groups a count with two arrays of Layout records; nothing here ties count to either array's
 * length.
 */
package app.strings2;

public final class LayoutSet {
	public int count;
	public Layout[] layouts;
	public Layout[] normalLayouts;
}
