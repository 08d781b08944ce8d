/*
 * Tracks one scrollable list or grid. handleTouch turns pointer drags into target positions, taps
 * and long presses into an item index, and fast swipes into a decaying fling. updateScroll eases
 * the drawn position toward the target on each tick. The A axis is vertical and follows pointerY,
 * while the B axis is horizontal and follows pointerX, and configure chooses which is active. Call
 * configure before handleTouch, since itemSize is a divisor. After that, call updateScroll every
 * frame and drawBounds or drawClipped before drawing content in content coordinates.
 */
package app.strings;

public final class ScrollState {

    // === Scroll position ===
    public int scrollA;
    public int scrollB;

    // === Target scroll position ===
    private int targetScrollA;
    /**
     * Scroll targets per axis: drags and flings move these and keep them within 0..max, while
     * scrollA and scrollB may overshoot during a drag.
     */
    private int targetScrollB;

    // === Scroll velocity (for physics) ===
    private int velocityA;
    private int velocityB;
    /**
     * Sub-pixel remainders in sixteenths, carried between ticks so short distances still close.
     */
    private int fractionA;
    private int fractionB;

    // === Scroll bounds ===
    private int maxScrollA;
    /**
     * Largest allowed scroll per axis, never below 0; configure sets only the active axis and
     * leaves the other as it was.
     */
    private int maxScrollB;

    // === View bounds ===
    public int viewLeft, viewTop, viewRight, viewBottom;

    // === Item config ===
    public int itemSize;
    private boolean vertical = true;
    /**
     * Items per row in a vertical list; above 1, hit-testing also uses the pointer x and
     * targetScrollB.
     */
    private int columns;

    // === Touch state ===
    private int selectedIndex;
    /**
     * Pointer coordinate where the drag began; set to -1000 once a selection is made, so the tap
     * test on release cannot pass.
     */
    private int touchAnchor;
    private boolean dragging;
    private int flingVelocity;
    /**
     * Last three pointer samples on the active axis, newest at index 0, used for drag deltas and
     * fling speed.
     */
    private int[] history = new int[3];
    /**
     * Frames the pointer has been held during the current drag.
     */
    private int holdCount;
    /**
     * True when this touch stopped a running fling; such a touch never selects an item.
     */
    private boolean wasFlinging;

    public static ScrollState instance;

    /**
     * Clears positions, motion, limits and the view size, but keeps viewLeft, viewTop, itemSize,
     * orientation and all touch state.
     */
    public void reset() {
        scrollA = scrollB = 0;
        targetScrollA = targetScrollB = 0;
        velocityA = velocityB = 0;
        fractionA = fractionB = 0;
        maxScrollA = maxScrollB = 0;
        viewRight = viewBottom = 0;
    }

    /**
     * right and bottom act as the view's width and height, as the clip in drawBounds shows; 20
     * items of 30 pixels in a view 200 high give maxScrollA = 400.
     */
    public void configure(int itemCount, int itemSz,
                          int left, int top, int right, int bottom,
                          boolean isVertical, int cols) {
        viewLeft = left;
        viewTop = top;
        itemSize = itemSz;
        viewRight = right;
        viewBottom = bottom;
        vertical = isVertical;
        columns = cols;

        if (vertical) {
            maxScrollA = itemCount * itemSz - bottom;
        } else {
            maxScrollB = itemCount * itemSz - right;
        }
        if (maxScrollA < 0) maxScrollA = 0;
        if (maxScrollB < 0) maxScrollB = 0;
    }

    /**
     * A fling adds flingVelocity / 100 pixels to the target and loses a tenth per tick: 1000 moves
     * 10, then 900 moves 9, until it drops below 100 and stops.
     */
    public void updateScroll() {
        // Fling
        if (flingVelocity != 0 && !dragging) {
            if (vertical) {
                targetScrollA += flingVelocity / 100;
                // The drawn position jumps with the target only inside the limits; at an edge the
                // target is clamped and the easing below pulls the position back.
                if (targetScrollA < 0) targetScrollA = 0;
                else if (targetScrollA > maxScrollA) targetScrollA = maxScrollA;
                else scrollA = targetScrollA;
            } else {
                targetScrollB += flingVelocity / 100;
                if (targetScrollB < 0) targetScrollB = 0;
                else if (targetScrollB > maxScrollB) targetScrollB = maxScrollB;
                else scrollB = targetScrollB;
            }
            flingVelocity = (flingVelocity * 9) / 10;
            if (flingVelocity < 100 && flingVelocity > -100) flingVelocity = 0;
        }

        // B axis physics
        if (scrollB != targetScrollB && !dragging) {
            // Each tick moves a quarter of the remaining gap in sixteenths: a gap of 40 adds 160
            // and moves 10, while a gap of 3 adds 12, moves nothing and keeps 12 for the next
            // tick.
            velocityB = (targetScrollB - scrollB) << 2;
            fractionB += velocityB;
            scrollB += fractionB >> 4;
            fractionB &= 0xf;
        }
        // A axis physics
        if (scrollA != targetScrollA && !dragging) {
            velocityA = (targetScrollA - scrollA) << 2;
            fractionA += velocityA;
            scrollA += fractionA >> 4;
            fractionA &= 0xf;
        }
    }

