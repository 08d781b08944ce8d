/*
 * Hashtable whose remove, clear, putItem and getItem run under the table's lock; putItem and
 * getItem take only String keys.
 */
package app.game;

import java.util.Hashtable;

public final class SyncTable extends Hashtable {
  public final synchronized Object remove(Object key) {
    return super.remove(key);
  }

  public final synchronized Object putItem(String key, Object value) {
    return super.put(key, value);
  }

  public final synchronized void clear() {
    super.clear();
  }

  public final synchronized Object getItem(String key) {
    return super.get(key);
  }
}
