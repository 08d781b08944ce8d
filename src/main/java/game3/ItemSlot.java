/*
 * Links an owner, a target building and a frame set; getDelay reads the current frame's offset.
 */
package game3;

public final class ItemSlot {

    public Player owner;
    public FrameSet frames;
    public int frameIndex;
    public boolean selected;
    public Building target;

    public final int getDelay() {
        return frames.frames[frameIndex].offset;
    }
}
