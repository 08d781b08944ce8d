/*
 * Moves and draws a screen-wide field of particles whose behaviour depends on a type byte: type 1
 * particles fall with sideways drift and cycle animation frames, and type 3 particles drift in
 * depth layers with a parallax offset. The static initializer loads two sprite images once, and
 * each constructor builds, on first use, the sprite sheet its type needs. Positions are kept in
 * tenths of a pixel and compared against the shared camera. Particles leaving the view are
 * respawned by resetItem rather than removed, so the list keeps its constructed size. Other type
 * values build particles that update and draw ignore.
 */
package game.core;

import javax.microedition.lcdui.Image;

public final class EnemyWave extends Actor {
	private byte stateType = 0;
	private int itemCount = 0;
	/**
	 * Holds Particle objects; update and draw index from 0 to itemCount - 1, so it must hold at
	 * least itemCount entries.
	 */
	private SyncVector items = new SyncVector();
	/**
	 * Sheets are shared by every instance and are built by the first type 1 or type 3 constructor
	 * call.
	 */
	private static SpriteSheet spriteSheet;
	private static SpriteSheet spriteSheetSmall;
	private static Image spriteA;
	private static Image spriteB;

	private static String encodedNameA;
	private static String encodedNameB;

	static {
		// The names must be set before the loads below read them; spriteB is loaded from
		// encodedNameA and spriteA from encodedNameB.
		initEncodedNames();
		new ScrollPhysics();
		spriteB = GameScreen.loadImage(encodedNameA);
		spriteA = GameScreen.loadImage(encodedNameB);
		// art that cannot be loaded becomes a blank placeholder of one frame
		if (spriteB == null)
			spriteB = Image.createImage(5, 5);
		if (spriteA == null)
			spriteA = Image.createImage(16, 10);
	}

	private static void initEncodedNames() {
		encodedNameA = decodeString(new byte[] {
		});
		encodedNameB = decodeString(new byte[] {
		});
	}

