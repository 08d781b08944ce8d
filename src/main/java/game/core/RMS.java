package game.core;

import java.util.Hashtable;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * The program's one helper over the MIDP record stores. Every name is its own record store
 * holding a single record (record 1).
 *
 * Three encodings are used, each read back by the methods of the same family:
 * - byte records: the bytes as given (readBytes/writeBytes and their other names);
 * - strings: the UTF-8 bytes of the text (readString/writeString and their other names);
 * - ints and flags: the decimal text of the value, stored like a string, so a value written
 *   as an int can also be read as a string (and a numeric string as an int).
 * A missing store reads as null (bytes, strings) or -1 (ints). No method throws: every
 * record store failure is caught here.
 *
 * Small records are kept in memory once read or written, so the values polled by the screens
 * and the bot do not reopen their stores; loadAll fills this cache from every store, reset
 * forgets it.
 */
public final class RMS {
	/** Records up to this size are kept in the cache; larger ones (images) are always reread. */
	private static final int CACHE_LIMIT = 1024;
	/** Cache entry of a store known to be missing. */
	private static final Object MISSING = new Object();
	/** store name -> byte[] record or MISSING */
	private static final Hashtable cache = new Hashtable();

	private RMS() {
	}

	// ---- byte records

	/** Record 1 of the store, or null when the store or its record does not exist. */
	public static byte[] readBytes(String name) {
		try {
			Object cached = cache.get(name);
			if (cached == MISSING) {
				return null;
			}
			if (cached != null) {
				return copy((byte[]) cached);
			}
		} catch (Exception e) {
			return null;
		}
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore(name, false);
			byte[] data = null;
			if (rs.getNumRecords() > 0) {
				data = new byte[rs.getRecordSize(1)];
				if (data.length > 0) {
					rs.getRecord(1, data, 0);
				}
			}
			remember(name, data);
			return data;
		} catch (RecordStoreNotFoundException e) {
			remember(name, null);
			return null;
		} catch (Exception e) {
			return null;
		} finally {
			close(rs);
		}
	}

	/** Stores data as record 1 of the store, creating the store if needed. */
	public static void writeBytes(String name, byte[] data) {
		if (data == null) {
			data = new byte[0];
		}
		RecordStore rs = null;
		try {
			cache.remove(name);
			rs = RecordStore.openRecordStore(name, true);
			if (rs.getNumRecords() == 0) {
				rs.addRecord(data, 0, data.length);
			} else {
				rs.setRecord(1, data, 0, data.length);
			}
			remember(name, data);
		} catch (Exception e) {
		} finally {
			close(rs);
		}
	}

	/** Deletes the store; reading it afterwards gives null / -1. */
	public static void deleteRMS(String name) {
		try {
			cache.remove(name);
			RecordStore.deleteRecordStore(name);
			cache.put(name, MISSING);
		} catch (RecordStoreNotFoundException e) {
			cache.put(name, MISSING);
		} catch (Exception e) {
		}
	}

	public static byte[] readRecord(String name) {
		return readBytes(name);
	}

	public static byte[] loadRMS(String name) {
		return readBytes(name);
	}

	public static byte[] load(String name) {
		return readBytes(name);
	}

	public static byte[] loadData(String name) {
		return readBytes(name);
	}

	public static void writeRecord(String name, byte[] data) {
		writeBytes(name, data);
	}

	public static void saveRMS(String name, byte[] data) {
		writeBytes(name, data);
	}

	public static void saveBytes(String name, byte[] data) {
		writeBytes(name, data);
	}

	public static void save(String name, byte[] data) {
		writeBytes(name, data);
	}

	public static void saveData(String name, byte[] data) {
		writeBytes(name, data);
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

	public static String loadString(String name) {
		return readString(name);
	}

	public static String read(String name) {
		return readString(name);
	}

	public static String get(String name) {
		return readString(name);
	}

	public static void putString(String name, String value) {
		writeString(name, value);
	}

	public static void saveString(String name, String value) {
		writeString(name, value);
	}

	public static void write(String name, String value) {
		writeString(name, value);
	}

	public static void save(String name, String value) {
		writeString(name, value);
	}

	public static void saveData(String name, String value) {
		writeString(name, value);
	}

	// ---- ints and flags (decimal text)

	/** The stored int, or -1 when the store is missing or holds no number. */
	public static int readInt(String name) {
		String s = readString(name);
		if (s == null) {
			return -1;
		}
		try {
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return -1;
		}
	}

	public static void writeInt(String name, int value) {
		writeString(name, String.valueOf(value));
	}

	public static int readFlag(String name) {
		return readInt(name);
	}

	public static void writeFlag(String name, int value) {
		writeInt(name, value);
	}

	public static void setFlag(String name, int value) {
		writeInt(name, value);
	}

	public static void putInt(String name, int value) {
		writeInt(name, value);
	}

	public static void saveData(String name, int value) {
		writeInt(name, value);
	}

	// ---- all stores

	/** Reads every record store of the suite into the cache (small records only). */
	public static void loadAll() {
		try {
			String[] names = RecordStore.listRecordStores();
			if (names == null) {
				return;
			}
			for (int i = 0; i < names.length; i++) {
				cache.remove(names[i]);
				readBytes(names[i]);
			}
		} catch (Exception e) {
		}
	}

	/** Forgets every cached record, so the next reads come from the record stores. */
	public static void reset() {
		cache.clear();
	}

	/** Deletes every record store of the suite. */
	public static void clearAll() {
		cache.clear();
		try {
			String[] names = RecordStore.listRecordStores();
			if (names == null) {
				return;
			}
			for (int i = 0; i < names.length; i++) {
				try {
					RecordStore.deleteRecordStore(names[i]);
				} catch (Exception e) {
				}
			}
		} catch (Exception e) {
		}
	}

	// ---- helpers

	private static void remember(String name, byte[] data) {
		try {
			if (data == null) {
				cache.put(name, MISSING);
			} else if (data.length <= CACHE_LIMIT) {
				cache.put(name, copy(data));
			}
		} catch (Exception e) {
		}
	}

	/** Callers may change the arrays they get or give, so the cache keeps its own copies. */
	private static byte[] copy(byte[] data) {
		if (data == null) {
			return null;
		}
		byte[] out = new byte[data.length];
		System.arraycopy(data, 0, out, 0, data.length);
		return out;
	}

	private static void close(RecordStore rs) {
		if (rs != null) {
			try {
				rs.closeRecordStore();
			} catch (Exception e) {
			}
		}
	}
}
