/*
 * Ticker at the top of the screen that shows one queued Message at a time. enqueue drops silenced
 * text and repeats, merges near-repeats, and appends to a capped history queue. update, called
 * every frame, runs a state machine: 5 takes the next message and starts it at the right edge, 0
 * eases it left to rest, 2 holds it for its timeout, 3 scrolls it off to the left, and 4 pauses 10
 * frames before returning to 5. render draws the current message on a panel or a black bar,
 * depending on pointer support.
 */
package app.game;

public final class MessageTicker {

    /**
     * restX is where text comes to rest: 2 px, or 1 on 128-px-wide screens once anything has been
     * queued.
     */
    private static int restX;
    /**
     * tickerHeight is 15 px by default; pointer devices use 20, or 0 while nothing is shown.
     */
    public static int tickerHeight;
    private static SyncVector history;
    private static Message current;
    private static int displayX;
    private static int currentWidth;
    private static int state;
    private static int frameCounter;

    static {
        // Starting in state 5 means the first update pulls from history.
        MessageTicker.state = 5;
        MessageTicker.restX = 2;
        MessageTicker.tickerHeight = 15;
        MessageTicker.history = new SyncVector();
    }

    public static void reset() {
        MessageTicker.history.removeAllElements();
        MessageTicker.current = null;
        MessageTicker.state = 5;
        MessageTicker.frameCounter = 0;
    }

    public static void render(final ScaledGraphics gfx) {
        final boolean debugFlag = GameCanvas.debugFlag;
        final int canvasWidth = GameCanvas.screenWidth;
        if (MessageTicker.current != null) {
            gfx.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            // Without a pointer, the panel is drawn partly off-screen at (-6, -4) so its edges are
            // hidden; with a pointer, a plain black bar is used.
            if (!GameCanvas.hasPointer) {
                PanelRenderer.drawPanel(-6, -4, canvasWidth + 10, MessageTicker.tickerHeight + 8, gfx);
            } else {
                gfx.setColor(0);
                gfx.fillRect(0, 0, canvasWidth, MessageTicker.tickerHeight);
            }
            // The clip is 5 px taller than the bar so text drawn at y 5 is not cut.
            gfx.setClip(0, 0, canvasWidth, MessageTicker.tickerHeight + 5);
            MessageTicker.current.font.drawText(gfx, MessageTicker.current.text, MessageTicker.displayX, 5, 0);
        }
    }

    public static void enqueue(final String text, final int timeout, final BitmapFont font) {
        if (MessageList.isSilenced(text)) {
            return;
        }
        boolean duplicate = false;
        final String s = text;
        // Text equal to the shown message or the last queued one is dropped.
        if (MessageTicker.current != null && MessageTicker.current.text != null && text.equals(MessageTicker.current.text)) {
            duplicate = true;
        } else if (MessageTicker.history.size() > 0 && text.equals(((Message) MessageTicker.history.lastElement()).text)) {
            duplicate = true;
        } else if (text.length() >= 8) {
            // Messages sharing their first 8 characters are merged into the shown one, or else the last queued one.
            if (MessageTicker.current != null && MessageTicker.current.text != null && MessageTicker.state < 3 && MessageTicker.current.text.length() >= 8 && text.substring(0, 8).equals(MessageTicker.current.text.substring(0, 8))) {
                int n;
                // The scan starts at index 7 and stops at the first differing character, and only
                // the tail from there is appended; for example, shown "Gained 10 gold" and new
                // "Gained 15 gold" stop at 8 and give "Gained 10 gold, 5 gold".
                for (n = 7; n < s.length() && n < MessageTicker.current.text.length() && s.charAt(n) == MessageTicker.current.text.charAt(n); ++n) {
                }
                final String substring = s.substring(n, s.length());
                MessageTicker.current.text += ", " + substring;
                // Merging into the shown message restarts its hold at state 2, but only before it
                // starts scrolling away (state below 3).
                MessageTicker.state = 2;
                MessageTicker.frameCounter = 0;
                duplicate = true;
            } else if (MessageTicker.history.size() > 0) {
                final String text2;
                if ((text2 = ((Message) MessageTicker.history.lastElement()).text).length() >= 8 && text.substring(0, 8).equals(text2.substring(0, 8))) {
                    int n;
                    for (n = 7; n < s.length() && n < text2.length() && s.charAt(n) == text2.charAt(n); ++n) {
                    }
                    final String substring = s.substring(n, s.length());
                    ((Message) MessageTicker.history.lastElement()).text = new StringBuffer(String.valueOf(text2)).append(", ").append(substring).toString();
                    duplicate = true;
                }
            }
        }
        if (!duplicate) {
            if (GameCanvas.screenWidth == 128) {
                MessageTicker.restX = 1;
            }
            // The oldest entry is dropped only when more than 10 are queued, so up to 11 remain
            // after the add.
            if (MessageTicker.history.size() > 10) {
                MessageTicker.history.removeElementAt(0);
            }
            MessageTicker.history.addElement(new Message(text, font, timeout));
        }
    }

