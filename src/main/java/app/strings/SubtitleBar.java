/*
 * Runs a scrolling subtitle banner across the top of the screen, with the same static queue and
 * state machine as the bottom marquee: 0 slide in, 2 hold, 3 scroll out, 4 pause, 5 dequeue.
 * enqueue merges repeats into the current or last queued text, update steps the states each frame,
 * and draw paints the current text clipped to the banner. On pointer devices bannerHeight is 20
 * while messages run and 0 once the queue is empty.
 */
package app.strings;

public final class SubtitleBar {
    private static SyncVector queue = new SyncVector();
    private static MessageEntry current;
    private static int scrollX;
    private static int currentWidth;
    private static int timer;
    private static int state = 5;
    private static int restX = 2;
    
    public static int bannerHeight = 15;
    
    public static void reset() {
        queue.removeAllElements();
        current = null;
        state = 5;
        timer = 0;
    }
    
    public static void draw(ScaledGraphics graphics) {
        boolean started = MainCanvas.isStarted;
        int width = MainCanvas.screenWidth;
        if(current != null) {
            graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
            // Without pointer events the banner is a panel drawn partly off screen; with them it
            // is a black strip.
            if(!MainCanvas.hasPointerEvents) {
                FontManager.drawPanel(-6, -4, width + 10, bannerHeight + 8, graphics);
            } else {
                graphics.setColor(0);
                graphics.fillRect(0, 0, width, bannerHeight);
            }
            
            graphics.setClip(0, 0, width, bannerHeight + 5);
            current.font.drawText(graphics, current.text, scrollX, 5, 0);
        }
    }
    
    public static void enqueue(String text, int duration, BitmapFont font) {
        if(ChatLog.isMuted(text)) {
            return;
        }
        
        // length first works as a flag: it ends at 1 when the text was matched or merged and needs
        // no new entry.
        int length = 0;
        if(current != null && current.text != null && text.equals(current.text)) {
            length = 1;
        } else if(queue.size() > 0 && text.equals(((MessageEntry) queue.lastElement()).text)) {
            length = 1;
        } else if(text.length() >= 8) {
            String currentText;
            String rest;
            if(current != null && current.text != null && state < 3 && current.text.length() >= 8 && text.substring(0, 8).equals(current.text.substring(0, 8))) {
                // Unlike the marquee, this scan does not stop at digits. For current "Score: 10"
                // and text "Score: 15" it runs past index 7 to the mismatch at index 8, giving
                // "Score: 10, 5".
                for(length = 7; length < text.length() && length < current.text.length() && text.charAt(length) == current.text.charAt(length); length += 1) {
                }
                rest = text.substring(length, text.length());
                current.text = current.text + ", " + rest;
                // Merging restarts the current message's hold, even if the message was still
                // sliding in.
                state = 2;
                timer = 0;
                length = 1;
            } else if(queue.size() > 0) {
                currentText = ((MessageEntry) queue.lastElement()).text;
                if(currentText.length() >= 8 && text.substring(0, 8).equals(currentText.substring(0, 8))) {
                    for(length = 7; length < text.length() && length < currentText.length() && text.charAt(length) == currentText.charAt(length); length += 1) {
                    }
                    rest = text.substring(length, text.length());
                    ((MessageEntry) queue.lastElement()).text = currentText + ", " + rest;
                    length = 1;
                }
            }
        }
        
        if(length == 0) {
            if(MainCanvas.screenWidth == 128) {
                restX = 1;
            }
            
            // Drops the oldest entry once 11 are queued, which caps the queue at 11.
            if(queue.size() > 10) {
                queue.removeElementAt(0);
            }
            
            queue.addElement(new MessageEntry(text, font, duration));
        }
    }
    
    public static void update() {
        if(MainCanvas.hasPointerEvents) {
            bannerHeight = 20;
        }
        
        if(state == 0) {
            // Slides a third of the remaining gap each frame and snaps to restX + 2 once within 3
            // pixels, where the integer step would reach zero.
            scrollX += (restX - scrollX) / 3;
            if(scrollX - restX < 3) {
                scrollX = restX + 2;
                state = 2;
                timer = 0;
            }
        } else if(state == 2) {
            timer += 1;
            if(timer > current.lifetime) {
                state = 3;
                timer = 0;
            }
        } else if(state == 3) {
            // Fast 6-pixel scrolling starts once the text's right end is inside restX +
            // screenWidth - 160.
            if(scrollX + currentWidth < restX + (MainCanvas.screenWidth - 160)) {
                scrollX -= 6;
            } else {
                scrollX -= 2;
            }
            
            if(scrollX + currentWidth < restX) {
                state = 4;
                timer = 0;
            }
        } else if(state == 4) {
            timer += 1;
            if(timer > 10) {
                state = 5;
                timer = 0;
            }
        } else if(state == 5) {
            if(queue.size() > 0) {
                MessageEntry next = (MessageEntry) queue.firstElement();
                queue.removeElementAt(0);
                // An entry that matches the text just shown is discarded without being displayed.
                if(current == null || !next.text.equals(current.text)) {
                    current = next;
                    currentWidth = current.font.measureWidth(current.text);
                    timer = 0;
                    state = 0;
                    scrollX = MainCanvas.screenWidth;
                }
            } else {
                current = null;
                if(MainCanvas.hasPointerEvents) {
                    // On pointer devices the next update sets the height back to 20 before this
                    // check runs again.
                    bannerHeight = 0;
                }
            }
        }
    }

    static {
        // Sets the field defaults again when the class loads.
        state = 5;
        restX = 2;
        bannerHeight = 15;
    }
}
