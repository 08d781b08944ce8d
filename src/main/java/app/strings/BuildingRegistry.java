/*
 * Keeps building types in one shared static map keyed by boxed short id. getType and getPrice look
 * types up by that key, and register stores each type under its own id.
 */
package app.strings;

public final class BuildingRegistry {
    public static PropertyMap types = new PropertyMap();

    public static BuildingType getType(short id) {
        return (BuildingType) types.get(Short.valueOf(id));
    }

    public static short getPrice(short id) {
        return getType(id).price;
    }
    
    public static void register(BuildingType type) {
        types.put(Short.valueOf(type.id), type);
    }
}
