/*
 * Thin wrapper around a Hashtable. equals and hashCode follow the table's contents, so two
 * ObjectMaps holding equal entries compare equal.
 */
package app.game;

import java.util.Hashtable;

public final class ObjectMap
{
    public Hashtable map;
    
    public ObjectMap() {
        super();
        this.map = new Hashtable();
    }
    
    public final void put(final Object key, final Object value) {
        this.map.put(key, value);
    }
    
    @Override
    public final boolean equals(final Object obj) {
        return obj instanceof ObjectMap && this.map.equals(((ObjectMap) obj).map);
    }
    
    @Override
    public final int hashCode() {
        return this.map.hashCode();
    }
    
    public final Object get(final Object key) {
        return this.map.get(key);
    }
}
