package unnamed;

/**
 * Holds a three-entry label table filled with one decoded string, and hands out copies of it.
 */
public final class LabelTable {

	private static final String[] labels;
	private static String labelText;

	static {
		initStrings();
		// Runs after initStrings, so all three entries refer to the same decoded label.
		labels = new String[] { labelText, labelText, labelText };
	}

	private static String decryptStringY(byte[] o) {
		int length = o.length - 2;
		byte[] decrypted = new byte[length];
		byte[] key = new byte[16];
		for (int i = 0; i < length; i++) {
			decrypted[i] = (byte) ((o[i] & 255 ^ i * 13 & 255 ^ key[i * 7 + 3 & 15] & 255) - (key[i & 15] & 255) & 255);
		}
		int checksum = 0;
		for (int i = 0; i < length; i++) {
			checksum = (checksum * 31 + (decrypted[i] & 255)) & 65535;
		}
		if (checksum != (((o[length] & 255) << 8) | (o[length + 1] & 255))) {
			return "";
		} else {
			try {
				return new String(decrypted, 0, length, "UTF-8");
			} catch (Exception e) {
			}
			return "";
		}
	}

	private static void initStrings() {
		labelText = decryptStringY(new byte[] {

		});
	}

	/**
	 * Returns a new array each call, so callers can change entries without touching the table. The
	 * strings themselves are shared.
	 */
	public static String[] copyLabels() {
		String[] out = new String[labels.length];
		System.arraycopy(labels, 0, out, 0, labels.length);
		return out;
	}
}
