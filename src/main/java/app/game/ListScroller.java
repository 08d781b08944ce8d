/*
 * Scrolls a list or grid viewport by drag and fling, with a spring that eases the drawn offset
 * toward a target offset. It reports taps and long presses as item indices. setup sizes the scroll
 * range; each frame, update reads GameCanvas pointer state to move the offsets or start a fling,
 * and updatePhysics applies the fling and the spring. drawViewport and drawClipped then shift the
 * graphics, so content drawn at list coordinates appears scrolled. Only the axis chosen by
 * vertical scrolls, and left, top, right and bottom serve as the viewport's x, y, width and
 * height.
 */
package app.game;

public final class ListScroller {

    public static ListScroller instance;

    /**
     * Offset the scroller moves toward; each place that changes it clamps it to the range 0..max.
     */
    private int targetX, targetY;
    /**
     * Offset actually drawn. During a drag it can pass the limits, and the spring then pulls it
     * back to the target.
     */
    public int currentX, currentY;
    /**
     * Spring force: four times the distance from current to target, in sixteenths of a pixel.
     */
    private int springX, springY;

    /**
     * Sub-pixel velocity accumulator; only its low four bits carry over between frames.
     */
    private int velocityX, velocityY;
    /**
     * Largest scroll offsets, set by setup and never below 0.
     */
    private int maxX, maxY;
    /**
     * Used as the viewport's width and height by setClip and isPointerInside.
     */
    public int right, bottom;
    public int left, top;
    /**
     * Pixel size of one item along an axis; it turns pointer positions into indices.
     */
    public int itemSize;

    private boolean vertical = true;
    /**
     * Items per row; when above 1, vertical taps compute a grid index.
     */
    private int columns;

    private boolean dragging;
    /**
     * Set when a press stops a running fling; such a press neither selects an item nor starts a
     * new fling.
     */
    private boolean wasFlinging;
    /**
     * Last three pointer positions on the scroll axis, newest first.
     */
    private int[] touchHistory = new int[3];
    /**
     * Pointer position on the scroll axis when the press began (Y when vertical). It becomes -1000
     * once a selection has fired.
     */
    private int lastTouchX;
    /**
     * Fling speed in hundredths of a pixel per frame; 0 when idle.
     */
    private int flingSpeed;
    /**
     * Frames the current press has lasted.
     */
    private int holdFrames;
    /**
     * Last selected item, or -1 for none. It is kept across frames until the next press clears it.
     */
    private int selectedIndex;

    public void updatePhysics() {
        // A fling moves target by flingSpeed / 100 per call and carries current with it while
        // inside the limits. At a limit, target clamps and the spring takes over. Both steps are
        // skipped while dragging, because update moves current directly then.
        if (this.flingSpeed != 0 && !this.dragging) {
            if (this.vertical) {
                this.targetY += this.flingSpeed / 100;
                if (this.targetY < 0) {
                    this.targetY = 0;
                } else if (this.targetY > this.maxY) {
                    this.targetY = this.maxY;
                } else {
                    this.currentY = this.targetY;
                }
            } else {
                this.targetX += this.flingSpeed / 100;
                if (this.targetX < 0) {
                    this.targetX = 0;
                } else if (this.targetX > this.maxX) {
                    this.targetX = this.maxX;
                } else {
                    this.currentX = this.targetX;
                }
            }

            // Speed loses a tenth per call and stops once its size falls below 100. A speed of
            // 1000 moves 10, 9, 8, 7, 6, 5, 5, 4 and so on, totalling 81 pixels over 22 calls.
            this.flingSpeed = this.flingSpeed * 9 / 10;
            if (this.flingSpeed < 100 && this.flingSpeed > -100) {
                this.flingSpeed = 0;
            }
        }

        // Spring step: four times the gap is added to velocity, a sixteenth of velocity moves
        // current, and only the low four bits are kept. For target 100 and current 0 this moves 25
        // pixels, about a quarter of the gap per frame.
        if (this.currentX != this.targetX && !this.dragging) {
            this.springX = this.targetX - this.currentX << 2;
            this.velocityX += this.springX;
            this.currentX += this.velocityX >> 4;
            this.velocityX &= 15;
        }

        if (this.currentY != this.targetY && !this.dragging) {
            this.springY = this.targetY - this.currentY << 2;
            this.velocityY += this.springY;
            this.currentY += this.velocityY >> 4;
            this.velocityY &= 15;
        }
    }

