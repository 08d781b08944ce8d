package app.strings;

/** Source position and display duration of a single animation frame. */
public final class FrameRegion {
    public int srcX;
    public int srcY;
    public int duration;
}
