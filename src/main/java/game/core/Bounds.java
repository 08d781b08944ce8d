/*
 * Mutable rectangle: a position and a size, all as public integer fields.
 */
package game.core;

public final class Bounds {
	public int x;
	public int y;
	public int width;
	public int height;
}
