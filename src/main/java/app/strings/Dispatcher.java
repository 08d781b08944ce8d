/*
 * Drives a name-entry flow. pollPending reads the input field, rejects blank text with an error
 * dialog, and otherwise stores the text with an 800 ms deadline. flushPending, once the deadline
 * has passed, hands the text to checkAsync, which validates it on a background thread and then
 * either saves credentials, activates and starts loading, or shows an error. The busy and pending
 * fields are volatile because that thread and the polling thread both use them. Dialog buttons
 * carry command codes derived from the class name, and message texts are decoded from byte arrays
 * when they are needed.
 */
package app.strings;

public final class Dispatcher {

    private static final byte[] emptyKeyA4;
    private static final byte[] emptyBytesB;
    private static final byte[] emptyKeyC;
    private static final byte[] emptyKeyD;
    private static final byte[] emptyKeyA;
    private static final byte[] emptyKeyF;

    static {
        // initStrings runs first because decodeText, which the other methods call, needs charset.
        initStrings();
        emptyKeyA4 = new byte[]{};
        emptyBytesB = new byte[]{};
        emptyKeyC = new byte[]{};
        emptyKeyD = new byte[]{};
        emptyKeyA = new byte[]{};
        emptyKeyF = new byte[]{};
    }

    /**
     * The low 14 bits of the scrambled name hash are kept and the top two bits are set, so the
     * code falls in 0xC000..0xFFFF (49152..65535). Every derived code below stays positive,
     * because the smallest one, codeMinus5, is at least 49147.
     */
    private static final int baseCode = (Dispatcher.class.getName().hashCode() ^ 0x5A5A5A5A) & 0x3FFF | 0xC000;
    public static final int codeBase = baseCode;
    public static final int codeMinus1 = baseCode - 1;
    public static final int codeMinus2 = baseCode - 2;
    public static final int codeMinus5 = baseCode - 5;

    private static String charset;
    /**
     * This is true while a validation thread is running. pollPending ignores input during that
     * time, and both the thread and postEmpty clear it.
     */
    private static volatile boolean busy = false;
    private static volatile String pendingText = null;
    private static volatile long pendingUntil = 0L;

    private Dispatcher() {
    }

    public static void pollPending() {
        if (busy) {
            return;
        }
        String raw = MainCanvas.inputScreen.inputField.getText();
        if (raw == null) {
            raw = "";
        }
        String text = raw.trim();
        if (text.length() == 0) {
            postError(decodeText(emptyKeyC));
            return;
        }
        pendingText = text;
        // flushPending does nothing until this deadline has passed, so the text waits at least 800
        // ms after the dialog is shown, and flushPending must be called repeatedly to pick it up.
        pendingUntil = System.currentTimeMillis() + 800L;
        MainCanvas.overlay = null;
        MainCanvas.showDialog(decodeText(emptyBytesB));
    }

    public static void flushPending() {
        if (pendingText == null) {
            return;
        }
        if (System.currentTimeMillis() < pendingUntil) {
            return;
        }
        // pendingText is copied and cleared before the thread starts, so a second flush cannot
        // start another check for the same text.
        String local = pendingText;
        pendingText = null;
        checkAsync(local);
    }

    private static void checkAsync(final String text) {
        busy = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean ok = false;
                String status = null;
                try {
                    ok = AutoPlayer.isValidName(text);
                    status = LicenseClient.statusDetail;
                } catch (Throwable t) {
                    // The error uses the exception's simple class name, e.g. java.io.IOException
                    // becomes IOException, followed by its message when there is one.
                    String cn = t.getClass().getName();
                    int dot = cn.lastIndexOf('.');
                    if (dot >= 0) {
                        cn = cn.substring(dot + 1);
                    }
                    String msg = t.getMessage();
                    status = decodeText(emptyKeyF)
                            + cn + (msg != null ? ": " + msg : "");
                }
                // busy is cleared before the outcome is handled, so new input is accepted even
                // while the error dialog is being posted.
                busy = false;
                if (ok) {
                    CredentialStore.saveCredentials(text, LicenseClient.sessionId);
                    LicenseCheck.activate(text);
                    MainCanvas.overlay = null;
                    Bootstrap.startLoad();
                } else {
                    String detail = status;
                    if (detail == null || detail.length() == 0) {
                        detail = decodeText(emptyKeyD);
                    }
                    postError(detail);
                }
            }
        }).start();
    }

    /**
     * Clears the busy flag and any pending text, then shows the input screen again with a button
     * carrying codeBase.
     */
    public static void postEmpty() {
        busy = false;
        pendingText = null;
        MainCanvas.inputScreen.show(
                decodeText(emptyKeyA4),
                new Button(decodeText(emptyKeyA), MainCanvas.instance, codeBase, null),
                0);
    }

    public static void postError(String text) {
        MainCanvas.showMenuDialog(text,
                new Button("", MainCanvas.instance, codeMinus1, null));
    }

    public static void postText(String text) {
        MainCanvas.showMenuDialog(text,
                new Button("", MainCanvas.instance, codeMinus2, null));
    }

    public static void cancelFlow() {
        MainCanvas.overlay = null;
        postEmpty();
    }

    public static void resetFlow() {
        MainCanvas.overlay = null;
        LicenseCheck.startVerify();
    }

    private static void initStrings() {
        charset = decodeString(new byte[]{});
    }

    /**
     * XORs byte i with the low byte of 90 + 7i (90, 97, 104, ...) and decodes the result with
     * charset. If decoding fails, it returns an empty string.
     */
    private static String decodeText(byte[] data) {
        byte[] out = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            out[i] = (byte) ((data[i] ^ (90 + i * 7)) & 0xFF);
        }
        try {
            return new String(out, charset);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Reverses a per-byte transform: XOR with 13i, XOR with one key byte, then subtract another
     * key byte, with key indexes masked to 0..15. It then checks a 16-bit hash, sum = sum*31 +
     * byte mod 65536, against the last two bytes read big-endian. For payload {1, 2} the sum goes
     * 1 then 33, so the trailer must be 0x00 0x21; on a mismatch the method returns an empty
     * string.
     */
    private static String decodeString(byte[] data) {
        int payloadLen = data.length - 2;
        byte[] out = new byte[payloadLen];
        byte[] key = new byte[] {};
        for (int i = 0; i < payloadLen; i++) {
            int b = data[i] & 0xFF;
            b ^= (i * 13) & 0xFF;
            b ^= key[(i * 7 + 3) & 0x0F] & 0xFF;
            b -= key[i & 0x0F] & 0xFF;
            out[i] = (byte) (b & 0xFF);
        }
        int sum = 0;
        for (int i = 0; i < payloadLen; i++) {
            sum = (sum * 31 + (out[i] & 0xFF)) & 0xFFFF;
        }
        int want = ((data[payloadLen] & 0xFF) << 8) | (data[payloadLen + 1] & 0xFF);
        if (sum != want) {
            return "";
        }
        try {
            return new String(out, 0, payloadLen, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }
}
