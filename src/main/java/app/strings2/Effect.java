/*
 * Pairs an effect type with an integer value and turns it into display text by filling the type's
 * name template at its "#" placeholder. describe also appends a range suffix for certain codes.
 * describeShort never appends one. Kind 9 values are shown as hundredths through formatLevelRange.
 */
package app.strings2;

public final class Effect {
    public EffectType effectType;
    public int value;
    public byte flags;
    
    public Effect() {
    }
    
    /**
     * Looks the type up by position in EffectTypes.types, so an index outside that array throws.
     */
    public Effect(final int effectIndex, final int value) {
        this.value = value;
        this.effectType = EffectTypes.types[effectIndex];
    }
    
    public final String describe() {
        String r = "";
        // Codes are tested before kind, so these codes get a range suffix even on a kind 9 type.
        // The suffix runs from value minus the group's width plus one up to value: in this group
        // of width 50, value 120 reads (71-120).
        if (effectType.code == 0 || effectType.code == 1 || effectType.code == 21
                || effectType.code == 22 || effectType.code == 23
                || effectType.code == 24 || effectType.code == 25
                || effectType.code == 26) {
            r = FormatUtils.fillPlaceholder(effectType.name, "#", String.valueOf(value)) + " (" + (value - 50 + 1) + "-" + value + ")";
        } else if (effectType.code == 6 || effectType.code == 7 || effectType.code == 8
            || effectType.code == 9 || effectType.code == 19) {
            // Width 10 here, so value 40 reads (31-40).
            r = FormatUtils.fillPlaceholder(effectType.name, "#", String.valueOf(value)) + " (" + (value - 10 + 1) + "-" + value + ")";
        } else if (effectType.code == 2 || effectType.code == 3 || effectType.code == 4 || effectType.code == 5
            || effectType.code == 10 || effectType.code == 11 || effectType.code == 12
            || effectType.code == 13 || effectType.code == 14 || effectType.code == 15
            || effectType.code == 17 || effectType.code == 18 || effectType.code == 20) {
            // Width 5 here, so value 20 reads (16-20).
            r = FormatUtils.fillPlaceholder(effectType.name, "#", String.valueOf(value)) + " (" + (value - 5 + 1) + "-" + value + ")";
        } else if (effectType.code == 16) {
            // Width 3 here, so value 9 reads (7-9).
            r = FormatUtils.fillPlaceholder(effectType.name, "#", String.valueOf(value)) + " (" + (value - 3 + 1) + "-" + value + ")";
        } else if (effectType.kind == 9) {
            String tv = formatLevelRange(value);
            r = FormatUtils.fillPlaceholder(effectType.name, "#", tv);
        } else {
            r = FormatUtils.fillPlaceholder(effectType.name, "#", String.valueOf(value));
        }
        return r;
    }

    /**
     * Reads the value as hundredths and prints it as a decimal without trailing zeros: 300 gives
     * 3, 250 gives 2.5 and 205 gives 2.05.
     */
    private static String formatLevelRange(final int valueRaw) {
        String rstr;
        if (valueRaw % 100 == 0) {
            rstr = String.valueOf(valueRaw / 100);
        } else if (valueRaw % 10 == 0) {
            rstr = valueRaw / 100 + "." + valueRaw % 100 / 10;
        } else {
            rstr = valueRaw / 100 + "." + valueRaw % 100 / 10 + valueRaw % 10;
        }
        return rstr;
    }
    
    /**
     * Fills the same template as describe but with no range suffix, whatever the code.
     */
    public final String describeShort() {
        String r = "";
        if (this.effectType.kind == 9) {
            final String tv = formatLevelRange(this.value);
            r = FormatUtils.fillPlaceholder(this.effectType.name, "#", tv);
        } else {
            r = FormatUtils.fillPlaceholder(this.effectType.name, "#", String.valueOf(this.value));
        }
        return r;
    }
}
