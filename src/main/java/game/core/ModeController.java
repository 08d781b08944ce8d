/*
 * Drives a name-entry flow. startPending reads and trims the typed name, stores it with a time 800
 * ms ahead and shows a notice. flushPending must be polled; once that time has passed, it hands
 * the name to startApply, which checks it on a new thread. On success the name and token are saved
 * and the game starts; on failure an error dialog is shown. f3Pressed blocks new attempts while a
 * check runs, and restoreDefault clears it and rebuilds the input screen. The resultCode constants
 * are the action codes given to the dialog menu items.
 */
package game.core;

public final class ModeController {
	public static final int resultCodeA;
	public static final int resultCodeB;
	public static final int resultCodeC;
	public static final int resultCodeD;

	private static String charset;

	private static final int sleepFlagKey;

	static {
		// Sets charset, which unscramble needs, before anything can call it.
		initStrings();
		
		// Takes the low 14 bits of the scrambled class-name hash and sets the top two bits, giving
		// a code from 0xC000 to 0xFFFF. The other codes sit 1, 2 and 5 below it, so all four
		// differ. Renaming the class changes all four.
		sleepFlagKey = ( (ModeController.class.getName().hashCode() ^ 0x5A5A5A5A) & 0x3FFF) | 0xC000;
		resultCodeA = sleepFlagKey;
		resultCodeB = sleepFlagKey - 1;
		resultCodeC = sleepFlagKey - 2;
		resultCodeD = sleepFlagKey - 5;
	}

	private ModeController() {
	}

    // text decoder
	private static String unscramble(final byte[] data) {
		final byte[] key = new byte[data.length];
		
		for (int i = 0; i < data.length; i++) {
			// Each byte is XORed with (i*7 + 0x5A) masked to 8 bits; for i = 1 the mask is 0x61.
			key[i] = (byte) (data[i] ^ (i * 7 + 0x5A) & 0xFF);
		}

		try {
			// Any failure to decode with charset returns an empty string instead of throwing.
			return new String(key, charset);
		} catch (final Exception e) {
			return "";
		}
	}

	private static String decodeString(final byte[] data) {
		// Fewer than two bytes leaves no room for the two trailing checksum bytes.
		if (data.length < 2) return "";
		final int n = data.length - 2;
		final byte[] key2 = {};
		// With no key bytes the key table cannot be indexed, so it returns before the loop.
		if (key2.length == 0) return "";
		final byte[] out = new byte[n];
		final byte[] key3 = {};
		if (key3.length == 0) return "";

		for (int i = 0; i < n; i++) {
			final int a = data[i] & 0xFF;
			final int b = (i * 13) & 0xFF;
			final int c = key2[(i * 7 + 3) & 0x0F] & 0xFF;
			final int shifted = (a ^ b ^ c) & 0xFF;
			// Each byte undoes an XOR with i*13 and a key2 byte, then subtracts a key3 byte,
			// modulo 256.
			out[i] = (byte) ((shifted - (key3[i & 0x0F] & 0xFF)) & 0xFF);
		}

		int checksum = 0;
		for (int i = 0; i < n; i++) {
			// Rolling base-31 hash kept to 16 bits. It must equal the last two input bytes read as
			// a big-endian number, or the result is empty.
			checksum = (checksum * 31 + (out[i] & 0xFF)) & 0xFFFF;
		}

		final int expected = ((data[n] & 0xFF) << 8) | (data[n + 1] & 0xFF);
		if (checksum != expected) {
			return "";
		}

		try {
			return new String(out, 0, n, "UTF-8");
		} catch (final Exception e) {
			return "";
		}
	}

	private static void initStrings() {
		charset = decodeString(new byte[] {});
	}

	private static volatile boolean f3Pressed = false;

	private static volatile String pendingUser = null;

	private static volatile long pendingTime = 0L;

	private static void startApply(final String user) {
		f3Pressed = true;
		final Thread apply = new Thread(new Runnable() {
			public void run() {
				boolean success = false;
				String errorMessage = null;
				try {
					// The check runs on this new thread, not on the caller's.
					success = AutoBot.checkName(user);
					errorMessage = LicenseChecker.resultMessage;
				} catch (final Throwable t) {
					success = false;
					final String cls = t.getClass().getName();
					final int i = cls.lastIndexOf('.');
					final String shortName = i >= 0 ? cls.substring(i + 1) : cls;
					errorMessage = unscramble(new byte[] {})
							+ shortName
							+ (t.getMessage() != null ? ": " + t.getMessage() : "");
				}
				// Cleared before the outcome is handled, so a new attempt can start while the
				// error dialog shows.
				f3Pressed = false;
				if (success) {
					// The name and token are stored before the overlay is cleared and the game
					// starts.
					SettingsStore.save(user, LicenseChecker.token);
					LicenseCheck.storeKey(user);
					GameScreen.overlay = null;
					GameLauncher.startGame();
				} else {
					if (errorMessage == null || errorMessage.length() == 0) {
						errorMessage = unscramble(new byte[] {});
					}
					showError(errorMessage);
				}
			}
		});
		apply.start();
	}

	public static void closeAndProceed() {
		GameScreen.overlay = null;
		LicenseCheck.scheduleCheck();
	}

	public static void cancelMode() {
		GameScreen.overlay = null;
		restoreDefault();
	}

	public static void showNotice(final String message) {
		GameScreen.showDialog(message, new MenuItem2("", GameScreen.instance,
				resultCodeC, null));
	}

	public static void startPending() {
		// Ignores a request while an apply thread is running.
		if (f3Pressed) {
			return;
		}
		String user = GameScreen.inputScreen.inputField.getText();
		if (user == null) {
			user = "";
		}
		user = user.trim();
		if (user.length() == 0) {
			showError(unscramble(new byte[] {}));
			return;
		}
		pendingUser = user;
		// The apply starts only when flushPending runs at or after this time, at least 800 ms from
		// now.
		pendingTime = System.currentTimeMillis() + 800;
		GameScreen.overlay = null;
		GameScreen.showInfo(unscramble(new byte[] {}));
	}

	public static void flushPending() {
		// pendingUser is cleared before startApply, so a second poll cannot start the same name
		// twice.
		if (pendingUser != null && System.currentTimeMillis() >= pendingTime) {
			final String user = pendingUser;
			pendingUser = null;
			startApply(user);
		}
	}

	static void showError(final String message) {
		GameScreen.showDialog(message, new MenuItem2("", GameScreen.instance,
				resultCodeB, null));
	}

	public static void restoreDefault() {
		// Resetting both fields cancels any queued name and frees the guard before the input
		// screen is rebuilt.
		f3Pressed = false;
		pendingUser = null;
		GameScreen.inputScreen.setup(unscramble(new byte[] {}), new MenuItem2(unscramble(new byte[] {}), GameScreen.instance,
				resultCodeA, null), 0);
	}
}
