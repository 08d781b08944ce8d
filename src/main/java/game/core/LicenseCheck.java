/*
 * Runs a background license check and keeps its outcome in shared volatile fields. scheduleCheck
 * marks the check as running (state 2) and starts a thread that loads the saved key and asks
 * LicenseChecker to verify it. On success that thread saves key and token, records their hashes
 * via storeKey (state 1) and starts the game. Any failure sets state 3 and makes nextCheckTime
 * due, so a later runIfDue call hands control to ModeController through finishCheck. checkStatus
 * re-checks a verified state against the key and token present now.
 */
package game.core;

public final class LicenseCheck {
	/**
	 * 3 means unverified or failed (the initial value), 2 means a background check is running, and
	 * 1 means storeKey has recorded a successful check.
	 */
	private static volatile int checkState;
	/**
	 * Millisecond time at which runIfDue may act; 0 turns that off.
	 */
	private static volatile long nextCheckTime;
	private static volatile String currentKey;
	private static volatile int keyHash;
	private static volatile int keyAltHash;
	private static volatile long verifiedTime;
	private static volatile int storedSalt;
	private static String validKey1;
	private static String validKey2;
	private static String validKey3;
	private static String validKey4;
	private static String validKey5;
	private static String validKey6;
	private static String validKey7;
	private static String validKey8;

	// Decodes an obfuscated string; the last two bytes hold a 16-bit checksum of the result.
	private static String decodeString(byte[] encoded) {
		if (encoded.length < 2) return "";
		final int length = encoded.length - 2;
		final byte[] decoded = new byte[length];
		final byte[] key = {};
		if (key.length == 0) return "";
		for (int i = 0; i < length; ++i) {
			decoded[i] = (byte) (((encoded[i] & 0xFF) ^ (i * 13 & 0xFF) ^ (key[i * 7 + 3 & 0xF] & 0xFF)) - (key[i & 0xF] & 0xFF) & 0xFF);
		}
		// Rolling 16-bit hash (times 31 plus each byte, masked each step), compared with the last
		// two input bytes read big-endian; for decoded bytes 1 and 2 it is 1*31+2 = 33, so the
		// trailer must be 0x00, 0x21.
		int checksum = 0;
		for (int j = 0; j < length; ++j) {
			checksum = (checksum * 31 + (decoded[j] & 0xFF) & 0xFFFF);
		}
		// A mismatch gives "" rather than partly decoded text.
		if (checksum != (((encoded[length] & 0xFF) << 8) | (encoded[length + 1] & 0xFF))) {
			return "";
		}
		try {
			return new String(decoded, 0, length, "UTF-8");
		} catch (Exception ex) {
			return "";
		}
	}

	public static void finishCheck() {
		// Acts only in the failed state 3; states 1 and 2 are left alone.
		if (LicenseCheck.checkState == 3) {
			ModeController.restoreDefault();
		}
	}

	private static boolean isValidKey(final String code) {
		// Null or empty codes never match; any other code matches if it equals one of the eight
		// stored strings, whatever the order of the checks.
		if (code == null || code.length() == 0) {
			return false;
		}
		if (LicenseCheck.validKey4.equals(code)) {
			return true;
		}
		if (LicenseCheck.validKey6.equals(code)) {
			return true;
		}
		if (LicenseCheck.validKey3.equals(code)) {
			return true;
		}
		if (LicenseCheck.validKey5.equals(code)) {
			return true;
		}
		if (LicenseCheck.validKey2.equals(code)) {
			return true;
		}
		if (LicenseCheck.validKey8.equals(code)) {
			return true;
		}
		if (LicenseCheck.validKey1.equals(code)) {
			return true;
		}
		if (LicenseCheck.validKey7.equals(code)) {
			return true;
		}
		return false;
	}

	public static int checkStatus() {
		// Reads the volatile once so the test and the returned value agree.
		final int checkState = LicenseCheck.checkState;
		// Only state 1 is re-checked; a failed re-check returns 3 but does not change the field.
		if (checkState != 1) {
			return checkState;
		}
		if (!LicenseChecker.licensed) {
			return 3;
		}
		if (LicenseCheck.verifiedTime <= 0L) {
			return 3;
		}
		if (LicenseCheck.storedSalt == 0) {
			return 3;
		}
		final String key;
		if ((key = SettingsStore.load()) == null || key.length() == 0) {
			return 3;
		}
		// The hash taken at storeKey time must match the key saved now, so a key changed after
		// verification reports 3.
		if (hashKey(key) != LicenseCheck.keyHash) {
			return 3;
		}
		final String token;
		if ((token = LicenseChecker.token) == null || token.length() == 0 || hashKey(token) != LicenseCheck.keyAltHash) {
			return 3;
		}
		return 1;
	}

