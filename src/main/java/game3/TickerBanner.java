/*
 * Shows queued one-line messages, one at a time, in a strip near the bottom of the screen.
 * addMessage and addMessageWithFont both go through isDuplicate, which drops repeated texts and
 * merges texts that share a prefix; muted texts are dropped before that, and the rest join a queue
 * capped at 11. tick runs the same slide-in, hold, slide-out, gap and fetch state machine as the
 * top banner. paint draws the current message and, in touch mode, also sets the rest position
 * targetX that tick eases toward. isIdle reports when the machine is parked in state 5 with an
 * empty queue.
 */
package game3;

/**
 * A scrolling ticker-strip at the bottom of the screen that plays
 * through a queue of Message objects: scrolls in from the right,
 * pauses, then scrolls out to the left.
 */
public final class TickerBanner
{
    private static int timer;
    private static int state;
    private static int textX;
    private static int textWidth;
    private static Message current;
    /**
     * Resting x of the text: 2, or 1 after a message is queued on a 128-pixel-wide screen, or in
     * touch mode the strip's left edge plus 2 as set by paint.
     */
    private static int targetX;
    private static SyncVector queue;
    /**
     * Strip height, fixed at 20.
     */
    private static int height;

    static
    {
        TickerBanner.queue = new SyncVector();
        TickerBanner.state = 5;
        TickerBanner.targetX = 2;
        TickerBanner.height = 20;
    }

    /**
     * Checks whether a candidate message duplicates the current message
     * or the last queued message; texts sharing a common prefix are
     * merged into that message.
     */
    private static boolean isDuplicate(final String text) {
        // Returning true means the text needs no new entry, either because it repeats a message or
        // because it was merged in place into the current or last queued message.
        if (TickerBanner.current != null && TickerBanner.current.text != null && text.equals(TickerBanner.current.text)) {
            return true;
        }
        if (TickerBanner.queue.size() > 0 && text.equals(((Message)TickerBanner.queue.lastElement()).text)) {
            return true;
        }
        if (text.length() < 8) {
            return false;
        }
        // Merging into current happens only before slide-out (state below 3), and it restarts the
        // hold.
        if (TickerBanner.current != null && TickerBanner.current.text != null && TickerBanner.state < 3 && TickerBanner.current.text.length() >= 8 && text.substring(0, 8).equals(TickerBanner.current.text.substring(0, 8))) {
            int n;
            // Unlike the top banner, the scan also stops at the first digit, so numbers stay
            // whole. For example, current "Damage: 12" plus "Damage: 15" stops at index 8 and
            // becomes "Damage: 12, 15".
            for (n = 7; n < text.length() && n < TickerBanner.current.text.length() && (text.charAt(n) < '0' || text.charAt(n) > '9') && text.charAt(n) == TickerBanner.current.text.charAt(n); ++n) {}
            final String substring = text.substring(n, text.length());
            final Message current = TickerBanner.current;
            current.text = current.text + ", " + substring;
            TickerBanner.state = 2;
            TickerBanner.timer = 0;
            return true;
        }
        // Merging into the last queued message leaves the state machine alone.
        if (TickerBanner.queue.size() > 0) {
            final String text2 = ((Message)TickerBanner.queue.lastElement()).text;
            if (text2.length() >= 8 && text.substring(0, 8).equals(text2.substring(0, 8))) {
                int n2;
                for (n2 = 7; n2 < text.length() && n2 < text2.length() && (text.charAt(n2) < '0' || text.charAt(n2) > '9') && text.charAt(n2) == text2.charAt(n2); ++n2) {}
                final String substring2 = text.substring(n2, text.length());
                ((Message)TickerBanner.queue.lastElement()).text = text2 + ", " + substring2;
                return true;
            }
        }
        return false;
    }

    /**
     * Queues a short message to be shown in the ticker strip at the
     * bottom of the screen.
     */
    public static void addMessage(final String text) {
        if (ChatMenu.isMuted(text)) {
            return;
        }
        if (!isDuplicate(text)) {
            if (MainCanvas.screenWidth == 128) {
                TickerBanner.targetX = 1;
            }
            // Dropping the oldest entry while more than 10 are waiting caps the queue at 11.
            if (TickerBanner.queue.size() > 10) {
                TickerBanner.queue.removeElementAt(0);
            }
            // Uses Message's default font and its 20-tick duration.
            TickerBanner.queue.addElement(new Message(text));
        }
    }

    /**
     * Resets the ticker to idle, clearing the queue and current message.
     */
    public static void reset() {
        TickerBanner.queue.removeAllElements();
        TickerBanner.current = null;
        TickerBanner.state = 5;
        TickerBanner.timer = 0;
    }

