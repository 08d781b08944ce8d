/*
 * Keeps the scroll state of a list, or of a grid of equal-sized items, inside a viewport. setup
 * gives the viewport and the item count, from which the scroll limit is derived. Each frame,
 * handleTouch reads GameScreen pointer state: it drags the targets and display offset, turns taps
 * and holds into an item index, and on release either reports a tap, springs back past an end, or
 * starts a fling. update then runs the fling and eases displayX and displayY toward their targets.
 * clipTo and applyClipBounds clip the graphics and shift the origin by the display offset, so
 * items are drawn in list coordinates.
 */
package game.core;

public final class ScrollPhysics {
   /**
    * Viewport height: setup subtracts it from the content length, and applyClipBounds uses it as
    * the clip height.
    */
   public int bottom;
   /**
    * Last three pointer positions on the scroll axis, newest first. They give the per-frame drag
    * delta and the fling speed on release.
    */
   private int[] recentTouches = new int[3];
   /**
    * Viewport width, used like bottom on the horizontal axis.
    */
   public int right;
   /**
    * Drawn offset; it may run past the limits while dragging and eases back toward the target in
    * update.
    */
   public int displayX;
   public int displayY;
   public int top;
   public int left;
   /**
    * Easing remainder in sixteenths of a pixel, carried from frame to frame.
    */
   private int secondaryStep;
   private int secondaryFraction;
   /**
    * Items per row; above 1, a vertical tap selects row*columns+column.
    */
   private int columns;
   public int itemSize;
   private int secondaryTarget;
   private int secondaryMax;
   /**
    * -1 while nothing is selected.
    */
   private int selectedIndex;
   /**
    * Pointer coordinate at the press. It is set to -1000 once a hold or tap has used it, so the
    * hold test cannot fire again in the same drag.
    */
   private int touchStart;
   private int primaryStep;
   public static ScrollPhysics instance;
   /**
    * Frames the pointer has stayed down during the current drag.
    */
   private int holdFrames;
   private int primaryTarget;
   /**
    * true scrolls on Y through the primary fields, false on X through the secondary fields.
    */
   private boolean vertical = true;
   private int primaryFraction;
   /**
    * In hundredths of a pixel per frame: update moves the target by velocity/100.
    */
   private int flingVelocity;
   /**
    * Set when a press lands on a moving list; such a press only stops the fling and cannot select.
    */
   private boolean wasFlinging;
   private boolean dragging;
   private int primaryMax;

   public final void update() {
      if(this.flingVelocity != 0 && !this.dragging) {
         if(this.vertical) {
            // The fling moves the target directly; for example, velocity -1000 moves it 10 px up
            // per frame.
            this.primaryTarget += this.flingVelocity / 100;
            if(this.primaryTarget < 0) {
               this.primaryTarget = 0;
            } else if(this.primaryTarget > this.primaryMax) {
               this.primaryTarget = this.primaryMax;
            } else {
               // Inside the limits the display jumps with the target. At a limit the target is
               // clamped and the easing below brings the display in.
               this.displayY = this.primaryTarget;
            }
         } else {
            this.secondaryTarget += this.flingVelocity / 100;
            if(this.secondaryTarget < 0) {
               this.secondaryTarget = 0;
            } else if(this.secondaryTarget > this.secondaryMax) {
               this.secondaryTarget = this.secondaryMax;
            } else {
               this.displayX = this.secondaryTarget;
            }
         }

         // Integer decay by 9/10: 1000, 900, 810, 729 and so on, reaching 94 after 22 updates, at
         // which point it falls under 100 and stops.
         this.flingVelocity = this.flingVelocity * 9 / 10;
         if(this.flingVelocity < 100 && this.flingVelocity > -100) {
            this.flingVelocity = 0;
         }
      }

      // Ease the position toward the target in 1/16 fixed-point steps.
      if(this.displayX != this.secondaryTarget && !this.dragging) {
         // Moves a quarter of the gap per frame, and the kept low four bits let small gaps still
         // close. For a gap of 20: step 80, move 5, remainder 0. For a gap of 1, the fraction goes
         // 4, 8, 12, 16 and moves 1 px on the fourth frame.
         this.secondaryStep = this.secondaryTarget - this.displayX << 2;
         this.secondaryFraction += this.secondaryStep;
         this.displayX += this.secondaryFraction >> 4;
         this.secondaryFraction &= 15;
      }

      // Same easing on the vertical axis.
      if(this.displayY != this.primaryTarget && !this.dragging) {
         this.primaryStep = this.primaryTarget - this.displayY << 2;
         this.primaryFraction += this.primaryStep;
         this.displayY += this.primaryFraction >> 4;
         this.primaryFraction &= 15;
      }

   }

