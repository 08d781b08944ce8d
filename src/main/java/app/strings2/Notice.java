/*
 * Holds one queued banner message with its font and hold length; the text-only constructor uses
 * the Light font and 20 ticks.
 */
package app.strings2;

public final class Notice {
    public String text;
    BitmapFont font;
    public int duration;

    public Notice(String text) {
        this.font = BitmapFont.Light;
        this.text = text;
        this.duration = 20;
    }

    public Notice(String text, BitmapFont font, int duration)  {
        this.font = font;
        this.text = text;
        this.duration = duration;
    }
}
