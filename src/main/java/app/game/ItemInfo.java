/*
 * A plain holder for one item. The constructor copies its category, origin position, label, hint
 * and size into public fields, widening the byte category to int.
 */
package app.game;

public final class ItemInfo
{
	public int originX, originY, category, itemWidth, itemHeight;
	public String label, hint;
	public ItemInfo(byte category, int originX, int originY, String label, String hint, int w, int h)
	{
		this.originX = originX;
		this.originY = originY;
		this.category = category;
		this.label = label;
		this.hint = hint;
		itemWidth = w;
		itemHeight = h;
	}
}
