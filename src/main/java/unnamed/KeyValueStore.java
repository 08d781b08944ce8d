/*
 * Thin wrapper over a Hashtable whose equality and hash code come from the table's contents, so
 * two stores holding the same mappings compare equal; put and get pass straight through.
 */
package unnamed;

import java.util.Hashtable;

public final class KeyValueStore {
   public Hashtable table = new Hashtable();

   public final void put(Object obj, Object obj2) {
      table.put(obj, obj2);
   }

   @Override
   public final boolean equals(Object obj) {
      return obj instanceof KeyValueStore && this.table.equals(((KeyValueStore)obj).table);
   }

   @Override
   public final int hashCode() {
      return this.table.hashCode();
   }

   public final Object get(Object obj) {
      return this.table.get(obj);
   }
}
