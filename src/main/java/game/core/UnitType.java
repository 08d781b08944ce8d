/*
 * Describes a unit type: id, category, tier, two values, texts and a hidden flag. Category ranges
 * drive the checks below and in Unit.
 */
package game.core;

public final class UnitType {
    public byte subtype;
    public short altValue;
    public byte tier;
    public boolean isHidden;
    public short typeId;
    public byte category;
    public String description;
    public String displayName;
    public short baseValue;

    public UnitType(short typeId, byte category, byte subtype, String displayName, String description,
                 byte tier, short baseValue, short altValue, boolean isHidden) {
        this.typeId = typeId;
        this.category = category;
        this.subtype = subtype;
        // The id is appended to the shown name, so name "X" with id 12 reads "X (12)".
        this.displayName = displayName + " (" + this.typeId + ")";
        this.description = description;
        this.tier = tier;
        this.baseValue = baseValue;
        this.altValue = altValue;
        this.isHidden = isHidden;
    }

    public final boolean isRareCategory() {
        // Rare means categories 23–25 inclusive.
        return category >= 23 && category <= 25;
    }

    public final boolean isBasicCategory() {
        return category >= 0 && category <= 15;
    }
}
