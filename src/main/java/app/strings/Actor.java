/*
 * Points into an AnimationSet's frames by frameIndex; currentFrameDuration returns that frame's
 * duration, so frameIndex must stay in range.
 */
package app.strings;

public final class Actor {

    public boolean active;
    public Actor2 view;
    public int frameIndex;
    public AnimationSet sequence;
    public Player owner;

    public final int currentFrameDuration() {
        return this.sequence.frames[this.frameIndex].duration;
    }
}
