/*
 * Layers three typed views on one byte record per store. Ints go through writeString and
 * readString, and strings go through writeBytes and readBytes, so every store access ends in one
 * of the synchronized byte methods or in deleteRMS. Failures show up only as null or -1 results,
 * never as exceptions.
 */
package game.core;

import javax.microedition.rms.RecordStore;

/**
 * The program's one helper over the MIDP record stores. Every name is its own record store
 * holding a single record (record 1). Every call opens the store, reads or writes, and closes it.
 *
 * Three encodings are used, each read back by the methods of the same family:
 * - byte records: the bytes as given (readBytes/writeBytes and their other names);
 * - strings: the UTF-8 bytes of the text (readString/writeString and their other names);
 * - ints and flags: the decimal text of the value, stored like a string, so a value written
 *   as an int can also be read as a string (and a numeric string as an int).
 * A missing store reads as null (bytes, strings) or -1 (ints). No method throws: every
 * record store failure is caught here. The screens, the bot and the network threads all call
 * in, so the store operations run one at a time.
 */
public final class RMS {

	private RMS() {
	}

	// ---- byte records

	/** Record 1 of the store, or null when the store or its record does not exist. */
	public static synchronized byte[] readBytes(String name) {
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore(name, false);
			byte[] data = null;
			// A store that exists but has no record yet also reads as null.
			if (rs.getNumRecords() > 0) {
				data = new byte[rs.getRecordSize(1)];
				// An empty record is returned as a zero-length array without calling getRecord.
				if (data.length > 0) {
					rs.getRecord(1, data, 0);
				}
			}
			return data;
		} catch (Exception e) {
			return null;
		} finally {
			close(rs);
		}
	}

	/** Stores data as record 1 of the store, creating the store if needed. */
	public static synchronized void writeBytes(String name, byte[] data) {
		// A null write stores an empty record, which reads back as "" rather than null.
		if (data == null) {
			data = new byte[0];
		}
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore(name, true);
			if (rs.getNumRecords() == 0) {
				// The first record added to a new store gets id 1, the id that every read and
				// later write uses.
				rs.addRecord(data, 0, data.length);
			} else {
				rs.setRecord(1, data, 0, data.length);
			}
		} catch (Exception e) {
		} finally {
			close(rs);
		}
	}

	/** Deletes the store; reading it afterwards gives null / -1. */
	public static synchronized void deleteRMS(String name) {
		try {
			RecordStore.deleteRecordStore(name);
		} catch (Exception e) {
		}
	}

	// ---- strings (UTF-8)

	/** The stored text, or null when the store does not exist. */
	public static String readString(String name) {
		byte[] data = readBytes(name);
		if (data == null) {
			return null;
		}
		try {
			return new String(data, 0, data.length, "UTF-8");
		} catch (Exception e) {
			// Falls back to the platform default encoding when UTF-8 decoding fails.
			return new String(data, 0, data.length);
		}
	}

	public static void writeString(String name, String value) {
		if (value == null) {
			value = "";
		}
		byte[] data;
		try {
			data = value.getBytes("UTF-8");
		} catch (Exception e) {
			data = value.getBytes();
		}
		writeBytes(name, data);
	}

	// ---- ints and flags (decimal text)

	/** The stored int, or -1 when the store is missing or holds no number. */
	public static int readInt(String name) {
		String s = readString(name);
		if (s == null) {
			return -1;
		}
		try {
			// Surrounding whitespace is ignored: " 42 " gives 42. "abc" or an empty record gives
			// -1, the same as a missing store, so a stored -1 cannot be told apart from absence.
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return -1;
		}
	}

	public static void writeInt(String name, int value) {
		writeString(name, String.valueOf(value));
	}

	// ---- all stores

	/**
	 * Called once the server list is built (GameLauncher.startGame). Every read and write above
	 * goes straight to its record store, so no store has to be opened or loaded beforehand:
	 * nothing to do here.
	 */
	public static void loadAll() {
	}

	/** Resetting the local data (MainScreen2, after the reset prompt): every store goes. */
	public static void reset() {
		clearAll();
	}

	/** Deletes every record store of the suite. */
	public static synchronized void clearAll() {
		try {
			String[] names = RecordStore.listRecordStores();
			if (names == null) {
				return;
			}
			for (int i = 0; i < names.length; i++) {
				// deleteRMS synchronizes on the class lock this thread already holds; Java
				// monitors are reentrant, so this does not block, and one store failing to delete
				// does not stop the rest.
				deleteRMS(names[i]);
			}
		} catch (Exception e) {
		}
	}

	private static void close(RecordStore rs) {
		if (rs != null) {
			try {
				// Close errors are dropped so they cannot replace the result of the read or write.
				rs.closeRecordStore();
			} catch (Exception e) {
			}
		}
	}
}
