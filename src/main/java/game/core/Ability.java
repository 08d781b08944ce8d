/*
 * Holds one ability instance, a shared AbilityDef plus an integer value, and renders it as text by
 * putting the value in place of the '#' marker in the definition's name. describe also adds a
 * value range whose width depends on def.code, while describeValue gives only the substituted
 * name.
 */
package game.core;

public final class Ability {
    public AbilityDef def;
    public int value;
    public byte stack;

    public Ability() {
    }

    /**
     * abilityDef is an index into AbilityTable.definitions, so it must lie within that array's
     * bounds.
     */
    public Ability(int abilityDef, int value) {
        this.value = value;
        this.def = AbilityTable.definitions[abilityDef];
    }

    public final String describe() {
        String string;
        // Codes 0, 1 and 21–26 show a 50-wide range ending at value: value 200 gives (151-200).
        if (def.code == 0 || def.code == 1 || def.code == 21 || def.code == 22
                || def.code == 23 || def.code == 24 || def.code == 25
                || def.code == 26) {
            int min = value - 50 + 1;
            int max = value;
            string = StringUtil.replace(def.name, "#", String.valueOf(value)) + " ("
                    + min + "-" + max + ")";
        } else if (def.code == 6 || def.code == 7 || def.code == 8 || def.code == 9 || def.code == 19) {
            // Codes 6–9 and 19 show a 10-wide range: value 40 gives (31-40).
            int max = 10;
            int min = value - max + 1;
            string = StringUtil.replace(def.name, "#", String.valueOf(value)) + " ("
                    + min + "-" + value + ")";
        } else if (def.code == 2 || def.code == 3 || def.code == 4
                || def.code == 5 || def.code == 10 || def.code == 11
                || def.code == 12 || def.code == 13 || def.code == 14
                || def.code == 15 || def.code == 17 || def.code == 18
                || def.code == 20) {
            // A 5-wide range: value 40 gives (36-40). Code 16 below uses width 3, so value 40
            // gives (38-40).
            int max = 5;
            int min = value - max + 1;
            string = StringUtil.replace(def.name, "#", String.valueOf(value)) + " ("
                    + min + "-" + value + ")";
        } else if (def.code == 16) {
            String name = def.name;
            int min = value - 3 + 1;
            int max = value;
            string = StringUtil.replace(name, "#", String.valueOf(value)) + " ("
                    + min + "-" + max + ")";
        } else if (def.format == 9) {
            // Only reached when def.code matches none of the ranged codes above, so a ranged code
            // with format 9 still shows the plain integer.
            string = formatLevel(value);
            string = StringUtil.replace(def.name, "#", string);
        } else {
            string = StringUtil.replace(def.name, "#", String.valueOf(value));
        }
        return string;
    }

    // Formats a value stored in hundredths as a decimal, dropping trailing zeros
    private static String formatLevel(int value) {
        if (value % 100 == 0) {
            return String.valueOf(value / 100);
        }
        // Keeps one or two decimals: 250 gives "2.5", 205 gives "2.05" and 1234 gives "12.34". A
        // value such as 300 already returned "3" above.
        return value % 10 == 0 ? value / 100 + "."
                + (value % 100) / 10
                : value / 100 + "."
                + (value % 100) / 10
                + (value % 10);
    }

    public final String describeValue() {
        if (def.format == 9) {
            String string = formatLevel(value);
            return StringUtil.replace(def.name, "#", string);
        } else {
            return StringUtil.replace(def.name, "#", String.valueOf(value));
        }
    }
}
