package game3;

/**
 * One line of scrolling text in the ticker-style banner: the displayed
 * text, the time it stays on-screen, and the font used to render it.
 */
public final class Message
{
    BitmapFont font;
    public int duration;
    public String text;

    public Message(final String text) {
        this.font = BitmapFont.accentFont;
        this.text = text;
        this.duration = 20;
    }

    public Message(final String text, final BitmapFont font, final int duration) {
        this.font = font;
        this.text = text;
        this.duration = duration;
    }
}
