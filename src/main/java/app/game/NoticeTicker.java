/*
 * Ticker at the bottom of the screen using the same state machine as the top ticker. enqueue and
 * enqueueText drop silenced text, pass the rest through isDuplicate, and append to a history
 * capped at 11. update steps through 5, 0, 2, 3, 4 and back to 5 to slide each message in, hold
 * it, scroll it out and pause. render draws in a narrower band on pointer devices and skips
 * drawing while the overlay has a fireButton. isIdle is true only in state 5 with an empty queue.
 */
package app.game;

public final class NoticeTicker {

    private static int restX;
    private static SyncVector history;
    private static Message current;
    private static int scrollX;
    private static int textWidth;
    private static int state;
    private static int frameCounter;
    /**
     * Unlike the top ticker, the height stays 20 px.
     */
    private static int tickerHeight;

    static {
        NoticeTicker.state = 5;
        NoticeTicker.restX = 2;
        NoticeTicker.tickerHeight = 20;
        NoticeTicker.history = new SyncVector();
    }

    // Messages sharing their first 8 characters are merged into the shown one, or else the last queued one.
    private static boolean isDuplicate(final String text) {
        // Exact repeats of the shown text or the last queued text are dropped.
        if (NoticeTicker.current != null && NoticeTicker.current.text != null && text.equals(NoticeTicker.current.text)) {
            return true;
        }
        if (NoticeTicker.history.size() > 0 && text.equals(((Message) NoticeTicker.history.lastElement()).text)) {
            return true;
        }
        // Texts shorter than 8 characters never merge.
        if (text.length() < 8) {
            return false;
        }
        if (NoticeTicker.current != null && NoticeTicker.current.text != null && NoticeTicker.state < 3 && NoticeTicker.current.text.length() >= 8 && text.substring(0, 8).equals(NoticeTicker.current.text.substring(0, 8))) {
            int n = 7;
            // This scan also stops at a digit, which keeps numbers whole; for example, shown
            // "Gained 10 gold" and new "Gained 15 gold" stop at 7 and give "Gained 10 gold, 15
            // gold".
            while (n < text.length() && n < NoticeTicker.current.text.length() && (text.charAt(n) < '0' || text.charAt(n) > '9') && text.charAt(n) == NoticeTicker.current.text.charAt(n)) {
                ++n;
            }
            final String substring = text.substring(n, text.length());
            final Message message = NoticeTicker.current;
            message.text += ", " + substring;
            // The hold timer restarts so the merged text stays for a full timeout.
            NoticeTicker.state = 2;
            NoticeTicker.frameCounter = 0;
            return true;
        }
        if (NoticeTicker.history.size() > 0) {
            final String s;
            if ((s = ((Message) NoticeTicker.history.lastElement()).text).length() >= 8 && text.substring(0, 8).equals(s.substring(0, 8))) {
                int n = 7;
                while (n < text.length() && n < s.length() && (text.charAt(n) < '0' || text.charAt(n) > '9') && text.charAt(n) == s.charAt(n)) {
                    ++n;
                }
                final String substring = text.substring(n, text.length());
                ((Message) NoticeTicker.history.lastElement()).text = new StringBuffer(String.valueOf(s)).append(", ").append(substring).toString();
                return true;
            }
        }
        return false;
    }

    /**
     * Messages queued this way use iconFont and a 20-frame timeout.
     */
    public static void enqueueText(final String text) {
        if (MessageList.isSilenced(text)) {
            return;
        }
        if (isDuplicate(text)) {
            return;
        }
        if (GameCanvas.screenWidth == 128) {
            NoticeTicker.restX = 1;
        }
        // The oldest entry is dropped only when more than 10 are queued.
        if (NoticeTicker.history.size() > 10) {
            NoticeTicker.history.removeElementAt(0);
        }
        NoticeTicker.history.addElement(new Message(text));
    }

    public static void reset() {
        NoticeTicker.history.removeAllElements();
        NoticeTicker.current = null;
        NoticeTicker.state = 5;
        NoticeTicker.frameCounter = 0;
    }

