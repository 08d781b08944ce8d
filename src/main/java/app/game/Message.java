/*
 * Mutable record of ticker text, its font and a display timeout in frames; the one-argument form
 * defaults to iconFont and 20.
 */
package app.game;

public final class Message {

    public String text;
    BitmapFont font;
    public int timeout;

    public Message(final String text, final BitmapFont font, final int timeout) {
        this.text = text;
        this.font = font;
        this.timeout = timeout;
    }

    public Message(final String text) {
        this.font = BitmapFont.iconFont;
        this.text = text;
        this.timeout = 20;
    }
}
