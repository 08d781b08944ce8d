package app.strings;

/** An animation made of {@link FrameRegion} entries. */
public final class AnimationSet {
    public int frameCount;
    public FrameRegion[] frames;
}
