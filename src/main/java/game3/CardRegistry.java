/*
 * Static lookup of card definitions keyed by their short id, boxed as Short. register stores each
 * definition under its own id, so a later definition with the same id takes that key's slot. Tween
 * and callers fetch through get.
 */
package game3;

public final class CardRegistry {
    public static ObjectTable cache = new ObjectTable();

    public static CardDef get(short defId) {
        return (CardDef) cache.get(Short.valueOf(defId));
    }

    public static short getCost(short defId) {
        // Dereferences whatever get returns for this id, so the id must already be registered.
        return get(defId).cost;
    }

    public static void register(CardDef def) {
        cache.put(Short.valueOf(def.id), def);
    }
}
