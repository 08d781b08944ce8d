/*
 * Holds one bonus entry, a BonusType plus an integer value, and renders it as text by putting the
 * value in place of "#" in the type's unit template. describe adds a "(min-max)" range for certain
 * type codes, with a width that depends on the code group. describeShort never adds a range. Both
 * show category-9 values as hundredths.
 */
package game3;

public final class Bonus {
    /**
     * Shared with the BonusType table; Card.copy reuses the same object rather than copying it.
     */
    public BonusType type;
    public byte flag;
    public int value;

    public Bonus() {
    }

    /**
     * typeIdx indexes GameState.bonusTypes directly, so it must lie within that array.
     */
    public Bonus(int typeIdx, int value) {
        this.value = value;
        this.type = game3.GameState.bonusTypes[typeIdx];
    }

    public final String describe() {
        String msg;
        // The range ends at value and starts at value minus the group's width plus one; here the
        // width is 50, so value 120 gives "(71-120)".
        if (type.code == 0 || type.code == 1 || type.code == 21 || type.code == 22 || type.code == 23 || type.code == 24 || type.code == 25 || type.code == 26) {
            int min = value - 50 + 1;
            msg = RandomUtil.format(type.unit, "#", String.valueOf(value)) + " (" + min + "-" + value + ")";
        } else if (type.code == 6 || type.code == 7 || type.code == 8 || type.code == 9 || type.code == 19) {
            // Width 10: value 40 gives "(31-40)".
            int min = value - 10 + 1;
            msg = RandomUtil.format(type.unit, "#", String.valueOf(value)) + " (" + min + "-" + value + ")";
        } else if (type.code == 2 || type.code == 3 || type.code == 4 || type.code == 5 || type.code == 10 || type.code == 11 || type.code == 12 || type.code == 13 || type.code == 14 || type.code == 15 || type.code == 17 || type.code == 18 || type.code == 20) {
            // Width 5: value 20 gives "(16-20)".
            int min = value - 5 + 1;
            msg = RandomUtil.format(type.unit, "#", String.valueOf(value)) + " (" + min + "-" + value + ")";
        } else if (type.code == 16) {
            // Width 3: value 9 gives "(7-9)".
            int min = value - 3 + 1;
            msg = RandomUtil.format(type.unit, "#", String.valueOf(value)) + " (" + min + "-" + value + ")";
        } else if (type.category == 9) {
            String display = formatValue(value);
            msg = RandomUtil.format(type.unit, "#", display);
        } else {
            msg = RandomUtil.format(type.unit, "#", String.valueOf(value));
        }
        return msg;
    }

    /**
     * Writes an integer of hundredths as a decimal without trailing zeros: 300 gives "3", 250
     * gives "2.5", 257 gives "2.57", and 205 gives "2.05" because the tenths digit is printed even
     * when zero.
     */
    private static String formatValue(int hundredths) {
        if (hundredths % 100 == 0) {
            return String.valueOf(hundredths / 100);
        } else if (hundredths % 10 == 0) {
            return (hundredths / 100) + "." + (hundredths % 100 / 10);
        }
        return (hundredths / 100) + "." + (hundredths % 100 / 10) + (hundredths % 10);
    }

    /**
     * Like describe but with no range suffix for any code.
     */
    public final String describeShort() {
        if (type.category == 9) {
            String display = formatValue(value);
            return RandomUtil.format(type.unit, "#", display);
        } else {
            return RandomUtil.format(type.unit, "#", String.valueOf(value));
        }
    }
}
