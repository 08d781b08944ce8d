package game3;

import javax.microedition.lcdui.Image;

public final class SpriteSheet
{
    public byte[] indexes;
    public byte[] bytes = new byte[4];

    public byte[][] blocks;

    public short width;
  
    public byte[][] rows = new byte[4][];

    public String name;
    public byte flags = 0;
 
    public Bounds[] parts;

    public byte[] palette;

    public int count;

    public byte index;


    public byte version;

    public byte kind;
    public SpriteData[] frames;

    public Image[] images;
}
