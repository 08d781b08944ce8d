/*
 * Static registry that stores cooldown slots under their shortId, boxed as a Short, and returns
 * them by that id cast back to CooldownSlot.
 */
package unnamed;

public final class ItemRegistry {
    private static KeyValueStore registry = new KeyValueStore();

    public static void register(CooldownSlot slot) {
        registry.put(Short.valueOf(slot.shortId), slot);
    }

    public static CooldownSlot lookup(short id) {
        return (CooldownSlot) registry.get(Short.valueOf(id));
    }
}
