/*
 * Hashtable whose remove, clear and string-keyed put and get wrappers hold the table lock; other
 * inherited methods keep their usual behavior.
 */
package game3;

import java.util.Hashtable;

// Hashtable with synchronized access methods.
public final class SyncHashtable extends Hashtable {
    @Override
    public final synchronized Object remove(Object key) {
        return super.remove(key);
    }

    public final synchronized Object putItem(String key, Object item) {
        return super.put(key, item);
    }

    @Override
    public final synchronized void clear() {
        super.clear();
    }

    public final synchronized Object getItem(String key) {
        return super.get(key);
    }
}
