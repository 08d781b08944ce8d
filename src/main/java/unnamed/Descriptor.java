/*
 * Plain pair of a kind code and a prefix text that Variant formats labels from.
 */
package unnamed;

public final class Descriptor {
    public int kind;
    public String prefix;
}
