/*
 * Holds the start, target and per-step delta for an animated building type. The stage field
 * records how the animation was set up: 0 for a moving start, 1 for a stationary one, 2 after
 * setTarget.
 */
package app.strings;

public final class Animation {
	public int targetY;
	public int targetX;
	public int deltaY;
	public int deltaX;
	public BuildingType template;
	public CachedImage curve;
	public boolean done = false;
	public int startY;
	public int startX;
	public byte stage;
	public int typeId;
	public long startTime = 0;

	public Animation(short id, short tId, int startX, int startY, int endX, int endY) {
		typeId = id;
		template = BuildingRegistry.getType(tId);
		this.startX = startX;
		this.startY = startY;
		targetX = endX;
		targetY = endY;
		// The step is a quarter of the distance, taken by arithmetic shift, so start 10 and end 50
		// give 10, and negative distances round down.
		deltaX = (endX - startX) >> 2;
		deltaY = 5;
	}

	public Animation(short id, short tId, int startX, int startY) {
		typeId = id;
		template = BuildingRegistry.getType(tId);

		targetX = startX;
		this.startX = startX;
		this.startY = startY;
		this.targetY = startY;
		stage = 1;
	}

	public void setTarget(int x, int y) {
		this.targetX = x;
		this.targetY = y;

		deltaX = (x - startX) >> 2;
		deltaY = (y - startY) >> 2;

		stage = 2;
	}

}
