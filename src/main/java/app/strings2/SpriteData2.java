/*
 * Holds sprite data in public fields. The constructor only clears flags, allocates a 4-byte header
 * and a 4-entry rows array whose rows stay null, and leaves every other field at its default.
 */
package app.strings2;

import javax.microedition.lcdui.Image;

public final class SpriteData2
{
    public byte kind;
    public byte flags;
    public byte[] header;
    public byte[] pixels;
    public byte[] palette;
    public byte count;
    public byte index;
    public byte[][] tiles;
    public SpriteData[] parts;
    public byte[][] rows;
    public short duration;
    public int offset;
    public String label;
    public Image[] images;
    public Bounds[] layers;

    public SpriteData2()
    {
        flags = 0;
        header = new byte[4];
        rows = new byte[4][];
    }
}
