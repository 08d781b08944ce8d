/*
 * Tracks whether the saved license key has been confirmed, in a volatile state that is 1 for
 * valid, 2 for checking or 3 for invalid. scheduleCheck sets the checking state and runs
 * performCheck on a new thread. That thread asks LicenseClient about the key from
 * SavedCredentials, then either records it through markValidated and launches the game, or drops
 * to invalid and shows the server's message. checkLicense does not trust a valid state alone: it
 * rehashes the saved key and session token and compares them with the hashes stored at validation.
 * pollCheck, called repeatedly, returns to the start screen once an invalid state's deadline has
 * passed.
 */
package unnamed;

public final class LicenseValidator {
    /**
     * Filled once by the static initializer; isKnownKey compares status codes against these eight
     * values.
     */
    private static String validKey1;
    private static String validKey2;
    private static String validKey3;
    private static String validKey4;
    private static String validKey5;
    private static String validKey6;
    private static String validKey7;
    private static String validKey8;

    private static void initKeys() {
        validKey1 = decodeString(new byte[]{});
        validKey2 = decodeString(new byte[]{});
        validKey3 = decodeString(new byte[]{});
        validKey4 = decodeString(new byte[]{});
        validKey5 = decodeString(new byte[]{});
        validKey6 = decodeString(new byte[]{});
        validKey7 = decodeString(new byte[]{-115, -85, -26, 84, -77, 0, 4, -101, 19, 50, -72, 84, 44, -56, 3});
        validKey8 = decodeString(new byte[]{});
    }

    /**
     * Reverses a per-byte transform modulo 256: each byte is XORed with i*13, XORed with one table
     * entry, then has another table entry subtracted. The last two input bytes hold a big-endian
     * 16-bit checksum (c = c*31 + byte) of the output, and a checksum mismatch or a decoding error
     * returns an empty string.
     */
    private static String decodeString(byte[] enc) {
        byte[] xorTable = {};
        int dataLen = enc.length - 2;
        byte[] buf = new byte[dataLen];
        int cs = 0;
        for (int i = 0; i < dataLen; i++) {
            int v = enc[i] & 0xFF;
            v ^= (i * 13) & 0xFF;
            v ^= xorTable[(i * 7 + 3) & 15] & 0xFF;
            v = (v - (xorTable[i & 15] & 0xFF)) & 0xFF;
            buf[i] = (byte) v;
            cs = (cs * 31 + (buf[i] & 0xFF)) & 0xFFFF;
        }
        int expected = ((enc[dataLen] & 0xFF) << 8) | (enc[dataLen + 1] & 0xFF);
        if (cs != expected) return "";
        try {
            return new String(buf, 0, buf.length, "UTF-8");
        } catch (Exception ex) {
            return "";
        }
    }

    /**
     * The state starts invalid, so pollCheck and runPendingAction treat the program as unlicensed
     * until a check succeeds.
     */
    private static final int STATE_INVALID = 3;

    private static volatile int state = STATE_INVALID;

    private static final int STATE_VALID = 1;

    private static final int STATE_CHECKING = 2;

    /**
     * Deadline in milliseconds for pollCheck; 0 means no return to start is pending.
     */
    private static volatile long nextCheckTime = 0L;

    private static volatile String activeKey = null;
    /**
     * Hashes of the key and of the session token taken by markValidated; checkLicense recomputes
     * both and compares.
     */
    private static volatile int keyHashA = 0;
    private static volatile int keyHashB = 0;
    private static volatile long validatedTime = 0L;
    private static volatile int serverCode = 0;

    /**
     * Folds each char into a hash seeded with 0x9E3779B9 as h*31 + c, XORed with h shifted right
     * by 17, with int overflow wrapping; a null input hashes to 0.
     */
    private static int hashKey(String key) {
        if (key == null) return 0;
        int h = 0x9E3779B9;
        for (int i = 0; i < key.length(); i++) {
            h = (h * 31 + key.charAt(i)) ^ (h >>> 17);
        }
        return h;
    }

    public static void runPendingAction() {
        if (state == STATE_INVALID) ProfileLoader.returnToStart();
    }

