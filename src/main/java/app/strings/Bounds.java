package app.strings;

/**
 * Rectangular bounding box.
 */
public final class Bounds {
    public int  x;      // Left edge
    public int  y;      // Top edge
    public int  width;  // Horizontal extent
    public int  height; // Vertical extent
}
