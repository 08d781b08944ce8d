/*
 * Moves a projectile Actor toward a point each update and removes it from Actor.allActors once it
 * is within 16 px on both axes or older than 60 ticks. In mode 0 it tracks its owner Player and on
 * arrival calls owner.onMissileHit with its damage, kind, side and weapon type. In mode 1, created
 * by spawnHoming, it tracks a TextPair and marks it visited. Heading and magnitude become velX and
 * velY through MathUtil cos and sin shifted right by 10. The static level, set by the last spawn,
 * selects the trail effect and enemy sprite size, and the static missiles vector holds trail icons
 * shared by every missile.
 */
package game.core;

import java.util.Vector;

public final class Missile extends Actor {
	private int shotCount;
	private int angle;
	private int velX;
	private int velY;
	/**
	 * Starting magnitude; velocity is scale * cos(angle) >> 10, and the owner pass below raises
	 * it.
	 */
	private short scale = 256;
	private int kind;
	private int damage;
	private int weaponType;
	private boolean fromPlayer;
	private static int[] angleBounds;
	private Player owner;
	private TextPair target;
	private int frame;
	private int frameIndex;
	private static Vector missiles;
	private static int[] imageIds;
	/**
	 * Shared by all missiles and overwritten by every spawn: (0,30], (30,50], (50,100] and above
	 * 100 give trail icon types 3, 4, 5 and 2 and enemy sprites of 8x8, 8x8, 14x14 and 31x23; zero
	 * or below adds and draws nothing.
	 */
	private static int level;
	private int age;
	private int mode;
	private static byte[] frameTable;
	private static int currentImage;
	private int posX;
	private int posY;
	private boolean active;

	@Override
	public final void update() {
		// One trail icon is added at the current position every update, e.g. level 40 adds type 4.
		if (level > 100) {
			AnimatedIcon icon = new AnimatedIcon(this.posX, this.posY,
					2);
			missiles.addElement(icon);
		} else if (level > 50 && level <= 100) {
			AnimatedIcon icon = new AnimatedIcon(this.posX, this.posY,
					5);
			missiles.addElement(icon);
		} else if (level > 30 && level <= 50) {
			AnimatedIcon icon = new AnimatedIcon(this.posX, this.posY,
					4);
			missiles.addElement(icon);
		} else if (level > 0 && level <= 30) {
			AnimatedIcon icon = new AnimatedIcon(this.posX, this.posY,
					3);
			missiles.addElement(icon);
		}
		// This pass and the mode 0 branch below both increment age, so a missile with an owner
		// ages by two per update.
		if (this.owner != null) {
			int targetDx = this.owner.posX - this.posX;
			int targetDy = this.owner.posY - (this.owner.height >> 1) -
					this.posY;
			++this.age;
			if ((MathUtil.abs(targetDx) >= 16 || MathUtil.abs(targetDy) >= 16) && this.age <= 60) {
				int targetAngle;
				// Steering happens only when the target is within 90 degrees of the heading or
				// farther than 64 px (4096 is 64 squared); within 15 degrees the heading snaps to
				// it, otherwise it turns 15 toward it, e.g. heading 350 and target 10 give a
				// difference of -340, below -180, so it turns +15.
				if (Math.abs((targetAngle = MathUtil.angleOf(
						targetDx,
						targetDy)) -
						this.angle) < 90 ||
						targetDx * targetDx + targetDy * targetDy > 4096) {
					if (Math.abs(targetAngle - this.angle) < 15) {
						this.angle = targetAngle;
					} else {
						if (targetAngle
								- this.angle >= 0 &&
								targetAngle - this.angle < 180 ||
								targetAngle
										- this.angle < -180) {
							this.angle += 15;
							this.angle = MathUtil
									.normalizeAngle(
											this.angle);
						} else {
							this.angle -= 15;
							this.angle = MathUtil
									.normalizeAngle(
											this.angle);
						}
					}
				}
				// Magnitude rises 1024 per tick while under 8192: 256 reaches 7424 after seven
				// steps and 8448 on the eighth, then stops growing.
				if (this.scale < 8192) {
					this.scale += 1024;
				}
				this.velX = this.scale *
						MathUtil
								.cos(this.angle) >>
						10;
				this.velY = this.scale *
						MathUtil
								.sin(this.angle) >>
						10;
				this.posX += (targetDx += this.velX) >> 10;
				this.posY += (targetDy += this.velY) >> 10;
				int moveAngle = MathUtil
						.angleOf(
								targetDx >> 10,
								-(targetDy >> 10));
				// pick the sprite frame whose angle range contains the movement direction
				int index = 0;
				// Bins from 16 on fall back to frame 0, and a direction matching no bin also keeps
				// 0.
				for (int i = 0; i < angleBounds.length - 1; ++i) {
					if (moveAngle >= angleBounds[i] &&
							moveAngle <= angleBounds[i + 1]) {
						index = i >= 16 ? 0 : i;
						break;
					}
				}
				this.frameIndex = index;
				this.frame = frameTable[this.frameIndex];
				// currentImage is static, so the last missile to update decides the value every
				// enemy missile draws with.
				currentImage = imageIds[this.frameIndex];
			}
		}
		int targetDx = 0;
		int targetDy = 0;
		if (this.mode != 0) {
			if (this.mode == 1) {
				// Mode 1 aims 10 px above the TextPair; arrival or age over 60 marks it visited
				// and removes the missile with no hit callback.
				targetDx = this.target.posX - this.posX;
				targetDy = this.target.posY - 10 - this.posY;
				++this.age;
				if ((MathUtil.abs(targetDx) < 16 && MathUtil.abs(targetDy) < 16) || this.age > 60) {
					this.target.visited = true;
					Actor.allActors.removeElement(this);
					return;
				}
			}
		} else {
			targetDx = this.owner.posX - this.posX;
			targetDy = this.owner.posY - 10 - this.posY;
			++this.age;
			// While the owner is in action state 5 or 14 the missile closes half the remaining gap
			// each tick, e.g. 41 px becomes 21 after integer division.
			if (this.owner.actionState == 5 ||
					this.owner.actionState == 14) {
				this.posX += (this.owner.posX -
						this.posX) / 2;
				this.posY += (this.owner.posY -
						this.posY) / 2;
			}
			// Returning here also skips this tick's trail advance below.
			if ((MathUtil.abs(targetDx) < 16 && MathUtil.abs(targetDy) < 16) || this.age > 60) {
				this.owner.onMissileHit(this.damage, this.kind, this.fromPlayer, this.weaponType);
				Actor.allActors.removeElement(this);
				return;
			}
		}
		int targetAngle;
		// Same turn rule as in the owner pass above, applied to the offset picked by mode.
		if (Math.abs((targetAngle = MathUtil
				.angleOf(
						targetDx,
						targetDy)) -
				this.angle) < 90 ||
				targetDx * targetDx + targetDy * targetDy > 4096) {
			if (Math.abs(targetAngle - this.angle) < 15) {
				this.angle = targetAngle;
			} else {
				if (targetAngle - this.angle >= 0 &&
						targetAngle - this.angle < 180 ||
						targetAngle - this.angle < -180) {
					this.angle += 15;
					this.angle = MathUtil.normalizeAngle(this.angle);
				} else {
					this.angle -= 15;
					this.angle = MathUtil.normalizeAngle(this.angle);
				}
			}
		}
		this.posX += (targetDx += this.velX) >> 10;
		this.posY += (targetDy += this.velY) >> 10;
		// Trail icons advance one frame per missile update, so several missiles age them faster;
		// an icon past frame 3 is dropped.
		for (int i = 0; i < missiles.size(); ++i) {
			AnimatedIcon icon;
			(icon = (AnimatedIcon) missiles.elementAt(i)).advanceFrame();
			if (icon.frame > 3) {
				missiles.removeElementAt(i);
			}
		}
	}

