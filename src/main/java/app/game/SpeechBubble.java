/*
 * Speech bubble drawn above a player and registered as a running entity. create builds a bubble,
 * links it to the player through speechBubble and adds it to Entity.running. update follows the
 * player and counts down ttl and a slide-in offset. It removes the bubble once ttl reaches 0 or
 * the player's bubble is cleared or replaced. show splits text on newlines; text with several
 * pages keeps a shared static current bubble and a Button whose event 8000 shows the next page, or
 * clears the bubble after the last page.
 */
package app.game;

public final class SpeechBubble extends Entity implements CommandListener2 {
    private boolean active = false;
    private int width      = 100;
    private int ttl;
    private String[] lines;
    private int yOffset;
    private int slideOffset;
    private Player target;
    private int anchorX;
    private int anchorY;
    /**
     * Bubble of the multi-page sequence in progress. onEvent works on it rather than on this.
     */
    public static SpeechBubble current;

    private String[] allPages;
    public Button pageTimer;
    private int pageIndex;

    @Override
    public final void onEvent(int cmd, Object sender) {
        if (cmd == 8000) {
            // Each page gets a new bubble. create points the player at it, so the old bubble
            // removes itself on its next update.
            int next = current.pageIndex + 1;
            if (next >= current.allPages.length) {
                current.target.speechBubble = null;
                current = null;
            } else {
                SpeechBubble b = create(current.allPages[next], current.ttl, current.target);
                b.pageIndex = next;
                b.allPages = current.allPages;
                b.pageTimer = current.pageTimer;
                current = b;
            }
        }
    }

    /**
     * Every page is created with a ttl of 1000 updates.
     */
    public static void show(String text, int buffer, Player target) {
        String[] pages = MathUtil.split(text, "\n", 0);
        // Text with a single page gets no button and leaves current unchanged.
        if (pages.length == 1) { create(pages[0], 1000, target); return; }
        current = create(pages[0], 1000, target);
        current.pageIndex = 0;
        current.allPages  = pages;
        current.pageTimer = new Button(EncodedStrings.nextLabel, current, 8000, null);
    }

    @Override
    public final void update() {
        if (target != null) {
            this.anchorX = target.posX;
            this.anchorY = target.posY;
            this.yOffset = target.height + 10;
        }
        if (ttl > 0)          ttl--;
        if (slideOffset > 1)  slideOffset--;
        // A bubble with no target leaves only when its ttl runs out.
        if ((target != null && target.speechBubble != null && target.speechBubble != this)
             || (target != null && target.speechBubble == null)
             || ttl == 0) {
            Entity.pendingRemoval.removeElement(this);
            Entity.running.removeElement(this);
        }
    }

    public static SpeechBubble create(String text, int ttl, Player target) {
        SpeechBubble bubble = new SpeechBubble();
        // Text under 10 characters uses a 64-wide box, and a 128-pixel screen forces a width of
        // 128. Text wraps 10 pixels narrower than the box.
        if (text.length() < 10)                bubble.width = 64;
        if (GameCanvas.screenWidth == 128)     bubble.width = 128;
        bubble.lines  = BitmapFont.labelFont.splitLines(text, bubble.width - 10);
        bubble.ttl    = ttl;
        bubble.target = target;
        bubble.anchorX = target.posX;
        bubble.anchorY = target.posY;
        target.speechBubble = bubble;
        // The bubble starts 7 pixels low and rises one pixel per update until the offset reaches
        // 1.
        bubble.slideOffset  = 7;
        Entity.running.addElement(bubble);
        return bubble;
    }

    @Override
    public final void render(ScaledGraphics g) {
        int cx = anchorX, cy = anchorY;
        int boxX = cx - width / 2 - 1;
        // Example: with 2 lines, yOffset 50 and slideOffset 1, boxY = cy - 50 - 15 + 1 - 24 - 10 =
        // cy - 98. The box is (2+1)*12+1 = 37 tall, so its bottom is at cy - 61, just above the
        // tail drawn at cy - 62.
        int boxY = cy - yOffset - 15 + slideOffset - lines.length * 12 - 10;
        g.setColor(0xffffff);
        g.fillRoundRect(boxX, boxY, width + 2, (lines.length + 1) * 12 + 1, 12, 12);
        g.setColor(0);
        g.drawRoundRect(boxX, boxY, width + 1, (lines.length + 1) * 12, 12, 12);
        SpriteAtlas.drawFrame(g, 941, cx - 3, cy - yOffset - 15 + slideOffset + 2, 0, 17);
        for (int i = 0; i < lines.length; i++) {
            BitmapFont.gameFont.drawText(g, lines[i], cx,
                cy - yOffset - 15 + slideOffset + i * 12 - lines.length * 12 - 4, 2);
        }
    }

    public SpeechBubble() { active = false; }
}
