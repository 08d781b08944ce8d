/*
 * Full-screen particle effect of two kinds, chosen by type. Type 1 keeps ten animated sprites
 * falling and drifting sideways, and spawns an Explosion whenever one leaves the view. Type 3
 * keeps count spark sprites falling at three parallax depths and wrapping horizontally. Particle
 * positions are stored in tenths of a pixel, so every screen coordinate is divided by 10. The two
 * source images load once in the static initializer, the first constructor of each type builds its
 * TileSheet, update moves the particles and render draws them in screen coordinates.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class EffectLayer extends Entity
{
	public EffectLayer(final byte type, final boolean flag, int count) {
		this.count = 0;
		this.particles = new SyncVector();
		this.type = type;
		this.count = count;
		switch (type) {
		case 1: {
			// type 1 always spawns ten particles and keeps that as its count
			this.count = count = 10;
			if (EffectLayer.bubbleSprites == null) {
				EffectLayer.bubbleSprites = new TileSheet(EffectLayer.bubbleImage, 16, 10);
				break;
			}
			break;
		}
		case 3: {
			if (EffectLayer.sparkSprites == null) {
				EffectLayer.sparkSprites = new TileSheet(EffectLayer.sparkImage, 5, 5);
				break;
			}
			break;
		}
		}
		int spriteCount = count;
		for (int i = 0; i < spriteCount; ++i) {
			// Start x snaps to a 5 px grid over a band from 20 px left of the camera to 20 px past
			// the right edge; start y begins 20 px above the camera's top.
			final Particle particle = new Particle((EffectTypes.cameraX - 20 + MathUtil.randomInt((MainCanvas.screenWidth + 40) / 5) * 5) * 10, (EffectTypes.cameraY - 20 + MathUtil.randomInt(MainCanvas.screenHeight / 5) * 5) * 10);
			if (type == 3) {
				particle.spriteIndex = MathUtil.randomInt(3);
			}
			else {
				particle.spriteIndex = MathUtil.randomInt(4);
			}
			// frameCount is a multiple of 4 (16, 20 or 24 when randomInt(3) yields 0 to 2), and
			// render relies on this to split the loop into four equal animation steps.
			particle.frameCount = 16 + (MathUtil.randomInt(3) << 2);
			particle.velX = MathUtil.randomInRange(-1, 1);
			particle.frame = MathUtil.randomInt(particle.frameCount);
			this.particles.addElement(particle);
		}
	}
	
	/**
	 * Respawns a particle at a fresh grid position half a screen above the camera top; its frame,
	 * frameCount and velX are kept.
	 */
	private void resetParticle(final Particle particle) {
		particle.posX = (EffectTypes.cameraX - 20 + MathUtil.randomInt((MainCanvas.screenWidth + 40) / 5) * 5) * 10;
		particle.posY = (EffectTypes.cameraY - MainCanvas.centerY + MathUtil.randomInt(MainCanvas.screenHeight / 5) * 5) * 10;
		if (this.type == 3) {
			particle.spriteIndex = MathUtil.randomInt(3);
		}
		else {
			particle.spriteIndex = MathUtil.randomInt(4);
		}
	}
	
	@Override
	public final void update() {
		switch (this.type) {
		case 3: {
			for (int spriteCount = this.count, i = 0; i < spriteCount; ++i) {
				final Particle particle = (Particle) this.particles.elementAt(i);
				// spriteIndex is the depth layer. Each layer up falls 0.5 px more and drifts 0.2
				// px more to the right per tick. Higher layers also fall further before they
				// respawn: index 0 respawns 90 px above the view bottom, index 2 at 30 px.
				particle.posY += (particle.spriteIndex + 1) * 5;
				particle.posX += particle.spriteIndex + 1 << 1;
				if (particle.posY / 10 > EffectTypes.cameraY + MainCanvas.screenHeight - (3 - particle.spriteIndex) * 30) {
					this.resetParticle(particle);
				}
				// The parallax offset is cameraX × (2 − spriteIndex) / 6, so layer 2 has none.
				// When the offset position leaves the view by 10 px on either side, the particle
				// jumps screenWidth + 20 px to the opposite side.
				final int n = EffectTypes.cameraX * (2 - particle.spriteIndex) * 20 / 120;
				if (particle.posX / 10 + n < EffectTypes.cameraX - 10) {
					particle.posX += (MainCanvas.screenWidth + 20) * 10;
				}
				if (particle.posX / 10 + n > EffectTypes.cameraX + MainCanvas.screenWidth + 10) {
					particle.posX -= (MainCanvas.screenWidth + 20) * 10;
				}
			}
			break;
		}
		case 1: {
			final int spriteCount2 = this.count;
			for (int j = 0; j < spriteCount2; ++j) {
				final Particle particle2 = (Particle) this.particles.elementAt(j);
				// The particle falls 1 px per tick and drifts velX px; frame wraps back to 0 when
				// it reaches frameCount.
				particle2.posY += 10;
				particle2.posX += particle2.velX * 10;
				final Particle particle3 = particle2;
				++particle3.frame;
				if (particle2.frame >= particle2.frameCount) {
					particle2.frame = 0;
				}
				// Out of view means below a depth-dependent line, (3 − spriteIndex) × 40 px above
				// the view bottom, or more than half a screen width past either side.
				if (particle2.posY / 10 > EffectTypes.cameraY + MainCanvas.screenHeight - (3 - particle2.spriteIndex) * 40 || particle2.posX / 10 < EffectTypes.cameraX - MainCanvas.centerX || particle2.posX / 10 > EffectTypes.cameraX + MainCanvas.screenWidth + MainCanvas.centerX) {
					// Only particles more than 24 px down spawn an Explosion, but every
					// out-of-view particle respawns.
					if (particle2.posY / 10 > 24) {
						final int x = particle2.posX / 10 + EffectTypes.cameraX;
						final int y = particle2.posY / 10 + EffectTypes.cameraY;
						final Particle debris = new Particle(x, y);
						debris.frameCount = 200;
						MathUtil.randomInt(4);
						new Explosion(this, debris, x, y);
					}
					this.resetParticle(particle2);
				}
			}
			return;
		}
		}
	}
	
	@Override
	public final void render(final ScaledGraphics scaledGraphics) {
		// Cancels the current translation so particles draw in screen coordinates, and sets the
		// clip to the screen plus 200 px above it.
		scaledGraphics.translate(-scaledGraphics.getOffsetX(), -scaledGraphics.getOffsetY());
		scaledGraphics.setClip(0, -200, MainCanvas.screenWidth, 200 + MainCanvas.screenHeight);
		switch (this.type) {
		case 3: {
			for (int i = 0; i < this.count; ++i) {
				final Particle particle;
				// Layer 0 sparks are moved but never drawn. The parallax offset here comes from
				// secondaryPosition of the ScrollPhysics instance, which is created on first use.
				if ((particle = (Particle) this.particles.elementAt(i)).spriteIndex > 0) {
					EffectTypes.prepareAssets();
					if (ScrollPhysics.instance == null) {
						ScrollPhysics.instance = new ScrollPhysics();
					}
					final int n = ScrollPhysics.instance.secondaryPosition * (2 - particle.spriteIndex) * 20 / 120 - EffectTypes.cameraX;
					EffectLayer.sparkSprites.drawFrame(particle.spriteIndex, n + particle.posX / 10, particle.posY / 10 - EffectTypes.cameraY, 2, 0, scaledGraphics);
				}
			}
			break;
		}
		case 1: {
			for (int j = 0; j < this.count; ++j) {
				final Particle particle2 = (Particle) this.particles.elementAt(j);
				// frame / (frameCount / 4) maps the loop to steps 0 to 3; for example, frameCount
				// 20 and frame 13 give step 2.
				EffectLayer.bubbleSprites.drawFrame(particle2.frame / (particle2.frameCount / 4), particle2.posX / 10 - EffectTypes.cameraX, particle2.posY / 10 - EffectTypes.cameraY, 0, 3, scaledGraphics);
			}
			break;
		}
		}
	}
	
	private byte type = 0;
	private int count;
	private static Image bubbleImage;
	private static String sparkImageName;
	private static String bubbleImageName;
	private static Image sparkImage;
	private static TileSheet sparkSprites;
	private SyncVector particles;
	private static TileSheet bubbleSprites;
	private static String decodeString(final byte[] array) {
		final int n = array.length - 2;
		final byte[] array2 = new byte[n];
		final byte[] array3 = new byte[] {};
		for (int i = 0; i < n; ++i) {
			array2[i] = (byte) (((array[i] & 0xFF) ^ (i * 13 & 0xFF) ^ (array3[i * 7 + 3 & 0xF] & 0xFF)) - (array3[i & 0xF] & 0xFF) & 0xFF);
		}
		int n2 = 0;
		for (int j = 0; j < n; ++j) {
			n2 = (n2 * 31 + (array2[j] & 0xFF) & 0xFFFF);
		}
		if (n2 != ((array[n] & 0xFF) << 8 | (array[n + 1] & 0xFF))) {
			return "";
		}
		try {
			return new String(array2, 0, n, "UTF-8");
		}
		catch (Exception ex) {
			return "";
		}
	}
	
	private static void initEncodedStrings() {
		EffectLayer.sparkImageName = decodeString(new byte[] {});
		EffectLayer.bubbleImageName = decodeString(new byte[] {});
	}
	
	static {
		// Image names are resolved first, then both shared images load before any constructor
		// builds TileSheets from them.
		initEncodedStrings();
		new ScrollPhysics();
		EffectLayer.sparkImage = MainCanvas.loadImage(EffectLayer.sparkImageName);
		EffectLayer.bubbleImage = MainCanvas.loadImage(EffectLayer.bubbleImageName);
	}
}
