/*
 * Mutable holder pairing a string tag with two short values and a marked flag that starts false.
 */
package app.game;

public final class TaggedShortPair
{
    public String tag;
    public short second;
    public short first;
    public boolean marked;
    
    public TaggedShortPair(final String tag, final short first, final short second) {
        super();
        this.marked = false;
        this.first = first;
        this.second = second;
        this.tag = tag;
    }
}
