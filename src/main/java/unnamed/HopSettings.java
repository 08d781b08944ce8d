package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class HopSettings {
	private static String disabledMsg;
	public static int worldId;
	public static int[] worldIds;
	private static boolean multiWorld;
	private static String invalidWorldMsg;
	private static String stateStoreKey;
	private static int[] activeWorldIds;
	private static boolean singleWorld;
	public static boolean memberOnly;
	private static String flagStoreKey;
	private static boolean dirty;
	private static String resetMsg;
	private static boolean hasList;
	private static int currentIndex;
	private static boolean active;

	public static int getCurrentIndex() {
		return isActive() && hasList ? currentIndex : Logger2.fallbackIndex;
	}

	public static boolean isValidWorld(int world) {
		if (MapInfo.worlds != null && world >= 0 && world < MapInfo.worlds.length) {
			return true;
		}
		return false;
	}

	public static boolean isMembersOnly() {
		return isActive() && hasList ? true : Logger2.pvpEnabled;
	}

	private static void initStrings() {
		stateStoreKey = decodeString(new byte[0]);
		flagStoreKey = decodeString(new byte[0]);
		disabledMsg = decodeString(new byte[0]);
		invalidWorldMsg = decodeString(new byte[0]);
		resetMsg = decodeString(new byte[0]);
	}

	public static void startSession() {
		if (!dirty) {
			Logger2.showMessage(disabledMsg);
		} else if (worldId != -1 && !isValidWorld(worldId)) {
			Logger2.showMessage(invalidWorldMsg);
		} else {
			if (Logger2.pendingRefresh) {
				Logger2.pendingRefresh = false;
				Logger2.showMessage(resetMsg);
			}

			ThreadedTravelTask task;
			(task = new ThreadedTravelTask()).reset();
			Logger2.currentScreen = task;
		}
	}

	public static int[] parseWorldIds(String text) {
		if (text == null) {
			return new int[]{-1};
		} else if ((text = text.trim()).length() == 0) {
			return new int[]{-1};
		} else {
			String[] parts;
			int[] ids = new int[(parts = Logger2.splitString(text, ",")).length];

			for (int i = 0; i < parts.length; ++i) {
				ids[i] = Integer.parseInt(parts[i].trim());
			}

			return ids;
		}
	}

	static {
		initStrings();
		worldId = -1;
		worldIds = new int[]{-1};
		dirty = true;
		memberOnly = RMS.readInt(flagStoreKey) == 1;
		active = false;
		singleWorld = multiWorld = false;
		hasList = false;
		activeWorldIds = new int[]{-1};
		currentIndex = 0;
	}

	public static void setCurrentIndex(int index) {
		if (isActive() && hasList) {
			currentIndex = index;
		} else {
			Logger2.fallbackIndex = index;
		}

	}

	private static void save() {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out;
			(out = new DataOutputStream(bytes)).writeInt(worldId);
			out.writeInt(worldIds.length);

			for (int i = 0; i < worldIds.length; ++i) {
				out.writeInt(worldIds[i]);
			}

			out.writeBoolean(memberOnly);
			out.flush();
			RMS.writeBytes(stateStoreKey, bytes.toByteArray());
			RMS.writeInt(flagStoreKey, memberOnly ? 1 : -1);
			out.close();
			bytes.close();
		} catch (Exception e) {
		}

	}

	public static boolean setWorlds(int world, int[] ids, boolean members) {
		if (world != -1 && !isValidWorld(world)) {
			return false;
		} else {
			if (ids == null || ids.length == 0) {
				ids = new int[]{-1};
			}

			worldId = world;
			worldIds = ids;
			memberOnly = members;
			dirty = true;
			save();
			return true;
		}
	}

	private static boolean isActive() {
		return active && Logger2.currentScreen instanceof MissionScreen;
	}

	public static boolean isMembersRequired() {
		if (isActive()) {
			if (multiWorld) {
				return true;
			}

			if (singleWorld) {
				return false;
			}
		}

		return Avatar.memberFlag;
	}

	// Decodes an obfuscated string constant; the last two bytes hold a checksum of the result.
	private static String decodeString(byte[] data) {
		int length = data.length - 2;
		byte[] out = new byte[length];
		byte[] key = new byte[16];
		for (int index = 0; index < length; index++) {
			out[index] = (byte) ((data[index] & 0xff ^ index * 13 & 0xff ^ key[index * 7 + 3 & 0xf] & 0xff) - (key[index & 0xf] & 0xff)
					& 0xff);
		}

		int checksum = 0;
		for (int index = 0; index < length; index++) {
			checksum = checksum * 31 + (out[index] & 0xff) & 0xffff;
		}

		if (checksum != ((data[length] & 0xff) << 8 | data[length + 1] & 0xff)) {
			return "";
		} else {
			try {
				return new String(out, 0, length, "UTF-8");
			} catch (Exception e) {
				return "";
			}
		}
	}

	public static void load() {
		byte[] data;
		if ((data = RMS.readBytes(stateStoreKey)) == null) {
			return;
		}

		try {
			ByteArrayInputStream bytes;
			DataInputStream in;
			worldId = (in = new DataInputStream(bytes = new ByteArrayInputStream(data))).readInt();
			int count = in.readInt();
			if (count < 0 || count > 64) {
				return;
			}

			worldIds = new int[count];

			for (int i = 0; i < worldIds.length; ++i) {
				worldIds[i] = in.readInt();
			}

			memberOnly = in.readBoolean();
			dirty = true;
			in.close();
			bytes.close();
		} catch (Exception e) {
		}

	}

	public static void reset() {
		active = false;
		singleWorld = multiWorld = false;
		hasList = false;
		activeWorldIds = new int[]{-1};
		currentIndex = 0;
	}

	public static void configure() {
		int[] ids;
		if ((ids = worldIds) != null && ids.length != 0 && (ids.length != 1 || ids[0] != -1)) {
			active = true;
			if (ids.length == 1) {
				singleWorld = true;
				multiWorld = false;
				hasList = false;
				activeWorldIds = new int[]{-1};
				currentIndex = 0;
			} else {
				multiWorld = true;
				singleWorld = false;
				hasList = true;
				activeWorldIds = ids;
				currentIndex = 0;
			}
		} else {
			reset();
		}
	}

	public static int[] getWorldIds() {
		if (!isActive()) {
			return Logger2.itemIdList;
		} else {
			return !hasList ? Logger2.itemIdList : activeWorldIds;
		}
	}
}
