/*
 * Holds the offsets of one scrolling list and turns drags, taps, long presses and flings into a
 * target offset plus a drawn offset that follows it smoothly. When horizontal is true the list
 * moves along y, using pointerY, rawOffsetX as target, offsetY as drawn position and right as
 * viewport height. When it is false the list moves along x, using pointerX, rawOffsetY, offsetX
 * and bottom as width. Call setup to fix the viewport and limit, call processTouch for input and
 * update once per frame, then draw after applyViewport or applyClip. A drag can push the drawn
 * offset past the ends, and update springs it back to the target.
 */
package game3;

public final class ScrollState {
    /**
     * Viewport: left and top are its corner, bottom is its width and right is its height, matching
     * how applyViewport passes them to setClip.
     */
    public int top;
    public int left;
    public int bottom;
    public int right;
    /**
     * True makes the list scroll along y with pointerY; false makes it scroll along x with
     * pointerX.
     */
    private boolean horizontal = true;
    /**
     * Drawn offsets, which are subtracted from the graphics translation and trail the raw targets.
     */
    public int offsetX;
    public int offsetY;
    /**
     * Target offsets that the drawn offsets chase in update; drags, flings and centerOn clamp them
     * to the range 0..max.
     */
    private int rawOffsetX;
    private int rawOffsetY;
    /**
     * Temporary spring steps, velocity for y and springDelta for x, equal to the remaining gap
     * times four in sixteenths of a pixel, so each update covers a quarter of the gap.
     */
    private int velocity;
    /**
     * Cell picked by a tap or long press, or -1 while nothing is picked.
     */
    private int selectedIndex;
    /**
     * Largest target offsets, set by setup and 0 when the items fit in the viewport.
     */
    private int maxOffsetX;
    private int maxOffsetY;
    /**
     * Leftover sixteenths of a pixel carried between spring steps, kept in 0..15.
     */
    private int subOffsetX;
    private int subOffsetY;
    private int springDelta;
    /**
     * Pointer coordinate at the press; it becomes -1000 once a long press has selected, so it
     * cannot match again.
     */
    private int pressStart;
    /**
     * Fling speed in hundredths of a pixel per update; its sign decides which way the target
     * moves.
     */
    private int flingVelocity;
    private boolean dragging;
    public int cellSize;
    private int columns;
    /**
     * True when the press stopped a running fling; such a press neither selects a cell nor starts
     * a new fling.
     */
    private boolean wasFling;
    /**
     * Pointer coordinates of the last three drag samples, newest first.
     */
    private int[] touchHistory;
    /**
     * Updates seen during the current drag, used for the long-press test (more than 5).
     */
    private int holdFrames;
    public static ScrollState instance;

    public ScrollState() {
        touchHistory = new int[3];
    }

    /**
     * Zeroes the offsets, limits, spring state and viewport size; fling, drag, history and
     * selection state are kept.
     */
    public final void reset() {
        rawOffsetY = 0;
        rawOffsetX = 0;
        offsetX = 0;
        offsetY = 0;
        subOffsetY = 0;
        subOffsetX = 0;
        velocity = 0;
        springDelta = 0;
        maxOffsetX = 0;
        maxOffsetY = 0;
        bottom = 0;
        right = 0;
    }

    /**
     * Stores the viewport and sets the limit on the scrolling axis to total length minus viewport
     * length, so 12 items of 40 pixels in a 200-pixel viewport give 480 - 200 = 280. Shorter lists
     * clamp to 0, and the other axis keeps its previous limit.
     */
    public final void setup(int itemCount, int cellSize, int left, int top, int bottom, int right, boolean horizontal, int columns) {
        this.left = left;
        this.top = top;
        this.cellSize = cellSize;
        this.bottom = bottom;
        this.right = right;
        this.horizontal = horizontal;
        this.columns = columns;
        if (horizontal) {
            this.maxOffsetX = itemCount * cellSize - right;
        } else {
            this.maxOffsetY = itemCount * cellSize - bottom;
        }

        if (this.maxOffsetX < 0) {
            this.maxOffsetX = 0;
        }

        if (this.maxOffsetY < 0) {
            this.maxOffsetY = 0;
        }

    }

