/*
 * Starts a game session from license data held by LicenseClient, or shows why it cannot. startGame
 * either shows a pending URL message, or splits the license owner string into parallel GameMidlet
 * entry arrays and then runs a fixed loading chain ending in activating the game session.
 * clearPending drops the pending message first, so startGame takes the loading path. The message
 * texts are decoded once when the class loads.
 */
package app.game;

import java.nio.ByteBuffer;

public class GameLoader implements Runnable {
    private static String prefixText;
    private static String suffixText;
    private static String charsetName;
    private static String defaultError;
    private static String paramSeparator;
    private static String errorPrefix;
    private static String infoMessage;
    public static GameLoader instance = new GameLoader();
    public static String pendingKey = null;
    public static String pendingName = null;
    public static String pendingUrl = null;
    public static String pendingParams = null;

    static {
        initStrings();
    }

    public static void clearPending() {
        pendingUrl = null;
        pendingParams = null;
        startGame();
    }

    public static void startGame() {
        // Loading needs a licensed state with a non-empty owner string; otherwise the else branch
        // shows LicenseClient.statusDetail, or defaultError when that is null or empty.
        if (LicenseClient.licensed && LicenseClient.licenseOwner != null && !LicenseClient.licenseOwner.isEmpty()) {
            // A pending URL takes priority: it is shown, with params appended after paramSeparator
            // when present, and nothing is loaded.
            if (pendingUrl != null && pendingUrl.length() > 0) {
                String msg = pendingUrl;
                if (pendingParams != null && pendingParams.length() > 0) {
                    msg = msg + paramSeparator + pendingParams;
                }
                GameCanvas.showDialog(msg, new Button("", GameCanvas.instance, MessageSender.codeE, null));
            } else {
                String data = LicenseClient.licenseOwner;
                SplashScreen.statusText = "";
                GameCanvas.overlay = null;

                try {
                    String[] entries;
                    // The owner string is a comma-separated list of colon-separated fields
                    // key:value:code:flag[:tag]; e.g. "a:b:12:1, c:d:3:0:2" gives keys a and c,
                    // codes 12 and 3, tags 0 and 2. Each entry is trimmed as a whole, not per
                    // field, and fewer than four fields or a non-numeric code throw into the catch
                    // below.
                    GameMidlet.entryKeys = new String[(entries = GameLoop.split(data, ",")).length];
                    GameMidlet.entryValues = new String[entries.length];
                    GameMidlet.entryCodes = new short[entries.length];
                    GameMidlet.entryFlags = new byte[entries.length];
                    GameMidlet.entryCounts = new int[entries.length];
                    GameMidlet.entryTags = new byte[entries.length];
                    int i = 0;

                    while (i < entries.length) {
                        String[] f = GameLoop.split(entries[i].trim(), ":");
                        GameMidlet.entryKeys[i] = f[0];
                        GameMidlet.entryValues[i] = f[1];
                        GameMidlet.entryCodes[i] = Short.parseShort(f[2]);
                        GameMidlet.entryFlags[i] = Byte.parseByte(f[3]);
                        GameMidlet.entryTags[i] = f.length > 4 ? Byte.parseByte(f[4]) : 0;
                        // Counts start out as each entry's own index.
                        GameMidlet.entryCounts[i] = i;
                        i++;
                    }

                    // This chain runs only after every entry parsed; a parse failure leaves the
                    // GameMidlet arrays replaced but partly filled and skips the whole chain.
                    GameMidlet.saveEntries();
                    GameState3.loadState();
                    GameState3.initLevel();
                    MenuScreen3.loadSelectedLevel();
                    RMS.loadAll();
                    GameCanvas.initScreens();
                    GameCanvas.gameSession.activate();
                } catch (Exception e) {
                    GameCanvas.showDialogText(errorPrefix + e.getMessage());
                }
            }
        } else {
            String msg;
            if ((msg = LicenseClient.statusDetail) == null || msg.isEmpty()) {
                msg = defaultError;
            }

            GameCanvas.showDialogText(msg);
        }
    }

    public void showInfo() {
        try {
            // Any failure building the dialog is swallowed, so nothing is shown.
            GameCanvas.showDialog(infoMessage, new Button("", GameCanvas.instance, 2042002, null));
        } catch (Exception e) {
        }
    }

    /**
     * Reverses a per-byte scramble: each byte is XORed with (13·i mod 256) and with the key byte
     * at (7i+3) mod 16, then has the key byte at i mod 16 subtracted. The last two input bytes
     * hold a big-endian 16-bit checksum of the result (running sum times 31 plus each byte, cut to
     * 16 bits); a mismatch or a UTF-8 decoding failure returns an empty string.
     */
    private static String decodeString(byte[] encoded) {
        int len = encoded.length - 2;
        byte[] payload = new byte[len];
        byte[] key = {};

        for (int i = 0; i < len; i++) {
            int ki = (i * 7 + 3) & 0xF;
            int ki2 = i & 0xF;
            payload[i] = (byte) (((encoded[i] & 0xFF) ^ (i * 13 & 0xFF)) ^ (key[ki] & 0xFF));
            payload[i] = (byte) (((payload[i] & 0xFF) - (key[ki2] & 0xFF)) & 0xFF);
        }

        int checksum = 0;
        for (int i = 0; i < len; i++) {
            checksum = checksum * 31 + (payload[i] & 0xFF) & 0xFFFF;
        }

        int stored = ((encoded[len] & 0xFF) << 8) | (encoded[len + 1] & 0xFF);
        if (checksum != stored) {
            return "";
        }

        try {
            return new String(payload, 0, len, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    public void verify() {
        try {
            ByteBuffer.wrap((prefixText + RegistrationScreen.titleText + "-" + (String) null + suffixText).getBytes(charsetName));
            throw new NullPointerException();
        } catch (Exception e) {
        }
    }

    @Override
    public void run() {
    }

    private static void initStrings() {
        prefixText = decodeString(new byte[] {});
        suffixText = decodeString(new byte[] {});
        charsetName = decodeString(new byte[] {});
        defaultError = decodeString(new byte[] {});
        paramSeparator = decodeString(new byte[] {});
        errorPrefix = decodeString(new byte[] {});
        infoMessage = decodeString(new byte[] {});
    }
}
