/*
 * Groups a name and a numeric type id with an array of ItemDef parts.
 */
package app.strings;

public final class ItemEntry {
    public ItemDef[] parts;
    public int typeId;
    public String name;
}
