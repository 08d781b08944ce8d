/*
 * Holds one queued message: its text, the font that draws it and how many frames it stays still.
 * The short constructor uses the subtitle font and 20 frames.
 */
package app.strings;

/**
 * Queued message with its font and display time.
 */
public final class MessageEntry {
    BitmapFont font;
    public String text;
    
    public int lifetime;
    
    public MessageEntry(String text, BitmapFont font, int delay) {
        this.font = font;
        this.text = text;
        lifetime = delay;
    }
    
    public MessageEntry(String text) {
        font = BitmapFont.subtitleFont;
        this.text = text;
        lifetime = 20;
    }
}
