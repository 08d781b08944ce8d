/*
 * Shows queued one-line messages, one at a time, in a strip along the top of the screen. enqueue
 * drops muted and repeated texts and merges texts that share an 8-character prefix into the
 * current or last queued message; other texts are appended. tick drives a state machine (0 slide
 * in, 2 hold, 3 slide out, 4 gap, 5 fetch next or go idle) that moves textX, so the queue advances
 * only while tick runs. paint draws current at textX and does nothing while current is null.
 */
package game3;

/**
 * Queue of text messages that scroll horizontally across a strip
 * at the top of the screen.
 */
public final class TextBanner
{
    /**
     * Left edge of the drawn text; it starts at screenWidth and eases to restY + 2.
     */
    private static int textX;
    private static Message current;
    private static int textWidth;
    /**
     * Strip height in pixels: 15, set to 20 by tick in touch mode and to 0 in touch mode once the
     * queue empties.
     */
    public static int height;
    private static int timer;
    private static int state;
    /**
     * Resting x of the text: 2, or 1 once a message is queued on a 128-pixel-wide screen.
     */
    private static int restY;
    private static SyncVector queue;

    static
    {
        TextBanner.queue = new SyncVector();
        TextBanner.state = 5;
        TextBanner.restY = 2;
        TextBanner.height = 15;
    }

    /**
     * Clears all pending messages and resets the ticker to its idle state.
     */
    public static void reset() {
        TextBanner.queue.removeAllElements();
        TextBanner.current = null;
        TextBanner.state = 5;
        TextBanner.timer = 0;
    }

    /**
     * Draws the currently-scrolling text banner onto the given graphics
     * context.
     */
    public static void paint(final ScaledGraphics scaledGraphics) {
        final boolean optionFlag = MainCanvas.optionFlag;
        final int eB = MainCanvas.screenWidth;
        if (TextBanner.current == null) {
            return;
        }
        scaledGraphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        if (!MainCanvas.touchMode) {
            // Without touch, a frame panel overhangs the strip by a few pixels on every side; with
            // touch, a plain black band is filled instead.
            FrameDraw.drawPanel(-6, -4, eB + 10, TextBanner.height + 8, scaledGraphics);
        }
        else {
            scaledGraphics.setColor(0);
            scaledGraphics.fillRect(0, 0, eB, TextBanner.height);
        }
        // Clips drawing to the strip plus 5 pixels below it.
        scaledGraphics.setClip(0, 0, eB, TextBanner.height + 5);
        TextBanner.current.font.drawText(scaledGraphics, TextBanner.current.text, TextBanner.textX, 5, 0);
    }

    /**
     * Queues a new text banner message. The message will scroll in
     * from the right, hold, then scroll out to the left before the
     * next queued message takes its place.
     */
    public static void enqueue(final String text, final int duration, final BitmapFont font) {
        if (ChatMenu.isMuted(text)) {
            return;
        }
        boolean handled = false;
        // A text equal to the current or the last queued message is dropped.
        if (TextBanner.current != null && TextBanner.current.text != null && text.equals(TextBanner.current.text)) {
            handled = true;
        }
        else if (TextBanner.queue.size() > 0 && text.equals(((Message)TextBanner.queue.lastElement()).text)) {
            handled = true;
        }
        else if (text.length() >= 8) {
            // While the current message is still sliding in or holding (state below 3), a text
            // sharing its first 8 characters is merged into it. The scan from index 7 stops at the
            // first differing character, and the rest is appended after a comma. For example,
            // current "Picked: axe" plus "Picked: bow" becomes "Picked: axe, bow", and the hold
            // restarts.
            if (TextBanner.current != null && TextBanner.current.text != null && TextBanner.state < 3 && TextBanner.current.text.length() >= 8 && text.substring(0, 8).equals(TextBanner.current.text.substring(0, 8))) {
                int n;
                for (n = 7; n < text.length() && n < TextBanner.current.text.length() && text.charAt(n) == TextBanner.current.text.charAt(n); ++n) {}
                final String substring = text.substring(n, text.length());
                final Message current = TextBanner.current;
                current.text = current.text + ", " + substring;
                TextBanner.state = 2;
                TextBanner.timer = 0;
                handled = true;
            }
            else if (TextBanner.queue.size() > 0) {
                final String text2 = ((Message)TextBanner.queue.lastElement()).text;
                if (text2.length() >= 8 && text.substring(0, 8).equals(text2.substring(0, 8))) {
                    int n2;
                    for (n2 = 7; n2 < text.length() && n2 < text2.length() && text.charAt(n2) == text2.charAt(n2); ++n2) {}
                    final String substring2 = text.substring(n2, text.length());
                    ((Message)TextBanner.queue.lastElement()).text = text2 + ", " + substring2;
                    handled = true;
                }
            }
        }
        if (!handled) {
            if (MainCanvas.screenWidth == 128) {
                TextBanner.restY = 1;
            }
            // Dropping the oldest entry when more than 10 are waiting keeps the queue at 11
            // entries at most.
            if (TextBanner.queue.size() > 10) {
                TextBanner.queue.removeElementAt(0);
            }
            TextBanner.queue.addElement(new Message(text, font, duration));
        }
    }

