/*
 * Queues short text messages and shows them one at a time in a strip near the bottom of the
 * screen. Each message slides in from the right, holds, scrolls off to the left, and is followed
 * by a short pause. add and enqueueWithFont feed the shared static queue, and each call to update
 * advances the phase and takes the next Notice when idle. render draws the current notice at
 * offsetX and, on touch screens, also moves restX, the rest position update aims for. A message
 * that repeats, or shares its first 8 characters with the showing or last queued text, is folded
 * into that text instead of being queued.
 */
package app.strings2;

/**
 * Scrolling notification banner system.
 * Shows notification messages as scrolling text near the bottom of the game screen.
 * Messages are queued and displayed one at a time with scroll animation.
 *
 * <p>Anim states: 0=scrollIn, 2=display, 3=scrollOut, 4=gap, 5=idle</p>
 *
 * @see ChatTabs
 */
public final class BannerManager {
    /**
     * Pending notices, oldest first. The oldest is dropped once more than 10 are held, so at most
     * 11 wait.
     */
    private static ItemList queue = new ItemList();
    private static Notice current;
    private static int phase = 5; // anim state: 0=scrollIn, 2=display, 3=scrollOut, 4=gap, 5=idle
    private static int stepCounter = 0;
    private static int offsetX;
    private static int textWidth;
    /**
     * Left edge where a scrolled-in message comes to rest. It is 1 on 128-pixel-wide screens, and
     * 2 pixels inside the strip on touch screens once render has run.
     */
    private static int restX = 2;
    private static int bannerHeight = 20;

    public static void reset() {
        queue.removeAllElements();
        current = null;
        phase = 5;
        stepCounter = 0;
    }

    /**
     * Enqueues a notification message for display.
     * Checks against recent messages for duplicate suppression and
     * filters disabled tabs via {@link ChatTabs#isEnabled(String)}.
     *
     * @param text notification text to display
     */
    public static void add(String text) {
        // A message for which ChatTabs.isEnabled returns true is dropped.
        if (ChatTabs.isEnabled(text)) return;
        if (!BannerManager.isDuplicate(text)) {
            if (Actions.screenWidth == 128) restX = 1;

            if (queue.size() > 10) {
                queue.removeElementAt(0);
            }

            queue.addElement(new Notice(text));
        }
    }

    private static boolean isDuplicate(String msg) {
        if (BannerManager.current != null && BannerManager.current.text != null && msg.equals(BannerManager.current.text)) {
            return true;
        }
        if (BannerManager.queue.size() > 0 && msg.equals(((Notice) BannerManager.queue.lastElement()).text)) {
            return true;
        }
        // Messages under 8 characters can only match exactly, so prefix merging is skipped for
        // them.
        if (msg.length() < 8) {
            return false;
        }
        // Merges into the showing message only while it scrolls in or holds. The scan stops at the
        // first digit or differing character, and the rest of the new text is appended. Example:
        // showing "Picked up 3 apples", new "Picked up 5 pears" stops at the '5' (index 10),
        // giving "Picked up 3 apples, 5 pears".
        if (BannerManager.current != null && BannerManager.current.text != null && BannerManager.phase < 3 && BannerManager.current.text.length() >= 8) {
            String currentPrefix = msg.substring(0, 8);
            String currentText = BannerManager.current.text.substring(0, 8);
            if (currentPrefix.equals(currentText)) {
                int i = 7;
                while (i < msg.length() && i < BannerManager.current.text.length()
                        && (msg.charAt(i) < '0' || msg.charAt(i) > '9')) {
                    if (msg.charAt(i) != BannerManager.current.text.charAt(i)) break;
                    ++i;
                }
                String then = msg.substring(i, msg.length());
                BannerManager.current.text += ", " + then;
                // Restarts the hold so the lengthened text gets a full duration.
                BannerManager.phase = 2;
                BannerManager.stepCounter = 0;
                return true;
            }
        }
        // Same merge against the newest queued message, which is not yet shown, so the phase is
        // left alone.
        if (BannerManager.queue.size() > 0) {
            String lastMsg = ((Notice) BannerManager.queue.lastElement()).text;
            if (lastMsg.length() >= 8) {
                String msgPrefix = msg.substring(0, 8);
                String lastPrefix = lastMsg.substring(0, 8);
                if (msgPrefix.equals(lastPrefix)) {
                    int j = 7;
                    while (j < msg.length() && j < lastMsg.length()
                            && (msg.charAt(j) < '0' || msg.charAt(j) > '9')) {
                        if (msg.charAt(j) != lastMsg.charAt(j)) break;
                        ++j;
                    }
                    String then = msg.substring(j, msg.length());
                    ((Notice) BannerManager.queue.lastElement()).text = new StringBuffer(lastMsg).append(", ").append(then).toString();
                    return true;
                }
            }
        }
        return false;
    }

