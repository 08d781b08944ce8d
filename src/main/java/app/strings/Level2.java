/*
 * Pairs a numeric value with a LevelType kind and turns it into display text by filling the kind's
 * '#' pattern. The value may be shown with a range or as a fixed-point decimal.
 */
package app.strings;

public final class Level2 {
    public int value;
    public LevelType kind;
    public byte flags;

    public Level2() {
    }

    /**
     * Takes the kind from GameWorld.levelTemplates at index type.
     */
    public Level2(int type, int v) {
        value = v;
        kind = GameWorld.levelTemplates[type];
    }

    /**
     * Appends a range of fixed width that ends at value. The width is 50 for kinds 0, 1 and 21–26;
     * 10 for 6–9 and 19; 5 for 2–5, 10–15, 17, 18 and 20; and 3 for 16. For example, kind 6 at 40
     * shows "(31-40)". Other kinds in category 9 show the value as a decimal, and the rest show it
     * as is.
     */
    public String describe() {
        String ret = "";
        if (kind.id == 0 || kind.id == 1 || kind.id == 21 || kind.id == 22
                || kind.id == 23 || kind.id == 24 || kind.id == 25 || kind.id == 26) {
            int min = value - 50 + 1;
            int max = value;
            ret = ItemHandler.formatPattern(kind.pattern, "#", String.valueOf(value)) + " (" + min + "-" + max + ")";
        } else if (kind.id == 6 || kind.id == 7 || kind.id == 8 || kind.id == 9 || kind.id == 19) {
            int min = value - 10 + 1;
            int max = value;
            ret = ItemHandler.formatPattern(kind.pattern, "#", String.valueOf(value)) + " (" + min + "-" + max + ")";
        } else if (kind.id == 2 || kind.id == 3 || kind.id == 4 || kind.id == 5 || kind.id == 10
                || kind.id == 11 || kind.id == 12 || kind.id == 13 || kind.id == 14 || kind.id == 15
                || kind.id == 17 || kind.id == 18 || kind.id == 20) {
            int min = value - 5 + 1;
            int max = value;
            ret = ItemHandler.formatPattern(kind.pattern, "#", String.valueOf(value)) + " (" + min + "-" + max + ")";
        } else if (kind.id == 16) {
            int min = value - 3 + 1;
            int max = value;
            ret = ItemHandler.formatPattern(kind.pattern, "#", String.valueOf(value)) + " (" + min + "-" + max + ")";
        } else if (kind.category == 9) {
            String fixed = formatValue(value);
            ret = ItemHandler.formatPattern(kind.pattern, "#", fixed);
        } else {
            ret = ItemHandler.formatPattern(kind.pattern, "#", String.valueOf(value));
        }
        return ret;
    }

    public String describeValue() {
        String ret = "";
        if (kind.category == 9) {
            String fixed = formatValue(value);
            ret = ItemHandler.formatPattern(kind.pattern, "#", fixed);
        } else {
            ret = ItemHandler.formatPattern(kind.pattern, "#", String.valueOf(value));
        }
        return ret;
    }

    /**
     * Reads input as hundredths and drops trailing zeros: 300 gives "3", 250 gives "2.5", 205
     * gives "2.05" and 1234 gives "12.34".
     */
    private static String formatValue(int input) {
        if (input % 100 == 0) {
            return String.valueOf(input / 100);
        } else if (input % 10 == 0) {
            return (input / 100) + "." + (input % 100 / 10);
        } else {
            return (input / 100) + "." + (input % 100 / 10) + (input % 10);
        }
    }
}
