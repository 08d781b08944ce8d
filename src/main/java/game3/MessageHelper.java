package game3;

/**
 * Prompt, check and result screens for the text entered at the MainCanvas prompt.
 */
public final class MessageHelper {
    // Button ids derived from a hash of this class's name.
    private static final int hashSeed = (MessageHelper.class.getName()
            .hashCode() ^ 0x5A5A5A5A) & 0x3FFF | 0xC000;
    public static final int defaultId = hashSeed;           // 49152..65535 band
    public static final int errorId = hashSeed - 1;         // below the default
    public static final int messageId = hashSeed - 2;       // below the error
    public static final int resetId = hashSeed - 5;         // below the message
    private static volatile boolean busy = false;      // check in flight

    // The entered text awaiting its delayed check, and the time (ms) after which the check runs.
    private static volatile String pendingText = null;
    private static volatile long retryAt = 0L;

    private static final byte[] defaultText = new byte[]{};
    private static final byte[] textBytes = new byte[]{};
    private static final byte[] emptyText = new byte[]{};
    private static final byte[] fallbackText = new byte[]{};
    private static final byte[] buttonLabel = new byte[]{};
    private static final byte[] errorPrefix = new byte[]{};
    private MessageHelper() {
    }

    /**
     * Runs the check on a new thread, then either starts the game or shows the error.
     */
    private static void reportFailure(final String message) {
        busy = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean ok;
                String errorText;
                try {
                    ok = AutoBot.checkName(message);
                    errorText = AppConfig.statusDetail;
                } catch (Throwable e) {
                    ok = false;
                    // Error text from the exception's simple class name and message.
                    String name = e.getClass().getName();
                    int dot = name.lastIndexOf('.');
                    if (dot >= 0) name = name.substring(dot + 1);
                    errorText = decodeText(errorPrefix) + name
                            + (e.getMessage() != null ? ": " + e.getMessage() : "");
                }
                busy = false;
                if (ok) {
                    LoginStore.saveLogin(message, AppConfig.token);
                    LicenseCheck.markVerified(message);
                    MainCanvas.overlayScreen = null;
                    GameLauncher.startGame();
                } else {
                    if (errorText == null || errorText.length() == 0) {
                        errorText = decodeText(fallbackText);
                    }
                    showError(errorText);
                }
            }
        }).start();
    }

    public static void resetAndReload() {
        MainCanvas.overlayScreen = null;
        LicenseCheck.scheduleCheck();
    }

    /**
     * Clears the overlay screen and shows the default prompt again.
     */
    public static void resetAndShowMenu() {
        MainCanvas.overlayScreen = null;
        showDefault();
    }

    public static void showDefault() {
        busy = false;
        pendingText = null;  // a fresh prompt drops any stale retry
        MainCanvas.textPrompt.show(decodeText(defaultText), new MenuButton(decodeText(buttonLabel), MainCanvas.instance, defaultId, null), 0);
    }

    public static void showError(String message) {
        MainCanvas.showAlert(message, new MenuButton("", MainCanvas.instance, errorId, null));
    }

    /**
     * Reads the entered text and schedules its check.
     */
    public static void retryPending() {
        if (busy) return;
        String current;
        if ((current = MainCanvas.textPrompt.input.getText()) == null) current = "";
        current = current.trim();
        if (current.length() == 0) {
            // Nothing entered: show the error without a check.
            showError(decodeText(emptyText));
            return;
        }
        // Remember the text; flushPending() checks it once 800 ms have passed.
        pendingText = current;
        retryAt = System.currentTimeMillis() + 800L;
        MainCanvas.overlayScreen = null;
        MainCanvas.showText(decodeText(textBytes));
    }

    public static void showMessage(String message) {
        MainCanvas.showAlert(message, new MenuButton("", MainCanvas.instance, messageId, null));
    }

    /**
     * Starts the check of the pending text once its delay has passed.
     */
    public static void flushPending() {
        if ((pendingText == null) || System.currentTimeMillis() < retryAt) return;
        String name = pendingText;
        pendingText = null;
        reportFailure(name);
    }

    private static String decodeText(byte[] d) {
        byte[] out = new byte[d.length];
        for (int i = 0; i < d.length; i++)
            out[i] = (byte) ((d[i] ^ ((0x5A + i * 7) & 0xFF)) & 0xFF);
        try {
            return new String(out, charsetName);
        } catch (Exception e) {
            return "";
        }
    }

    // Charset used by decodeText.
    private static String charsetName;
    private static void initCharset() {
        charsetName = decodeChecked(new byte[]{});
    }
    static {
        initCharset();
    }

    private static String decodeChecked(byte[] data) {
        int n = data.length - 2;
        byte[] out = new byte[n];
        byte[] key = {};
        for (int i = 0; i < n; i++) {
            int value = data[i] & 0xFF;
            int mix = (i * 13) & 0xFF;
            int x = (value ^ mix) & 0xFF;
            int k = key[(7 * i + 3) & 0xF] & 0xFF;
            x = (x ^ k) & 0xFF;
            x = (x - (key[i & 0xF] & 0xFF)) & 0xFF;
            out[i] = (byte) x;
        }
        int sum = 0;
        for (int i = 0; i < n; i++) sum = (sum * 31 + (out[i] & 0xFF)) & 0xFFFF;
        int hi = data[n];
        int lo = data[n + 1];
        int exp = ((hi & 0xFF) << 8) | (lo & 0xFF);
        if (sum != exp) return "";
        try {
            return new String(out, 0, n, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }
}
