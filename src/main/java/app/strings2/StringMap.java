/*
 * Thin wrapper around a Hashtable; its equality and hash code come from the table's contents.
 */
package app.strings2;

import java.util.Hashtable;

public final class StringMap {
   public Hashtable map = new Hashtable();

   public final void put(Object key, Object value) {
      this.map.put(key, value);
   }

   @Override
   public final boolean equals(Object other) {
      // Two maps with the same entries are equal even when they are different instances.
      return other instanceof StringMap && this.map.equals(((StringMap)other).map);
   }

   @Override
   public final int hashCode() {
      return this.map.hashCode();
   }

   public final Object get(Object key) {
      return this.map.get(key);
   }
}
