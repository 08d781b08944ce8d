/*
 * Holds one queued message: its text, the font that draws it and its hold time in ticks, which
 * defaults to bold and 20.
 */
package unnamed;

public final class MessageEntry
{
	public MessageEntry(final String text) {
		this.font = BitmapFont.fontBold;
		this.text = text;
		this.duration = 20;
	}
	
	public MessageEntry(final String text, final BitmapFont font, final int duration) {
		this.font = font;
		this.text = text;
		this.duration = duration;
	}
	
	public String text;
	BitmapFont font;
	public int duration; // ticks to display before scrolling off
}