    /**
     * Zeroes offsets, motion, limits and viewport size; left, top, itemSize, fling and drag state
     * stay as they were, so setup is needed again before drawing.
     */
    public void reset() {
        this.currentX = this.targetX = 0;
        this.currentY = this.targetY = 0;
        this.springX = this.springY = 0;
        this.velocityX = this.velocityY = 0;
        this.maxX = this.maxY = 0;
        this.right = this.bottom = 0;
    }

    /**
     * The limit is content length minus viewport size on the chosen axis, floored at 0: 20 items
     * of 40 pixels in a 300-pixel-high viewport give maxY 500. The other axis keeps its previous
     * limit.
     */
    public void setup(int itemCount, int itemSize, int left, int top, int right, int bottom, boolean vertical,
                      int columns) {
        this.left = left;
        this.top = top;
        this.itemSize = itemSize;
        this.right = right;
        this.bottom = bottom;
        this.vertical = vertical;
        this.columns = columns;
        if (vertical) {
            this.maxY = itemCount * itemSize - bottom;
        } else {
            this.maxX = itemCount * itemSize - right;
        }

        if (this.maxY < 0) {
            this.maxY = 0;
        }

        if (this.maxX < 0) {
            this.maxX = 0;
        }

    }

    /**
     * Undoes any translation back to the graphics origin, then shifts by the negative current
     * offset. Drawing at y 500 with currentY 480 therefore lands at y 20. The clip is one pixel
     * shorter than h.
     */
    public void drawClipped(ScaledGraphics g, int x, int y, int w, int h) {
        g.setClip(x, y, w, h - 1);
        g.translate(-g.getOriginX(), -g.getOriginY());
        g.translate(-this.currentX, -this.currentY);
    }

    /**
     * Same as drawClipped, using the viewport passed to setup.
     */
    public void drawViewport(ScaledGraphics g) {
        g.setClip(this.left, this.top, this.right, this.bottom - 1);
        g.translate(-g.getOriginX(), -g.getOriginY());
        g.translate(-this.currentX, -this.currentY);
    }

    /**
     * Sets only the target, placing the item at itemPos in the middle; updatePhysics animates the
     * move. With a 300-pixel viewport and 40-pixel items, itemPos 400 gives 400 - 130 = 270 before
     * clamping.
     */
    public void centerOn(int itemPos) {
        int centerOffset;
        if (this.vertical) {
            centerOffset = this.bottom - this.itemSize;
            this.targetY = itemPos - centerOffset / 2;
            if (this.targetY < 0) {
                this.targetY = 0;
            }

            if (this.targetY > this.maxY) {
                this.targetY = this.maxY;
            }
        } else {
            centerOffset = this.right - this.itemSize;
            this.targetX = itemPos - centerOffset / 2;
            if (this.targetX < 0) {
                this.targetX = 0;
            }

            if (this.targetX > this.maxX) {
                this.targetX = this.maxX;
            }
        }

    }

