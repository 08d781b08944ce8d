package unnamed;

/**
 * Mutable rectangle whose origin and size are short values, stored exactly as passed.
 */
public final class ShortRect {

	public short x;
	public short y;

	public short width;
	public short height;

	public ShortRect(short x, short y, short width, short height) {
		this.x = x;
		this.y = y;

		this.width = width;
		this.height = height;
	}
}
