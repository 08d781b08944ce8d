/*
 * Plain mutable holder: the constructor sets only the position, and every other field starts at 0
 * until the owning code sets it.
 */
package game.core;

/**
 * A point with motion state: a drop or flake of an EnemyWave (coordinates in tenths of a pixel there),
 * a splash point, or a touch sample of GameScreen.
 */
public class Particle {
	public int x;
	public int y;
	// sprite variant (and depth layer of a flake)
	public int kind;
	// current animation frame and the number of frames of one cycle (for a splash: its lifetime in ms)
	public int frame;
	public int frameCount;
	// sideways drift per update
	public int speed;

	public Particle(int x, int y) {
		this.x = x;
		this.y = y;
	}
}
