/*
 * Keeps the saved route settings (a target id, a list of route ids and an enabled flag) as static
 * state, stored through RecordStore2. setRoute validates and stores new values and calls
 * saveState; loadState reads them back. applyRoute turns routeIds into the multiStop, singleStop
 * and routeActive flags. getSlot, setSlot, getRouteIds and isRouting use route values only while a
 * LevelScreen is current, a route is loaded and routeActive is set; useAutoStop needs only the
 * first two. Otherwise they fall back to AutoPlayer's or Player's values.
 */
package app.strings;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class RouteStore {

	private static int slotIndex;
	public static int[] routeIds;
	private static String noRouteMessage;
	public static boolean flagEnabled;
	public static int targetId;
	private static boolean multiStop;
	private static String flagKey;
	private static String storageKey;
	/**
	 * Set true by the static initializer, setRoute and loadState; openRouteScreen refuses to open
	 * while it is false.
	 */
	private static boolean routeDirty;
	private static boolean routeActive;
	private static boolean singleStop;
	private static String invalidSlotMessage;
	private static boolean routeLoaded;
	private static String resetMessage;
	/**
	 * Ids used while a multi-stop route is active; {-1} means none.
	 */
	private static int[] routeCache;

	static {
		initStrings();
		targetId = -1;
		routeIds = new int[] { -1 };
		routeDirty = true;
		// saveState writes the flag as 1 when enabled and -1 otherwise, so only 1 reads back as
		// true.
		flagEnabled = RecordStore2.readInt(flagKey) == 1;
		multiStop = singleStop = routeActive = routeLoaded = false;
		RouteStore.routeCache = new int[] { -1 };
		slotIndex = 0;
	}

	/**
	 * setSlot uses the same test, so reads and writes reach the same store: slotIndex during an
	 * active route on the route screen, AutoPlayer.fallbackSlot otherwise.
	 */
	public static int getSlot() {
		if (isRouteScreen() && RouteStore.routeActive) {
			return RouteStore.slotIndex;
		}
		return AutoPlayer.fallbackSlot;
	}

	/**
	 * False whenever GameState.validIds is not yet set, so every non -1 id is rejected until then.
	 */
	public static boolean isValidId(int checkId) {
		return (GameState.validIds != null) && (checkId >= 0) && (checkId < GameState.validIds.length);
	}

	/**
	 * Also true whenever AutoPlayer.isMuted is set, regardless of any route.
	 */
	public static boolean isRouting() {
		return (isRouteScreen() && RouteStore.routeActive) || AutoPlayer.isMuted;
	}

	private static void initStrings() {
		storageKey = decodeString(new byte[] {});
		flagKey = decodeString(new byte[] {});
		noRouteMessage = decodeString(new byte[] {});
		invalidSlotMessage = decodeString(new byte[] {});
		resetMessage = decodeString(new byte[] {});
	}

	public static void openRouteScreen() {
		if (!RouteStore.routeDirty) {
			AutoPlayer.log(noRouteMessage);
			return;
		}
		// A target id of -1 means no target and skips validation.
		if ((RouteStore.targetId != -1) && !isValidId(RouteStore.targetId)) {
			AutoPlayer.log(invalidSlotMessage);
			return;
		}
		// A pending confirmation is cleared and logged before the new screen replaces the current
		// one.
		if (AutoPlayer.confirmPending) {
			AutoPlayer.confirmPending = false;
			AutoPlayer.log(resetMessage);
		}
		WorldLoadTask screen;
		(screen = new WorldLoadTask()).loadSettings();
		AutoPlayer.currentScreen2 = screen;
	}

	/**
	 * Null or blank input gives {-1}, the same no-route marker that applyRoute checks. Otherwise
	 * parts are split on commas and trimmed, so " 3, 5 " gives {3, 5}; a non-numeric part throws
	 * NumberFormatException to the caller.
	 */
	public static int[] parseIds(String input) {
		if (input == null) {
			return new int[] { -1 };
		}
		String trimmed;
		if (((trimmed = input.trim()).length() == 0)) {
			return new int[] { -1 };
		}
		String[] parts;
		int[] result = new int[(parts = AutoPlayer.splitString(trimmed, ",")).length];
		for (int i = 0; i < parts.length; i++) {
			result[i] = Integer.parseInt(parts[i].trim());
		}
		return result;
	}

	public static void setSlot(int slot) {
		if (isRouteScreen() && RouteStore.routeActive) {
			RouteStore.slotIndex = slot;
		} else {
			AutoPlayer.fallbackSlot = slot;
		}
	}

	/**
	 * Record layout is targetId, count, each id, then the flag; loadState reads in this order, so
	 * both must change together. The flag is also written alone under flagKey for the static
	 * initializer. Exceptions are dropped.
	 */
	private static void saveState() {
		try {
			ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
			DataOutputStream dataOut;
			(dataOut = new DataOutputStream(byteOut)).writeInt(RouteStore.targetId);
			dataOut.writeInt(RouteStore.routeIds.length);
			for (int i = 0; i < RouteStore.routeIds.length; i++) {
				dataOut.writeInt(RouteStore.routeIds[i]);
			}
			dataOut.writeBoolean(RouteStore.flagEnabled);
			dataOut.flush();
			RecordStore2.writeBytes(RouteStore.storageKey, byteOut.toByteArray());
			RecordStore2.writeInt(RouteStore.flagKey, RouteStore.flagEnabled ? 1 : -1);
			dataOut.close();
			byteOut.close();
		} catch (Exception e) {
		}
	}

	/**
	 * An invalid id other than -1 is rejected with nothing changed; null or empty data becomes
	 * {-1}. The array reference is stored as given.
	 */
	public static boolean setRoute(int targetSlot, int[] data, boolean enabled) {
		if ((targetSlot != -1) && !isValidId(targetSlot)) {
			return false;
		}
		if ((data == null) || (data.length == 0)) {
			data = new int[] { -1 };
		}
		int[] result = data;
		RouteStore.targetId = targetSlot;
		routeIds = result;
		RouteStore.flagEnabled = enabled;
		RouteStore.routeDirty = true;
		saveState();
		return true;
	}

	private static boolean isRouteScreen() {
		// routeLoaded is set only by applyRoute.
		return RouteStore.routeLoaded && (AutoPlayer.currentScreen2 instanceof LevelScreen);
	}

	/**
	 * On the route screen a multi-stop route forces true and a single-stop route forces false;
	 * otherwise Player.autoStopEnabled decides.
	 */
	public static boolean useAutoStop() {
		if (isRouteScreen()) {
			if (RouteStore.multiStop) {
				return true;
			}
			if (RouteStore.singleStop) {
				return false;
			}
		}
		return Player.autoStopEnabled;
	}

	/**
	 * Same scheme as the other decoders: the trailing two bytes hold a 16-bit checksum over the
	 * decoded bytes, and a mismatch or an encoding failure yields "".
	 */
	private static String decodeString(byte[] encoded) {
		int length = encoded.length - 2;
		byte[] buffer = new byte[length];
		// placeholder key
		byte[] keys = new byte[16];
		byte[] keys1 = keys;
		for (int i = 0; i < length; i++) {
			buffer[i] = (byte) (((encoded[i] & 0xFF)
					^ ((i * 13) & 0xFF)
					^ (keys1[((i * 7) + 3) & 0x0F] & 0xFF)) - (keys1[i & 0x0F] & 0xFF) & 0xFF);
		}
		int calculatedSum = 0;
		int k = 0;
		while (k < length) {
			calculatedSum = calculatedSum * 31 + (buffer[k++] & 0xFF);
			calculatedSum &= 0xFFFF;
		}
		if (calculatedSum != (((encoded[length] & 0xFF) << 8) | (encoded[length + 1] & 0xFF))) {
			return "";
		}
		try {
			return new String(buffer, 0, length, "UTF-8");
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * Without a stored record the defaults stay. A count outside 0 to 64 stops after targetId has
	 * already been replaced; an exception stops reading and keeps whatever fields were already
	 * assigned.
	 */
	public static void loadState() {
		byte[] data;
		if ((data = RecordStore2.readBytes(RouteStore.storageKey)) == null) {
			return;
		}
		try {
			ByteArrayInputStream byteIn = new ByteArrayInputStream(data);
			DataInputStream dataIn;
			RouteStore.targetId = (dataIn = new DataInputStream(byteIn)).readInt();
			int length;
			if ((length = dataIn.readInt()) < 0 || length > 64) {
				return;
			}
			RouteStore.routeIds = new int[length];
			for (int i = 0; i < length; i++) {
				RouteStore.routeIds[i] = dataIn.readInt();
			}
			RouteStore.flagEnabled = dataIn.readBoolean();
			RouteStore.routeDirty = true;
			dataIn.close();
			byteIn.close();
		} catch (Exception e) {
		}
	}

	/**
	 * Restores the values the static initializer sets, so every reader falls back.
	 */
	public static void clearRoute() {
		RouteStore.multiStop = RouteStore.singleStop = RouteStore.routeActive = RouteStore.routeLoaded = false;
		RouteStore.routeCache = new int[] { -1 };
		slotIndex = 0;
	}

	/**
	 * Null, empty or {-1} clears. A single id sets singleStop without activating the route, so
	 * useAutoStop returns false while slot and id reads fall back. Two or more ids activate the
	 * route, cache the array and restart at slot 0.
	 */
	public static void applyRoute() {
		if ((RouteStore.routeIds == null) || (RouteStore.routeIds.length == 0)
				|| ((RouteStore.routeIds.length == 1) && (RouteStore.routeIds[0] == -1))) {
			clearRoute();
			return;
		}
		RouteStore.routeLoaded = true;
		int[] ids;
		if ((ids = RouteStore.routeIds).length == 1) {
			RouteStore.multiStop = false;
			RouteStore.singleStop = true;
			RouteStore.routeActive = false;
			RouteStore.routeCache = new int[] { -1 };
			slotIndex = 0;
			return;
		}
		RouteStore.multiStop = true;
		RouteStore.singleStop = false;
		RouteStore.routeActive = true;
		RouteStore.routeCache = ids;
		slotIndex = 0;
	}

	public static int[] getRouteIds() {
		if (isRouteScreen() && RouteStore.routeActive) {
			return RouteStore.routeCache;
		}
		return AutoPlayer.parsedIntList;
	}
}
