/*
 * Scrolls a list or grid along one axis, using touch dragging, fling momentum and eased settling.
 * configure() sets the viewport, the axis and the scroll limit. Each frame, handleTouch() follows
 * the pointer and reports focus and taps in a TouchResult, and stepScroll() applies the fling and
 * eases the drawn position toward the target. applyClip() and applyClipBounds() set up the
 * graphics so that content drawn in list coordinates appears scrolled. The primary fields serve
 * the vertical axis and the secondary fields the horizontal one, and only the axis chosen by
 * vertical moves. The position is what gets drawn; the target is where it settles.
 */
package unnamed;

public final class ScrollPhysics {
   public int bottom;
   /**
    * The last three pointer coordinates along the scroll axis, newest at index 0; they give the
    * per-frame drag delta and the fling direction on release.
    */
   private int[] recentTouches = new int[3];
   public int right;
   public int secondaryPosition;
   public int primaryPosition;
   public int top;
   public int left;
   private int secondaryStep;
   /**
    * Sub-pixel remainder in sixteenths, carried between easing steps so that slow approaches still
    * arrive.
    */
   private int secondaryFraction;
   private int columns;
   /**
    * Size of one item along the axis; it turns scroll offset plus pointer position into an item
    * index.
    */
   public int cellSize;
   private int secondaryTarget;
   private int secondaryMax;
   /**
    * Index under the pointer, or -1 for none.
    */
   private int selectedIndex;
   /**
    * Pointer coordinate at press time. It is set to -1000 once a selection is made, so the hold
    * check cannot fire again during the same drag.
    */
   private int touchStart;
   private int primaryStep;
   public static ScrollPhysics instance;
   private int holdFrames;
   private int primaryTarget;
   private boolean vertical = true;
   private int primaryFraction;
   /**
    * In hundredths of a pixel per frame: 1000 moves the target by 10 pixels each step.
    */
   private int flingVelocity;
   /**
    * True when the press stopped a running fling; such a press never counts as a tap.
    */
   private boolean wasFlinging;
   private boolean dragging;
   private int primaryMax;

   /**
    * The fling runs only while not dragging. Velocity 1000 moves 10 pixels and then decays by
    * integer tenths (900, 810, 729, …) until it drops below 100 and is zeroed. The position jumps
    * with the target only while the target is inside the limits; once clamped, the easing below
    * carries it.
    */
   public final void stepScroll() {
      if(this.flingVelocity != 0 && !this.dragging) {
         if(this.vertical) {
            this.primaryTarget += this.flingVelocity / 100;
            if(this.primaryTarget < 0) {
               this.primaryTarget = 0;
            } else if(this.primaryTarget > this.primaryMax) {
               this.primaryTarget = this.primaryMax;
            } else {
               this.primaryPosition = this.primaryTarget;
            }
         } else {
            this.secondaryTarget += this.flingVelocity / 100;
            if(this.secondaryTarget < 0) {
               this.secondaryTarget = 0;
            } else if(this.secondaryTarget > this.secondaryMax) {
               this.secondaryTarget = this.secondaryMax;
            } else {
               this.secondaryPosition = this.secondaryTarget;
            }
         }

         this.flingVelocity = this.flingVelocity * 9 / 10;
         if(this.flingVelocity < 100 && this.flingVelocity > -100) {
            this.flingVelocity = 0;
         }
      }

      // Ease the position toward the target in 1/16 fixed-point steps.
      if(this.secondaryPosition != this.secondaryTarget && !this.dragging) {
         this.secondaryStep = this.secondaryTarget - this.secondaryPosition << 2;
         this.secondaryFraction += this.secondaryStep;
         this.secondaryPosition += this.secondaryFraction >> 4;
         this.secondaryFraction &= 15;
      }

      if(this.primaryPosition != this.primaryTarget && !this.dragging) {
         this.primaryStep = this.primaryTarget - this.primaryPosition << 2;
         this.primaryFraction += this.primaryStep;
         this.primaryPosition += this.primaryFraction >> 4;
         this.primaryFraction &= 15;
      }

   }

