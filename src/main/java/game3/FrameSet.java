/*
 * Keeps Frame2 entries alongside a separate count field.
 */
package game3;

public final class FrameSet {
    public Frame2[] frames;
    public int count;
}
