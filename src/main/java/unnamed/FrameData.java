/*
 * Plain mutable record of integer fields giving one frame's index, position, size, depth and
 * colour, with no behaviour of its own.
 */
package unnamed;

public final class FrameData {
    public int index;
    public int frame;
    public int colorIndex;
    public int rowIndex;
    public int height;
    public int width;
    public int count;
    public int depth;
    public int left;
    public int offset;
    public int boxX;
    public int boxY;
    public int top;
}
