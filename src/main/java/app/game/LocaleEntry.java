/*
 * Holds one entry's data. At construction the title is split into lines no wider than 155 with
 * BitmapFont.fixedFont, and the description with BitmapFont.gameFont, so both fonts must exist
 * before any entry is built.
 */
package app.game;

public final class LocaleEntry
{
	public int kind;
	public String[] titles, descriptions, extras;
	public short[] codes;
	public short level;
	public LocaleEntry(short id, byte kind, String title, String desc, String[] extras, short[] codes, short level)
	{
		this.kind = kind;
		titles = BitmapFont.fixedFont.splitLines(title, 155);
		descriptions = BitmapFont.gameFont.splitLines(desc, 155);
		this.extras = extras;
		this.codes = codes;
		this.level = level;
	}
}
