/*
 * Mutable position with three starting lives, visible at first, and baseY keeping the y it was
 * created with.
 */
package game.core;

public final class Cell {
	public int x;
	public int y;
	public int lives;
	public boolean hidden;
	public int baseY;

	public Cell(int x, int y) {
		this.lives = 3;
		this.x = x;
		this.y = y;
		this.baseY = y;
		this.hidden = false;
	}
}
