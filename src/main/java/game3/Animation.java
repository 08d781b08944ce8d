/*
 * Small frame animation whose kind, 0 to 5, picks a sprite sheet and a cell size. Frames are
 * stacked vertically in each sheet, so the source y is frame times the cell height. advance moves
 * kind 0 one frame per call and the other kinds one frame every second call. frame is never reset
 * here.
 */
package game3;

public final class Animation {


	private int kind;
	public int frame = 0;
	private int x;
	private int y;
	private int tick = 0;

	public Animation(int x, int y, int magicCode) {
		this.x = x;
		this.y = y;
		kind = magicCode;
	}

	public final void draw(ScaledGraphics g) {
		if (kind == 0){
			// For example, frame 2 of kind 0 reads the 3x3 cell at source y 6.
			g.drawRegion(GameState.dotSprite, 0, frame * 3, 3, 3, 0, x, y, 0);
		}
		else if(kind == 1)
		{
			g.drawRegion(GameState.bigSprite, 0, frame * 20, 20, 20, 0, x, y, 33);
		}
		else if(kind == 2)
		{
			g.drawRegion(GameState.ringSprite, 0, frame * 15, 14, 15, 0, x + 20, y + 4, 20);
		}
		else if(kind == 3)
		{
			// frame << 3 equals frame * 8, the 8-pixel cell height; frame 3 reads from y 24.
			g.drawRegion(GameState.markSprite, 0, frame << 3, 8, 8, 0, x + 20, y + 4, 20);
		}
                else if(kind == 4)
		{
			g.drawRegion(GameState.altMarkSprite, 0, frame << 3, 8, 8, 0, x + 20, y + 4, 20);
		}
                else if(kind == 5)
		{
			g.drawRegion(GameState.plateSprite, 0, frame * 14, 14, 14, 0, x + 20, y + 4, 20);
		}
	}

	public final void advance() {
		if (kind == 1) {
			// The parity of tick halves the rate: over calls 1 to 4, frame grows only at ticks 2
			// and 4.
			++tick;
			if ((tick % 2) == 0)
				++frame;
		}
		else if (kind == 0){
			// Kind 0 moves one frame per call, with no tick counting.
			++frame;
		
		}
		else if (kind == 2 ) {
			++tick;
			if ((tick % 2) == 0)
				++frame;
		}
		else if (kind == 3 ) {
			++tick;
			if ((tick % 2) == 0)
				++frame;
		}
		else if (kind == 4 ) {
			++tick;
			if ((tick % 2) == 0)
				++frame;
		}
		else if (kind == 5 ) {
			++tick;
			if ((tick % 2) == 0)
				++frame;
		}
	}
}