   /**
    * Zeroes positions, targets and limits but keeps the axis, columns, cell size, left/top and any
    * drag or fling state.
    */
   public final void reset() {
      this.secondaryTarget = 0;
      this.primaryTarget = 0;
      this.secondaryPosition = 0;
      this.primaryPosition = 0;
      this.secondaryStep = 0;
      this.primaryStep = 0;
      this.secondaryFraction = 0;
      this.primaryFraction = 0;
      this.secondaryMax = 0;
      this.primaryMax = 0;
      this.right = 0;
      this.bottom = 0;
   }

   /**
    * bottom and right act as the viewport height and width. With 10 items of size 30 in a 200-high
    * view the limit is 300 - 200 = 100, and it is clamped to 0 when the content fits. Only the
    * limit for the chosen axis is recomputed.
    */
   public final void configure(int count, int cellSize, int left, int top, int right, int bottom, boolean vertical, int columns) {
      this.left = left;
      this.top = top;
      this.cellSize = cellSize;
      this.right = right;
      this.bottom = bottom;
      this.vertical = vertical;
      this.columns = columns;
      if(this.vertical) {
         this.primaryMax = count * cellSize - bottom;
      } else {
         this.secondaryMax = count * cellSize - right;
      }

      if(this.primaryMax < 0) {
         this.primaryMax = 0;
      }

      if(this.secondaryMax < 0) {
         this.secondaryMax = 0;
      }

   }

   /**
    * The clip is set first, with one pixel trimmed from the height. Then any existing translation
    * is undone and the graphics are shifted by minus the scroll position, so content drawn at list
    * coordinates appears scrolled.
    */
   public final void applyClip(ScaledGraphics graphics, int x, int y, int width, int height) {
      graphics.setClip(x, y, width, height - 1);
      graphics.translate(-graphics.getOffsetX(), -graphics.getOffsetY());
      graphics.translate(-this.secondaryPosition, -this.primaryPosition);
   }

   /**
    * Same as applyClip() but uses the viewport stored by configure().
    */
   public final void applyClipBounds(ScaledGraphics graphics) {
      graphics.setClip(this.left, this.top, this.right, this.bottom - 1);
      graphics.translate(-graphics.getOffsetX(), -graphics.getOffsetY());
      graphics.translate(-this.secondaryPosition, -this.primaryPosition);
   }

   /**
    * Sets only the target, so stepScroll() eases there. In a 200-high view with cells of 30,
    * position 300 asks for 300 - 85 = 215, then the result is clamped to 0 and the limit.
    */
   public final void centerOn(int position) {
      if(this.vertical) {
         this.primaryTarget = position - (this.bottom - this.cellSize) / 2;
         if(this.primaryTarget < 0) {
            this.primaryTarget = 0;
         }

         if(this.primaryTarget > this.primaryMax) {
            this.primaryTarget = this.primaryMax;
         }
      } else {
         this.secondaryTarget = position - (this.right - this.cellSize) / 2;
         if(this.secondaryTarget < 0) {
            this.secondaryTarget = 0;
         }

         if(this.secondaryTarget > this.secondaryMax) {
            this.secondaryTarget = this.secondaryMax;
         }
      }

   }

