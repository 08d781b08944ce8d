/*
 * Plain data record for an item definition; Cooldown reads its size.
 */
package app.strings;

public final class ItemDef {
	public String title;
	public int iconIndex;
	public String[] names;
	public Cooldown[] items;
	public byte kind;
	public int rarity;
	public int size;
}
