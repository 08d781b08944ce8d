/*
 * Hashtable whose put, get, remove and clear paths added here lock on the table itself. putValue
 * and getValue take String keys and delegate to put and get.
 */
package unnamed;

import java.util.Hashtable;

/**
 * Hashtable with synchronized store, lookup, removal and clearing.
 */
public final class SyncHashtable extends Hashtable {
    public final synchronized Object putValue(String key, Object value) {
        return super.put(key, value);
    }

    public final synchronized Object getValue(String key) {
        return super.get(key);
    }

    @Override
    public final synchronized Object remove(Object key) {
        return super.remove(key);
    }

    @Override
    public final synchronized void clear() {
        super.clear();
    }
}
