package app.strings;

/**
 * A position with a counter starting at 3, a secondary value
 * initialised from y, and a flag.
 */
public final class Cell {
    public int targetId = 3;
    public int x, y;
    public int state;
    public boolean visible;

    public Cell(int xPos, int yPos) {
        x = xPos;
        y = yPos;
        state = yPos;
        visible = false;
    }
}
