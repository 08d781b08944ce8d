/*
 * Thin wrapper over a Hashtable whose equality and hash code come from the map's contents, so two
 * wrappers holding the same entries compare equal.
 */
package app.strings;

import java.util.Hashtable;

public final class PropertyMap {
   public Hashtable map = new Hashtable();

   public final void put(Object key, Object val) {
      this.map.put(key, val);
   }

   @Override
   public final boolean equals(Object other) {
      return other instanceof PropertyMap && this.map.equals(((PropertyMap)other).map);
   }

   @Override
   public final int hashCode() {
      return this.map.hashCode();
   }

   public final Object get(Object key) {
      return this.map.get(key);
   }
}
