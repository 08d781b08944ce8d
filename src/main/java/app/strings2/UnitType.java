/*
 * Describes a kind of unit by its id, category, display text, tier, cost, build time and a unique
 * flag, with two checks on the category range.
 */
package app.strings2;

public final class UnitType {

    // unit
    public short id;
    public byte category;
    public byte subCategory;
    public String displayName;
    public String description;
    public byte tier;
    public short cost;
    public short buildTime;
    public boolean unique;

    public final boolean isCategory23to25() {
        if (category >= 23 && category <= 25) {
            return true;
        } else {
            return false;
        }
    }

    public final boolean isCategory0to15() {
        if (category >= 0 && category <= 15) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * The display name gets the numeric id appended in parentheses, so a name with id 12 ends in "
     * (12)". The soldier argument fills subCategory.
     */
    public UnitType(short type, byte category, byte soldier, String displayname, String description, byte tier, short cost, short buildtime, boolean unique) {
        this.id = type;
        this.category = category;
        this.subCategory = soldier;
        this.displayName = displayname + " (" + type + ")";
        this.description = description;
        this.tier = tier;
        this.cost = cost;
        this.buildTime = buildtime;
        this.unique = unique;
    }
}
