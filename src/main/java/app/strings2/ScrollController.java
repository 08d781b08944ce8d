/*
 * Scrolls a list or grid of equal-size cells along one axis with dragging, flinging and eased
 * settling, and turns taps and long presses into a cell index. configure sets the clip rectangle,
 * cell size, axis and scroll limit. handleTouch reads Engine's pointer state once per frame, moves
 * the target and current offsets during a drag, and on release decides between tap, long press,
 * overscroll return or fling; update then applies the fling and eases current toward target. In
 * row mode (horizontal true) the X offsets follow the pointer's Y and are limited by clipBottom,
 * otherwise the Y offsets follow the pointer's X and clipRight, and clipTo translates by -currentY
 * across and -currentX down to match that pairing.
 */
package app.strings2;

public final class ScrollController {
    public static ScrollController instance = null;

    public int cellSize;
    public int currentX;
    public int currentY;
    private int targetX;
    private int targetY;
    private int maxScrollX;
    private int maxScrollY;
    public int clipLeft;
    public int clipTop;
    public int clipRight;
    public int clipBottom;
    /**
     * Fling speed in hundredths of a pixel per update; update adds flingVelocity / 100 to the
     * target, then decays it.
     */
    private int flingVelocity;
    /**
     * Pointer position on the scroll axis at press time; set to -1000 once a tap or long press is
     * taken, so it cannot match again during that drag.
     */
    private int pressX;
    /**
     * Counts handleTouch calls during a drag; more than 5 with the pointer unmoved counts as a
     * long press.
     */
    private int holdFrames;
    /**
     * True when the press interrupted a fling; such a press only stops the motion and never
     * selects a cell.
     */
    private boolean wasFlinging;
    private boolean dragging;
    private int selectedIndex;
    /**
     * Easing accumulators in sixteenths of a pixel; update keeps the low four bits between calls,
     * so sub-pixel progress is not lost.
     */
    private int velocityX;
    private int velocityY;
    private int deltaX;
    private int deltaY;
    private int columns;
    private boolean horizontal = true;

    /**
     * Last three pointer positions on the scroll axis, newest first, used for per-frame drag
     * deltas and the fling estimate on release.
     */
    private int[] touchHistory = new int[3];

    /**
     * Once per frame: first advances any fling, then eases currentX and currentY toward their
     * targets; both steps are skipped while a drag is active.
     */
    public final void update() {
        if (flingVelocity != 0 && !dragging) {
            if (horizontal) {
                // A fling moves the target; current jumps with it only while the target stays
                // within 0 to max, otherwise the target is clamped and current catches up through
                // the easing below.
                targetX += flingVelocity / 100;
                if (targetX < 0) {
                    targetX = 0;
                } else if (targetX > maxScrollX) {
                    targetX = maxScrollX;
                } else {
                    currentX = targetX;
                }
            } else {
                targetY += flingVelocity / 100;
                if (targetY < 0) {
                    targetY = 0;
                } else if (targetY > maxScrollY) {
                    targetY = maxScrollY;
                } else {
                    currentY = targetY;
                }
            }
            // Decays 10% per call with integer truncation: 1000 becomes 900, 810, 729, and so on,
            // reaching 94 and then 0 after 22 calls, so the target moves 10, 9, 8, 7 pixels and
            // less.
            flingVelocity = flingVelocity * 9 / 10;
            if (flingVelocity < 100 && flingVelocity > -100) {
                flingVelocity = 0;
            }
        }

        // Adds four times the remaining gap to the accumulator and moves by its whole sixteenths,
        // about a quarter of the gap per call. A gap of 40 adds 160 and moves 10; a gap of 3 adds
        // 12 and moves 0, then the next call reaches 24, moves 1 and keeps 8.
        if (currentY != targetY && !dragging) {
            deltaY = targetY - currentY << 2;
            velocityY += deltaY;
            currentY += velocityY >> 4;
            velocityY &= 15;
        }

        if (currentX != targetX && !dragging) {
            deltaX = targetX - currentX << 2;
            velocityX += deltaX;
            currentX += velocityX >> 4;
            velocityX &= 15;
        }
    }

