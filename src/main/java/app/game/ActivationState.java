/*
 * Keeps the game's activation status in static fields: state is 1 after activate, 2 while
 * startVerify's background check runs, and 3 otherwise. startVerify sets state 2 and runs verify
 * on a new thread. verify loads the stored credentials and checks them with LicenseClient. On
 * success it records them through activate and starts the game; otherwise it resets state to 3
 * with a deadline of now, which a later checkDeadline call turns into one processState call.
 * getState does not trust state 1 alone and rechecks it against hashes taken by activate.
 */
package app.game;

public final class ActivationState {
    /**
     * Volatile because verify writes these fields on its own thread while other threads read them;
     * the initial 3 reads as not active.
     */
    private static volatile int state = 3;
    /**
     * Zero means no deadline; checkDeadline acts only on a positive value.
     */
    private static volatile long deadline = 0L;
    private static volatile String pendingKey = null;
    /**
     * Hashes of the activated key and owner, compared by getState against fresh hashOf results.
     */
    private static volatile int checkHash = 0;
    private static volatile int adHash = 0;
    /**
     * Both stamp values must be nonzero for getState to accept state 1.
     */
    private static volatile long stampTime = 0L;
    private static volatile int checkStamp = 0;
    /**
     * Status codes that make verify drop the stored credentials; set once by initCodes from the
     * static initializer.
     */
    private static String firstRevokeCode;
    private static String secondRevokeCode;
    private static String thirdRevokeCode;
    private static String fourthRevokeCode;
    private static String fifthRevokeCode;
    private static String sixthRevokeCode;
    private static String seventhRevokeCode;
    private static String eighthRevokeCode;

