/*
 * Rounded text balloon that follows a player. create wraps the text to the bubble width, links
 * bubble and player both ways and registers the bubble as an active task. Each update tracks the
 * owner's position and counts down both the lifetime and an intro offset. It removes the bubble
 * from the task lists once the bubble expires or the owner's bubble reference has moved elsewhere.
 * Multi-line text is paged: showBubble shows the first page and keeps the pages in the static
 * current, and action 8000 replaces it with the next page until none remain.
 */
package app.strings2;

public final class SpeechBubble
extends Entity implements ActionListener {
    private boolean dismissed = false;
    private Player owner;
    private int width = 100;
    private int anchorX;
    private int anchorY;
    private String[] lines;
    private int verticalOffset;
    /**
     * Extra downward offset that counts from 7 down to 1, sliding the bubble up one pixel per tick
     * after creation.
     */
    private int fadeTicks;
    /**
     * Ticks left to live; reaching 0 removes the bubble, and it never goes below 0.
     */
    private int lifetime;
    public Button nextTimer;
    private String[] allLines;
    private int pageIndex;
    public static SpeechBubble current;

    @Override
    public final void update() {
        if (owner != null) {
            anchorX = owner.x;
            anchorY = owner.y;
            verticalOffset = owner.height + 10;
        }
        if (lifetime > 0) --lifetime;
        if (fadeTicks > 1) --fadeTicks;
        // Removal happens when the owner now points to another bubble, when the owner's bubble was
        // cleared, or when the lifetime has reached 0.
        if (this.owner != null && this.owner.speechBubble != null && this.owner.speechBubble != this || this.owner != null && this.owner.speechBubble == null || this.lifetime == 0) {
            Entity.doneTasks.removeElement(this);
            Entity.activeTasks.removeElement(this);
        }
    }

    public static SpeechBubble create(String text, int duration, Player owner) {
        SpeechBubble bubble = new SpeechBubble();
        // Texts under 10 characters get a 64 px bubble, and a 128 px screen overrides either width
        // to 128. Text wraps 10 px inside the bubble.
        if (text.length() < 10) bubble.width = 64;
        if (Actions.screenWidth == 128) bubble.width = 128;
        bubble.lines = BitmapFont.Shadow.wrapLines(text, bubble.width-10);
        bubble.lifetime = duration;
        bubble.owner = owner;
        bubble.anchorX = owner.x;
        bubble.anchorY = owner.y;
        owner.speechBubble = bubble;
        bubble.fadeTicks = 7;
        Entity.activeTasks.addElement(bubble);
        return bubble;
    }

    @Override
    public final void render(ScaledGraphics g) {
        int x = anchorX;
        int y = anchorY;
        g.setColor(16777215);
        // The box top sits above the anchor by the owner's height plus 10, another 25 px and 12 px
        // per line. With 2 lines, a 30 px owner and fadeTicks 1, it starts 40+15-1+24+10 = 88 px
        // above y and is 37 px tall.
        g.fillRoundRect(x-width/2-1, y-verticalOffset-15+fadeTicks-lines.length*12-10, width+2, (lines.length+1)*12+1, 12, 12);
        g.setColor(0);
        g.drawRoundRect(x-width/2-1, y-verticalOffset-15+fadeTicks-lines.length*12-10, width+1, (lines.length+1)*12, 12, 12);
        TileCache.drawTile(g, 941, x-3, y-verticalOffset-15+fadeTicks+2, 0, 17);
        for (int i = 0; i < lines.length; ++i) {
            BitmapFont.Medium.drawText(g, lines[i], x, y-verticalOffset-15+fadeTicks+i*12-lines.length*12-4, 2);
        }
    }

    @Override
    public final void onEvent(int action, Object target) {
        if (action == 8000) {
            // Paging acts on the static current, not on this instance; the next page inherits the
            // current lifetime, owner and button.
            int nextIndex = current.pageIndex + 1;
            if (nextIndex >= current.allLines.length) {
                // After the last page the owner's bubble is cleared, which lets update remove the
                // old bubble on its next tick.
                current.owner.speechBubble = null;
                current = null;
                return;
            }
            SpeechBubble bubble = SpeechBubble.create(current.allLines[nextIndex], current.lifetime, current.owner);
            bubble.pageIndex = nextIndex;
            bubble.allLines = current.allLines;
            bubble.nextTimer = current.nextTimer;
            current = bubble;
        }
    }

    public static void showBubble(String text, int duration, Player owner) {
        String[] pages;
        // Both branches give a lifetime of 1000 whatever the duration argument is, and a single
        // page gets no next button.
        if ((pages = MathUtil.splitString(text, "\n", 0)).length == 1) {
            SpeechBubble.create(pages[0], 1000, owner);
            return;
        }
        current = SpeechBubble.create(pages[0], 1000, owner);
        current.pageIndex = 0;
        current.allLines = pages;
        current.nextTimer = new Button(StringTable.nextPage, current, 8000, null);
    }
}
