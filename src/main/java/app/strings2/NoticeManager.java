package app.strings2;

/**
 * Displays a scrolling notification banner at the top of the screen.
 * Messages slide in from the right, pause, and scroll out to the left.
 * Multiple messages are queued and displayed sequentially.
 * Consecutive messages sharing an 8-character prefix are merged.
 */
public final class NoticeManager {

    /** Enters from right edge. */
    private static final int STATE_SCROLL_IN = 0;
    /** Pauses for the notice's duration in frames. */
    private static final int STATE_PAUSE = 2;
    /** Scrolls left until the text has left the banner. */
    private static final int STATE_FULL_X = 3;
    /** Delay for a few frames. */
    private static final int STATE_IDLE = 4;
    /** Idle; takes the next queued notice. */
    private static final int STATE_GONE = 5;

    private static ItemList queue = new ItemList();
    private static Notice current;
    /** Current display state. */
    private static int state = STATE_GONE;
    /** Frame counter within current state. */
    private static int frameCounter = 0;
    /** Current x position of text. */
    private static int scrollX;
    /** Width of current text in pixels. */
    private static int textWidth;
    /** Resting x position on screen. */
    private static int homeX = 2;
    public static int bannerHeight = 15;

    /**
     * Adds a notification message to the queue.
     * Skips duplicate consecutive messages and respects {@link ChatTabs} settings.
     *
     * @param msg      message text to display
     * @param duration display duration in ticks
     * @param font     font to render the message in
     */
    public static void enqueue(String msg, int duration, BitmapFont font) {
        if (ChatTabs.isEnabled(msg)) return;

        boolean isDup = false;

        if (current != null && current.text != null && msg.equals(current.text)) {
            isDup = true;
        } else if (queue.size() > 0 && msg.equals(((Notice) queue.lastElement()).text)) {
            isDup = true;
        } else if (msg.length() >= 8) {
            // Merge with a message sharing the first 8 characters
        	if (current != null && current.text != null && state < 3 && current.text.length() >= 8 && msg.substring(0, 8).equals(current.text.substring(0, 8))) {
                int i = 7;
                while (i < msg.length() && i < current.text.length()) {
                    if (msg.charAt(i) != current.text.charAt(i)) break;
                    i++;
                }
                String then = msg.substring(i, msg.length());
                current.text += ", " + then;
                state = STATE_PAUSE;
                frameCounter = 0;
                isDup = true;
            } else if (queue.size() > 0) {
                String lastMsg = ((Notice)queue.lastElement()).text;
                if (lastMsg.length() >= 8 && msg.substring(0, 8).equals(lastMsg.substring(0, 8))) {
                    int j = 7;
                    while (j < msg.length() && j < lastMsg.length() && msg.charAt(j) == lastMsg.charAt(j)) {
                    	j++;
                    }
                    String then = msg.substring(j, msg.length());
                    ((Notice) queue.lastElement()).text = new StringBuffer(lastMsg).append(", ").append(then).toString();
                    isDup = true;
                }
            }
        }
        
        if (!isDup){
        	if(Actions.screenWidth == 128) homeX = 1;
        	if (queue.size() > 10) {
                queue.removeElementAt(0);
            }

            queue.addElement(new Notice(msg, font, duration));
        }
        
    }

    public static void reset() {
        queue.removeAllElements();
        current = null;
        state = STATE_GONE;
        frameCounter = 0;
    }
    
    public static void render(ScaledGraphics g) {
        boolean initOk = Actions.isReady != false;
        int w = Actions.screenWidth;

        if(current != null){
	        g.setClip(0, 0, Actions.screenWidth, Actions.screenHeight);
	        if(!Actions.touchSupported){
	        	Background.drawPanel(-6, -4, w + 10, bannerHeight+8, g);
	        }else{
		        g.setColor(0);
		        g.fillRect(0, 0, w, bannerHeight);
	        }
	        
	        g.setClip(0, 0, w, bannerHeight+5);
	        
	        current.font.drawText(g, current.text, scrollX, 5, 0);
        }
    }

    /** Advances the state machine and animates horizontal scroll. */
    public static void update() {

		if(Actions.touchSupported){
			bannerHeight = 20;
		}
        switch (state) {
            case STATE_SCROLL_IN: {
                int gap = homeX - scrollX;
                scrollX += gap / 3;
                if (scrollX - homeX < 3) {
                    scrollX = homeX + 2;
                    state = STATE_PAUSE;
                    frameCounter = 0;
                }
            } break;

            case STATE_PAUSE:
                if (++frameCounter > current.duration) {
                    state = STATE_FULL_X;
                    frameCounter = 0;
                }
                break;

            case STATE_FULL_X:
                if (scrollX + textWidth < homeX + Actions.screenWidth - 160) {
                    scrollX -= 6;
                } else {
                    scrollX -= 2;
                }
                if (scrollX + textWidth < homeX) {
                    state = STATE_IDLE;
                    frameCounter = 0;
                }
                break;

            case STATE_IDLE:
                if (++frameCounter > 10) {
                    state = STATE_GONE;
                    frameCounter = 0;
                }
                break;

            case STATE_GONE:
                if (queue.size() > 0) {
                    Notice next = (Notice) queue.firstElement();
                    queue.removeElementAt(0);
                    if (current != null) {
                        if (next.text.equals(current.text)) break;
                    }
                    current = next;
                    textWidth = current.font.measureWidth(current.text);
                    frameCounter = 0;
                    state = STATE_SCROLL_IN;
                    scrollX = Actions.screenWidth;
                } else {
                    current = null;
                    if(Actions.touchSupported) bannerHeight = 0;
                }
                break;
        }
    }
}