	/**
	 * Must run after a successful checkLicense, since it reads that call's token and checksum;
	 * checkState is set last, after the hashes and time.
	 */
	static void storeKey(final String currentKey) {
		LicenseCheck.currentKey = currentKey;
		keyHash = hashKey(currentKey);
		keyAltHash = hashKey(LicenseChecker.token);
		verifiedTime = System.currentTimeMillis();
		storedSalt = LicenseChecker.checksum;
		checkState = 1;
	}

	private static void performCheck() {
		DeviceIdentifier.getDeviceId();
		String key;
		if ((key = SettingsStore.load()) != null && !key.isEmpty()) {
			if (LicenseChecker.checkLicense(key)) {
				SettingsStore.save(key, LicenseChecker.token);
				storeKey(key);
				GameLauncher.startGame();
				return;
			}
			final String resultCode = LicenseChecker.resultCode;
			final String resultMessage = LicenseChecker.resultMessage;
			final boolean valid;
			// Only a result code found in the stored list wipes the saved key; other failures keep
			// it for a later check.
			if (valid = isValidKey(resultCode)) {
				SettingsStore.clear();
				LicenseCheck.currentKey = null;
			}
			LicenseChecker.licensed = false;
			LicenseCheck.checkState = 3;
			// Setting the time to now makes the next runIfDue call fire finishCheck straight away.
			LicenseCheck.nextCheckTime = System.currentTimeMillis();
			// Known result codes show the message as an error, any other code as a notice; an
			// empty message shows nothing.
			if (resultMessage != null && resultMessage.length() > 0) {
				if (valid) {
					ModeController.showError(resultMessage);
				} else {
					ModeController.showNotice(resultMessage);
				}
			}
		} else {
			// With no saved key, checkLicense is never called and the check fails at once.
			LicenseCheck.checkState = 3;
			LicenseCheck.nextCheckTime = System.currentTimeMillis();
		}
	}

	public static void scheduleCheck() {
		// State 2 is set before the thread starts, so runIfDue, which needs state 3, cannot fire
		// while the check runs.
		LicenseCheck.checkState = 2;
		LicenseCheck.nextCheckTime = System.currentTimeMillis() + 1000L;
		new Thread(new Runnable() {
			public void run() {
				LicenseCheck.performCheck();
			}
		}).start();
	}

	public static void runIfDue() {
		if (LicenseCheck.checkState == 3 && LicenseCheck.nextCheckTime > 0L && System.currentTimeMillis() >= LicenseCheck.nextCheckTime) {
			// Cleared before finishCheck so one failure triggers it once only.
			LicenseCheck.nextCheckTime = 0L;
			finishCheck();
		}
	}

	private static int hashKey(final String s) {
		// Null hashes to 0, while an empty string returns the seed unchanged.
		if (s == null) {
			return 0;
		}
		int hash = -1640531527;
		for (int i = 0; i < s.length(); ++i) {
			// Addition binds tighter than XOR, so this is (hash*31 + char) XOR (old hash >>> 17),
			// with int overflow wrapping.
			hash = (hash * 31 + s.charAt(i) ^ hash >>> 17);
		}
		return hash;
	}

	static {
		// Starts as failed with no due time, so runIfDue does nothing until a check has run and
		// failed.
		LicenseCheck.checkState = 3;
		nextCheckTime = 0L;
		LicenseCheck.currentKey = null;
		keyHash = 0;
		keyAltHash = 0;
		verifiedTime = 0L;
		storedSalt = 0;
		initKeys();
	}

	private static void initKeys() {
		LicenseCheck.validKey4 = decodeString(new byte[] {});
		LicenseCheck.validKey6 = decodeString(new byte[] {});
		LicenseCheck.validKey3 = decodeString(new byte[] {});
		LicenseCheck.validKey5 = decodeString(new byte[] {});
		LicenseCheck.validKey2 = decodeString(new byte[] {});
		LicenseCheck.validKey8 = decodeString(new byte[] {});
		LicenseCheck.validKey1 = decodeString(new byte[] { -115, -85, -26, 84, -77, 0, 4, -101, 19, 50, -72, 84, 44, -56, 3 });
		LicenseCheck.validKey7 = decodeString(new byte[] {});
	}
}