    public static void render(final ScaledGraphics gfx) {
        // Without a pointer, the bar spans the screen 23 px above the bottom. With a pointer, it
        // sits 60 px above the bottom: on widths of 450 or more it starts at 130 with width - 260,
        // otherwise at 80 with width - 170. restX follows the left inset plus 2; for example,
        // width 480 gives x 130, band 220 and restX 132.
        int op = NoticeTicker.restX;
        int n = GameCanvas.screenHeight - 23;
        int n2 = GameCanvas.screenWidth;
        if (GameCanvas.hasPointer) {
            if (GameCanvas.screenWidth >= 450) {
                op = 130;
                n2 = GameCanvas.screenWidth - 260;
            } else {
                op = 80;
                n2 = GameCanvas.screenWidth - 160 - 10;
            }
            n = GameCanvas.screenHeight - 60;
            NoticeTicker.restX = op + 2;
        }
        // Nothing is drawn while the active overlay has a fireButton, since overlays place their
        // buttons on the bottom row.
        if (NoticeTicker.current != null && (GameCanvas.overlay == null || GameCanvas.overlay.fireButton == null)) {
            gfx.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            if (!GameCanvas.hasPointer) {
                gfx.setColor(0);
                gfx.fillRect(op - 2, n, n2 + 2, NoticeTicker.tickerHeight);
            } else {
                PanelRenderer.drawPanel(op, n - 4, n2 + 10, NoticeTicker.tickerHeight + 8, gfx);
            }
            gfx.setClip(op, n, n2, NoticeTicker.tickerHeight);
            NoticeTicker.current.font.drawText(gfx, NoticeTicker.current.text, NoticeTicker.scrollX, n + 3, 0);
        }
    }

    public static void update() {
        if (NoticeTicker.state == 0) {
            // This eases in the same way as the top ticker: a third of the remaining distance,
            // then a snap to restX + 2.
            NoticeTicker.scrollX += (NoticeTicker.restX - NoticeTicker.scrollX) / 3;
            if (NoticeTicker.scrollX - NoticeTicker.restX < 3) {
                NoticeTicker.scrollX = NoticeTicker.restX + 2;
                NoticeTicker.state = 2;
                NoticeTicker.frameCounter = 0;
            }
            return;
        }
        if (NoticeTicker.state == 2) {
            if (++NoticeTicker.frameCounter > NoticeTicker.current.timeout) {
                NoticeTicker.state = 3;
                NoticeTicker.frameCounter = 0;
            }
            return;
        }
        if (NoticeTicker.state == 3) {
            // The fast-scroll threshold is screenWidth - 20 here, so slow crawling lasts only
            // until the tail is nearly in view.
            if (NoticeTicker.scrollX + NoticeTicker.textWidth < NoticeTicker.restX + GameCanvas.screenWidth - 20) {
                NoticeTicker.scrollX -= 6;
            } else {
                --NoticeTicker.scrollX;
                --NoticeTicker.scrollX;
            }
            if (NoticeTicker.scrollX + NoticeTicker.textWidth < NoticeTicker.restX) {
                NoticeTicker.state = 4;
                NoticeTicker.frameCounter = 0;
            }
            return;
        }
        if (NoticeTicker.state == 4) {
            if (++NoticeTicker.frameCounter > 10) {
                NoticeTicker.state = 5;
                NoticeTicker.frameCounter = 0;
            }
            return;
        }
        if (NoticeTicker.state == 5) {
            if (NoticeTicker.history.size() > 0) {
                final Message current = (Message) NoticeTicker.history.firstElement();
                NoticeTicker.history.removeElementAt(0);
                // A dequeued repeat of the shown message is discarded, and the next entry waits
                // for the following frame.
                if (NoticeTicker.current != null && current.text.equals(NoticeTicker.current.text)) {
                    return;
                }
                NoticeTicker.current = current;
                NoticeTicker.textWidth = current.font.measureWidth(NoticeTicker.current.text);
                NoticeTicker.frameCounter = 0;
                NoticeTicker.state = 0;
                NoticeTicker.scrollX = GameCanvas.screenWidth;
            } else {
                NoticeTicker.current = null;
            }
        }
    }

    public static boolean isIdle() {
        return NoticeTicker.state == 5 && NoticeTicker.history.size() == 0;
    }

    public static void enqueue(final String text, final int timeout, final BitmapFont font) {
        if (MessageList.isSilenced(text)) {
            return;
        }
        if (isDuplicate(text)) {
            return;
        }
        if (GameCanvas.screenWidth == 128) {
            NoticeTicker.restX = 1;
        }
        if (NoticeTicker.history.size() > 10) {
            NoticeTicker.history.removeElementAt(0);
        }
        NoticeTicker.history.addElement(new Message(text, font, timeout));
    }
}
