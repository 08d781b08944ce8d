/*
 * Plain data for one frame: index, duration and offset.
 */
package game3;

public final class Frame2 {

    public int index;
    public int duration;
    public int offset;
}
