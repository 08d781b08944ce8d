/*
 * Holds one item's kind, flags, option strings and offset table, with its label and description
 * text wrapped at construction into lines of width 155 by the bold and digit fonts; the id
 * argument is accepted but not stored.
 */
package game3;

public final class ItemData {
	public short[] offsets;
	public int kind;
	public String[] labels;
	public short flags;
	public String[] descriptions;
	public String[] options;

	public ItemData(short id, byte itemKind, String labelText, String descriptionText, String[] itemOptions, short[] itemOffsets, short itemFlags) {
		kind = itemKind;
		labels = Fonts.boldFont.wrap(labelText, 155);
		descriptions = Fonts.digitFont.wrap(descriptionText, 155);
		options = itemOptions;
		offsets = itemOffsets;
		flags = itemFlags;
	}
}