    public void drawClipped(ScaledGraphics g, int x, int y, int w, int h) {
        // The clip drops the last row (h - 1); the first translate cancels any current offset, and
        // the second shifts by minus both scroll positions, so callers draw in content
        // coordinates.
        g.setClip(x, y, w, h - 1);
        g.translate(-g.getOffsetX(), -g.getOffsetY());
        g.translate(-scrollB, -scrollA);
    }

    public void drawBounds(ScaledGraphics g) {
        // Same steps as drawClipped, using the configured view rectangle.
        g.setClip(viewLeft, viewTop, viewRight, viewBottom - 1);
        g.translate(-g.getOffsetX(), -g.getOffsetY());
        g.translate(-scrollB, -scrollA);
    }

    public void scrollToCenter(int itemIndex) {
        if (vertical) {
            // The argument is used directly as a pixel position and is not multiplied by itemSize:
            // with viewBottom 200 and itemSize 40, 300 gives 300 - 80 = 220 before clamping. Only
            // the target changes, so updateScroll glides there.
            targetScrollA = itemIndex - (viewBottom - itemSize) / 2;
            if (targetScrollA < 0) targetScrollA = 0;
            if (targetScrollA > maxScrollA) targetScrollA = maxScrollA;
        } else {
            targetScrollB = itemIndex - (viewRight - itemSize) / 2;
            if (targetScrollB < 0) targetScrollB = 0;
            if (targetScrollB > maxScrollB) targetScrollB = maxScrollB;
        }
    }

