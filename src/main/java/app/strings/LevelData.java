/*
 * Groups pixel, alpha, offset, length and type arrays, with no logic.
 */
package app.strings;

public final class LevelData {
    public byte[] pixels;
    public byte[] alpha;
    public short[] offsets;
    public short[] lengths;
    public byte[] types;
}
