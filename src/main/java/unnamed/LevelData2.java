/*
 * Plain data holder for a level whose public fields are filled elsewhere. The constructor only
 * allocates a 4-byte header and a four-slot chunk array whose rows start null.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class LevelData2
{

    public LevelData2()
    {
        layers = null;
        version = 0;
        header = new byte[4];
        chunks = new byte[4][];
        palettes = null;
    }

    public LevelData[] layers;
    public byte count;
    public byte layerCount;
    public byte palettes[][];
    public short width;
    public Image images[];
    public int offset;
    public TileCell sprites[];
    public byte version;
    public byte extraData[];
    public byte header[];
    public byte tileData[];
    public byte kind;
    public String name;
    public byte chunks[][];
}
