/*
 * Point with direction, state and targetId, which starts at -1; the three-argument constructor
 * narrows state to a byte.
 */
package game3;

public final class Position {

	public int x;
	public byte direction = 0;
	public int y;
	public short targetId = -1;
	public byte state;
	

	public Position(int x, int y) {
		this.x = x;
		this.y = y;
	}

        public Position(int x, int y, int state) {
		this.x = x;
		this.y = y;
		// The cast keeps the low 8 bits, so 300 becomes 44.
		this.state = (byte)state;
	}

	public Position() {
	}

	
		
}