    /**
     * Used by performCheck to decide whether a failure status is definitive; every key field must
     * already be decoded.
     */
    private static boolean isKnownKey(String key) {
        if (key == null || key.length() == 0) return false;
        if (validKey1.equals(key)) return true;
        if (validKey2.equals(key)) return true;
        if (validKey3.equals(key)) return true;
        if (validKey4.equals(key)) return true;
        if (validKey5.equals(key)) return true;
        if (validKey6.equals(key)) return true;
        if (validKey7.equals(key)) return true;
        if (validKey8.equals(key)) return true;
        return false;
    }

    /**
     * Returns any non-valid state as it is. A valid state is confirmed only when the client still
     * reports licensed, a validation time and server code exist, and both the saved key and the
     * current token hash to the stored values; any mismatch reports invalid without changing
     * state.
     */
    public static int checkLicense() {
        int s = state;
        if (s != STATE_VALID) return s;
        if (!LicenseClient.licensed) return STATE_INVALID;
        if (validatedTime <= 0L) return STATE_INVALID;
        if (serverCode == 0) return STATE_INVALID;
        String key = SavedCredentials.load();
        if (key == null || key.length() == 0) return STATE_INVALID;
        if (hashKey(key) != keyHashA) return STATE_INVALID;
        String token = LicenseClient.sessionToken;
        if (token == null || token.length() == 0) return STATE_INVALID;
        if (hashKey(token) != keyHashB) return STATE_INVALID;
        return STATE_VALID;
    }

    static {
        // Must run before isKnownKey is called, since it dereferences every key field.
        initKeys();
    }

    /**
     * The state is written last, so checkLicense cannot see valid before the hashes it compares
     * are stored.
     */
    static void markValidated(String key) {
        activeKey = key;
        keyHashA = hashKey(key);
        keyHashB = hashKey(LicenseClient.sessionToken);
        validatedTime = System.currentTimeMillis();
        serverCode = LicenseClient.sessionHash;
        state = STATE_VALID;
    }

    /**
     * Runs on the thread started by scheduleCheck; without a saved key it goes straight to invalid
     * with an immediate deadline.
     */
    private static void performCheck() {
        DeviceIdentifier.getDeviceId();
        String saved = SavedCredentials.load();

        if (saved != null && !saved.isEmpty()) {
            boolean ok = LicenseClient.checkLicense(saved);
            if (ok) {
                // The key is saved with the new session token before markValidated hashes that
                // token.
                SavedCredentials.save(saved, LicenseClient.sessionToken);
                markValidated(saved);
                GameLauncher.launchGame();
                return;
            }
            String code = LicenseClient.statusMessage;
            String message = LicenseClient.statusDetail;
            // A status code equal to a known key counts as a definitive block: the saved key is
            // erased and the message is shown as info rather than as a hint.
            boolean definitiveBlock = isKnownKey(code);
            if (definitiveBlock) {
                SavedCredentials.clear();
                activeKey = null;
            }
            LicenseClient.licensed = false;
            state = STATE_INVALID;
            // An immediate deadline lets the next pollCheck return to the start screen.
            nextCheckTime = System.currentTimeMillis();
            if (message != null && message.length() > 0) {
                if (definitiveBlock) {
                    ProfileLoader.showInfoMessage(message);
                } else {
                    ProfileLoader.showHintMessage(message);
                }
            }
        } else {
            state = STATE_INVALID;
            nextCheckTime = System.currentTimeMillis();
        }
    }

    /**
     * pollCheck ignores this deadline while the state is checking; only performCheck's failure
     * paths set one it acts on.
     */
    public static void scheduleCheck() {
        state = STATE_CHECKING;
        nextCheckTime = System.currentTimeMillis() + 1000L;
        Thread t = new Thread(new Runnable() {
            public void run() {
                performCheck();
            }
        });
        t.start();
    }

    /**
     * Clears the deadline before acting, so each failed check returns to start once.
     */
    public static void pollCheck() {
        if (state == STATE_INVALID && nextCheckTime > 0L) {
            if (System.currentTimeMillis() >= nextCheckTime) {
                nextCheckTime = 0L;
                runPendingAction();
            }
        }
    }


}
