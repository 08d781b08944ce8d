/*
 * Runs a marquee banner near the bottom of the screen from static state shared by all callers.
 * push and enqueue add messages, folding repeats and near-repeats into existing ones. update,
 * called each frame, steps a state machine that slides the current message in from the right,
 * holds it, scrolls it off to the left, pauses and then takes the next one. draw paints the
 * message clipped to the banner and also sets restX, the rest position that update aims for.
 */
package app.strings;

/**
 * Scrolling marquee message display.
 * Supports queued messages with animated transitions.
 */
public final class MessageTicker {
    private static SyncVector queue = new SyncVector();  // Pending messages
    private static MessageEntry current;   // Currently displaying message
    private static int scrollX;                   // Current scroll position
    private static int textWidth;                 // Width of current text
    private static int frameCount;                     // Frame counter
    /**
     * States are 0 slide in, 2 hold, 3 scroll out, 4 pause, and 5 idle and ready to dequeue.
     */
    private static int state = 5;                   // Animation state machine
    private static int restX = 2;                   // Rest position for scrolling
    private static int bannerHeight = 20;          // Banner strip height
    
    /**
     * Returns true when str needs no new entry: it equals the current or the last queued text, or
     * it shares its first 8 characters with one of them and is merged into it. The merge scans
     * from index 7 up to the first digit or mismatch and appends the rest after a comma; for
     * current "Score: 10" and str "Score: 15" the scan stops at the digit at index 7, giving
     * "Score: 10, 15".
     */
    private static boolean isDuplicate(String str) {
        String lastText;
        if (MessageTicker.current != null && MessageTicker.current.text != null && str.equals(MessageTicker.current.text)) {
            return true;
        }
        if (queue.size() > 0 && str.equals(((MessageEntry) queue.lastElement()).text)) {
            return true;
        }
        if (str.length() < 8) {
            return false;
        }
        // A message can be merged into the current one only before it starts scrolling out (state
        // below 3), and the merge restarts its hold time.
        if (MessageTicker.current != null && MessageTicker.current.text != null && MessageTicker.state < 3 && MessageTicker.current.text.length() >= 8 && str.substring(0, 8).equals(MessageTicker.current.text.substring(0, 8))) {
            int index;
            for (index = 7; index < str.length() && index < MessageTicker.current.text.length() && ((str.charAt(index) < '0' || str.charAt(index) > '9') && str.charAt(index) == MessageTicker.current.text.charAt(index)); index++) {
            }
            String substring = str.substring(index, str.length());
            MessageEntry entry = MessageTicker.current;
            entry.text = entry.text + ", " + substring;
            MessageTicker.state = 2;
            frameCount = 0;
            return true;
        } else if (queue.size() <= 0 || (lastText = ((MessageEntry) queue.lastElement()).text).length() < 8 || !str.substring(0, 8).equals(lastText.substring(0, 8))) {
            return false;
        } else {
            int index;
            for (index = 7; index < str.length() && index < lastText.length() && ((str.charAt(index) < '0' || str.charAt(index) > '9') && str.charAt(index) == lastText.charAt(index)); index++) {
            }
            String substring = str.substring(index, str.length());
            ((MessageEntry) queue.lastElement()).text = lastText + ", " + substring;
            return true;
        }
    }

    public static void push(String str) {
        if (!ChatLog.isMuted(str)) {
            if (!isDuplicate(str)) {
                if (MainCanvas.screenWidth == 128) {
                    restX = 1;
                }
                // Once the queue holds 11 entries the oldest is dropped before adding, so the
                // queue never grows past 11.
                if (queue.size() > 10) {
                    queue.removeElementAt(0);
                }
                queue.addElement(new MessageEntry(str));
            }
        }
    }

    public static void reset() {
        queue.removeAllElements();
        current = null;
        state = 5;
        frameCount = 0;
    }

