/*
 * A plain pair of a label and a byte kind, both set by the constructor and public.
 */
package app.game;

public final class TaggedValue {
    public byte kind;
    public String label;

    public TaggedValue(String label, byte kind) {
        this.label = label;
        this.kind = kind;
    }
}
