/*
 * Thin wrapper whose put and get pass straight to a Hashtable; two tables compare equal and hash
 * alike when their entries do.
 */
package game3;

import java.util.Hashtable;

public final class ObjectTable {
    public Hashtable entries = new Hashtable();

    public final void put(Object key, Object value) {
        this.entries.put(key, value);
    }

    @Override
    public final boolean equals(Object obj) {
        return obj instanceof ObjectTable && this.entries.equals(((ObjectTable)obj).entries);
    }

    @Override
    public final int hashCode() {
        return this.entries.hashCode();
    }

    public final Object get(Object key) {
        return this.entries.get(key);
    }
}
