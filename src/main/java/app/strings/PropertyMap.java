package app.strings;

import java.util.Hashtable;

public final class PropertyMap {
   public Hashtable map = new Hashtable();

   public final void put(Object key, Object val) {
      this.map.put(key, val);
   }

   @Override
   public final boolean equals(Object other) {
      return this.map.equals(other);
   }

   public final Object get(Object key) {
      return this.map.get(key);
   }
}