    public final void update() {
        // A fling moves the target by a hundredth of its velocity per update. Inside the limits
        // the drawn offset jumps to the target; at a limit the target is clamped and the spring
        // below takes over.
        if (this.flingVelocity != 0 && !this.dragging) {
            if (this.horizontal) {
                this.rawOffsetX += this.flingVelocity / 100;
                if (this.rawOffsetX < 0) {
                    this.rawOffsetX = 0;
                } else if (this.rawOffsetX > this.maxOffsetX) {
                    this.rawOffsetX = this.maxOffsetX;
                } else {
                    this.offsetY = this.rawOffsetX;
                }
            } else {
                this.rawOffsetY += this.flingVelocity / 100;
                if (this.rawOffsetY < 0) {
                    this.rawOffsetY = 0;
                } else if (this.rawOffsetY > this.maxOffsetY) {
                    this.rawOffsetY = this.maxOffsetY;
                } else {
                    this.offsetX = this.rawOffsetY;
                }
            }

            // The velocity drops by a tenth each update and stops below 100, so a fling of 1000
            // moves 10, 9, 8, 7, 6, 5, 5, 4 pixels and so on.
            this.flingVelocity = this.flingVelocity * 9 / 10;
            if (this.flingVelocity < 100 && this.flingVelocity > -100) {
                this.flingVelocity = 0;
            }
        }

        // Outside a drag the drawn offset moves a quarter of the gap per update and carries the
        // sixteenths in subOffsetX. Going from 0 toward 100 it moves 25; then the gap of 75 gives
        // 300 sixteenths, which moves 18 and carries 12.
        if (this.offsetX != this.rawOffsetY && !this.dragging) {
            this.springDelta = this.rawOffsetY - this.offsetX << 2;
            this.subOffsetX += this.springDelta;
            this.offsetX += this.subOffsetX >> 4;
            this.subOffsetX &= 15;
        }

        // Same spring for the y offset, using velocity and subOffsetY.
        if (this.offsetY != this.rawOffsetX && !this.dragging) {
            this.velocity = this.rawOffsetX - this.offsetY << 2;
            this.subOffsetY += this.velocity;
            this.offsetY += this.subOffsetY >> 4;
            this.subOffsetY &= 15;
        }

    }

    /**
     * Clips to the given rectangle one pixel short in height, moves the translation back to the
     * graphics origin and then shifts by the drawn offsets, so content is drawn in list
     * coordinates.
     */
    public final void applyClip(Graphics2 g, int x, int y, int width, int height) {
        g.setClip(x, y, width, height - 1);
        g.translate(-g.getOriginX(), -g.getOriginY());
        g.translate(-this.offsetX, -this.offsetY);
    }

    /**
     * Same as applyClip but uses the stored viewport, so setup must have run first.
     */
    public final void applyViewport(Graphics2 g) {
        g.setClip(this.left, this.top, this.bottom, this.right - 1);
        g.translate(-g.getOriginX(), -g.getOriginY());
        g.translate(-this.offsetX, -this.offsetY);
    }

    /**
     * Sets only the target, so the cell starting at position lands in the middle of the viewport,
     * clamped to the limits. With height 200, cell 40 and position 400 the target is 400 - 80 =
     * 320, and update animates toward it.
     */
    public final void centerOn(int position) {
        if (this.horizontal) {
            this.rawOffsetX = position - (this.right - this.cellSize) / 2;
            if (this.rawOffsetX < 0) {
                this.rawOffsetX = 0;
            }

            if (this.rawOffsetX > this.maxOffsetX) {
                this.rawOffsetX = this.maxOffsetX;
            }
        } else {
            this.rawOffsetY = position - (this.bottom - this.cellSize) / 2;
            if (this.rawOffsetY < 0) {
                this.rawOffsetY = 0;
            }

            if (this.rawOffsetY > this.maxOffsetY) {
                this.rawOffsetY = this.maxOffsetY;
            }
        }

    }