	public static void spawnHoming(int x, int y, TextPair target) {
		Actor.allActors.addElement(new Missile(x, y,
				target));
	}

	@Override
	public final void draw(Graphics2 painter) {
		if (this.fromPlayer) {
			// Player missiles animate from GameScreen.frameCounter; weapon 114 shows tile 1299 for
			// 4 ticks of every 7 and 1307 for the other 3.
			int frameIndex = GameScreen.frameCounter %
					7;
			if (this.weaponType == 114) {
				if (frameIndex < 4) {
					ImageCache2.drawTile(painter,
							1299, this.posX, this.posY, 0, 3);
				} else {
					ImageCache2.drawTile(painter,
							1307, this.posX, this.posY, 0, 3);
				}
			} else if (this.weaponType == 115) {
				int frame;
				// Four tiles of 4 ticks each in a 20-tick cycle with nothing drawn on ticks 16 to
				// 19, e.g. counter 45 gives 5 and tile 1380.
				if ((frame = GameScreen.frameCounter % 20) < 4) {
					ImageCache2.drawTile(painter,
							1379, this.posX, this.posY, 0, 3);
					return;
				}
				if (frame < 8) {
					ImageCache2.drawTile(painter,
							1380, this.posX, this.posY, 0, 3);
					return;
				}
				if (frame < 12) {
					ImageCache2.drawTile(painter,
							1379, this.posX, this.posY, 0, 3);
					return;
				}
				if (frame < 16) {
					ImageCache2.drawTile(painter,
							1382, this.posX, this.posY, 0, 3);
					return;
				}
			} else if (this.weaponType == 116) {
				int frame;
				// A 17-tick cycle, so only tick 16 draws nothing.
				if ((frame = GameScreen.frameCounter % 17) < 4) {
					ImageCache2.drawTile(painter,
							1399, this.posX, this.posY, 0, 3);
					return;
				}
				if (frame < 8) {
					ImageCache2.drawTile(painter,
							1400, this.posX, this.posY, 0, 3);
					return;
				}
				if (frame < 12) {
					ImageCache2.drawTile(painter,
							1401, this.posX, this.posY, 0, 3);
					return;
				}
				if (frame < 16) {
					ImageCache2.drawTile(painter,
							1402, this.posX, this.posY, 0, 3);
					return;
				}
			} else if (this.weaponType == 139) {
				int frame;
				if ((frame = GameScreen.frameCounter % 20) < 4) {
					ImageCache2.drawTile(painter,
							1459, this.posX, this.posY, 0, 3);
					return;
				}
				if (frame < 8) {
					ImageCache2.drawTile(painter,
							1380, this.posX, this.posY, 0, 3);
					return;
				}
				if (frame < 12) {
					ImageCache2.drawTile(painter,
							1461, this.posX, this.posY, 0, 3);
					return;
				}
				if (frame < 16) {
					ImageCache2.drawTile(painter,
							1382, this.posX, this.posY, 0, 3);
					return;
				}
			} else if (this.weaponType == 144 ||
					this.weaponType == 163) {
				int frame;
				if ((frame = GameScreen.frameCounter % 20) < 4) {
					ImageCache2.drawTile(painter,
							1459, this.posX, this.posY, 0, 3);
					return;
				}
				if (frame < 8) {
					ImageCache2.drawTile(painter,
							1380, this.posX, this.posY, 0, 3);
					return;
				}
				if (frame < 12) {
					ImageCache2.drawTile(painter,
							1461, this.posX, this.posY, 0, 3);
					return;
				}
				if (frame < 16) {
					ImageCache2.drawTile(painter,
							1382, this.posX, this.posY, 0, 3);
				}
			}
		} else {
			// Only the largest size picks a 23 px row by frame; the smaller sizes always draw the
			// region at the sheet origin.
			if (level > 100) {
				painter.drawRegion(AbilityTable.missileSheet, 0,
						this.frame * 23, 31, 23, currentImage, this.posX, this.posY,
						0);
			} else if (level > 50 && level <= 100) {
				painter.drawRegion(AbilityTable.missileSheet, 0, 0,
						14, 14, currentImage, this.posX, this.posY, 0);
			} else if (level > 30 && level <= 50) {
				painter.drawRegion(AbilityTable.missileSheet, 0, 0,
						8, 8, currentImage, this.posX, this.posY, 0);
			} else if (level > 0 && level <= 30) {
				painter.drawRegion(AbilityTable.missileSheet, 0, 0,
						8, 8, currentImage, this.posX, this.posY, 0);
			}
			// Trail icons are drawn only by enemy missiles, and each enemy missile draws the whole
			// shared list.
			for (int i = 0; i < missiles.size(); ++i) {
				AnimatedIcon icon;
				if ((icon = (AnimatedIcon) missiles.elementAt(i)) != null) {
					icon.draw(painter);
				}
			}
		}
	}

