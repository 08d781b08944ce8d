/*
 * Pairs a text string with a one-byte kind value.
 */
package app.strings;

public final class LabeledValue
{
    public String text;
    public byte kind;
    
    public LabeledValue(final String text, final byte kind) {
        this.text = text;
        this.kind = kind;
    }
}
