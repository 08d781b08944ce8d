/*
 * Describes one kind of building. The category field drives the range checks here and the
 * classification predicates in Building, while size drives Building's slot count.
 */
package app.strings;

public final class BuildingType {
    public short id;
    public byte category;
    public String displayName;
    public String description;
    public byte subType;
    public byte size;
    public short price;
    public short duration;
    public boolean visible;

    public BuildingType(short id, byte category, byte subType, String displayName, String description,
            byte size, short price, short duration, boolean visible) {
        this.id = id;
        this.category = category;
        this.subType = subType;
        // The id is appended to the shown name, so "Farm" with id 7 becomes "Farm (7)".
        this.displayName = displayName + " (" + this.id + ")";
        this.description = description;
        this.size = size;
        this.price = price;
        this.duration = duration;
        this.visible = visible;
    }

    public boolean isBasicRange() {
        if (0 <= this.category && this.category <= 15) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * True only for categories 23 through 25 inclusive.
     */
    public boolean isSpecialRange() {
        if (23 <= this.category && this.category <= 25) {
            return true;
        } else {
            return false;
        }
    }
}
