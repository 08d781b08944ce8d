/*
 * Keeps a license state that is shared with a background thread. The state is 3 at start and after
 * a failed check, 2 while verify runs, and 1 once activate records a passing key.
 * startVerification launches verify, which either activates the stored credential or drops to 3
 * with an immediate deadline, and pollTimer then runs the default action once. getStatus reports 1
 * only while the stored credential and token still hash to the values captured at activation.
 */
package app.strings2;

public final class LicenseCheck {
    private static String knownKeyA;
    private static String knownKeyB;
    private static volatile long stateDeadline = 0L;
    private static String knownKeyC;
    private static String knownKeyD;
    private static volatile int keyHashA = 0;
    private static String knownKeyE;
    private static volatile String currentKey = null;
    private static String knownKeyF;
    private static volatile int keyHashB = 0;
    private static volatile int hashSalt = 0;
    private static String knownKeyG;
    /**
     * Starts at 3 so the default action runs until a verification succeeds; volatile because
     * verify writes it from its own thread.
     */
    private static volatile int state = 3;
    private static String knownKeyH;
    private static volatile long checkTime = 0L;

    static {
        initKnownKeys();
    }
    
    /**
     * The last two bytes of the input hold a big-endian 16-bit checksum of the decoded text, and
     * each earlier byte is undone with a position-based XOR and a subtraction taken from a
     * 16-entry key table. The result is an empty string on a checksum mismatch or invalid UTF-8.
     */
    private static String decodeString(byte[] encoded) {
        int length = encoded.length - 2;
        byte[] decoded = new byte[length];
        byte[] key = {};
        for (int k = 0; k < length; k++) {
            decoded[k] = (byte)((encoded[k] & 0xFF ^ k * 13 & 0xFF ^ key[k * 7 + 3 & 0x0F] & 0xFF) - (key[k & 0x0F] & 0xFF) & 0xFF);
        }
        int checksum = 0;
        for (int j = 0; j < length; j++) {
            checksum = checksum * 31 + (decoded[j] & 0xFF) & 0xFFFF;
        }
        if (checksum != ((encoded[length] & 0xFF) << 8 | encoded[length + 1] & 0xFF)) {
            return "";
        }
        try {
            return new String(decoded, 0, length, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Acts only in state 3, so a check that is running or has succeeded suppresses the default
     * action.
     */
    public static void runPendingAction() {
        if(state == 3) {
            SessionActions.showDefault();
        }
    }

    /**
     * Null or empty input is rejected before any of the eight comparisons.
     */
    private static boolean isKnownKey(String key) {
        if (key == null || key.length() == 0) {
            return false;
        }
        if(knownKeyD.equals(key)) {
            return true;
        }
        if(knownKeyF.equals(key)) {
            return true;
        }
        if(knownKeyC.equals(key)) {
            return true;
        }
        if(knownKeyE.equals(key)) {
            return true;
        }
        if(knownKeyB.equals(key)) {
            return true;
        }
        if(knownKeyH.equals(key)) {
            return true;
        }
        if(knownKeyA.equals(key)) {
            return true;
        }
        if(knownKeyG.equals(key)) {
            return true;
        }
        return false;
    }
    
    /**
     * Any state other than 1 is returned unchanged. State 1 is re-validated on every call and
     * reported as 3 when the verifier flag is cleared, activation data is missing, or the
     * credential or token no longer hash to the values activate captured. The field itself is left
     * unchanged.
     */
    public static int getStatus() {
        int status;
        if((status = state) != 1) {
            return status;
        }
        if(!LicenseVerifier.verified) {
            return 3;
        }
        if(checkTime <= 0L) {
            return 3;
        }
        if(hashSalt == 0) {
            return 3;
        }
        String credential;
        if((credential = CredentialStore.loadCredentials()) == null || credential.length() == 0)  {
            return 3;
        }
        if(hashKey(credential) != keyHashA) {
            return 3;
        }
        String token;
        if((token = LicenseVerifier.token) == null || token.length() == 0) {
            return 3;
        }
        if(hashKey(token) != keyHashB) {
            return 3;
        }
        return 1;
    }
    
    /**
     * The other volatile fields are written before state, so a thread that reads state as 1 in
     * getStatus also sees the hashes, time and salt set here.
     */
    static void activate(String key) {
        currentKey = key;
        keyHashA = hashKey(key);
        keyHashB = hashKey(LicenseVerifier.token);
        checkTime = System.currentTimeMillis();
        hashSalt = LicenseVerifier.sessionHash;
        state = 1;
    }
    
    /**
     * Runs on the thread from startVerification. Every failure path sets state 3 with a deadline
     * of now, so the next pollTimer call runs the pending action.
     */
    private static void verify() {
        DeviceIdentifier.getDeviceId();
        String stored;
        if((stored = CredentialStore.loadCredentials()) == null || stored.isEmpty()) {
            state = 3;
            stateDeadline = System.currentTimeMillis();
            return;
        }
        if(LicenseVerifier.checkLicense(stored)) {
            CredentialStore.saveCredentials(stored, LicenseVerifier.token);
            activate(stored);
            ConnectionHelper.startSession();
            return;
        }
        String message = LicenseVerifier.statusMessage;
        String detail = LicenseVerifier.statusDetail;
        boolean cleared;
        // When the status message equals a known key, the stored credential is discarded and the
        // detail is shown as a plain message rather than an error.
        if(cleared = isKnownKey(message)) {
            CredentialStore.clearCredentials();
            currentKey = null;
        }
        LicenseVerifier.verified = false;
        state = 3;
        stateDeadline = System.currentTimeMillis();
        if (detail != null && detail.length() > 0) {
            if(cleared) {
                SessionActions.showMessage(detail);
            } else {
                SessionActions.showError(detail);
            }
        }
    }

    /**
     * State 2 keeps pollTimer idle until verify finishes, and verify overwrites the deadline on
     * every failure path.
     */
    public static void startVerification() {
        state = 2;
        stateDeadline = System.currentTimeMillis() + 1000L;
        new Thread(new Runnable() {
            @Override
            public void run() {
                LicenseCheck.verify();
            }
        }).start();
    }

    /**
     * Clearing the deadline before acting makes each expiry fire only once.
     */
    public static void pollTimer() {
        if(state == 3 && stateDeadline > 0L && System.currentTimeMillis() >= stateDeadline) {
            stateDeadline = 0L;
            LicenseCheck.runPendingAction();
        }
    }
    
    /**
     * Null gives 0. Otherwise the hash starts from a fixed seed, and for each character it
     * computes hash*31 plus the character, then XORs in the old hash shifted right by 17, because
     * addition binds tighter than XOR; int overflow wraps.
     */
    private static int hashKey(String value) {
        if (value == null) {
            return 0;
        }
        int hash = -1640531527;
        for (int index = 0; index < value.length(); ++index) {
            hash = hash * 31 + value.charAt(index) ^ hash >>> 17;
        }
        return hash;
    }

    /**
     * Runs once from the static initializer. knownKeyA's 15-byte input is filled entry by entry,
     * and the one index left unassigned stays zero.
     */
    private static void initKnownKeys() {
        knownKeyD = decodeString(new byte[]{});
        knownKeyF = decodeString(new byte[]{});
        knownKeyC = decodeString(new byte[]{});
        knownKeyE = decodeString(new byte[]{});
        knownKeyB = decodeString(new byte[]{});
        knownKeyH = decodeString(new byte[]{});
        byte[] keyBytes = new byte[15];
        keyBytes[0] = -115;
        keyBytes[1] = -85;
        keyBytes[2] = -26;
        keyBytes[3] = 84;
        keyBytes[4] = -77;
        keyBytes[6] = 4;
        keyBytes[7] = -101;
        keyBytes[8] = 19;
        keyBytes[9] = 50;
        keyBytes[10] = -72;
        keyBytes[11] = 84;
        keyBytes[12] = 44;
        keyBytes[13] = -56;
        keyBytes[14] = 3;
        knownKeyA = decodeString(keyBytes);
        knownKeyG = decodeString(new byte[]{});
    }
}
