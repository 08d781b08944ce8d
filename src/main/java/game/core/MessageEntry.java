/*
 * One ticker message with its font and how many update ticks it holds still; the short constructor
 * uses fontI and 20.
 */
package game.core;

public final class MessageEntry {
	public String text;
	public int duration;
	BitmapFont font = BitmapFont.fontI;

	public MessageEntry(String text) {
		this.text = text;
		this.duration = 20;
	}

	public MessageEntry(String text, BitmapFont font, int duration) {
		this.font = font;
		this.text = text;
		this.duration = duration;
	}
}
