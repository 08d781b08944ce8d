/*
 * Plain holder of a frame's length, type byte and flags byte.
 */
package game3;

public final class Frame {
    public int length;
    public byte type;
    public byte flags;
}
