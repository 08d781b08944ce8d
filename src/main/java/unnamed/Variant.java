/*
 * Pairs a number with a Descriptor and turns it into a label by putting the number in place of "#"
 * in the Descriptor's prefix.
 */
package unnamed;

public final class Variant {
    public int value;
    private String cachedLabel;
    public Descriptor type;

    public final String getLabel() {
        if (cachedLabel == null) {
            // Kinds 62, 64 and 70 show the value divided by 1000, so 1500 gives "1.5"; other kinds
            // show the integer. The label is cached on first use, so later changes to value or
            // type do not show.
            if (type.kind != 62 && type.kind != 64 && type.kind != 70) {
                cachedLabel = StringUtil.replace(type.prefix, "#", String.valueOf(value));
            } else {
                float scaled = value / 1000.0F;
                cachedLabel = StringUtil.replace(type.prefix, "#", String.valueOf(scaled));
            }
        }
        return cachedLabel;
    }
}
