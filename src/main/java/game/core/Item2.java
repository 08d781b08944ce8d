/*
 * Formats a typed value by putting it in place of "#" in the type's format, built once and cached.
 */
package game.core;

public final class Item2 {
   public ItemType type;
   public int value;
   private String label;

   public final String getLabel() {
      if (this.label == null) {
         // Codes 62, 64 and 70 hold milliseconds shown as seconds, so 1500 gives "1.5".
         if (this.type.typeCode == 62 || this.type.typeCode == 64 || this.type.typeCode == 70) {
            float seconds = this.value / 1000.0F;
            this.label = StringUtil.replace(this.type.format, "#", String.valueOf(seconds));
         } else {
            this.label = StringUtil.replace(this.type.format, "#", String.valueOf(this.value));
         }
      }
      return this.label;
   }
}