    // Decodes an obfuscated string; returns an empty string when the checksum does not match.
    private static String decodeString(byte[] encoded) {
        int length = encoded.length - 2;
        byte[] decoded = new byte[length];
        byte[] key = {};

        int i;
        for(i = 0; i < length; ++i) {
            decoded[i] = (byte)((encoded[i] & 255 ^ i * 13 & 255 ^ key[i * 7 + 3 & 15] & 255) - (key[i & 15] & 255) & 255);
        }

        i = 0;
        for(int j = 0; j < length; ++j) {
            i = i * 31 + (decoded[j] & 255) & '\uffff';
        }

        if(i != ((encoded[length] & 255) << 8 | encoded[length + 1] & 255)) {
            return "";
        }
        try {
            return new String(decoded, 0, length, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    static {
        initCodes();
    }

    public static void processState() {
        if(state == 3) {
            MessageSender.clearState();
        }

    }

    private static boolean isKnownCode(String code) {
        // Null or empty input is rejected before any comparison, so it never counts as known.
        if(code != null && code.length() != 0) {
            if(firstRevokeCode.equals(code)) {
                return true;
            } else if(secondRevokeCode.equals(code)) {
                return true;
            } else if(thirdRevokeCode.equals(code)) {
                return true;
            } else if(fourthRevokeCode.equals(code)) {
                return true;
            } else if(fifthRevokeCode.equals(code)) {
                return true;
            } else if(sixthRevokeCode.equals(code)) {
                return true;
            } else if(seventhRevokeCode.equals(code)) {
                return true;
            } else if(eighthRevokeCode.equals(code)) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    public static int getState() {
        int current;
        // Only state 1 is rechecked; the method never writes state and just reports 3 when any
        // check fails.
        if((current = state) != 1) {
            return current;
        } else if(!LicenseClient.licensed) {
            return 3;
        } else if(stampTime <= 0L) {
            return 3;
        } else if(checkStamp == 0) {
            return 3;
        } else {
            String credentials;
            if((credentials = SaveData.loadCredentials()) != null && credentials.length() != 0) {
                // The credentials saved now must hash to the value taken at activation.
                if(hashOf(credentials) != checkHash) {
                    return 3;
                } else {
                    String owner;
                    if((owner = LicenseClient.licenseOwner) != null && owner.length() != 0) {
                        return hashOf(owner) != adHash?3:1;
                    } else {
                        return 3;
                    }
                }
            } else {
                return 3;
            }
        }
    }

    /**
     * State is written last: since every field here is volatile, a thread that reads state 1 also
     * sees the hashes and stamps written before it.
     */
    static void activate(String key) {
        pendingKey = key;
        checkHash = hashOf(key);
        adHash = hashOf(LicenseClient.licenseOwner);
        stampTime = System.currentTimeMillis();
        checkStamp = LicenseClient.sessionHash;
        state = 1;
    }

    // Verifies the stored credentials. On success they are saved again, the
    // state becomes active and the game starts; otherwise the state is reset,
    // credentials are dropped for known codes, and the status detail is shown.
    private static void verify() {
        DeviceInfo.getDeviceId();
        String credentials;
        if((credentials = SaveData.loadCredentials()) != null && !credentials.isEmpty()) {
            if(LicenseClient.verifyLicense(credentials)) {
                SaveData.saveCredentials(credentials, LicenseClient.licenseOwner);
                activate(credentials);
                GameLoader.startGame();
            } else {
                String message = LicenseClient.statusMessage;
                String detail = LicenseClient.statusDetail;
                boolean known;
                // For a known code the saved credentials and pendingKey are cleared, so the next
                // verify takes the no-credentials branch.
                if(known = isKnownCode(message)) {
                    SaveData.clearCredentials();
                    pendingKey = null;
                }

                LicenseClient.licensed = false;
                state = 3;
                // A deadline of now lets the next checkDeadline call run processState at once.
                deadline = System.currentTimeMillis();
                if(detail != null && detail.length() > 0) {
                    // Known codes show the detail as an error; other codes send it as a message.
                    if(known) {
                        MessageSender.showError(detail);
                    } else {
                        MessageSender.sendMessage(detail);
                    }
                }
            }
        } else {
            // Without stored credentials the licensed flag is left as it is; only state and
            // deadline are reset.
            state = 3;
            deadline = System.currentTimeMillis();
        }
    }

    // Marks verification in progress, sets the deadline one second ahead and
    // runs verify() on a new thread.
    public static void startVerify() {
        // While state is 2, checkDeadline ignores the deadline because it needs state 3.
        state = 2;
        deadline = System.currentTimeMillis() + 1000L;
        (new Thread(new Runnable() {
            @Override
            public void run() {
                ActivationState.verify();
            }
        })).start();
    }

    public static void checkDeadline() {
        if(state == 3 && deadline > 0L && System.currentTimeMillis() >= deadline) {
            // Clearing the deadline first makes processState run once per failure, not on every
            // later call.
            deadline = 0L;
            processState();
        }

    }

    private static int hashOf(String text) {
        if(text == null) {
            return 0;
        } else {
            // Each step uses the old hash twice, (hash*31 + char) XOR (hash >>> 17), wrapping on
            // int overflow; null gives 0 and an empty string gives this seed.
            int hash = -1640531527;
            for(int i = 0; i < text.length(); ++i) {
                hash = hash * 31 + text.charAt(i) ^ hash >>> 17;
            }

            return hash;
        }
    }

    private static void initCodes() {
        firstRevokeCode = decodeString(new byte[]{});
        secondRevokeCode = decodeString(new byte[]{});
        thirdRevokeCode = decodeString(new byte[]{});
        fourthRevokeCode = decodeString(new byte[]{});
        fifthRevokeCode = decodeString(new byte[]{});
        sixthRevokeCode = decodeString(new byte[]{});
        seventhRevokeCode = decodeString(new byte[]{-115, -85, -26, 84, -77, 0, 4, -101, 19, 50, -72, 84, 44, -56, 3});
        eighthRevokeCode = decodeString(new byte[]{});
    }
}
