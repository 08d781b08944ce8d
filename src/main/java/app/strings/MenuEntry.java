/*
 * A plain record of a menu entry: type code, left and top position, width, height, title and
 * subtitle, all copied from the constructor.
 */
package app.strings;

public final class MenuEntry {

	public int left;
	public int top;

	public int type;

	public String title;

	public String subtitle;

	public int width;

	public int height;

	public MenuEntry(final byte type, final int left, final int top, final String title, final String subtitle,
			final int width, final int height) {
		this.left = left;
		this.top = top;
		this.type = type;
		this.title = title;
		this.subtitle = subtitle;
		this.width = width;
		this.height = height;
	}

}
