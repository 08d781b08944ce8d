/*
 * Starts a session only when LicenseClient reports a validated, non-empty session id; otherwise it
 * shows the status text, or a default error, in a dialog. With loadUrl set, startLoad offers that
 * address in a menu dialog. Without loadUrl, it parses the session id as a record list into
 * GameMidlet's parallel arrays, then brings up storage, save slot and screens in a fixed order.
 * The static initializer fills the private text fields through decodeString before any method can
 * read them.
 */
package app.strings;

import java.nio.ByteBuffer;

public class Bootstrap implements Runnable {
    public static Bootstrap instance = new Bootstrap();
    public static String serverUrl = null;
    public static String fallbackUrl = null;
    public static String loadUrl = null;
    public static String loadParams = null;
    private static String prefix;
    private static String suffix;
    private static String charset;
    private static String defaultError;
    private static String separator;
    private static String errorPrefix;
    private static String dialogTitle;

    /**
     * Clearing both load fields sends the following startLoad past the menu-dialog branch to
     * record parsing, provided the license check passes.
     */
    public static void resetLoad() {
        loadUrl = null;
        loadParams = null;
        startLoad();
    }

    public static void startLoad() {
        if (!LicenseClient.validated
            || LicenseClient.sessionId == null
            || LicenseClient.sessionId.isEmpty()) {
            String msg = LicenseClient.statusDetail;
            if (msg == null || msg.isEmpty()) {
                msg = defaultError;
            }

            MainCanvas.showDialog(msg);
            return;
        }

        // A non-empty loadUrl wins over record parsing; params are appended after separator only
        // when present, so url u with params p gives u + separator + p.
        if (loadUrl != null && loadUrl.length() > 0) {
            String downloadUrl = loadUrl;
            if (loadParams != null && loadParams.length() > 0) {
                downloadUrl = loadUrl + separator + loadParams;
            }

            // The button's listener is MainCanvas, and its action code is Dispatcher.codeMinus5.
            Button activator = new Button("", MainCanvas.instance, Dispatcher.codeMinus5, null);
            MainCanvas.showMenuDialog(downloadUrl, activator);
            return;
        }

        String rawRecords = LicenseClient.sessionId;

        LoadingScreen.title = "";
        MainCanvas.overlay = null;

        try {
            // Each record is "key:value:weight:level[:extra]", records separated by commas.
            String[] records = AutoPlayer.splitString(rawRecords, ",");
            // All six arrays share one index per record, and scores starts as the identity order
            // 0, 1, 2 and so on.
            GameMidlet.keys = new String[records.length];
            GameMidlet.values = new String[records.length];
            GameMidlet.weights = new short[records.length];
            GameMidlet.levels = new byte[records.length];
            GameMidlet.scores = new int[records.length];
            GameMidlet.buffer = new byte[records.length];

            for (int i = 0; i < records.length; i++) {
                // At least four colon-separated parts are required; fewer parts, or numbers
                // outside the short or byte range, throw and end in the error dialog below.
                // Example: "a:b:300:2" gives key a, value b, weight 300, level 2 and buffer 0.
                String[] parts = AutoPlayer.splitString(records[i].trim(), ":");
                GameMidlet.keys[i] = parts[0];
                GameMidlet.values[i] = parts[1];
                GameMidlet.weights[i] = Short.parseShort(parts[2]);
                GameMidlet.levels[i] = Byte.parseByte(parts[3]);
                GameMidlet.buffer[i] = parts.length > 4 ? Byte.parseByte(parts[4]) : 0;
                GameMidlet.scores[i] = i;
            }

            // The records are saved first, and the session manager starts only after storage, save
            // slot and screens are set up.
            GameMidlet.saveRecords();
            EntryStore.loadAll();
            EntryStore.reload();
            SaveSlotMenu.loadCurrentSlot();
            RMS.open();
            MainCanvas.initScreens();
            MainCanvas.sessionManager.start();
        } catch (Exception e) {
            // getMessage can return null, in which case the dialog shows errorPrefix followed by
            // "null".
            MainCanvas.showDialog(errorPrefix + e.getMessage());
            return;
        }
    }

    @Override
    public void run() {
    }

    /**
     * Shows dialogTitle in a menu dialog whose button carries action 2042002 with MainCanvas as
     * listener; any exception is dropped silently.
     */
    public void reportStats() {
        try {
            String payload = dialogTitle;
            Button activator = new Button("", MainCanvas.instance, 2042002, null);
            MainCanvas.showMenuDialog(payload, activator);
        } catch (Exception e) {
            return;
        }
    }

    public void pingServer() {
        try {
            String payload = prefix + RegisterScreen.title + "-" + null + suffix;
            ByteBuffer.wrap(payload.getBytes(charset));
            throw new NullPointerException();
        } catch (Exception e) {
            return;
        }
    }

    static {
        // Runs when the class is first initialized, so the text fields are set before resetLoad or
        // startLoad reads them.
        initStrings();
    }

    private static void initStrings() {
        prefix = decodeString(new byte[]{});
        suffix = decodeString(new byte[]{});
        charset = decodeString(new byte[]{});
        defaultError = decodeString(new byte[]{});
        separator = decodeString(new byte[]{});
        errorPrefix = decodeString(new byte[]{});
        dialogTitle = decodeString(new byte[]{});
    }

    // Decodes an obfuscated string; returns "" when the trailing checksum does not match.
    private static String decodeString(byte[] data) {
        // The final two bytes of data are a big-endian checksum rather than text.
        int dataLen = data.length - 2;
        byte[] out = new byte[dataLen];
        byte[] key = new byte[]{};

        for (int i = 0; i < dataLen; i++) {
            // Each byte is XORed with (i*13)&0xFF and with the key byte at (i*7+3)&0xF; the key
            // byte at i&0xF is then subtracted, all modulo 256.
            out[i] = (byte)((data[i] & 0xFF ^ (i * 13 & 0xFF) ^ (key[(i * 7 + 3) & 0xF] & 0xFF)) - (key[i & 0xF] & 0xFF) & 0xFF);
        }

        int hash = 0;

        for (int i = 0; i < dataLen; i++) {
            // Rolling hash kept to 16 bits: for output bytes 1 and 2 the hash goes 1, then 31+2 =
            // 33, so the stored bytes must be 0x00 and 0x21.
            hash = hash * 31 + (out[i] & 0xFF) & 65535;
        }

        int expected = (data[dataLen] & 0xFF) << 8 | data[dataLen + 1] & 0xFF;
        if (hash != expected) {
            return "";
        } else {
            try {
                return new String(out, 0, dataLen, "UTF-8");
            } catch (Exception e) {
                return "";
            }
        }
    }
}
