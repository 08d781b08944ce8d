/*
 * Moves a shot that first flies a falling arc and then chases the first player in
 * AbilityTable.players. State values 1 to 3 run the arc and any other value runs the chase. speed
 * and angle are the x and y steps per update. The shot removes itself from
 * AbilityTable.homingShots once it is inside the player's half-size box.
 */
package game.core;

public final class HomingShot
{ // Flying sprite that homes in on the first player
	// Position, velocity
	private int x, y, speed, angle;
	private int state, frame, timer; // state 1..3 arcing, otherwise chasing
	private int targetX, targetY; // first player position cache
	private static int[] frameTicks =
	{
		4, 1, 4
	}; // frame wrap count in frameTicks[0]

	public final void update()
	{ // Movement/steering logic
		if (state <= 0 || state >= 4)
		{
			Player leader = (Player)AbilityTable.players.elementAt(0);
			targetX = leader.posX;
			targetY = (leader.posY - leader.halfHeight);
			x += speed;
			y += angle;
			timer++;			
			// The direction to the target is recomputed each update with timer as the magnitude,
			// so the shot speeds up the longer it chases.
			speed = MathUtil.scaledCos(MathUtil.angleOf(targetX - x, targetY - y), timer);
			angle = MathUtil.scaledSin(MathUtil.angleOf(targetX - x, targetY - y), timer);
			frame++;
			if (frame == frameTicks[0]) frame = 0;
			if (x < targetX + leader.halfWidth && x > targetX - leader.halfWidth && y < targetY + leader.halfHeight && y > targetY - leader.halfHeight) AbilityTable.homingShots.removeElement(this);
		}
		else
		{
			x += speed;
			y += angle;
			// Adding 2 each update pulls the shot downward, while the horizontal step shrinks
			// toward the range -2 to 2.
			angle += 2;
			if (speed < -2) speed++;
			if (speed > +2) speed--;
			// The arc ends on a vertical step of exactly 6 (for example -4, -2, 0, 2, 4, 6). The
			// chase then starts at magnitude 11, and state 2 maps to 0 while the others map to 4.
			if (angle == 6)
			{
				if (state == 2) state = 0; else state = 4;				
				timer = 11;
				speed = MathUtil.scaledCos(MathUtil.angleOf(targetX - x, targetY - y), timer);
				angle = MathUtil.scaledSin(MathUtil.angleOf(targetX - x, targetY - y), timer);
			}
		}
	}
}
