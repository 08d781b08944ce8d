/*
 * Holds one item's display data, with its name and description wrapped into lines once, when the
 * item is built.
 */
package unnamed;

public final class ItemInfo {
    public String[] names;
    public String[] descriptions;
    public String[] tags;
    public int kind;
    public short[] frames;
    public short weight;

    public ItemInfo(short id,
                    byte kind,
                    String name,
                    String description,
                    String[] tags,
                    short[] frames,
                    short weight) {
        // The kind arrives as a byte and widens to int, so negative byte values stay negative.
        this.kind = kind;
        // The name uses the caption font and the description the narrow font, both at width 155,
        // so later drawing reads ready-made line arrays.
        this.names = BitmapFont.fontCaption.wrapText(name, 155);
        this.descriptions = BitmapFont.fontNarrow.wrapText(description, 155);
        this.tags = tags;
        this.frames = frames;
        this.weight = weight;
    }
}