	/**
	 * Splits data into a payload and a trailing two-byte expected checksum, reverses two byte
	 * passes over the payload, and returns the UTF-8 text. It returns an empty string for fewer
	 * than two bytes, a checksum mismatch or a decoding failure.
	 */
	private static String decodeString(byte[] data) {
		if (data.length < 2) return "";
		byte[] payload = new byte[data.length - 2];
		byte[] tag = new byte[] {
		};

		for (int i = 0; i < payload.length; i++) {
			// First pass: XOR each byte with a position term (i * 13) and a tag byte chosen by (i
			// * 7 + 3) mod 16, so tag is read at 16 positions.
			payload[i] = (byte) ((data[i] & 255) ^ ((i * 13) & 255) ^ (tag[(i * 7 + 3) & 15] & 255));
		}

		for (int i = 0; i < payload.length; i++) {
			// Second pass subtracts tag[i mod 16]; the byte cast wraps any result below zero.
			payload[i] = (byte) ((payload[i] & 255) - (tag[i & 15] & 255));
		}

		int checksum = 0;
		for (int i = 0; i < payload.length; i++) {
			// Rolling hash kept to 16 bits; for payload {1, 2} it gives 1 * 31 + 2 = 33.
			checksum = (checksum * 31 + (payload[i] & 255)) & 65535;
		}

		// Big-endian value of the last two bytes; 0x00 then 0x21 gives 33, which would match the
		// hash example above.
		int expected = ((data[data.length - 2] & 255) << 8) | (data[data.length - 1] & 255);
		if (checksum != expected) {
			return "";
		}

		try {
			return new String(payload, 0, payload.length, "UTF-8");
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * Type 1 forces the count to 10 whatever quantity is passed; other types use quantity. Each
	 * particle starts on a 5-pixel grid that begins 20 pixels left of the camera, with y starting
	 * 20 pixels above the camera top, and both values are stored times ten.
	 */
	public EnemyWave(byte type, boolean flag, int quantity) {
		this.stateType = type;
		this.itemCount = quantity;

		int count = quantity;

		switch (this.stateType) {
			case 1: {
				this.itemCount = count = 10;
				if (spriteSheet == null) {
					spriteSheet = new SpriteSheet(spriteA, 16, 10);
				}
				break;
			}
			case 3: {
				if (spriteSheetSmall == null) {
					spriteSheetSmall = new SpriteSheet(spriteB, 5, 5);
				}
				break;
			}
		}

		for (int i = 0; i < count; i++) {
			Particle particle = new Particle((AbilityTable.cameraX - 20 + MathUtil.randomInt((GameScreen.screenWidth + 40) / 5) * 5) * 10, (AbilityTable.cameraY - 20 + (MathUtil.randomInt(GameScreen.screenHeight / 5) * 5)) * 10);

			if (this.stateType == 3) {
				particle.kind = MathUtil.randomInt(3);
			} else {
				particle.kind = MathUtil.randomInt(4);
			}

			// frameCount is 16 plus a multiple of 4, which lets draw split frames evenly into four
			// sheet frames.
			particle.frameCount = 16 + (MathUtil.randomInt(3) << 2);
			// For type 1, speed is the sideways drift in whole pixels per update.
			particle.speed = MathUtil.randomRange(-1, 1);
			particle.frame = MathUtil.randomInt(particle.frameCount);
			this.items.addElement(particle);
		}
	}

	/**
	 * Respawns a particle at a new random x, with y starting half a screen above the camera, and
	 * rolls its kind again; frame, frameCount and speed are kept.
	 */
	private void resetItem(Particle particle) {
		particle.x = (AbilityTable.cameraX - 20 + MathUtil.randomInt((GameScreen.screenWidth + 40) / 5) * 5) * 10;
		particle.y = (AbilityTable.cameraY - GameScreen.halfHeight + (MathUtil.randomInt(GameScreen.screenHeight / 5) * 5)) * 10;

		if (this.stateType == 3) {
			particle.kind = MathUtil.randomInt(3);
		} else {
			particle.kind = MathUtil.randomInt(4);
		}
	}

	@Override
	public final void update() {
		EnemyWave wave;
		int index;

		switch (this.stateType) {
			case 3: {
				wave = this;

				for (index = 0; index < wave.itemCount; index++) {
					Particle item = (Particle) wave.items.elementAt(index);

					// Higher kinds move faster: kind 0 falls 5 tenths and moves right 2 tenths per
					// update, kind 2 falls 15 and moves 6, because the shift applies after kind +
					// 1.
					item.y += (item.kind + 1) * 5;
					item.x += item.kind + 1 << 1;

					// The respawn line rises for lower kinds: kind 2 respawns 30 pixels above the
					// bottom of the view, kind 0 at 90.
					if (item.y / 10 > AbilityTable.cameraY + GameScreen.screenHeight - (3 - item.kind) * 30) {
						wave.resetItem(item);
					}

					// Parallax offset shrinks with kind: with cameraX 300, kind 0 gets 300 * 2 *
					// 20 / 120 = 100, and kind 2 gets 0.
					int scroll = AbilityTable.cameraX * (2 - item.kind) * 20 / 120;

					// With the offset applied, a particle leaving either side is moved screenWidth
					// + 20 pixels the other way, so the field wraps.
					if (item.x / 10 + scroll < AbilityTable.cameraX - 10) {
						item.x += (GameScreen.screenWidth + 20) * 10;
					}

					if (item.x / 10 + scroll > AbilityTable.cameraX + GameScreen.screenWidth + 10) {
						item.x -= (GameScreen.screenWidth + 20) * 10;
					}
				}
				break;
			}
			case 1: {
				wave = this;

				for (index = 0; index < wave.itemCount; index++) {
					Particle item = (Particle) wave.items.elementAt(index);

					// Falls one pixel per update and loops frame through 0 to frameCount - 1.
					item.y += 10;
					item.x += item.speed * 10;
					item.frame++;

					if (item.frame >= item.frameCount) {
						item.frame = 0;
					}

					// Respawns when below a kind-dependent line ((3 - kind) * 40 pixels above the
					// bottom) or more than half a screen past either side.
					if (item.y / 10 > AbilityTable.cameraY + GameScreen.screenHeight - (3 - item.kind) * 40 || item.x / 10 < AbilityTable.cameraX - GameScreen.halfWidth || item.x / 10 > AbilityTable.cameraX + GameScreen.screenWidth + GameScreen.halfWidth) {
						// Particles leaving at world y of 24 or less respawn without an Effect;
						// lower ones create an Effect at their position plus the camera offset,
						// with a companion Particle whose frameCount is 200.
						if (item.y / 10 > 24) {
							int px = item.x / 10 + AbilityTable.cameraX;
							int py = item.y / 10 + AbilityTable.cameraY;
							Particle particle = new Particle(px, py);
							particle.frameCount = 200;
							MathUtil.randomInt(4);
							new Effect(wave, particle, px, py);
						}

						wave.resetItem(item);
					}
				}
			}
		}
	}

	@Override
	public final void draw(Graphics2 painter) {
		// Cancels any translation so drawing uses screen coordinates, and extends the clip 200
		// pixels above the top edge.
		painter.translate(-painter.getOriginX(), -painter.getOriginY());
		painter.setClip(0, -200, GameScreen.screenWidth, 200 + GameScreen.screenHeight);

		Graphics2 graphics = painter;
		Graphics2 alias;

		switch (this.stateType) {
			case 3: {
				alias = graphics;

				for (int i = 0; i < this.itemCount; i++) {
					Particle item = (Particle) this.items.elementAt(i);

					// Kind 0 particles move in update but are never drawn.
					if (item.kind > 0) {
						AbilityTable.updateView();

						// Created on demand so displayX can be read below.
						if (ScrollPhysics.instance == null) {
							ScrollPhysics.instance = new ScrollPhysics();
						}

						// The offset here comes from ScrollPhysics displayX, while update wraps
						// particles using cameraX.
						int offset = ScrollPhysics.instance.displayX * (2 - item.kind) * 20 / 120 - AbilityTable.cameraX;
						spriteSheetSmall.drawFrame(item.kind, offset + item.x / 10, item.y / 10 - AbilityTable.cameraY, 2, 0, alias);
					}
				}
				break;
			}
			case 1: {
				alias = graphics;

				for (int i = 0; i < this.itemCount; i++) {
					Particle item = (Particle) this.items.elementAt(i);
					// Maps frame to one of four sheet frames: with frameCount 20, frame / 5 runs 0
					// to 3.
					spriteSheet.drawFrame(item.frame / (item.frameCount / 4), item.x / 10 - AbilityTable.cameraX, item.y / 10 - AbilityTable.cameraY, 0, 3, alias);
				}
			}
			// Case 1 falls through to here, where it only breaks.
			default:
				break;
		}
	}
}
