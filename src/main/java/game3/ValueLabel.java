/*
 * Builds the label once and caches it, so later changes to value or labelType are not reflected.
 */
package game3;

public final class ValueLabel {
   private String cachedLabel;
   public LabelFormat labelType;
   public int value;

   public final String getLabel() {
      if (this.cachedLabel == null) {
         // Codes 62, 64 and 70 show the value in thousandths: 1500 becomes 1.5.
         if (this.labelType.code != 62 && this.labelType.code != 64 && this.labelType.code != 70) {
            this.cachedLabel = KeyBuilder.build(this.labelType.pattern, "#", String.valueOf(this.value));
         } else {
            float displayValue = (float)this.value / 1000.0F;
            this.cachedLabel = KeyBuilder.build(this.labelType.pattern, "#", String.valueOf(displayValue));
         }
      }

      return this.cachedLabel;
   }
}
