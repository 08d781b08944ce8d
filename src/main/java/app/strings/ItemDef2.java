/*
 * Holds one item's kind, flags and glyph ids as given, with name and label text split into lines
 * of width 155 using the dialog and score fonts.
 */
package app.strings;

public final class ItemDef2 {


	public int kind;
	public String[] names;
	public String[] labels;
	public String[] details;
	public short[] glyphs;
	public short flags;

	public ItemDef2(final short id, final byte kind, final String nameText, final String labelText, final String[] details,
			final short[] glyphs, final short flags) {
		this.kind = kind;
		this.names = BitmapFont.dialogFont
				.splitLines(nameText, 155);
		this.labels = BitmapFont.scoreFont.splitLines(labelText, 155);
		this.details = details;
		this.glyphs = glyphs;
		this.flags = flags;
	}

}
