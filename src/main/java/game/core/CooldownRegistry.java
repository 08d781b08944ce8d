/*
 * Looks up Cooldown objects by short id, boxed as Short keys; find returns whatever register
 * stored.
 */
package game.core;

public final class CooldownRegistry {
    private static ObjectMap registry = new ObjectMap();

    public static void register(Cooldown cooldown) {
        registry.put(Short.valueOf(cooldown.id), cooldown);
    }

    public static Cooldown find(short id) {
        return (Cooldown) registry.get(Short.valueOf(id));
    }
}
