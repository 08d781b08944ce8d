package app.game;

/**
 * Drives an activation-code dialog. submitInput reads and trims the typed code, shows a wait
 * message and queues the code with an 800 ms deadline; flushPending, which must be polled, hands
 * it to a background thread once that deadline passes. The thread verifies the code through
 * ScreenRegistry, then either saves credentials, activates and starts the game, or shows an error
 * dialog. The busy flag refuses new submissions while a check runs, and each dialog button carries
 * codeB, codeC or codeD so its press can be told apart. Shown texts are decoded from scrambled
 * byte blobs when used.
 */
public final class MessageSender {
    private static final int baseCode;
    private static final byte[] blobE;
    private static final byte[] blobB;
    public static final int codeD;
    public static final int codeE;
    private static final byte[] blobF;
    public static final int codeB;
    private static final byte[] blobD;
    private static String charsetName;
    private static volatile long sendDeadline;
    private static volatile String pendingText;
    public static final int codeC;
    private static final byte[] blobC;
    private static final byte[] blobA;
    private static volatile boolean busy;

    static {
        initStrings();

        // baseCode comes from the class name's hash XORed with 0x5a5a5a5a, keeping the low 14 bits
        // and setting the top two, so it always lies between 0xC000 and 0xFFFF; the other codes
        // sit 1, 2 and 5 below it.
        codeB = baseCode = (MessageSender.class.getName().hashCode() ^ 0x5a5a5a5a) & 0x3fff | 0xc000;
        codeC = baseCode - 1;
        codeD = baseCode - 2;
        codeE = baseCode - 5;
        busy = false;
        pendingText = null;
        sendDeadline = 0L;
        blobA = new byte[]{};
        blobB = new byte[]{};
        blobC = new byte[]{};
        blobD = new byte[]{};
        blobE = new byte[]{};
        blobF = new byte[]{};
    }

    private MessageSender() {
    }

    private static void sendInBackground(String message) {
        // Set before the thread starts so a second submitInput is refused at once; the worker
        // clears it before acting on the result.
        busy = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean valid = false;
                String detail;
                try {
                    valid = ScreenRegistry.verify(message);
                    detail = LicenseClient.statusDetail;
                } catch (Throwable error) {
                    String className = error.getClass().getName();
                    // 46 is the '.' character, so only the simple class name is kept, e.g.
                    // java.io.IOException becomes IOException.
                    int dot = className.lastIndexOf(46);
                    if (dot >= 0) {
                        className = className.substring(dot + 1);
                    }
                    detail = unscramble(blobF) + className + (error.getMessage() != null ? ": " + error.getMessage() : "");
                }
                // Cleared before either outcome so that, once the error dialog is up, a new code
                // can be submitted.
                busy = false;
                if (valid) {
                    SaveData.saveCredentials(message, LicenseClient.licenseOwner);
                    ActivationState.activate(message);
                    GameCanvas.overlay = null;
                    GameLoader.startGame();
                } else {
                    // A failed check that left no detail text gets a generic decoded message
                    // instead.
                    if (detail == null || detail.length() == 0) {
                        detail = unscramble(blobD);
                    }
                    showError(detail);
                }
            }
        }).start();
    }

    public static void resetLogin() {
        GameCanvas.overlay = null;
        ActivationState.startVerify();
    }

    public static void cancelPending() {
        GameCanvas.overlay = null;
        clearState();
    }

    public static void sendMessage(String messageText) {
        // The button reports presses to GameCanvas.instance with codeD, which marks this dialog's
        // confirmation.
        GameCanvas.showDialog(messageText, new Button("", GameCanvas.instance, codeD, null));
    }

    private static void initStrings() {
        charsetName = decodeText(new byte[]{});
    }

    // XOR-decodes a blob with a key that grows by 7 per position
    private static String unscramble(byte[] data) {
        byte[] result = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            // The key for position i is 90 + 7i cut to one byte, e.g. 90, 97 and 104 for the first
            // three bytes; the result is read with charsetName and becomes an empty string if that
            // charset can't be used.
            result[i] = (byte) (data[i] ^ (90 + i * 7) & 0xff);
        }
        try {
            return new String(result, charsetName);
        } catch (Exception ex) {
            return "";
        }
    }

    public static void submitInput() {
        // Ignores the press while a verification thread is still running.
        if (busy) return;
        String text = GameCanvas.inputDialog.input.getText();
        if (text == null) {
            text = "";
        }
        text = text.trim();
        if (text.length() == 0) {
            showError(unscramble(blobC));
        } else {
            pendingText = text;
            // flushPending won't start verification until this time, so the wait message shows for
            // at least 800 ms.
            sendDeadline = System.currentTimeMillis() + 800L;
            GameCanvas.overlay = null;
            GameCanvas.showDialogText(unscramble(blobB));
        }
    }

    public static void showError(String message) {
        GameCanvas.showDialog(message, new Button("", GameCanvas.instance, codeC, null));
    }

    public static void clearState() {
        busy = false;
        pendingText = null;
        // Reopens the input dialog with a button carrying codeB, so a new code can be entered.
        GameCanvas.inputDialog.show(unscramble(blobA), new Button(unscramble(blobE), GameCanvas.instance, codeB, null), 0);
    }

    // Decodes a keyed blob; the last two bytes hold a checksum of the decoded text
    private static String decodeText(byte[] blob) {
        final int len = blob.length - 2;
        byte[] result = new byte[len];
        final byte[] keyData = new byte[]{};
        // Each byte is XORed with 13i, then with key byte (7i + 3) mod 16, then has key byte i mod
        // 16 subtracted, so the key is read as 16 bytes.
        for (int i = 0; i < len; i++) {
            byte ct = (byte) (blob[i] & 0xff);
            byte inner = (byte) ((i * 13) & 0xff);
            ct = (byte) (ct ^ inner);
            int keyIndex = (i * 7 + 3) & 0xf;
            ct = (byte) (ct ^ (keyData[keyIndex] & 0xff));
            ct = (byte) (ct - (keyData[i & 0xf] & 0xff));
            result[i] = (byte) (ct & 0xff);
        }
        int sum = 0;
        // The check is a 16-bit hash with multiplier 31 over the decoded bytes, matched against
        // the big-endian last two blob bytes; e.g. decoded bytes 65, 66 give 65 * 31 + 66 = 2081 =
        // 0x0821, so the blob must end 0x08, 0x21.
        for (int i = 0; i < len; i++) sum = (sum * 31 + (result[i] & 0xff)) & 0xffff;
        int check = 0;
        for (int i = 0; i < 2; i++) {
            check = (check << 8) | (blob[len + i] & 0xff);
        }
        if (sum != check) return "";
        try {
            return new String(result, 0, len, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    public static void flushPending() {
        // pendingText is cleared before the worker starts, so each queued code is sent only once
        // however often this is polled.
        if (pendingText != null && System.currentTimeMillis() >= sendDeadline) {
            String text = pendingText;
            pendingText = null;
            sendInBackground(text);
        }
    }
}
