/*
 * Pairs a text label with a one-byte flag, both set at construction.
 */
package game.core;

public final class TaggedString {

    public byte flag;

    public String label;

    public TaggedString(final String label, final byte flag) {
        this.label = label;
        this.flag = flag;
    }
}
