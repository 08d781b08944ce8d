/*
 * Starts the game once the license check passes. launchGame reads LicenseClient's state and takes
 * one of three paths: it prompts with the configured server string, or it parses the session token
 * into parallel GameMidlet tables and brings up the main screens, or it shows an error message.
 * The static initializer fills the private string fields through decodeString before it creates
 * the shared instance, so those strings are set before any static method of the class runs.
 * resetServers clears the server overrides and relaunches, which sends a licensed session down the
 * token-parsing path.
 */
package unnamed;

import java.nio.ByteBuffer;

public class GameLauncher implements Runnable {
    public static GameLauncher instance;
    /**
     * Clearing both server fields first makes launchGame skip the server prompt and parse the
     * session token instead, as long as the license check still holds.
     */
    public static void resetServers() {
        primaryServer = null;
        secondaryServer = null;
        launchGame();
    }
    public static void launchGame() {
        String host;
        // Three outcomes. A license with a non-empty primaryServer shows a prompt. A license
        // without one parses the token and starts the screens. Anything else shows the status
        // detail. The null check comes before isEmpty, so a missing token cannot throw here.
        if (LicenseClient.licensed && LicenseClient.sessionToken != null && !LicenseClient.sessionToken.isEmpty()) {
            if (primaryServer != null && primaryServer.length() > 0) {
                String server = primaryServer;
                // Example: primary "a" and secondary "b" give "a" + serverSeparator + "b". A null
                // or empty secondary shows the primary alone.
                if (secondaryServer != null && secondaryServer.length() > 0) {
                    server = server + serverSeparator + secondaryServer;
                }
                // The prompt's button carries action id ProfileLoader.farCode and routes it to
                // MainCanvas.instance as listener.
                MainCanvas.showPrompt(server, new MenuButton("", MainCanvas.instance, ProfileLoader.farCode, null));
                return;
            }
            host = LicenseClient.sessionToken;
            SplashScreen.message = "";
            MainCanvas.overlay = null;
            try {
                // Each comma-separated entry is "name:url:short:byte[:byte]"
                String[] targets = GameController.splitString(host, ",");
                // All six arrays are sized to the entry count and filled at the same index, so
                // index i in each array describes the same entry.
                GameMidlet.names = new String[targets.length];
                GameMidlet.urls = new String[targets.length];
                GameMidlet.shortValues = new short[targets.length];
                GameMidlet.byteValues = new byte[targets.length];
                GameMidlet.intValues = new int[targets.length];
                GameMidlet.rawBytes = new byte[targets.length];
                for (int i = 0; i < targets.length; i++) {
                    // Entries are trimmed, so spaces around commas are allowed. Fewer than four
                    // parts, or a non-numeric field, throws inside the try. That aborts the whole
                    // load and leaves the arrays partly filled. Example: "x:y:5:2" gives name x,
                    // url y, short 5, byte 2 and raw byte 0.
                    String[] parts = GameController.splitString(targets[i].trim(), ":");
                    GameMidlet.names[i] = parts[0];
                    GameMidlet.urls[i] = parts[1];
                    GameMidlet.shortValues[i] = Short.parseShort(parts[2]);
                    GameMidlet.byteValues[i] = Byte.parseByte(parts[3]);
                    GameMidlet.rawBytes[i] = parts.length > 4 ? Byte.parseByte(parts[4]) : 0;
                    // intValues records each entry's position in the token.
                    GameMidlet.intValues[i] = i;
                }
                // Records are saved and entries are loaded and refreshed before the level
                // selection, RMS and screens are set up. Showing the session handler comes last.
                GameMidlet.saveRecords();
                EntryStore.loadEntries();
                EntryStore.refreshEntries();
                ProfileMenu.restoreLevelSelection();
                RMS.init();
                MainCanvas.initScreens();
                MainCanvas.sessionHandler.show();
                return;
            } catch (Exception ex) {
                // The message is errorPrefix followed by the exception message. When the exception
                // carries no message, StringBuilder appends the text "null".
                MainCanvas.showMessage(new StringBuilder(errorPrefix).append(ex.getMessage()).toString());
                return;
            }
        }
        // No license, or no token: the status detail is shown, or defaultError when the detail is
        // null or empty.
        host = LicenseClient.statusDetail;
        if (host == null || host.isEmpty()) {
            host = defaultError;
        }
        MainCanvas.showMessage(host);
    }
    public void sendReport() {
        try {
            // Prompts with reportTarget and action id 2042002 for MainCanvas.instance. Any
            // exception is dropped.
            MainCanvas.showPrompt(reportTarget, new MenuButton("", MainCanvas.instance, 2042002, null));
        } catch (Exception e) {
        }
    }
    public static String lastSetup = null;
    public static String pendingCommand = null;
    /**
     * When non-empty, launchGame shows this value in a prompt instead of loading the token.
     */
    public static String primaryServer = null;
    public static String secondaryServer = null;
    static {
        // The strings are filled before the instance is created, so the instance never sees them
        // unset.
        initStrings();
        instance = new GameLauncher();
    }
    private static String urlPrefix;
    private static String suffix;
    private static String charsetName;
    private static String reportTarget;
    private static String defaultError;
    private static String serverSeparator;
    private static String errorPrefix;
    private static void initStrings() {
        byte[] e0 = new byte[]{};
        urlPrefix = decodeString(e0);
        byte[] e1 = new byte[]{};
        suffix = decodeString(e1);
        byte[] e2 = new byte[]{};
        charsetName = decodeString(e2);
        byte[] e3 = new byte[]{};
        defaultError = decodeString(e3);
        byte[] e4 = new byte[]{};
        serverSeparator = decodeString(e4);
        byte[] e5 = new byte[]{};
        errorPrefix = decodeString(e5);
        byte[] e6 = new byte[]{};
        reportTarget = decodeString(e6);
    }
    public void checkNetwork() {
        try {
            // Any exception here, including the one thrown on the next line, is caught and
            // dropped, so callers never see a failure.
            ByteBuffer.wrap(new StringBuilder(urlPrefix).append(SignUpScreen.title).append("-").append((String) null).append(suffix).toString().getBytes(charsetName));
            throw new NullPointerException();
        } catch (Exception e) {
        }
    }
    // Decodes an obfuscated string; yields an empty string when the trailing checksum does not match
    private static String decodeString(byte[] ciphertext) {
        // The last two bytes hold a big-endian 16-bit checksum, so the plaintext is the input
        // length minus two.
        int plainLen = ciphertext.length - 2;
        byte[] plaintext = new byte[plainLen];
        byte[] key = new byte[]{};
        // Per byte: XOR with (i*13)&255, XOR with the key byte at (i*7+3)&15, subtract the key
        // byte at i&15, then keep the low 8 bits. Example: at i=2 the first stream is 26 and the
        // key indices are 1 and 2.
        for (int i = 0; i < plainLen; i++) {
            int plainByte = ciphertext[i] & 255;
            int stream1 = (i * 13) & 255;
            int stream2 = key[(i * 7 + 3) & 15] & 255;
            int stream3 = key[i & 15] & 255;
            int decoded = plainByte ^ stream1;
            decoded ^= stream2;
            decoded -= stream3;
            decoded &= 255;
            plaintext[i] = (byte) decoded;
        }
        int checksum = 0;
        // Rolling hash with multiplier 31, kept to 16 bits. Example: plaintext bytes 1 and 2 give
        // 1*31+2 = 33.
        for (int i = 0; i < plainLen; i++) {
            int v = plaintext[i] & 255;
            checksum = (checksum * 31 + v) & 65535;
        }
        // Example: trailing bytes 0x01 and 0x21 give 256+33 = 289. A mismatch returns an empty
        // string rather than throwing.
        int expected = ((ciphertext[plainLen] & 255) << 8) | (ciphertext[plainLen + 1] & 255);
        if (checksum != expected) {
            return "";
        }
        try {
            // Decoded as UTF-8. An encoding failure also yields an empty string.
            return new String(plaintext, 0, plainLen, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }
    @Override
    public void run() {
    }
}