    public TouchResult handleTouch() {
        boolean didScroll = false;

        if (vertical) {
            int hL = viewLeft, hT = viewTop, hR = viewRight, hB = viewBottom;
            if (MainCanvas.pointerPressed) {
                // A drag starts only on a press inside the view; all three history slots start at
                // the press point, so the first delta is 0.
                if (!dragging && MainCanvas.isPointerOverRect(hL, hT, hR, hB)) {
                    for (int i = 0; i < history.length; i++)
                        history[i] = MainCanvas.pointerY;
                    touchAnchor = MainCanvas.pointerY;
                    dragging = true;
                    selectedIndex = -1;
                    // Remembers whether this touch stopped a fling, so that touch won't select an
                    // item.
                    wasFlinging = (flingVelocity != 0);
                    flingVelocity = 0;
                } else if (dragging) {
                    holdCount++;
                    // Long press: after more than 5 held frames at exactly the anchor, selects the
                    // item under the pointer once; the -1000 anchor stops it firing again.
                    if (holdCount > 5 && touchAnchor == MainCanvas.pointerY && !wasFlinging) {
                        touchAnchor = -1000;
                        if (columns > 1) {
                            // Grid hit test: with targetScrollA 100, pointerY 150, top 50 and
                            // itemSize 40, row is 200 / 40 = 5, and index is row * columns plus
                            // the column.
                            int itemY = (targetScrollA + MainCanvas.pointerY - hT) / itemSize;
                            int itemX = (targetScrollB + MainCanvas.pointerX - hL) / itemSize;
                            selectedIndex = itemY * columns + itemX;
                        } else {
                            selectedIndex = (targetScrollA + MainCanvas.pointerY - hT) / itemSize;
                        }
                    }
                    int dy = MainCanvas.pointerY - history[0];
                    // Any movement cancels a pending selection.
                    if (dy != 0 && selectedIndex != -1) selectedIndex = -1;
                    int i;
                    for (i = history.length - 1; i > 0; i--)
                        history[i] = history[i - 1];
                    history[0] = MainCanvas.pointerY;
                    targetScrollA -= dy;
                    if (targetScrollA < 0) targetScrollA = 0;
                    if (targetScrollA > maxScrollA) targetScrollA = maxScrollA;
                    // The target stays within limits, but the drawn position follows the finger
                    // directly, at half speed once past either edge.
                    if (scrollA < 0 || scrollA > maxScrollA) dy /= 2;
                    scrollA -= dy;
                }
            }
            if (MainCanvas.pointerReleased && dragging) {
                int dy = MainCanvas.pointerY - history[0];
                MainCanvas.pointerReleased = false;
                // A tap moves under 20 pixels since the last sample and from the anchor, and did
                // not stop a fling; it selects the item under the pointer and freezes the target
                // where the view is.
                if (MathUtil.absValue(dy) < 20 && MathUtil.absValue(MainCanvas.pointerY - touchAnchor) < 20 && !wasFlinging) {
                    flingVelocity = 0;
                    targetScrollA = scrollA;
                    touchAnchor = -1000;
                    if (columns > 1) {
                        int iy = (targetScrollA + MainCanvas.pointerY - hT) / itemSize;
                        int ix = (targetScrollB + MainCanvas.pointerX - hL) / itemSize;
                        selectedIndex = iy * columns + ix;
                    } else {
                        selectedIndex = (targetScrollA + MainCanvas.pointerY - hT) / itemSize;
                    }
                    holdCount = 0;
                    didScroll = true;
                }
                else if (selectedIndex != -1 && holdCount > 5) {
                    // Release after a long-press selection reports it as finished.
                    holdCount = 0;
                    didScroll = true;
                }
                else if (selectedIndex == -1 && !wasFlinging) {
                    // Otherwise an overscrolled view snaps back to the nearest limit; inside the
                    // limits a fling may start.
                    if (scrollA < 0) targetScrollA = 0;
                    else if (scrollA > maxScrollA) targetScrollA = maxScrollA;
                    else {
                        // The three differences sum to pointerY - history[2]; only swipes faster
                        // than 10 pixels over that span fling, clamped to ±10, so 15 pixels upward
                        // gives a flingVelocity of 1000.
                        int vel = MainCanvas.pointerY - history[0] + (history[0] - history[1]) + (history[1] - history[2]);
                        if (vel > 10) vel = 10;
                        else if (vel < -10) vel = -10;
                        else vel = 0;
                        flingVelocity = -vel * 100;
                    }
                }
                dragging = false;
                holdCount = 0;
                // Release is consumed here so later handlers in the same frame don't see it.
                MainCanvas.pointerReleased = false;
            }
        } else {
            int hL = viewLeft, hT = viewTop, hR = viewRight, hB = viewBottom;
            if (MainCanvas.pointerPressed) {
                // Horizontal twin of the branch above, using pointerX and a single row, so columns
                // is ignored.
                if (!dragging && MainCanvas.isPointerOverRect(hL, hT, hR, hB)) {
                    for (int i = 0; i < history.length; i++)
                        history[i] = MainCanvas.pointerX;
                    touchAnchor = MainCanvas.pointerX;
                    dragging = true;
                    selectedIndex = -1;
                    wasFlinging = (flingVelocity != 0);
                    flingVelocity = 0;
                } else if (dragging) {
                    holdCount++;
                    if (holdCount > 5 && touchAnchor == MainCanvas.pointerX && !wasFlinging) {
                        touchAnchor = -1000;
                        // Single-row hit test on the B axis; for example targetScrollB 60,
                        // pointerX 90, left 0 and itemSize 50 give index 3.
                        selectedIndex = (targetScrollB + MainCanvas.pointerX - hL) / itemSize;
                    }
                    int dx = MainCanvas.pointerX - history[0];
                    if (dx != 0 && selectedIndex != -1) selectedIndex = -1;
                    int i;
                    for (i = history.length - 1; i > 0; i--)
                        history[i] = history[i - 1];
                    history[0] = MainCanvas.pointerX;
                    targetScrollB -= dx;
                    if (targetScrollB < 0) targetScrollB = 0;
                    if (targetScrollB > maxScrollB) targetScrollB = maxScrollB;
                    if (scrollB < 0 || scrollB > maxScrollB) dx /= 2;
                    scrollB -= dx;
                }
            }
            if (MainCanvas.pointerReleased && dragging) {
                int dx = MainCanvas.pointerX - history[0];
                MainCanvas.pointerReleased = false;
                if (MathUtil.absValue(dx) < 20 && MathUtil.absValue(MainCanvas.pointerX - touchAnchor) < 20 && !wasFlinging) {
                    flingVelocity = 0;
                    targetScrollB = scrollB;
                    touchAnchor = -1000;
                    selectedIndex = (targetScrollB + MainCanvas.pointerX - hL) / itemSize;
                    holdCount = 0;
                    didScroll = true;
                }
                else if (selectedIndex != -1 && holdCount > 5) {
                    holdCount = 0;
                    didScroll = true;
                }
                else if (selectedIndex == -1 && !wasFlinging) {
                    if (scrollB < 0) targetScrollB = 0;
                    else if (scrollB > maxScrollB) targetScrollB = maxScrollB;
                    else {
                        int vel = MainCanvas.pointerX - history[0] + (history[0] - history[1]) + (history[1] - history[2]);
                        if (vel > 10) vel = 10;
                        else if (vel < -10) vel = -10;
                        else vel = 0;
                        flingVelocity = -vel * 100;
                    }
                }
                dragging = false;
                holdCount = 0;
                MainCanvas.pointerReleased = false;
            }
        }

        // A new result on each call; scrolled is true only when a tap or a long press finished a
        // selection this call.
        TouchResult result = new TouchResult();
        result.index = selectedIndex;
        result.scrolled = didScroll;
        result.dragging = dragging;
        return result;
    }
}
