/*
 * Wraps a Hashtable for keyed storage and lookup; equality and hash code come from the table's
 * entries, so two maps with the same entries compare equal.
 */
package game.core;

import java.util.Hashtable;

public final class ObjectMap {
    public Hashtable map;

    public ObjectMap() {
        map = new Hashtable<>();
    }

    public final void put(Object key, Object value) {
        map.put(key, value);
    }

    @Override
    public final boolean equals(Object other) {
        return other instanceof ObjectMap && map.equals(((ObjectMap) other).map);
    }

    @Override
    public final int hashCode() {
        return map.hashCode();
    }

    public final Object get(Object key) {
        return map.get(key);
    }
}
