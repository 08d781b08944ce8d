/*
 * Mutable record of a box's position, sizes, inner edges, padding, margin and z value, with no
 * behavior.
 */
package app.strings2;

public final class Layout {
	public int x;
	public int y;
	public int w;
	public int h;
	public int iw;
	public int ih;
	public int innerLeft;
	public int innerTop;
	public int innerRight;
	public int innerBottom;
	public int padding;
	public int z;
	public int margin;
}
