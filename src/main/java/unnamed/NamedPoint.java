package unnamed;

public final class NamedPoint {
	public short x;
	public short y;
	public String name;
	public boolean enabled = false;

	public NamedPoint(String name, short x, short y) {
		this.x = x;
		this.y = y;
		this.name = name;
	}
}
