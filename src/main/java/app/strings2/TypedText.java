/*
 * Pairs a text string with a one-byte type code; both fields are public and can be changed.
 */
package app.strings2;

public final class TypedText {
    public String text;
    public byte type;

    public TypedText(String text, byte type) {
        this.text = text;
        this.type = type;
    }
}
