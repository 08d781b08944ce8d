/*
 * Keeps one static map from each ability slot's short id to that slot, so registered slots can be
 * found by id later.
 */
package app.strings2;

public final class AbilityRegistry {
    private static StringMap registry = new StringMap();

    public static void register(AbilitySlot slot) {
        registry.put(Short.valueOf(slot.id), slot);
    }

    public static AbilitySlot lookup(short id) {
        return (AbilitySlot) registry.get(Short.valueOf(id));
    }
}
