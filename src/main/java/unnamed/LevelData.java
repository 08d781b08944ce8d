/*
 * A holder for one level's attribute, offset, tile and palette arrays, with no behavior of its
 * own.
 */
package unnamed;

public final class LevelData
{
    public byte[] attributes;
    public short[] xOffsets;
    public short[] yOffsets;
    public byte[] tiles;
    public byte[] palette;
}