    public static void update() {
        boolean isNew = false;
        if (state == 0) {
            // Moves a third of the remaining distance each frame. Integer division makes the step
            // zero under 3 pixels, so the threshold snaps scrollX to restX + 2. From 240 with
            // restX 2, the first step lands at 161.
            scrollX += (restX - scrollX) / 3;
            if (scrollX - restX < 3) {
                scrollX = restX + 2;
                state = 2;
                frameCount = 0;
                return;
            }
            return;
        } else if (state == 2) {
            frameCount++;
            // The hold lasts lifetime + 1 frames because the test is strictly greater.
            if (frameCount > current.lifetime) {
                state = 3;
                frameCount = 0;
                return;
            }
            return;
        } else if (state == 3) {
            // Scrolls 2 pixels a frame while the text's right end lies beyond restX + screenWidth
            // - 20, then 6 pixels once it is inside that point.
            if (scrollX + textWidth < restX + (MainCanvas.screenWidth - 20)) {
                scrollX -= 6;
            } else {
                scrollX -= 2;
            }
            if (scrollX + textWidth < restX) {
                state = 4;
                frameCount = 0;
                return;
            }
            return;
        } else if (state == 4) {
            frameCount++;
            if (frameCount > 10) {
                state = 5;
                frameCount = 0;
                return;
            }
            return;
        } else if (state != 5) {
            return;
        } else {
            if (queue.size() > 0) {
                MessageEntry messageEntry = (MessageEntry) queue.firstElement();
                queue.removeElementAt(0);
                // A queued entry equal to the message just shown is dropped and the state stays 5,
                // so the next entry is tried on the following frame.
                if (current == null || !messageEntry.text.equals(current.text)) {
                    isNew = true;
                }
                if (isNew) {
                    current = messageEntry;
                    textWidth = current.font.measureWidth(current.text);
                    frameCount = 0;
                    state = 0;
                    scrollX = MainCanvas.screenWidth;
                    return;
                }
                return;
            }
            // With nothing queued, current is cleared, which stops draw from painting the banner.
            current = null;
        }
    }

    public static void draw(ScaledGraphics g) {
        int i = restX;
        int screenHeight = (MainCanvas.screenHeight - 20) - 3;
        int screenWidth = MainCanvas.screenWidth;
        // On pointer devices the banner is inset 130 pixels a side on screens 450 or wider,
        // otherwise 80 a side and 10 more. At width 360 the banner is 190 wide from x 80, and
        // restX becomes 82.
        if (MainCanvas.hasPointerEvents) {
            if (MainCanvas.screenWidth >= 450) {
                screenWidth = (MainCanvas.screenWidth - 130) - 130;
                i = 130;
            } else {
                screenWidth = ((MainCanvas.screenWidth - 80) - 80) - 10;
                i = 80;
            }
            screenHeight = MainCanvas.screenHeight - 60;
            restX = i + 2;
        }
        if (current != null) {
            // The banner is hidden while an overlay has an upperItem button.
            if (MainCanvas.overlay == null || MainCanvas.overlay.upperItem == null) {
                g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
                if (MainCanvas.hasPointerEvents) {
                    FontManager.drawPanel(i, screenHeight - 4, screenWidth + 10, bannerHeight + 8, g);
                } else {
                    g.setColor(0);
                    g.fillRect(i - 2, screenHeight, screenWidth + 2, bannerHeight);
                }
                // Clipping to the banner hides the text while it is past either end.
                g.setClip(i, screenHeight, screenWidth, bannerHeight);
                current.font.drawText(g, current.text, scrollX, screenHeight + 3, 0);
            }
        }
    }

    /**
     * Works like push, but the caller chooses the font and the hold time in frames.
     */
    public static void enqueue(String str, int i, BitmapFont font) {
        if (!ChatLog.isMuted(str) && !isDuplicate(str)) {
            if (MainCanvas.screenWidth == 128) {
                restX = 1;
            }
            if (queue.size() > 10) {
                queue.removeElementAt(0);
            }
            queue.addElement(new MessageEntry(str, font, i));
        }
    }

    /**
     * True when the machine rests in state 5 with nothing queued.
     */
    public static boolean isIdle() {
        if (state == 5 && queue.size() == 0) {
            return true;
        }
        return false;
    }
}