    /** Render the scrolling banner. */
    public static void render(ScaledGraphics g) {
        int x = restX;
        int y = Actions.screenHeight-23;
        int w = Actions.screenWidth;

        // Touch screens use a narrower strip 60 pixels above the bottom. Example: a 480-wide
        // screen gives x 130 and width 220; below 450 wide, x is 80 and width is screenWidth -
        // 170.
        if (Actions.touchSupported) {
            if (Actions.screenWidth >= 450) {
                x = 130;
                w = Actions.screenWidth-(x<<1);
            } else {
                x = 80;
                w = Actions.screenWidth-160-10;
            }

            y = Actions.screenHeight-60;
            restX = x + 2;
        }

        // Nothing is drawn without a current message, or while a popup screen with a first button
        // is up.
        if (current != null && !(Actions.popupScreen != null && Actions.popupScreen.firstSprite != null)) {
            g.setClip(0, 0, Actions.screenWidth, Actions.screenHeight);
            if (Actions.touchSupported ) {
                Background.drawPanel(x, y - 4, w + 10, BannerManager.bannerHeight + 8, g);
            } else {
            g.setColor(0);
            g.fillRect(x - 2, y , w + 2, BannerManager.bannerHeight);
            }
            g.setClip(x,y,w,BannerManager.bannerHeight);
            current.font.drawText(g, current.text, offsetX, y + 3, 0);
        }
    }

    /** Update scroll animation. Advances through phases based on step duration. */
    public static void update() {

        if (phase == 0) {
            // Moves a third of the remaining distance per update. Example: width 240 and restX 2
            // give 240, 161, 108, 73 and so on. Integer division keeps each step at least 1 until
            // the gap is under 3, then the text snaps to restX + 2.
            offsetX += (restX - offsetX) / 3;
            if (offsetX - restX < 3) {
                offsetX = restX + 2;
                phase = 2;
                stepCounter = 0;
            }
        } else if (phase == 2) {
            ++BannerManager.stepCounter;
            // Holds for duration + 1 updates, which is 21 for the default of 20.
            if (BannerManager.stepCounter > current.duration) {
                phase = 3;
                stepCounter = 0;
            }
        } else if (phase == 3) {
            // Creeps 2 pixels per update while the text's right end is within 20 pixels of the
            // right side or beyond, then speeds up to 6. The phase ends once the text lies wholly
            // left of restX.
            if (offsetX + textWidth < restX + Actions.screenWidth - 20) {
                offsetX -= 6;
            } else {
                offsetX -= 2;
            }
            if (offsetX + textWidth < restX) {
                phase = 4;
                stepCounter = 0;
            }
        } else if (phase == 4) {
            ++BannerManager.stepCounter;
            if (BannerManager.stepCounter > 10) {
                phase = 5;
                stepCounter = 0;
            }
        } else if (phase == 5) {
            if (queue.size() > 0) {
                Notice next = (Notice) queue.firstElement();
                queue.removeElementAt(0);
                // A dequeued notice equal to the one just shown is discarded, and the next call
                // tries the following one.
                if (BannerManager.current != null &&
                        next.text.equals(BannerManager.current.text)) {
                    return;
                }
                BannerManager.current = next;
                textWidth = current.font.measureWidth(current.text);
                stepCounter = 0;
                phase = 0;
                offsetX = Actions.screenWidth;
            } else {
                current = null;
            }
        }
    }

    public static boolean isIdle() {
        // A notice still shown or in the gap counts as busy.
        if (phase == 5 && queue.size() == 0) {
            return true;
        }
        return false;
    }

    /**
     * Like add, but with a caller-chosen font and hold length. A merged message keeps the earlier
     * notice's font and duration.
     */
    public static void enqueueWithFont(String text, int duration, BitmapFont font) {
        if (ChatTabs.isEnabled(text)) return;
        if (!(isDuplicate(text))) {
            if (Actions.screenWidth == 128) restX = 1;

            if (queue.size() > 10) {
                queue.removeElementAt(0);
            }

            queue.addElement(new Notice(text, font, duration));
        }
    }
}
