/*
 * Keeps a list of "name:value" strings in memory, loaded once from RMS under storeKey by the
 * static initializer and rewritten in full by save after each clear, put or matching remove. The
 * record holds an int count followed by that many UTF strings. put replaces any entry for the name
 * and appends the new one at the end, get parses the number after the first colon, and
 * toDisplayList builds numbered labels from the names. Exceptions during load or save are
 * swallowed.
 */
package game.core;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public class KeyValueStore {
	private static SyncVector entries;
	private static String storeKey;

	public static void clear() {
		entries.removeAllElements();
		save();
	}

	/**
	 * Serializes the whole list each time; if writing throws, the in-memory change still stands.
	 */
	private static void save() {
		ByteArrayOutputStream bStream = new ByteArrayOutputStream();
		DataOutputStream dStream = new DataOutputStream(bStream);
		try {
			dStream.writeInt(entries.size());
			for (int index = 0; index < entries.size(); ++index) {
				dStream.writeUTF((String) entries.elementAt(index));
			}
			dStream.flush();
			bStream.flush();
			RMS.writeBytes(storeKey, bStream.toByteArray());
		} catch (Exception e) {
		}
	}

	/**
	 * The label uses the text before the first colon, e.g. entries ["ann:50", "bob"] give ["1.
	 * ann", "2. bob"].
	 */
	public static SyncVector toDisplayList() {
		SyncVector displayList = new SyncVector();
		for (int i = 0; i < entries.size(); ++i) {
			String entry = (String) entries
					.elementAt(i);
			int colonIndex;
			String name;
			if ((colonIndex = entry.indexOf(":")) >= 0) {
				name = entry.substring(0,
						colonIndex);
			} else {
				name = entry;
			}
			displayList
					.addElement((i + 1) + ". " + name);
		}
		return displayList;
	}

	/**
	 * Only the first matching entry is removed, and save runs only when something matched.
	 */
	public static void remove(String name) {
		for (int index = 0; index < entries.size(); ++index) {
			String entry = (String) entries
					.elementAt(index);
			// The colon is part of the prefix test so that removing "an" does not match "ann:50".
			if (entry.startsWith(name + ":") ||
					entry.equals(name)) {
				entries.removeElementAt(index);
				save();
				return;
			}
		}
	}

	/**
	 * e.g. put("ann", 70) on ["ann:50", "bob:9"] gives ["bob:9", "ann:70"], saving once inside
	 * remove and once here.
	 */
	public static void put(String name, int score) {
		remove(name);
		entries.addElement(name + ":" + score);
		save();
	}

	// Returns the stored value for the name, or 120 when none can be read.
	public static int get(String name) {
		for (int i = 0; i < entries.size(); ++i) {
			String entry = (String) entries
					.elementAt(i);
			int colonIndex;
			// An entry with nothing after the colon, such as "ann:", is skipped; a non-numeric
			// value such as "ann:x" returns 120 at once without checking later entries.
			if (entry.startsWith(name
					+ ":") && (colonIndex = entry
							.indexOf(":")) >= 0 &&
					colonIndex < entry
							.length() - 1) {
				try {
					return Integer
							.parseInt(entry
									.substring(colonIndex + 1));
				} catch (Exception e) {
					return 120;
				}
			}
		}
		return 120;
	}

	// Decodes an obfuscated string; returns "" when the trailing checksum does not match.
	private static String decodeString(byte[] encrypted) {
		if (encrypted.length < 2) return "";
		int len = encrypted.length - 2;
		byte[] data = new byte[len];
		byte[] keyInts = new byte[0];
		if (keyInts.length == 0) return "";
		for (int i = 0; i < len; ++i) {
			data[i] = (byte) (((encrypted[i] & 0xFF)
					^ ((i * 13) & 0xFF) ^ (keyInts[(i * 7 + 3) & 15] & 0xFF))
					- (keyInts[i & 15] & 0xFF) & 0xFF);
		}
		int checksum = 0;
		for (int i = 0; i < len; ++i) {
			checksum = (checksum * 31 + (data[i] & 0xFF)) & 0xFFFF;
		}
		if (checksum != (((encrypted[len] & 0xFF) << 8)
				| (encrypted[len + 1] & 0xFF))) {
			return "";
		}
		try {
			return new String(data, 0, len, "UTF-8");
		} catch (Exception e) {
			return "";
		}
	}

	private static void initStoreKey() {
		storeKey = decodeString(new byte[0]);
	}

	static {
		initStoreKey();
		(entries = new SyncVector()).removeAllElements();
		try {
			byte[] data;
			// With no stored record the list stays empty; a failure partway through keeps the
			// strings read so far.
			if ((data = RMS
					.readBytes(storeKey)) != null) {
				ByteArrayInputStream bStream = new ByteArrayInputStream(data);
				DataInputStream dStream;
				int count = (dStream = new DataInputStream(
						bStream)).readInt();
				for (int i = 0; i < count; ++i) {
					entries
							.addElement(dStream
									.readUTF());
				}
				dStream.close();
				bStream.close();
			}
		} catch (Exception e) {
		}
	}
}
