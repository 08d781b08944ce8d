/*
 * Static table that maps each cooldown's short id, boxed as a Short, to its Cooldown object.
 */
package app.strings;

public final class ItemRegistry {
	private static PropertyMap registry = new PropertyMap();

	public static void register(Cooldown d) {
		registry.put(Short.valueOf(d.id), d);
	}

	public static Cooldown lookup(short id) {
		return (Cooldown)registry.get(Short.valueOf(id));
	}
}