   public final TouchResult handleTouch() {
      if(this.vertical) {
         if(MainCanvas.hasPointer) {
            // On a new press inside the viewport, the history is seeded with the current
            // coordinate so the first delta is zero, the selection is cleared and any fling is
            // stopped.
            if(!this.dragging && MainCanvas.isPointerInRegion(this.left, this.top, this.right, this.bottom)) {
               for(int index = 0; index < this.recentTouches.length; ++index) {
                  this.recentTouches[index] = MainCanvas.pointerY;
               }

               this.touchStart = MainCanvas.pointerY;
               this.dragging = true;
               this.selectedIndex = -1;
               this.wasFlinging = this.flingVelocity != 0;
               this.flingVelocity = 0;
            } else if(this.dragging) {
               ++this.holdFrames;
               // Holding still long enough selects the item under the pointer.
               if(this.holdFrames > 5 && this.touchStart == MainCanvas.pointerY && !this.wasFlinging) {
                  // In a grid with cells of 40, top 50, vertical target 80 and pointerY 130, the
                  // row is (80 + 130 - 50) / 40 = 4; with 3 columns and column 1 the index is 13.
                  this.touchStart = -1000;
                  if(this.columns > 1) {
                     int row = (this.primaryTarget + MainCanvas.pointerY - this.top) / this.cellSize;
                     int column = (this.secondaryTarget + MainCanvas.pointerX - this.left) / this.cellSize;
                     this.selectedIndex = row * this.columns + column;
                  } else {
                     this.selectedIndex = (this.primaryTarget + MainCanvas.pointerY - this.top) / this.cellSize;
                  }
               }

               // Any movement since the last frame cancels a hold selection.
               int delta = MainCanvas.pointerY - this.recentTouches[0];
               if(delta != 0 && this.selectedIndex != -1) {
                  this.selectedIndex = -1;
               }

               for(int index = this.recentTouches.length - 1; index > 0; --index) {
                  this.recentTouches[index] = this.recentTouches[index - 1];
               }

               this.recentTouches[0] = MainCanvas.pointerY;
               // The target moves opposite to the finger and stays clamped. The drawn position
               // follows by the full delta, or by half of it once already past a limit, which
               // allows a stretched overscroll that easing pulls back after release.
               this.primaryTarget -= delta;
               if(this.primaryTarget < 0) {
                  this.primaryTarget = 0;
               }

               if(this.primaryTarget > this.primaryMax) {
                  this.primaryTarget = this.primaryMax;
               }

               if(this.primaryPosition < 0 || this.primaryPosition > this.primaryMax) {
                  delta /= 2;
               }

               this.primaryPosition -= delta;
            }
         }
      } else {
         // Horizontal mode mirrors the vertical one on x, and a hold or tap selects a column index
         // only.
         if(MainCanvas.hasPointer) {
            if(!this.dragging && MainCanvas.isPointerInRegion(this.left, this.top, this.right, this.bottom)) {
               for(int index = 0; index < this.recentTouches.length; ++index) {
                  this.recentTouches[index] = MainCanvas.pointerX;
               }

               this.touchStart = MainCanvas.pointerX;
               this.dragging = true;
               this.selectedIndex = -1;
               this.wasFlinging = this.flingVelocity != 0;
               this.flingVelocity = 0;
            } else if(this.dragging) {
               ++this.holdFrames;
               if(this.holdFrames > 5 && this.touchStart == MainCanvas.pointerX && !this.wasFlinging) {
                  this.touchStart = -1000;
                  this.selectedIndex = (this.secondaryTarget + MainCanvas.pointerX - this.left) / this.cellSize;
               }

               int delta = MainCanvas.pointerX - this.recentTouches[0];
               if(delta != 0 && this.selectedIndex != -1) {
                  this.selectedIndex = -1;
               }

               for(int index = this.recentTouches.length - 1; index > 0; --index) {
                  this.recentTouches[index] = this.recentTouches[index - 1];
               }

               this.recentTouches[0] = MainCanvas.pointerX;
               this.secondaryTarget -= delta;
               if(this.secondaryTarget < 0) {
                  this.secondaryTarget = 0;
               }

               if(this.secondaryTarget > this.secondaryMax) {
                  this.secondaryTarget = this.secondaryMax;
               }

               if(this.secondaryPosition < 0 || this.secondaryPosition > this.secondaryMax) {
                  delta /= 2;
               }

               this.secondaryPosition -= delta;
            }
         }
      }

      boolean tapped = false;
      // On release there are three cases. A short, nearly still press that did not stop a fling
      // selects the item under the pointer and freezes the target at the position. A selection
      // already made by holding is reported as a tap. Otherwise the list either settles back
      // inside its limits or starts a fling.
      if(MainCanvas.pointerActive && this.dragging) {
         if(this.vertical) {
            int delta = MainCanvas.pointerY - this.recentTouches[0];
            MainCanvas.pointerActive = false;
            if(MathUtil.abs(delta) < 20 && MathUtil.abs(MainCanvas.pointerY - this.touchStart) < 20 && !this.wasFlinging) {
               this.flingVelocity = 0;
               this.primaryTarget = this.primaryPosition;
               this.touchStart = -1000;
               if(this.columns > 1) {
                  int row = (this.primaryTarget + MainCanvas.pointerY - this.top) / this.cellSize;
                  int column = (this.secondaryTarget + MainCanvas.pointerX - this.left) / this.cellSize;
                  this.selectedIndex = row * this.columns + column;
               } else {
                  this.selectedIndex = (this.primaryTarget + MainCanvas.pointerY - this.top) / this.cellSize;
               }

               this.holdFrames = 0;
               tapped = true;
            } else if(this.selectedIndex != -1 && this.holdFrames > 5) {
               this.holdFrames = 0;
               tapped = true;
            } else if(this.selectedIndex == -1 && !this.wasFlinging) {
               if(this.primaryPosition < 0) {
                  this.primaryTarget = 0;
               } else if(this.primaryPosition > this.primaryMax) {
                  this.primaryTarget = this.primaryMax;
               } else {
                  // The terms telescope to pointerY - recentTouches[2]: the travel over the last
                  // three frames. Travel beyond ±10 gives a velocity of ∓1000, so a finger that
                  // moved up 15 pixels scrolls forward by 10 pixels on the first step.
                  int movement = MainCanvas.pointerY - this.recentTouches[0] + (this.recentTouches[0] - this.recentTouches[1]) + (this.recentTouches[1] - this.recentTouches[2]);
                  int direction;
                  if(movement > 10) {
                     direction = 10;
                  } else if(movement < -10) {
                     direction = -10;
                  } else {
                     direction = 0;
                  }

                  this.flingVelocity = -direction * 100;
               }
            }
         } else {
            int delta = MainCanvas.pointerX - this.recentTouches[0];
            MainCanvas.pointerActive = false;
            if(MathUtil.abs(delta) < 20 && MathUtil.abs(MainCanvas.pointerX - this.touchStart) < 20 && !this.wasFlinging) {
               this.flingVelocity = 0;
               this.secondaryTarget = this.secondaryPosition;
               this.touchStart = -1000;
               this.selectedIndex = (this.secondaryTarget + MainCanvas.pointerX - this.left) / this.cellSize;
               this.holdFrames = 0;
               tapped = true;
            } else if(this.selectedIndex != -1 && this.holdFrames > 5) {
               this.holdFrames = 0;
               tapped = true;
            } else if(this.selectedIndex == -1 && !this.wasFlinging) {
               if(this.secondaryPosition < 0) {
                  this.secondaryTarget = 0;
               } else if(this.secondaryPosition > this.secondaryMax) {
                  this.secondaryTarget = this.secondaryMax;
               } else {
                  int movement = MainCanvas.pointerX - this.recentTouches[0] + (this.recentTouches[0] - this.recentTouches[1]) + (this.recentTouches[1] - this.recentTouches[2]);
                  int direction;
                  if(movement > 10) {
                     direction = 10;
                  } else if(movement < -10) {
                     direction = -10;
                  } else {
                     direction = 0;
                  }

                  this.flingVelocity = -direction * 100;
               }
            }
         }

         // The drag ends on every release, whatever branch ran above.
         this.dragging = false;
         this.holdFrames = 0;
         MainCanvas.pointerActive = false;
      }

      TouchResult result;
      (result = new TouchResult()).focusedIndex = this.selectedIndex;
      result.tapHandled = tapped;
      result.dragging = this.dragging;
      return result;
   }
}