    /**
     * Zeroes offsets, easing state, both limits and clipRight/clipBottom; clipLeft, clipTop,
     * cellSize, axis, columns and the fling and drag fields keep their values.
     */
    public final void reset() {
        targetY = 0;
        targetX = 0;
        currentY = 0;
        currentX = 0;
        deltaY = 0;
        deltaX = 0;
        velocityY = 0;
        velocityX = 0;
        maxScrollY = 0;
        maxScrollX = 0;
        clipBottom = 0;
        clipRight = 0;
    }

    /**
     * right and bottom are stored as clipRight and clipBottom for the clip calls and also serve as
     * the visible extent on the scroll axis. Only the active axis limit is recomputed: 10 cells of
     * 40 with an extent of 300 give 100, and fewer cells than fit give 0.
     */
    public final void configure(int itemCount, int size, int left, int top, int right, int bottom, boolean isRow,
            int numColumns) {
        clipLeft = left;
        clipTop = top;
        cellSize = size;
        clipRight = right;
        clipBottom = bottom;
        horizontal = isRow;
        columns = numColumns;
        if (horizontal) {
            maxScrollX = itemCount * size - bottom;
        } else {
            maxScrollY = itemCount * size - right;
        }
        if (maxScrollX < 0) {
            maxScrollX = 0;
        }
        if (maxScrollY < 0) {
            maxScrollY = 0;
        }
    }

    /**
     * Like clipTo but with a caller-given rectangle: the clip's last argument is reduced by 1, the
     * graphics is translated by its negated getOffsetX/getOffsetY, and then the content is shifted
     * by the scroll offset.
     */
    public final void clipAt(ScaledGraphics g, int left, int top, int right, int bottom) {
        g.setClip(left, top, right, bottom - 1);
        g.translate(-g.getOffsetX(), -g.getOffsetY());
        g.translate(-currentY, -currentX);
    }

    public final void clipTo(ScaledGraphics g) {
        g.setClip(clipLeft, clipTop, clipRight, clipBottom - 1);
        g.translate(-g.getOffsetX(), -g.getOffsetY());
        g.translate(-currentY, -currentX);
    }

    /**
     * index is used as a pixel position along the scroll axis, not a cell number: extent 300,
     * cellSize 40 and index 400 give 400 - 130 = 270, then clamped to 0 to max.
     */
    public final void centerOn(int index) {
        if (horizontal) {
            targetX = index - (clipBottom - cellSize) / 2;
            if (targetX < 0) {
                targetX = 0;
            }
            if (targetX > maxScrollX) {
                targetX = maxScrollX;
            }
        } else {
            targetY = index - (clipRight - cellSize) / 2;
            if (targetY < 0) {
                targetY = 0;
            }
            if (targetY > maxScrollY) {
                targetY = maxScrollY;
            }
        }
    }

