/*
 * Builds a label from the type name and value, and caches it after the first call. Codes 62, 64
 * and 70 show value/1000, so 1500 becomes 1.5.
 */
package app.strings;

public final class ItemVariant {
	public ItemType type;
	public int value;
	private String label;

	public final String getLabel() {
		if (label == null) {
			if (type.code == 62 || type.code == 64 || type.code == 70) {
				float scaled = value / 1000.0F;
				label = ItemHandler.format(type.name, "#", String.valueOf(scaled));
			} else {
				label = ItemHandler.format(type.name, "#", String.valueOf(value));
			}
		}

		return label;
	}
}
