/*
 * Static registry keyed by boxed typeId. register replaces any earlier type with the same id, and
 * findBaseValue needs the id registered first.
 */
package game.core;

public final class UnitTypes {
    public static ObjectMap registry = new ObjectMap();

    public static UnitType findType(short typeId) {
        return (UnitType) registry.get(Short.valueOf(typeId));
    }

    public static short findBaseValue(short typeId) {
        return findType(typeId).baseValue;
    }

    public static void register(UnitType definition) {
        registry.put(Short.valueOf(definition.typeId), definition);
    }
}
