/*
 * Drives two kinds of small sprites kept in AbilityTable.flyingSprites. The first constructor
 * makes one sprite that rises from its spawn point and then homes onto a player. The second makes
 * five sprites that drift upward while weaving within 20 pixels of a base x. The constructor sets
 * mode, and both render and tick branch on it; tick also removes the object from that list when
 * its motion ends.
 */
package game.core;

public final class FlyingSprite
{ // Misc flying sprites
	private int x, y, baseX, baseY; // generic position + base
	private int mode, timer, phase; // behavior controller vars
	private int[] xs, ys, dirs; // arrays for the multi-sprite effect
	private Player target; // follow target

	public FlyingSprite(int x, int y, Player target)
	{ // Sprite that rises, then follows the target
		this.x = x;
		this.y = y;
		baseX = x;
		// Rise target is at least 20 pixels above the spawn point plus a random extra, and phase 1
		// climbs until y reaches it.
		baseY = (y - (MathUtil.randomInt(40) + 20));
		phase = 1;
		mode = 1;
		this.target = target;
	}

	public FlyingSprite(int baseX, int baseY)
	{
		phase = 1;
		mode = 2;
		this.baseX = baseX;
		this.baseY = baseY;
		xs = new int[5];
		ys = new int[5];
		dirs = new int[5];
		timer = 300;
		for (int i = 0; i < xs.length; i++)
		{
			xs[i] = (MathUtil.randomRange(baseX - 20, baseX + 20));
			ys[i] = (baseY - 10);
			// Even-indexed sprites start moving right and odd-indexed ones left, so neighbours
			// weave in opposite directions.
			dirs[i] = (((i % 2) == 0) ? (1) : (-1));
		}
	}

	public final void render(Graphics2 painter)
	{ // Draw per mode
		if (mode == 1)
		{ // Single follow sprite
			// frameCounter % 5 is 3 or 4 on two frames of every five, which show tile 1433; the
			// other three show 1434, giving a flicker.
			if ((GameScreen.frameCounter % 5) > 2) ImageCache2.drawTile(painter, 1433, x, y, 0, 3); else ImageCache2.drawTile(painter, 1434, x, y, 0, 3);
		}
		else
		{
			for (int i = 0; i < xs.length; i++)
				if ((GameScreen.frameCounter % 5) > 2) ImageCache2.drawTile(painter, 1433, xs[i], ys[i], 0, 3); else ImageCache2.drawTile(painter, 1434, xs[i], ys[i], 0, 3);
		}
	}

	public final void tick()
	{ // Movement update + removal logic
		if (mode == 1)
		{
			if (target == null) AbilityTable.flyingSprites.removeElement(this);
			else if (phase == 1)
			{
				if (y > baseY)
				{
					y -= 2;
					// 1 - frameCounter % 3 cycles +1, 0, -1, so the sprite wobbles sideways while
					// climbing.
					x += 1 - GameScreen.frameCounter % 3;
				}
				else phase = 2;
				// Reset on every rising tick, so the follow phase always starts with 100 ticks.
				timer = 100;
			}
			else
			{
				timer--;
				// Far only when both axes are at least 50 away: then it steps a tenth of the gap
				// (200 away moves 20), otherwise a quarter.
				if (MathUtil.abs(target.posX - x) >= 50 && MathUtil.abs(target.posY - y) >= 50)
				{
					x += (target.posX - x) / 10;
					y += (target.posY - y) / 10;
				}
				else
				{
					x += (target.posX - x) / 4;
					y += (target.posY - y) / 4;
				}
				// When time runs out the sprite snaps to the target's middle each tick and is
				// removed once timer drops below -5.
				if (timer < 0)
				{
					x = target.posX;
					y = (target.posY - (target.height / 2));
					if (timer < -5) AbilityTable.flyingSprites.removeElement(this);
				}
				else if (MathUtil.abs(target.posX - x) < 10 && MathUtil.abs(target.posY - y) < 10) AbilityTable.flyingSprites.removeElement(this);
			}
		}
		else if (mode == 2)
		{
			for (int i = 0; i < xs.length; i++)
			{
				ys[i] -= GameScreen.frameCounter % 5;
				if (dirs[i] == -1) xs[i]--; else xs[i]++;
				if (xs[i] <= baseX - 20 || xs[i] >= baseX + 20) dirs[i] = (-dirs[i]);
				// The whole group is removed as soon as any one sprite passes above y 0.
				if (ys[i] < 0) AbilityTable.flyingSprites.removeElement(this);
			}
		}
	}
}