    /**
     * Advances the ticker animation state machine.
     */
    public static void tick() {
        if (MainCanvas.touchMode) {
            TextBanner.height = 20;
        }
        if (TextBanner.state == 0) {
            // Eases the text in by a third of the remaining gap each tick: from 240 with restY 2
            // it goes 240, 161, 108, and snaps to restY + 2 once within 3 pixels.
            TextBanner.textX += (TextBanner.restY - TextBanner.textX) / 3;
            if (TextBanner.textX - TextBanner.restY < 3) {
                TextBanner.textX = TextBanner.restY + 2;
                TextBanner.state = 2;
                TextBanner.timer = 0;
            }
        }
        else if (TextBanner.state == 2) {
            ++TextBanner.timer;
            // Holds for duration + 1 ticks, because the test is strictly greater.
            if (TextBanner.timer > TextBanner.current.duration) {
                TextBanner.state = 3;
                TextBanner.timer = 0;
            }
        }
        else if (TextBanner.state == 3) {
            // Moves 6 pixels a tick once the text's right end is left of restY + screenWidth -
            // 160, and 2 pixels otherwise, so long text scrolls slowly at first.
            if (TextBanner.textX + TextBanner.textWidth < TextBanner.restY + MainCanvas.screenWidth - 160) {
                TextBanner.textX -= 6;
            }
            else {
                TextBanner.textX -= 2;
            }
            // The slide-out ends when the whole text is left of restY.
            if (TextBanner.textX + TextBanner.textWidth < TextBanner.restY) {
                TextBanner.state = 4;
                TextBanner.timer = 0;
            }
        }
        else if (TextBanner.state == 4) {
            ++TextBanner.timer;
            // Leaves an 11-tick blank gap before the next message.
            if (TextBanner.timer > 10) {
                TextBanner.state = 5;
                TextBanner.timer = 0;
            }
        }
        else if (TextBanner.state == 5) {
            if (TextBanner.queue.size() > 0) {
                final Message next = (Message)TextBanner.queue.firstElement();
                TextBanner.queue.removeElementAt(0);
                // A queued text equal to the one just shown is discarded, and the next tick tries
                // the entry after it.
                if (TextBanner.current != null && next.text.equals(TextBanner.current.text)) {
                    return;
                }
                TextBanner.current = next;
                TextBanner.textWidth = TextBanner.current.font.measureWidth(TextBanner.current.text);
                TextBanner.timer = 0;
                TextBanner.state = 0;
                // New messages start at the right screen edge in state 0.
                TextBanner.textX = MainCanvas.screenWidth;
            }
            else {
                // With nothing queued the banner goes blank, and in touch mode the strip collapses
                // to height 0.
                TextBanner.current = null;
                if (MainCanvas.touchMode) {
                    TextBanner.height = 0;
                }
            }
        }
    }
}