    public final TouchResult processTouch() {
        if (this.horizontal) {
            int left = this.left;
            int top = this.top;
            int bottom = this.bottom;
            int right = this.right;
            if (MainCanvas.touchEnabled) {
                // A press inside the viewport starts a drag: the history is filled with the press
                // point so the first delta is zero, any selection is dropped, and a running fling
                // is stopped and remembered in wasFling.
                if (!this.dragging && MainCanvas.isPointerInside(left, top, bottom, right)) {
                    for (int i = 0; i < this.touchHistory.length; i++) {
                        this.touchHistory[i] = MainCanvas.pointerY;
                    }

                    this.pressStart = MainCanvas.pointerY;
                    this.dragging = true;
                    this.selectedIndex = -1;
                    this.wasFling = this.flingVelocity != 0;
                    this.flingVelocity = 0;
                } else if (this.dragging) {
                    this.holdFrames++;
                    // Long press: after more than five updates with the pointer exactly at the
                    // press point, selects the cell under it once.
                    if (this.holdFrames > 5 && this.pressStart == MainCanvas.pointerY && !this.wasFling) {
                        this.pressStart = -1000;
                        if (this.columns > 1) {
                            // The row comes from pointerY plus the y target and the column from
                            // pointerX plus rawOffsetY. rawOffsetX 120, pointerY 70, top 30 and
                            // cell 40 give row 4, and with 3 columns and column 1 the index is 13.
                            int row = (this.rawOffsetX + MainCanvas.pointerY - top) / this.cellSize;
                            int column = (this.rawOffsetY + MainCanvas.pointerX - left) / this.cellSize;
                            this.selectedIndex = row * this.columns + column;
                        } else {
                            this.selectedIndex = (this.rawOffsetX + MainCanvas.pointerY - top) / this.cellSize;
                        }
                    }

                    int delta;
                    // Any motion since the last sample cancels a long-press selection.
                    if ((delta = MainCanvas.pointerY - this.touchHistory[0]) != 0 && this.selectedIndex != -1) {
                        this.selectedIndex = -1;
                    }

                    for (int i = this.touchHistory.length - 1; i > 0; i--) {
                        this.touchHistory[i] = this.touchHistory[i - 1];
                    }

                    this.touchHistory[0] = MainCanvas.pointerY;
                    // The target follows the finger and is clamped, while the drawn offset follows
                    // freely and can pass the ends.
                    this.rawOffsetX -= delta;
                    if (this.rawOffsetX < 0) {
                        this.rawOffsetX = 0;
                    }

                    if (this.rawOffsetX > this.maxOffsetX) {
                        this.rawOffsetX = this.maxOffsetX;
                    }

                    // dragging past the ends moves at half speed
                    if (this.offsetY < 0 || this.offsetY > this.maxOffsetX) {
                        delta /= 2;
                    }

                    this.offsetY -= delta;
                }
            }

            boolean picked = false;
            // Release ends the drag, and pointerReleased is cleared here.
            if (MainCanvas.pointerReleased && this.dragging) {
                int delta = MainCanvas.pointerY - this.touchHistory[0];
                MainCanvas.pointerReleased = false;
                // A tap needs less than 20 pixels of motion in the last step and since the press,
                // and no stopped fling; it freezes the target at the drawn offset and selects the
                // cell under the pointer. After a long press pressStart is -1000, so this test
                // fails and the next branch reports that selection.
                if (MathUtil.abs(delta) < 20 && MathUtil.abs(MainCanvas.pointerY - this.pressStart) < 20 && !this.wasFling) {
                    this.flingVelocity = 0;
                    this.rawOffsetX = this.offsetY;
                    this.pressStart = -1000;
                    if (this.columns > 1) {
                        int row = (this.rawOffsetX + MainCanvas.pointerY - top) / this.cellSize;
                        int column = (this.rawOffsetY + MainCanvas.pointerX - left) / this.cellSize;
                        this.selectedIndex = row * this.columns + column;
                    } else {
                        this.selectedIndex = (this.rawOffsetX + MainCanvas.pointerY - top) / this.cellSize;
                    }

                    this.holdFrames = 0;
                    picked = true;
                } else if (this.selectedIndex != -1 && this.holdFrames > 5) {
                    this.holdFrames = 0;
                    picked = true;
                } else if (this.selectedIndex == -1 && !this.wasFling) {
                    if (this.offsetY < 0) {
                        this.rawOffsetX = 0;
                    } else if (this.offsetY > this.maxOffsetX) {
                        this.rawOffsetX = this.maxOffsetX;
                    } else {
                        int motion;
                        int step;
                        // Motion of more than 10 pixels across those samples gives a fixed fling
                        // of 1000 against the finger's direction. A finger moving from 300 to 270
                        // gives motion -30 and flingVelocity +1000, and smaller motion gives no
                        // fling.
                        if ((motion = MainCanvas.pointerY - this.touchHistory[0] + (this.touchHistory[0] - this.touchHistory[1]) + (this.touchHistory[1] - this.touchHistory[2])) > 10) {
                            step = 10;
                        } else if (motion < -10) {
                            step = -10;
                        } else {
                            step = 0;
                        }

                        this.flingVelocity = -step * 100;
                    }
                }

                this.dragging = false;
                this.holdFrames = 0;
                MainCanvas.pointerReleased = false;
            }

            // scrolled reports that a cell was picked on this release, not that the list moved.
            TouchResult result;
            (result = new TouchResult()).index = this.selectedIndex;
            result.scrolled = picked;
            result.dragging = this.dragging;
            return result;
        } else {
            // Mirrors the branch above along x, using pointerX, rawOffsetY and offsetX; columns is
            // ignored here.
            int left = this.left;
            int top = this.top;
            int bottom = this.bottom;
            int right = this.right;
            if (MainCanvas.touchEnabled) {
                if (!this.dragging && MainCanvas.isPointerInside(left, top, bottom, right)) {
                    for (int i = 0; i < this.touchHistory.length; i++) {
                        this.touchHistory[i] = MainCanvas.pointerX;
                    }

                    this.pressStart = MainCanvas.pointerX;
                    this.dragging = true;
                    this.selectedIndex = -1;
                    this.wasFling = this.flingVelocity != 0;
                    this.flingVelocity = 0;
                } else if (this.dragging) {
                    this.holdFrames++;
                    if (this.holdFrames > 5 && this.pressStart == MainCanvas.pointerX && !this.wasFling) {
                        this.pressStart = -1000;
                        // The cell index along x is (target + pointerX - left) / cellSize.
                        this.selectedIndex = (this.rawOffsetY + MainCanvas.pointerX - left) / this.cellSize;
                    }

                    int delta;
                    if ((delta = MainCanvas.pointerX - this.touchHistory[0]) != 0 && this.selectedIndex != -1) {
                        this.selectedIndex = -1;
                    }

                    for (int i = this.touchHistory.length - 1; i > 0; i--) {
                        this.touchHistory[i] = this.touchHistory[i - 1];
                    }

                    this.touchHistory[0] = MainCanvas.pointerX;
                    this.rawOffsetY -= delta;
                    if (this.rawOffsetY < 0) {
                        this.rawOffsetY = 0;
                    }

                    if (this.rawOffsetY > this.maxOffsetY) {
                        this.rawOffsetY = this.maxOffsetY;
                    }

                    if (this.offsetX < 0 || this.offsetX > this.maxOffsetY) {
                        delta /= 2;
                    }

                    this.offsetX -= delta;
                }
            }

            boolean picked = false;
            if (MainCanvas.pointerReleased && this.dragging) {
                int delta = MainCanvas.pointerX - this.touchHistory[0];
                MainCanvas.pointerReleased = false;
                if (MathUtil.abs(delta) < 20 && MathUtil.abs(MainCanvas.pointerX - this.pressStart) < 20 && !this.wasFling) {
                    this.flingVelocity = 0;
                    this.rawOffsetY = this.offsetX;
                    this.pressStart = -1000;
                    this.selectedIndex = (this.rawOffsetY + MainCanvas.pointerX - left) / this.cellSize;
                    this.holdFrames = 0;
                    picked = true;
                } else if (this.selectedIndex != -1 && this.holdFrames > 5) {
                    this.holdFrames = 0;
                    picked = true;
                } else if (this.selectedIndex == -1 && !this.wasFling) {
                    if (this.offsetX < 0) {
                        this.rawOffsetY = 0;
                    } else if (this.offsetX > this.maxOffsetY) {
                        this.rawOffsetY = this.maxOffsetY;
                    } else {
                        int motion;
                        int step;
                        if ((motion = MainCanvas.pointerX - this.touchHistory[0] + (this.touchHistory[0] - this.touchHistory[1]) + (this.touchHistory[1] - this.touchHistory[2])) > 10) {
                            step = 10;
                        } else if (motion < -10) {
                            step = -10;
                        } else {
                            step = 0;
                        }

                        this.flingVelocity = -step * 100;
                    }
                }

                this.dragging = false;
                this.holdFrames = 0;
                MainCanvas.pointerReleased = false;
            }

            TouchResult result;
            (result = new TouchResult()).index = this.selectedIndex;
            result.scrolled = picked;
            result.dragging = this.dragging;
            return result;
        }
    }
}
