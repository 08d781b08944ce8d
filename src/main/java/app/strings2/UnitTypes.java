/*
 * Static registry mapping a unit type's short id, boxed as a Short key, to its UnitType.
 * Transition looks types up here through get.
 */
package app.strings2;

public final class UnitTypes {

    public static UnitType get(final short stype) {
        return (UnitType)UnitTypes.registry.get(Short.valueOf(stype));
    }
    
    public static short getCost(final short stype) {
        return get(stype).cost;
    }
    
    public static void register(final UnitType t) {
        UnitTypes.registry.put(Short.valueOf(t.id), t);
    }
    
    public static StringMap registry = new StringMap();
    
}