    /**
     * Call once per frame; returns a new TouchResult holding the current selectedIndex, whether
     * this call ended in a tap or long-press release, and whether a drag is still active. The two
     * branches mirror each other, but only the row branch supports grids.
     */
    public final TouchResult handleTouch() {
        TouchResult result;
        boolean tapped = false;

        if (horizontal) {
            ScrollController self = this;
            int clipLeft = self.clipLeft;
            int clipTop = self.clipTop;
            int clipRight = self.clipRight;
            int clipBottom = self.clipBottom;
            {
                // A press inside the clip rectangle starts a drag: the history is filled with the
                // press position so the first delta is zero, and any running fling is stopped and
                // recorded in wasFlinging.
                if (Engine.pointerDown) {
                    if (!self.dragging && Engine.isPointerOnRect(clipLeft, clipTop, clipRight, clipBottom)) {
                        for (int i = 0; i < self.touchHistory.length; i++) {
                            self.touchHistory[i] = Engine.pointerY;
                        }
                        self.pressX = Engine.pointerY;
                        self.dragging = true;
                        self.selectedIndex = -1;
                        self.wasFlinging = self.flingVelocity != 0;
                        self.flingVelocity = 0;
                    } else if (dragging) {
                        holdFrames++;
                        // Long press: after more than 5 calls with the pointer still exactly at
                        // the press position, the cell under it is selected; moving pressX away
                        // makes this fire only once.
                        if (holdFrames > 5 && pressX == Engine.pointerY
                                && !wasFlinging) {
                            pressX = -1000;
                            if (columns > 1) {
                                int col = (targetX + Engine.pointerY - clipTop)
                                        / cellSize;
                                int row = (targetY + Engine.pointerX - clipLeft)
                                        / cellSize;
                                selectedIndex = col * columns + row;
                            } else {
                                selectedIndex = (targetX + Engine.pointerY - clipTop)
                                        / cellSize;
                            }
                        }
                        // vel is the movement since the last call; any movement cancels a
                        // long-press selection.
                        int vel = Engine.pointerY - self.touchHistory[0];
                        if (vel != 0 && selectedIndex != -1) {
                            selectedIndex = -1;
                        }
                        for (int i = self.touchHistory.length - 1; i > 0; i--) {
                            self.touchHistory[i] = self.touchHistory[i - 1];
                        }
                        self.touchHistory[0] = Engine.pointerY;
                        // The target is clamped to 0 to maxScrollX but current is not, so the view
                        // can be dragged past either end; there each move is halved, and after
                        // release update eases current back to the clamped target.
                        self.targetX -= vel;
                        if (self.targetX < 0) {
                            self.targetX = 0;
                        }
                        if (self.targetX > self.maxScrollX) {
                            self.targetX = self.maxScrollX;
                        }
                        if (self.currentX < 0 || self.currentX > self.maxScrollX) {
                            vel /= 2;
                        }
                        self.currentX -= vel;
                    }
                }
                // Release has three outcomes: a short tap (last move and total drift both under 20
                // pixels, no interrupted fling) selects the cell under the pointer; a release
                // after a long press reports the held selection; otherwise an overscroll is pulled
                // back or a fling may start.
                if (Engine.pointerPending && self.dragging) {
                    int vel = Engine.pointerY - self.touchHistory[0];
                    Engine.pointerPending = false;
                    if (MathUtil.absolute(vel) < 20
                            && MathUtil.absolute(Engine.pointerY
                                    - self.pressX) < 20 && !self.wasFlinging) {
                        self.flingVelocity = 0;
                        // Matching the target to current stops any remaining easing, and the cell
                        // is computed from that settled offset.
                        self.targetX = self.currentX;
                        self.pressX = -1000;
                        if (self.columns > 1) {
                            int col = (self.targetX + Engine.pointerY - clipTop)
                                    / self.cellSize;
                            int row = (self.targetY + Engine.pointerX - clipLeft)
                                    / self.cellSize;
                            self.selectedIndex = col * self.columns + row;
                        } else {
                            self.selectedIndex = (self.targetX + Engine.pointerY - clipTop)
                                    / self.cellSize;
                        }
                        self.holdFrames = 0;
                        tapped = true;
                    } else if (self.selectedIndex != -1 && self.holdFrames > 5) {
                        self.holdFrames = 0;
                        tapped = true;
                    } else if (self.selectedIndex == -1 && !self.wasFlinging) {
                        if (self.currentX < 0) {
                            self.targetX = 0;
                        } else if (self.currentX > self.maxScrollX) {
                            self.targetX = self.maxScrollX;
                        } else {
                            // The three moves add up to pointer minus the oldest history entry;
                            // beyond 10 pixels either way the fling is set to 1000 with the sign
                            // that keeps the offset moving as the drag moved it, otherwise there
                            // is no fling.
                            int sum = Engine.pointerY - self.touchHistory[0] + (self.touchHistory[0] - self.touchHistory[1]) + (self.touchHistory[1] - self.touchHistory[2]);
                            int fling;
                            if (sum > 10) {
                                fling = 10;
                            } else if (sum < -10) {
                                fling = -10;
                            } else {
                                fling = 0;
                            }
                            self.flingVelocity = -fling * 100;
                        }
                    }
                    // Every release that reaches this branch ends the drag, and pointerPending is
                    // cleared so the same release is not handled again.
                    self.dragging = false;
                    self.holdFrames = 0;
                    Engine.pointerPending = false;
                }
                (result = new TouchResult()).selectedIndex = self.selectedIndex;
                result.tapped = tapped;
                result.dragging = self.dragging;
                return result;
            }
        } else {
            // Column mode: pointerX drives the Y offsets against clipLeft, and columns is ignored,
            // so indices are always single-line.
            ScrollController self = this;
            int clipLeft = self.clipLeft;
            int clipTop = self.clipTop;
            int clipRight = self.clipRight;
            int clipBottom = self.clipBottom;
            {
                if (Engine.pointerDown) {
                    if (!self.dragging && Engine.isPointerOnRect(clipLeft, clipTop, clipRight, clipBottom)) {
                        for (int i = 0; i < self.touchHistory.length; i++) {
                            self.touchHistory[i] = Engine.pointerX;
                        }
                        self.pressX = Engine.pointerX;
                        self.dragging = true;
                        self.selectedIndex = -1;
                        self.wasFlinging = self.flingVelocity != 0;
                        self.flingVelocity = 0;
                    } else if (dragging) {
                        holdFrames++;
                        if (holdFrames > 5 && pressX == Engine.pointerX
                                && !wasFlinging) {
                            pressX = -1000;
                            // Single-line index (targetY + pointerX - clipLeft) / cellSize:
                            // targetY 80, pointerX 130, clipLeft 10, cellSize 40 give 200 / 40 =
                            // 5.
                            selectedIndex = (targetY + Engine.pointerX - clipLeft)
                                    / cellSize;
                        }
                        int vel = Engine.pointerX - self.touchHistory[0];
                        if (vel != 0 && selectedIndex != -1) {
                            selectedIndex = -1;
                        }
                        for (int i = self.touchHistory.length - 1; i > 0; i--) {
                            self.touchHistory[i] = self.touchHistory[i - 1];
                        }
                        self.touchHistory[0] = Engine.pointerX;
                        self.targetY -= vel;
                        if (self.targetY < 0) {
                            self.targetY = 0;
                        }
                        if (self.targetY > self.maxScrollY) {
                            self.targetY = self.maxScrollY;
                        }
                        if (self.currentY < 0 || self.currentY > self.maxScrollY) {
                            vel /= 2;
                        }
                        self.currentY -= vel;
                    }
                }
                if (Engine.pointerPending && self.dragging) {
                    int vel = Engine.pointerX - self.touchHistory[0];
                    Engine.pointerPending = false;
                    if (MathUtil.absolute(vel) < 20
                            && MathUtil.absolute(Engine.pointerX
                                    - self.pressX) < 20 && !self.wasFlinging) {
                        self.flingVelocity = 0;
                        self.targetY = self.currentY;
                        self.pressX = -1000;
                        self.selectedIndex = (self.targetY + Engine.pointerX - clipLeft)
                                / self.cellSize;
                        self.holdFrames = 0;
                        tapped = true;
                    } else if (self.selectedIndex != -1 && self.holdFrames > 5) {
                        self.holdFrames = 0;
                        tapped = true;
                    } else if (self.selectedIndex == -1 && !self.wasFlinging) {
                        if (self.currentY < 0) {
                            self.targetY = 0;
                        } else if (self.currentY > self.maxScrollY) {
                            self.targetY = self.maxScrollY;
                        } else {
                            int sum = Engine.pointerX - self.touchHistory[0] + (self.touchHistory[0] - self.touchHistory[1]) + (self.touchHistory[1] - self.touchHistory[2]);
                            int fling;
                            if (sum > 10) {
                                fling = 10;
                            } else if (sum < -10) {
                                fling = -10;
                            } else {
                                fling = 0;
                            }
                            self.flingVelocity = -fling * 100;
                        }
                    }
                    self.dragging = false;
                    self.holdFrames = 0;
                    Engine.pointerPending = false;
                }
                (result = new TouchResult()).selectedIndex = self.selectedIndex;
                result.tapped = tapped;
                result.dragging = self.dragging;
                return result;
            }
        }
}
}