   /**
    * Zeroes offsets, targets, fractions, limits and viewport size. left, top, columns and the drag
    * and fling state are left as they are.
    */
   public final void reset() {
      this.secondaryTarget = 0;
      this.primaryTarget = 0;
      this.displayX = 0;
      this.displayY = 0;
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
    * Only the limit of the chosen axis is recomputed; the other keeps its old value, floored at 0.
    * For example, 12 items of 30 px in a 200 px tall viewport give primaryMax 160, while 5 items
    * give 0, so nothing scrolls.
    */
   public final void setup(int count, int itemSize, int left, int top, int right, int bottom, boolean vertical, int columns) {
      this.left = left;
      this.top = top;
      this.itemSize = itemSize;
      this.right = right;
      this.bottom = bottom;
      this.vertical = vertical;
      this.columns = columns;
      if(this.vertical) {
         this.primaryMax = count * itemSize - bottom;
      } else {
         this.secondaryMax = count * itemSize - right;
      }

      if(this.primaryMax < 0) {
         this.primaryMax = 0;
      }

      if(this.secondaryMax < 0) {
         this.secondaryMax = 0;
      }

   }

   /**
    * Clips to the given box, one pixel shorter, then moves the origin back to the screen corner
    * and shifts it by the scroll offset.
    */
   public final void clipTo(Graphics2 graphics, int x, int y, int width, int height) {
      graphics.setClip(x, y, width, height - 1);
      graphics.translate(-graphics.getOriginX(), -graphics.getOriginY());
      graphics.translate(-this.displayX, -this.displayY);
   }

   /**
    * Same as clipTo, using the box stored by setup.
    */
   public final void applyClipBounds(Graphics2 graphics) {
      graphics.setClip(this.left, this.top, this.right, this.bottom - 1);
      graphics.translate(-graphics.getOriginX(), -graphics.getOriginY());
      graphics.translate(-this.displayX, -this.displayY);
   }

   public final void centerOn(int position) {
      if(this.vertical) {
         // Centres the item that starts at position. For example, position 300 with viewport 200
         // and item 30 gives 300 - 85 = 215, then clamps to 0..primaryMax.
         this.primaryTarget = position - (this.bottom - this.itemSize) / 2;
         if(this.primaryTarget < 0) {
            this.primaryTarget = 0;
         }

         if(this.primaryTarget > this.primaryMax) {
            this.primaryTarget = this.primaryMax;
         }
      } else {
         this.secondaryTarget = position - (this.right - this.itemSize) / 2;
         if(this.secondaryTarget < 0) {
            this.secondaryTarget = 0;
         }

         if(this.secondaryTarget > this.secondaryMax) {
            this.secondaryTarget = this.secondaryMax;
         }
      }

   }

   /**
    * Runs once per frame and returns a new ScrollResult each call.
    */
   public final ScrollResult handleTouch() {
      if(this.vertical) {
         if(GameScreen.pointerPressed) {
            // A drag starts only on a press inside the viewport. All history slots get the press
            // point, so the first delta is zero.
            if(!this.dragging && GameScreen.isPointerInRect(this.left, this.top, this.right, this.bottom)) {
               for(int index = 0; index < this.recentTouches.length; ++index) {
                  this.recentTouches[index] = GameScreen.pointerY;
               }

               this.touchStart = GameScreen.pointerY;
               this.dragging = true;
               this.selectedIndex = -1;
               // Pressing a list that is still flinging stops it and marks the press so it cannot
               // select.
               this.wasFlinging = this.flingVelocity != 0;
               this.flingVelocity = 0;
            } else if(this.dragging) {
               ++this.holdFrames;
               // Holding still long enough selects the item under the pointer.
               if(this.holdFrames > 5 && this.touchStart == GameScreen.pointerY && !this.wasFlinging) {
                  // An off-screen value, so the hold selection fires once per drag.
                  this.touchStart = -1000;
                  if(this.columns > 1) {
                     // For example, target 90, pointer 70 below top and item 40 give row 4.
                     // Pointer 50 right of left with secondaryTarget 0 gives column 1, so with 3
                     // columns the index is 13.
                     int row = (this.primaryTarget + GameScreen.pointerY - this.top) / this.itemSize;
                     int column = (this.secondaryTarget + GameScreen.pointerX - this.left) / this.itemSize;
                     this.selectedIndex = row * this.columns + column;
                  } else {
                     this.selectedIndex = (this.primaryTarget + GameScreen.pointerY - this.top) / this.itemSize;
                  }
               }

               int delta = GameScreen.pointerY - this.recentTouches[0];
               // Any movement after a hold selection cancels it.
               if(delta != 0 && this.selectedIndex != -1) {
                  this.selectedIndex = -1;
               }

               for(int index = this.recentTouches.length - 1; index > 0; --index) {
                  this.recentTouches[index] = this.recentTouches[index - 1];
               }

               this.recentTouches[0] = GameScreen.pointerY;
               // The target follows the finger and is clamped to the limits. The display moves by
               // the same delta, halved while it is already past either end.
               this.primaryTarget -= delta;
               if(this.primaryTarget < 0) {
                  this.primaryTarget = 0;
               }

               if(this.primaryTarget > this.primaryMax) {
                  this.primaryTarget = this.primaryMax;
               }

               if(this.displayY < 0 || this.displayY > this.primaryMax) {
                  delta /= 2;
               }

               this.displayY -= delta;
            }
         }
      } else {
         if(GameScreen.pointerPressed) {
            // Horizontal drags mirror the vertical ones on X, without grid columns.
            if(!this.dragging && GameScreen.isPointerInRect(this.left, this.top, this.right, this.bottom)) {
               for(int index = 0; index < this.recentTouches.length; ++index) {
                  this.recentTouches[index] = GameScreen.pointerX;
               }

               this.touchStart = GameScreen.pointerX;
               this.dragging = true;
               this.selectedIndex = -1;
               this.wasFlinging = this.flingVelocity != 0;
               this.flingVelocity = 0;
            } else if(this.dragging) {
               ++this.holdFrames;
               if(this.holdFrames > 5 && this.touchStart == GameScreen.pointerX && !this.wasFlinging) {
                  this.touchStart = -1000;
                  // Horizontal mode ignores columns.
                  this.selectedIndex = (this.secondaryTarget + GameScreen.pointerX - this.left) / this.itemSize;
               }

               int delta = GameScreen.pointerX - this.recentTouches[0];
               if(delta != 0 && this.selectedIndex != -1) {
                  this.selectedIndex = -1;
               }

               for(int index = this.recentTouches.length - 1; index > 0; --index) {
                  this.recentTouches[index] = this.recentTouches[index - 1];
               }

               this.recentTouches[0] = GameScreen.pointerX;
               this.secondaryTarget -= delta;
               if(this.secondaryTarget < 0) {
                  this.secondaryTarget = 0;
               }

               if(this.secondaryTarget > this.secondaryMax) {
                  this.secondaryTarget = this.secondaryMax;
               }

               if(this.displayX < 0 || this.displayX > this.secondaryMax) {
                  delta /= 2;
               }

               this.displayX -= delta;
            }
         }
      }

      boolean tapped = false;
      // A release ends the drag. pointerEngaged is cleared so this release is consumed here.
      if(GameScreen.pointerEngaged && this.dragging) {
         if(this.vertical) {
            int delta = GameScreen.pointerY - this.recentTouches[0];
            GameScreen.pointerEngaged = false;
            // A tap is a release with under 20 px of movement in the last frame and since the
            // press, on a list that was not flinging. The target snaps to the drawn offset so the
            // list stops where it is shown.
            if(MathUtil.abs(delta) < 20 && MathUtil.abs(GameScreen.pointerY - this.touchStart) < 20 && !this.wasFlinging) {
               this.flingVelocity = 0;
               this.primaryTarget = this.displayY;
               this.touchStart = -1000;
               if(this.columns > 1) {
                  int row = (this.primaryTarget + GameScreen.pointerY - this.top) / this.itemSize;
                  int column = (this.secondaryTarget + GameScreen.pointerX - this.left) / this.itemSize;
                  this.selectedIndex = row * this.columns + column;
               } else {
                  this.selectedIndex = (this.primaryTarget + GameScreen.pointerY - this.top) / this.itemSize;
               }

               this.holdFrames = 0;
               tapped = true;
            } else if(this.selectedIndex != -1 && this.holdFrames > 5) {
               this.holdFrames = 0;
               tapped = true;
            } else if(this.selectedIndex == -1 && !this.wasFlinging) {
               if(this.displayY < 0) {
                  this.primaryTarget = 0;
               } else if(this.displayY > this.primaryMax) {
                  this.primaryTarget = this.primaryMax;
               } else {
                  // The three deltas add up to pointer minus recentTouches[2]. More than 10 px
                  // either way gives a speed of 1000 against the finger, so a 15 px move down
                  // gives velocity -1000.
                  int movement = GameScreen.pointerY - this.recentTouches[0] + (this.recentTouches[0] - this.recentTouches[1]) + (this.recentTouches[1] - this.recentTouches[2]);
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
            int delta = GameScreen.pointerX - this.recentTouches[0];
            GameScreen.pointerEngaged = false;
            if(MathUtil.abs(delta) < 20 && MathUtil.abs(GameScreen.pointerX - this.touchStart) < 20 && !this.wasFlinging) {
               this.flingVelocity = 0;
               this.secondaryTarget = this.displayX;
               this.touchStart = -1000;
               this.selectedIndex = (this.secondaryTarget + GameScreen.pointerX - this.left) / this.itemSize;
               this.holdFrames = 0;
               tapped = true;
            } else if(this.selectedIndex != -1 && this.holdFrames > 5) {
               this.holdFrames = 0;
               tapped = true;
            } else if(this.selectedIndex == -1 && !this.wasFlinging) {
               if(this.displayX < 0) {
                  this.secondaryTarget = 0;
               } else if(this.displayX > this.secondaryMax) {
                  this.secondaryTarget = this.secondaryMax;
               } else {
                  int movement = GameScreen.pointerX - this.recentTouches[0] + (this.recentTouches[0] - this.recentTouches[1]) + (this.recentTouches[1] - this.recentTouches[2]);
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

         // Drag and hold state are cleared on every release, tap or not.
         this.dragging = false;
         this.holdFrames = 0;
         GameScreen.pointerEngaged = false;
      }

      // selectedIndex stays set after the call, so later results repeat it until the next press or
      // movement clears it; tapped is true only on the release frame.
      ScrollResult result;
      (result = new ScrollResult()).selectedIndex = this.selectedIndex;
      result.tapped = tapped;
      result.dragging = this.dragging;
      return result;
   }
}
