package unnamed;

/**
 * A named group of definitions with an index.
 */
public final class ItemGroup {
    /** Name of this group. */
    public String name;
    /** Definitions in this group. */
    public Definition[] parts;
    public int index;
}
