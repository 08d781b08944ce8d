/*
 * Plain data holder grouping names, a title, flags, a colour index and an array of cooldown slots.
 */
package unnamed;

public final class Definition {
    public String[] names;
    public int capacity;
    public CooldownSlot[] items;
    public byte flags;
    public int extraFlags;
    public int colorIndex;
    public String title;
}