    public static void update() {
        // On pointer devices the height goes back to 20 every frame, undoing the 0 set when the
        // queue empties.
        if (GameCanvas.hasPointer) {
            MessageTicker.tickerHeight = 20;
        }
        if (MessageTicker.state == 0) {
            // Each frame moves a third of the remaining distance; for example, restX 2 from 240
            // gives 161, then 108, and so on. Once within 3 px it snaps to restX + 2 and starts
            // the hold.
            MessageTicker.displayX += (MessageTicker.restX - MessageTicker.displayX) / 3;
            if (MessageTicker.displayX - MessageTicker.restX < 3) {
                MessageTicker.displayX = MessageTicker.restX + 2;
                MessageTicker.state = 2;
                MessageTicker.frameCounter = 0;
            }
            return;
        }
        if (MessageTicker.state == 2) {
            if (++MessageTicker.frameCounter > MessageTicker.current.timeout) {
                MessageTicker.state = 3;
                MessageTicker.frameCounter = 0;
            }
            return;
        }
        if (MessageTicker.state == 3) {
            // Text scrolls 6 px per frame once its right end is left of restX + screenWidth - 160,
            // and only 2 px before that, so long text crawls.
            if (MessageTicker.displayX + MessageTicker.currentWidth < MessageTicker.restX + GameCanvas.screenWidth - 160) {
                MessageTicker.displayX -= 6;
            } else {
                --MessageTicker.displayX;
                --MessageTicker.displayX;
            }
            // State 4 begins only when the whole text is left of restX.
            if (MessageTicker.displayX + MessageTicker.currentWidth < MessageTicker.restX) {
                MessageTicker.state = 4;
                MessageTicker.frameCounter = 0;
            }
            return;
        }
        if (MessageTicker.state == 4) {
            if (++MessageTicker.frameCounter > 10) {
                MessageTicker.state = 5;
                MessageTicker.frameCounter = 0;
            }
            return;
        }
        if (MessageTicker.state == 5) {
            if (MessageTicker.history.size() > 0) {
                final Message current = (Message) MessageTicker.history.firstElement();
                MessageTicker.history.removeElementAt(0);
                // A dequeued message equal to the shown one is thrown away and state stays 5, so
                // the next entry is tried on the following frame.
                if (MessageTicker.current != null && current.text.equals(MessageTicker.current.text)) {
                    return;
                }
                MessageTicker.current = current;
                MessageTicker.currentWidth = current.font.measureWidth(MessageTicker.current.text);
                MessageTicker.frameCounter = 0;
                MessageTicker.state = 0;
                MessageTicker.displayX = GameCanvas.screenWidth;
            } else {
                // With nothing queued, current is cleared and render stops drawing.
                MessageTicker.current = null;
                if (GameCanvas.hasPointer) {
                    MessageTicker.tickerHeight = 0;
                }
            }
        }
    }
}
