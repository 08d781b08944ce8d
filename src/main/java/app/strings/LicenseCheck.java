/*
 * Holds the license state as static volatile fields shared between the UI thread and a
 * verification thread. startVerify sets state 2 and runs verifyPending in the background. That
 * thread checks the stored credentials with LicenseClient and then either calls activate, which
 * records hashes of the code and session, or sets state 3 with a timestamp. tickVerify, polled
 * later, calls checkLicense to show the dialog once that time has passed. getLicenseState reports
 * valid only if the recorded hashes still match the current stored credentials and session.
 */
package app.strings;

/**
 * Keeps the license state and runs the license check on a background thread.
 *
 * States:
 *   1 = valid
 *   2 = check in progress
 *   3 = not valid / check failed
 */
public final class LicenseCheck {

    /**
     * volatile so writes made by the verification thread are visible to the thread that polls.
     */
    private static volatile int state = 3;
    /**
     * Time after which tickVerify may reopen the dialog; 0 disables this.
     */
    private static volatile long stateTime = 0;
    private static volatile String pendingCode = null;
    private static volatile int savedHash = 0;
    private static volatile int savedAltHash = 0;
    private static volatile long validatedAt = 0;
    private static volatile int savedStamp = 0;

    // ---- string decoding ----

    private static String decodeText(byte[] src) {
        // The last two input bytes are a big-endian 16-bit checksum and are not part of the text.
        int len = src.length - 2;
        byte[] buf = new byte[len];
        byte[] mask = new byte[] {};
        for (int i = 0; i < len; i++) {
            byte plain = src[i];
            // Each byte is XORed with the low byte of i*13, then XORed and reduced by mask bytes
            // picked by index modulo 16.
            byte m = (byte) ((plain & 0xFF) ^ ((i * 13) & 0xFF));
            m ^= mask[((i * 7) + 3) & 0x0F];
            m -= mask[i & 0x0F];
            buf[i] = m;
        }
        int sum = 0;
        // The checksum is sum*31 plus each decoded byte, kept to 16 bits. For decoded bytes {1, 2}
        // it is 1*31+2 = 33, which needs trailer bytes 0x00 0x21. A mismatch yields "".
        for (int i = 0; i < len; i++) {
            sum = (sum * 31 + (buf[i] & 0xFF)) & 0xFFFF;
        }
        int expected = ((src[len] & 0xFF) << 8) | (src[len + 1] & 0xFF);
        if (sum != expected) return "";
        try {
            return new String(buf, 0, len, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    // ---- known codes ----
    private static String knownCode4, knownCode6, knownCode3, knownCode5;
    private static String knownCode2, knownCode8, knownCode1, knownCode7;

    private static void initKnownCodes() {
        knownCode4 = decodeText(new byte[] {
        });
        knownCode6 = decodeText(new byte[] {
        });
        knownCode3 = decodeText(new byte[] {
        });
        knownCode5 = decodeText(new byte[] {
        });
        knownCode2 = decodeText(new byte[] {
        });
        knownCode8 = decodeText(new byte[] {
        });
        knownCode1 = decodeText(new byte[] {
            -115, -85, -26, 84, -77, 0,
             0x04, (byte) 0x9B, 0x13, 0x32, (byte) 0xB8,
            84, 44, (byte) 0xC8, 3
        });
        knownCode7 = decodeText(new byte[] {
        });
    }

    static {
        // Runs when the class first loads, so the codes are set before isKnownCode or
        // verifyPending can use them.
        initKnownCodes();
    }

    /**
     * Null or empty input returns false before any comparison.
     */
    private static boolean isKnownCode(String value) {
        if (value == null || value.length() == 0) return false;
        if (knownCode4.equals(value)) return true;
        if (knownCode6.equals(value)) return true;
        if (knownCode3.equals(value)) return true;
        if (knownCode5.equals(value)) return true;
        if (knownCode2.equals(value)) return true;
        if (knownCode8.equals(value)) return true;
        if (knownCode1.equals(value)) return true;
        if (knownCode7.equals(value)) return true;
        return false;
    }

    // ---- public API ----

    public static void checkLicense() {
        if (state == 3) {
            LicenseDialog.show();
        }
    }

    /**
     * Any state other than 1 is returned as is. State 1 is downgraded to 3 unless the client is
     * still validated and the hashes saved by activate match the credentials and session id now
     * present.
     */
    public static int getLicenseState() {
        int s = state;
        if (s != 1) return s;

        if (!LicenseClient.validated) return 3;
        if (validatedAt <= 0L) return 3;
        if (savedStamp == 0) return 3;

        String stored = CredentialStore.loadCredentials();
        if (stored == null || stored.length() == 0) return 3;
        if (hash(stored) != savedHash) return 3;

        String session = LicenseClient.sessionId;
        if (session == null || session.length() == 0) return 3;
        if (hash(session) != savedAltHash) return 3;

        return 1;
    }

    /**
     * Records hashes rather than the values, which getLicenseState later compares against freshly
     * loaded data.
     */
    static void activate(String code) {
        pendingCode = code;
        savedHash = hash(code);
        savedAltHash = hash(LicenseClient.sessionId);
        validatedAt = System.currentTimeMillis();
        savedStamp = LicenseClient.hashValue;
        state = 1;
    }

    /**
     * Runs on the worker thread from startVerify.
     */
    private static void verifyPending() {
        DeviceId.getDeviceId();
        String input = CredentialStore.loadCredentials();
        // With no stored credentials it fails at once; setting stateTime to now lets the next
        // tickVerify show the dialog.
        if (input == null || input.isEmpty()) {
            state = 3;
            stateTime = System.currentTimeMillis();
            return;
        }

        if (LicenseClient.checkLicense(input)) {
            CredentialStore.saveCredentials(input, LicenseClient.sessionId);
            activate(input);
            Bootstrap.startLoad();
        } else {
            String err = LicenseClient.statusText;
            String detail = LicenseClient.statusDetail;
            // A status text matching a known code erases the stored credentials. It also picks the
            // rejection dialog over the generic error dialog.
            boolean known = isKnownCode(err);
            if (known) {
                CredentialStore.clearCredentials();
                pendingCode = null;
            }
            LicenseClient.validated = false;
            state = 3;
            stateTime = System.currentTimeMillis();
            if (detail != null && detail.length() > 0) {
                if (known) {
                    LicenseDialog.showRejected(detail);
                } else {
                    LicenseDialog.showError(detail);
                }
            }
        }
    }

    public static void startVerify() {
        state = 2;
        // tickVerify does nothing in state 2, so this time matters only if the state later becomes
        // 3 without stateTime being reset.
        stateTime = System.currentTimeMillis() + 1000L;
        new Thread(new Runnable() {
            @Override
            public void run() {
                verifyPending();
            }
        }).start();
    }

    public static void tickVerify() {
        // stateTime is cleared first, so the dialog opens once per failure.
        if (state == 3 && stateTime > 0L && System.currentTimeMillis() >= stateTime) {
            stateTime = 0L;
            checkLicense();
        }
    }

    private static int hash(String s) {
        // A null string returns 0; an empty string returns the starting constant 0x9E3779B9
        // unchanged.
        if (s == null) return 0;
        int h = 0x9E3779B9;
        for (int i = 0; i < s.length(); i++) {
            h = (h * 31 + s.charAt(i)) ^ (h >>> 17);
        }
        return h;
    }
}