    /**
     * Renders the ticker strip onto the given graphics context.
     */
    public static void paint(final ScaledGraphics scaledGraphics) {
        int targetX = TickerBanner.targetX;
        int n = MainCanvas.screenHeight - 23;
        int eB = MainCanvas.screenWidth;
        if (MainCanvas.touchMode) {
            // In touch mode the strip is inset from both sides, by 130 pixels on screens at least
            // 450 wide and by 80 otherwise, and raised to 60 pixels above the bottom.
            if (MainCanvas.screenWidth >= 450) {
                targetX = 130;
                eB = MainCanvas.screenWidth - 260;
            }
            else {
                targetX = 80;
                eB = MainCanvas.screenWidth - 160 - 10;
            }
            n = MainCanvas.screenHeight - 60;
            // Because the rest position is written here, tick uses the touch layout only after
            // paint has run.
            TickerBanner.targetX = targetX + 2;
        }
        if (TickerBanner.current == null) {
            return;
        }
        // The strip is hidden while an overlay screen has a primary button, since the dialog
        // screens place their buttons 26 pixels above the bottom, across this strip.
        if (MainCanvas.overlayScreen != null && MainCanvas.overlayScreen.primaryItem != null) {
            return;
        }
        scaledGraphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        // Unlike the top banner, the framed panel is used in touch mode and the black band
        // otherwise.
        if (MainCanvas.touchMode) {
            FrameDraw.drawPanel(targetX, n - 4, eB + 10, TickerBanner.height + 8, scaledGraphics);
        }
        else {
            scaledGraphics.setColor(0);
            scaledGraphics.fillRect(targetX - 2, n, eB + 2, TickerBanner.height);
        }
        // Text is clipped to the strip, so it disappears outside the strip while sliding.
        scaledGraphics.setClip(targetX, n, eB, TickerBanner.height);
        TickerBanner.current.font.drawText(scaledGraphics, TickerBanner.current.text, TickerBanner.textX, n + 3, 0);
    }

    /**
     * Advances the ticker animation state machine.
     */
    public static void tick() {
        if (TickerBanner.state == 0) {
            // Eases toward targetX by a third of the gap each tick, and snaps to targetX + 2 once
            // within 3 pixels.
            TickerBanner.textX += (TickerBanner.targetX - TickerBanner.textX) / 3;
            if (TickerBanner.textX - TickerBanner.targetX < 3) {
                TickerBanner.textX = TickerBanner.targetX + 2;
                TickerBanner.state = 2;
                TickerBanner.timer = 0;
            }
        }
        else if (TickerBanner.state == 2) {
            ++TickerBanner.timer;
            // Holds for duration + 1 ticks.
            if (TickerBanner.timer > TickerBanner.current.duration) {
                TickerBanner.state = 3;
                TickerBanner.timer = 0;
            }
        }
        else if (TickerBanner.state == 3) {
            // Takes slow 2-pixel steps while the text's right end is past targetX + screenWidth -
            // 20, then 6-pixel steps.
            if (TickerBanner.textX + TickerBanner.textWidth < TickerBanner.targetX + MainCanvas.screenWidth - 20) {
                TickerBanner.textX -= 6;
            }
            else {
                TickerBanner.textX -= 2;
            }
            // The slide-out ends once the entire text is left of targetX.
            if (TickerBanner.textX + TickerBanner.textWidth < TickerBanner.targetX) {
                TickerBanner.state = 4;
                TickerBanner.timer = 0;
            }
        }
        else if (TickerBanner.state == 4) {
            ++TickerBanner.timer;
            // Leaves an 11-tick blank gap.
            if (TickerBanner.timer > 10) {
                TickerBanner.state = 5;
                TickerBanner.timer = 0;
            }
        }
        else if (TickerBanner.state == 5) {
            if (TickerBanner.queue.size() > 0) {
                final Message next = (Message)TickerBanner.queue.firstElement();
                TickerBanner.queue.removeElementAt(0);
                // A repeat of the text just shown is dropped, and the next tick fetches the entry
                // after it.
                if (TickerBanner.current != null && next.text.equals(TickerBanner.current.text)) {
                    return;
                }
                TickerBanner.current = next;
                TickerBanner.textWidth = TickerBanner.current.font.measureWidth(TickerBanner.current.text);
                TickerBanner.timer = 0;
                TickerBanner.state = 0;
                // Starts off the right screen edge.
                TickerBanner.textX = MainCanvas.screenWidth;
            }
            else {
                // An empty queue leaves the strip blank, and paint then returns early.
                TickerBanner.current = null;
            }
        }
    }

    /**
     * Queues a message with its own display time and font.
     */
    public static void addMessageWithFont(final String text, final int timing, final BitmapFont font) {
        if (ChatMenu.isMuted(text)) {
            return;
        }
        if (!isDuplicate(text)) {
            if (MainCanvas.screenWidth == 128) {
                TickerBanner.targetX = 1;
            }
            if (TickerBanner.queue.size() > 10) {
                TickerBanner.queue.removeElementAt(0);
            }
            // Takes the same path as addMessage, but the caller sets the font and the hold time.
            TickerBanner.queue.addElement(new Message(text, font, timing));
        }
    }

    /**
     * Returns true if there are no pending messages and the ticker
     * is idle.
     */
    public static boolean isIdle() {
        // Ignores current, which can stay set in state 5 until the next tick clears or replaces
        // it.
        if (TickerBanner.state == 5 && TickerBanner.queue.size() == 0) {
            return true;
        }
        return false;
    }
}
