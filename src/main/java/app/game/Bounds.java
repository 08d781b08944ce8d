/*
 * Plain holder for a rectangle's left, top, width and height, with no logic.
 */
package app.game;

public final class Bounds {

    public int boundsLeft;
    public int boundsTop;
    public int boundsWidth;
    public int boundsHeight;
}
