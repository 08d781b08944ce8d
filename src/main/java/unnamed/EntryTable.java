/*
 * Plain holder of a count and two arrays of frame data records.
 */
package unnamed;

public final class EntryTable {
    public int count;
    public FrameData[] primary;
    public FrameData[] secondary;
}