    /**
     * Reads this frame's pointer state and returns a new ScrollResult. The vertical and horizontal
     * branches are alike, except that horizontal taps ignore columns.
     */
    public ScrollResult update() {
        int curTouch;
        boolean releaseAccepted;

        ListScroller self;
        int btnLeft, btnTop, btnW, btnH;
        if (this.vertical) {
            self = this;
            btnLeft = this.left;
            btnTop = this.top;
            btnW = this.right;
            btnH = this.bottom;
            if (GameCanvas.pointerDown) {
                // A press inside the viewport starts a drag. History is filled with the press
                // position so the first delta is zero, and any running fling stops and is recorded
                // in wasFlinging.
                if (!self.dragging && GameCanvas.isPointerInside(btnLeft, btnTop, btnW, btnH)) {
                    for (curTouch = 0; curTouch < self.touchHistory.length; ++curTouch) {
                        self.touchHistory[curTouch] = GameCanvas.pointerY;
                    }

                    self.lastTouchX = GameCanvas.pointerY;
                    self.dragging = true;
                    self.selectedIndex = -1;
                    self.wasFlinging = self.flingSpeed != 0;
                    self.flingSpeed = 0;
                } else if (self.dragging) {
                    ++self.holdFrames;
                    // Long press: after more than 5 held frames with the pointer exactly where it
                    // went down, the item under it is chosen. lastTouchX becomes -1000, so this
                    // fires once.
                    if (self.holdFrames > 5 && self.lastTouchX == GameCanvas.pointerY && !self.wasFlinging) {
                        self.lastTouchX = -1000;
                        if (self.columns > 1) {
                            // Grid index is row times columns plus column. targetY 120, pointerY
                            // 90, top 50 and itemSize 40 give row 4; pointerX 100, left 10 and
                            // targetX 0 give column 2; with 3 columns the index is 14.
                            curTouch = (self.targetY + GameCanvas.pointerY - btnTop) / self.itemSize;
                            int col = (self.targetX + GameCanvas.pointerX - btnLeft) / self.itemSize;
                            self.selectedIndex = curTouch * self.columns + col;
                        } else {
                            self.selectedIndex = (self.targetY + GameCanvas.pointerY - btnTop) / self.itemSize;
                        }
                    }

                    // Any movement since the last frame cancels a chosen item.
                    curTouch = GameCanvas.pointerY - self.touchHistory[0];
                    if (curTouch != 0 && self.selectedIndex != -1) {
                        self.selectedIndex = -1;
                    }

                    for (int i = self.touchHistory.length - 1; i > 0; --i) {
                        self.touchHistory[i] = self.touchHistory[i - 1];
                    }

                    self.touchHistory[0] = GameCanvas.pointerY;
                    // Target follows the finger, clamped. Current moves by the same delta, but
                    // only by half when it is already past a limit, which gives resistance at the
                    // ends.
                    self.targetY -= curTouch;
                    if (self.targetY < 0) {
                        self.targetY = 0;
                    }

                    if (self.targetY > self.maxY) {
                        self.targetY = self.maxY;
                    }

                    if (self.currentY < 0 || self.currentY > self.maxY) {
                        curTouch /= 2;
                    }

                    self.currentY -= curTouch;
                }
            }

            releaseAccepted = false;
            // Handles the release and clears pointerActive, so the release is consumed here.
            if (GameCanvas.pointerActive && self.dragging) {
                curTouch = GameCanvas.pointerY - self.touchHistory[0];
                GameCanvas.pointerActive = false;
                // A tap moves less than 20 pixels both in the last frame and from the press point,
                // and does not stop a fling. It freezes scrolling where it is and selects the item
                // under the pointer.
                if (MathUtil.absValue(curTouch) < 20 && MathUtil.absValue(GameCanvas.pointerY - self.lastTouchX) < 20 && !self.wasFlinging) {
                    self.flingSpeed = 0;
                    self.targetY = self.currentY;
                    self.lastTouchX = -1000;
                    if (self.columns > 1) {
                        curTouch = (self.targetY + GameCanvas.pointerY - btnTop) / self.itemSize;
                        int col = (self.targetX + GameCanvas.pointerX - btnLeft) / self.itemSize;
                        self.selectedIndex = curTouch * self.columns + col;
                    } else {
                        self.selectedIndex = (self.targetY + GameCanvas.pointerY - btnTop) / self.itemSize;
                    }

                    self.holdFrames = 0;
                    releaseAccepted = true;
                } else if (self.selectedIndex != -1 && self.holdFrames > 5) {
                    self.holdFrames = 0;
                    releaseAccepted = true;
                } else if (self.selectedIndex == -1 && !self.wasFlinging) {
                    if (self.currentY < 0) {
                        self.targetY = 0;
                    } else if (self.currentY > self.maxY) {
                        self.targetY = self.maxY;
                    } else {
                        // The sum of the last three deltas equals pointerY minus touchHistory[2].
                        // Only sums beyond 10 pixels fling, always at speed 1000 and against the
                        // finger: a sum of -25 gives flingSpeed 1000, and target then grows.
                        curTouch = GameCanvas.pointerY - self.touchHistory[0] + (self.touchHistory[0] - self.touchHistory[1]) + (self.touchHistory[1] - self.touchHistory[2]);
                        if (curTouch > 10) {
                            curTouch = 10;
                        } else if (curTouch < -10) {
                            curTouch = -10;
                        } else {
                            curTouch = 0;
                        }

                        self.flingSpeed = -curTouch * 100;
                    }
                }

                self.dragging = false;
                self.holdFrames = 0;
                GameCanvas.pointerActive = false;
            }

            // tapped is true only on the release frame that chose an item; on other frames
            // selectedIndex can still hold an older choice.
            ScrollResult result = new ScrollResult();
            result.selectedIndex = self.selectedIndex;
            result.tapped = releaseAccepted;
            result.dragging = self.dragging;
            return result;
        } else {
            self = this;
            btnLeft = this.left;
            btnTop = this.top;
            btnW = this.right;
            btnH = this.bottom;
            if (GameCanvas.pointerDown) {
                if (!self.dragging && GameCanvas.isPointerInside(btnLeft, btnTop, btnW, btnH)) {
                    for (curTouch = 0; curTouch < self.touchHistory.length; ++curTouch) {
                        self.touchHistory[curTouch] = GameCanvas.pointerX;
                    }

                    self.lastTouchX = GameCanvas.pointerX;
                    self.dragging = true;
                    self.selectedIndex = -1;
                    self.wasFlinging = self.flingSpeed != 0;
                    self.flingSpeed = 0;
                } else if (self.dragging) {
                    ++self.holdFrames;
                    if (self.holdFrames > 5 && self.lastTouchX == GameCanvas.pointerX && !self.wasFlinging) {
                        self.lastTouchX = -1000;
                        // Index along the row only; columns is not used in this direction.
                        self.selectedIndex = (self.targetX + GameCanvas.pointerX - btnLeft) / self.itemSize;
                    }

                    curTouch = GameCanvas.pointerX - self.touchHistory[0];
                    if (curTouch != 0 && self.selectedIndex != -1) {
                        self.selectedIndex = -1;
                    }

                    for (int i = self.touchHistory.length - 1; i > 0; --i) {
                        self.touchHistory[i] = self.touchHistory[i - 1];
                    }

                    self.touchHistory[0] = GameCanvas.pointerX;
                    self.targetX -= curTouch;
                    if (self.targetX < 0) {
                        self.targetX = 0;
                    }

                    if (self.targetX > self.maxX) {
                        self.targetX = self.maxX;
                    }

                    if (self.currentX < 0 || self.currentX > self.maxX) {
                        curTouch /= 2;
                    }

                    self.currentX -= curTouch;
                }
            }

            releaseAccepted = false;
            if (GameCanvas.pointerActive && self.dragging) {
                curTouch = GameCanvas.pointerX - self.touchHistory[0];
                GameCanvas.pointerActive = false;
                if (MathUtil.absValue(curTouch) < 20 && MathUtil.absValue(GameCanvas.pointerX - self.lastTouchX) < 20 && !self.wasFlinging) {
                    self.flingSpeed = 0;
                    self.targetX = self.currentX;
                    self.lastTouchX = -1000;
                    self.selectedIndex = (self.targetX + GameCanvas.pointerX - btnLeft) / self.itemSize;
                    self.holdFrames = 0;
                    releaseAccepted = true;
                } else if (self.selectedIndex != -1 && self.holdFrames > 5) {
                    self.holdFrames = 0;
                    releaseAccepted = true;
                } else if (self.selectedIndex == -1 && !self.wasFlinging) {
                    if (self.currentX < 0) {
                        self.targetX = 0;
                    } else if (self.currentX > self.maxX) {
                        self.targetX = self.maxX;
                    } else {
                        curTouch = GameCanvas.pointerX - self.touchHistory[0] + (self.touchHistory[0] - self.touchHistory[1]) + (self.touchHistory[1] - self.touchHistory[2]);
                        if (curTouch > 10) {
                            curTouch = 10;
                        } else if (curTouch < -10) {
                            curTouch = -10;
                        } else {
                            curTouch = 0;
                        }

                        self.flingSpeed = -curTouch * 100;
                    }
                }

                self.dragging = false;
                self.holdFrames = 0;
                GameCanvas.pointerActive = false;
            }

            ScrollResult result = new ScrollResult();
            result.selectedIndex = self.selectedIndex;
            result.tapped = releaseAccepted;
            result.dragging = self.dragging;
            return result;
        }
    }
}
