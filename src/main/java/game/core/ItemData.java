/*
 * Holds one item's type, weight, offsets and option labels, and wraps its name and description to
 * a width of 155 with two different bitmap fonts, so they are stored as ready lines.
 */
package game.core;

public final class ItemData {

    public short[] offsets;
    public short weight;
    public int type;
    public String[] names;
    public String[] descriptions;
    public String[] options;

    public ItemData(short id, byte type, String names, String description, String[] options, short[] offsets, short weight) {
        this.type = type;
        this.names = BitmapFont.fontF.wrapText(names, 155);
        this.descriptions = BitmapFont.fontG2.wrapText(description, 155);
        this.options = options;
        this.offsets = offsets;
        this.weight = weight;
    }
}
