/*
 * Hashtable subclass whose remove, clear and String-keyed putValue and getValue are declared
 * synchronized on the table itself; the inherited get and put remain available.
 */
package app.strings;

import java.util.Hashtable;

public final class SyncTable extends Hashtable {
    @Override
    public final synchronized Object remove(final Object o) {
        return super.remove(o);
    }

    public final synchronized Object putValue(final String s, final Object o) {
        return super.put(s, o);
    }

    @Override
    public final synchronized void clear() {
        super.clear();
    }

    public final synchronized Object getValue(final String s) {
        return super.get(s);
    }
}
