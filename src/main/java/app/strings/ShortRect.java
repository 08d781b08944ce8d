/*
 * Holds the four short edge coordinates of a rectangle, set by the constructor and publicly
 * writable.
 */
package app.strings;

public final class ShortRect {
    public short left;
    public short top;
    public short right;
    public short bottom;

    public ShortRect(short left, short top, short right, short bottom) {
      this.left = left;
      this.top = top;
      this.right = right;
      this.bottom = bottom;
    }
  }
