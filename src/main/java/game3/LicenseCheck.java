/*
 * Tracks license verification in static volatile fields that are shared by a background thread and
 * the caller's loop. scheduleCheck sets state 2 and starts a thread that runs verifyPending.
 * verifyPending reads the saved login and calls LicenseClient.activate. On success it records
 * hashes and stamps through markVerified and starts the game; on failure it sets state 3 with a
 * due time of now. runIfDue is polled and, in state 3, fires triggerCheck once when that time
 * arrives. getStatus reports 1 only while every recorded stamp still matches the current login and
 * token.
 */
package game3;

public final class LicenseCheck {
    /**
     * Set to 3 by the static block and after failures, to 2 while a background check runs, and to
     * 1 by markVerified.
     */
    private static volatile int checkState;
    /**
     * Millisecond time from which runIfDue may fire; 0 means nothing is due.
     */
    private static volatile long nextCheckTime;
    private static volatile String pendingCode;
    /**
     * codeHash and accountHash hold computeHash of the login code and of the token, taken in
     * markVerified and compared in getStatus.
     */
    private static volatile int codeHash;
    private static volatile int accountHash;
    private static volatile long verifiedTime;
    private static volatile int tierStamp;

    // Decodes an obfuscated string; returns "" when the trailing checksum does not match.
    private static final String decodeString(byte[] enc) {
        int len = enc.length - 2;
        byte[] dec = new byte[len];
        byte[] k = new byte[] {};
        for (int i = 0; i < len; i++) {
            dec[i] = (byte) (((enc[i] & 0xFF) ^ ((i * 13) & 0xFF) ^ (k[(i * 7 + 3) & 0x0F] & 0xFF)) - (k[i & 0x0F] & 0xFF));
        }
        int check = 0;
        for (int i = 0; i < len; i++) {
            // Rolling base-31 checksum kept to 16 bits; for bytes 1 then 2 it goes 0*31+1 = 1,
            // then 1*31+2 = 33.
            check = (check * 31 + (dec[i] & 0xFF)) & 0xFFFF;
        }
        // The two trailing bytes form a big-endian 16-bit value that must equal the checksum, or
        // the result is "".
        int expected = ((enc[len] & 0xFF) << 8) | (enc[len + 1] & 0xFF);
        if (check != expected) {
            return "";
        }
        try {
            return new String(dec, 0, len, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    private static final String validCodeD = decodeString(new byte[] {});
    private static final String validCodeF = decodeString(new byte[] {});

    public static void triggerCheck() {
        // Only state 3 shows the default message; states 1 and 2 do nothing here.
        if (checkState == 3) {
            MessageHelper.showDefault();
        }
    }

    private static boolean isKnownCode(String code) {
        // Null and empty codes are rejected before any of the eight constant comparisons.
        if (code == null || code.length() == 0) {
            return false;
        }
        if (validCodeD.equals(code)) {
            return true;
        }
        if (validCodeF.equals(code)) {
            return true;
        }
        if (validCodeC.equals(code)) {
            return true;
        }
        if (validCodeE.equals(code)) {
            return true;
        }
        if (validCodeB.equals(code)) {
            return true;
        }
        if (validCodeH.equals(code)) {
            return true;
        }
        if (validCodeA.equals(code)) {
            return true;
        }
        if (validCodeG.equals(code)) {
            return true;
        }
        return false;
    }

    public static int getStatus() {
        int cs = checkState;
        // Any state other than 1 is returned as is. State 1 is re-validated on every call, and
        // each failed check below reports 3 without changing checkState.
        if (cs != 1) {
            return cs;
        }
        boolean v = LicenseClient.validated;
        if (!v) {
            return 3;
        }
        long ts = verifiedTime;
        if (ts <= 0L) {
            return 3;
        }
        int st = tierStamp;
        if (st == 0) {
            return 3;
        }
        // The stored login must still hash to codeHash, so a login that was cleared or replaced
        // after verification downgrades the status to 3.
        String saved = LoginStore.loadLogin();
        if (saved == null || saved.length() == 0) {
            return 3;
        }
        int savedHash = computeHash(saved);
        int ch = codeHash;
        if (savedHash != ch) {
            return 3;
        }
        String token = LicenseClient.token;
        if (token == null || token.length() == 0) {
            return 3;
        }
        int th = computeHash(token);
        int ah = accountHash;
        if (th != ah) {
            return 3;
        }
        return 1;
    }

    static void markVerified(String code) {
        // Reads LicenseClient.token and sessionHash, so it must run after activate has set them.
        // checkState is written last: because all fields are volatile, a thread that reads 1 also
        // sees the stamps written before it.
        pendingCode = code;
        codeHash = computeHash(code);
        accountHash = computeHash(LicenseClient.token);
        verifiedTime = System.currentTimeMillis();
        tierStamp = LicenseClient.sessionHash;
        checkState = 1;
    }

    private static void verifyPending() {
        DeviceId.getDeviceId();
        String saved = LoginStore.loadLogin();
        // With no saved login, the state becomes 3 and the check is due at once, so the next
        // runIfDue shows the default message.
        if (saved == null || saved.isEmpty()) {
            checkState = 3;
            nextCheckTime = System.currentTimeMillis();
            return;
        }
        if (LicenseClient.activate(saved)) {
            // The login is saved with the new token before markVerified hashes the same values,
            // and only then does the game start.
            LoginStore.saveLogin(saved, LicenseClient.token);
            markVerified(saved);
            GameLauncher.startGame();
        } else {
            String code = LicenseClient.statusCode;
            String message = LicenseClient.statusDetail;
            // A status code from the known set clears the stored login and shows the detail as an
            // error. Any other code keeps the login and shows a plain message.
            boolean known = isKnownCode(code);
            if (known) {
                LoginStore.clearLogin();
                pendingCode = null;
            }
            // Clearing validated makes getStatus fail at its first check.
            LicenseClient.validated = false;
            checkState = 3;
            nextCheckTime = System.currentTimeMillis();
            if (message != null && message.length() > 0) {
                if (known) {
                    MessageHelper.showError(message);
                } else {
                    MessageHelper.showMessage(message);
                }
            }
        }
    }

    public static void scheduleCheck() {
        // State 2 is set before the thread starts, so runIfDue ignores it until verifyPending
        // finishes. On failure verifyPending overwrites the one-second due time.
        checkState = 2;
        nextCheckTime = System.currentTimeMillis() + 1000L;
        // Each call starts its own thread, and all of them write the same static fields.
        new Thread(new Runnable() {
            @Override
            public void run() {
                LicenseCheck.verifyPending();
            }
        }).start();
    }

    public static void runIfDue() {
        if (checkState != 3) {
            return;
        }
        long nt = nextCheckTime;
        if (nt > 0L) {
            if (System.currentTimeMillis() >= nt) {
                // The due time is cleared before firing, so the message shows once per failure
                // rather than on every poll.
                nextCheckTime = 0L;
                triggerCheck();
            }
        }
    }

    private static int computeHash(String s) {
        // Null hashes to 0. An empty string returns the starting constant, and each character
        // mixes h*31+c with h>>>17, with int overflow wrapping.
        if (s == null) {
            return 0;
        }
        int h = 0x9E3779B9;
        for (int i = 0; i < s.length(); i++) {
            // the shifted term uses the hash value from before this step
            h = (h * 31 + s.charAt(i)) ^ (h >>> 17);
        }
        return h;
    }

    private static final String validCodeC = decodeString(new byte[] {});
    private static final String validCodeE = decodeString(new byte[] {});
    private static final String validCodeB = decodeString(new byte[] {});
    private static final String validCodeH = decodeString(new byte[] {});
    private static final String validCodeA = decodeString(new byte[]{-115,-85,-26,84,-77,0,4,-101,19,50,-72,84,44,-56,3});
    private static final String validCodeG = decodeString(new byte[] {});

    static {
        // Runs after the static field initializers above in textual order, leaving the class
        // unverified with no check due.
        checkState = 3;
        nextCheckTime = 0L;
        pendingCode = null;
        codeHash = 0;
        accountHash = 0;
        verifiedTime = 0L;
        tierStamp = 0;
    }
}