	public static void spawn(int x, int y, boolean fromPlayer,
			short scale, int weaponType,
			int damage, int kind, Player owner) {
		// The scale argument becomes the shared level, which also changes the trail and sprite of
		// missiles already in flight.
		level = scale;
		Actor.allActors.addElement(new Missile(x, y, fromPlayer,
				scale, weaponType, damage, kind, owner));
	}

	private Missile(int x, int y, boolean fromPlayer,
			short scale, int weaponType, int damage, int kind, Player owner) {
		this.shotCount = 1;
		this.active = false;
		this.frame = 0;
		this.mode = 0;
		this.posX = x;
		this.posY = y;
		this.fromPlayer = fromPlayer;
		this.weaponType = weaponType;
		this.damage = damage;
		this.kind = kind;
		this.owner = owner;
		// A new instance starts with shotCount 1, so player missiles head at 90; enemy missiles
		// head at 240 when spawned right of the owner and at 300 otherwise.
		if (fromPlayer) {
			this.setAngle(this.shotCount * 90);
			if (++this.shotCount > 3) {
				this.shotCount = 1;
			}
		} else {
			if (x > owner.posX) {
				this.setAngle(240);
			} else {
				this.setAngle(300);
			}
		}
	}

	/**
	 * Uses the current scale field, so velocity follows whatever magnitude is set at the time of
	 * the call.
	 */
	private void setAngle(int angle) {
		this.angle = angle;
		this.velX = this.scale * MathUtil.cos(angle) >> 10;
		this.velY = this.scale * MathUtil.sin(angle) >> 10;
	}

	private Missile(int x, int y, TextPair target) {
		this.shotCount = 1;
		this.active = false;
		this.frame = 0;
		this.mode = 1;
		this.posX = x;
		this.posY = y;
		this.target = target;
		if (x > target.posX) {
			this.setAngle(240);
		} else {
			this.setAngle(300);
		}
		// Heading is reset to 180 at magnitude 256 after setAngle, so the side-based start angle
		// above does not survive construction.
		this.scale = 256;
		this.angle = 180;
		this.velX = this.scale * MathUtil.cos(this.angle) >> 10;
		this.velY = this.scale * MathUtil.sin(this.angle) >> 10;
	}

	static {
		// The per-direction tables start empty and the trail list starts with no icons.
		missiles = new Vector();
		currentImage = 0;
		frameTable = new byte[0];
		imageIds = new int[0];
		angleBounds = new int[0];
	}
}
