package game.core;

/**
 * The splash where a drop of an EnemyWave lands: a small ring that widens at (x, y)
 * and disappears after particle.frameCount milliseconds.
 */
public class Effect extends Actor {
	private Particle particle;
	private int x;
	private int y;
	private long startTime;

	public Effect(EnemyWave owner, Particle particle, int x, int y) {
		this.particle = particle;
		this.x = x;
		this.y = y;
		this.startTime = System.currentTimeMillis();
		allActors.addElement(this);
	}

	public final void update() {
		long elapsed = System.currentTimeMillis() - this.startTime;
		if (elapsed >= this.particle.frameCount) {
			allActors.removeElement(this);
			return;
		}
		this.particle.frame = (int) elapsed;
	}

	public final void draw(Graphics2 painter) {
		int lifetime = this.particle.frameCount > 0 ? this.particle.frameCount : 1;
		int radius = 1 + this.particle.frame * 4 / lifetime;
		painter.setColor(0xFFFFFF);
		painter.drawArc(this.x - radius, this.y - radius, radius << 1, radius << 1, 0, 360);
	}
}
