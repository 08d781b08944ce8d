/*
 * Starts the game once the configuration is validated and a non-empty token is present. If a URL
 * is pending, startGame shows it in a dialog, joined to any pending query by a separator.
 * Otherwise it splits the token into comma-separated entries of colon-separated fields and fills
 * parallel arrays on GameMidlet. It then runs the loading steps and shows the start screen.
 * Without a valid configuration it shows the status detail or a default text. The static
 * initializer decodes all text constants, then creates instance and resets the pending fields.
 */
package game3;

import java.nio.ByteBuffer;

public class GameLauncher implements Runnable {
    private static String requestPrefix;
    private static String requestCharset;
    private static String pendingSeparator;

    public static String pendingMessage;

    public static String pendingTitle;

    public static GameLauncher instance;

    public static String pendingUrl;

    public static String pendingQuery;

    private static String requestSuffix;
    private static String defaultStatus;
    private static String errorPrefix;
    private static String promptText;

    static {
        initStrings();
        instance = new GameLauncher();
        pendingMessage = null;
        pendingTitle = null;
        pendingUrl = null;
        pendingQuery = null;
    }

    public GameLauncher() {
    }

    /**
     * Dropping the pending URL and query means startGame, given a valid configuration, takes the
     * token path instead of the dialog path.
     */
    public static void clearPending() {
        pendingUrl = null;
        pendingQuery = null;
        startGame();
    }

    public static void startGame() {
        // Both the validated flag and a non-empty token are needed; otherwise only a status
        // message is shown.
        if (AppConfig.validated && AppConfig.token != null && !AppConfig.token.isEmpty()) {
            if (pendingUrl != null && pendingUrl.length() > 0) {
                String url = pendingUrl;
                if (pendingQuery != null && pendingQuery.length() > 0) {
                    url = url + pendingSeparator + pendingQuery;
                }
                // A pending URL takes priority over launching. The dialog's button sends
                // MessageHelper.dismissCommand to MainCanvas.instance.
                MainCanvas.showDialog(url, new MenuButton("", MainCanvas.instance, MessageHelper.dismissCommand, null));
            } else {
                String token = AppConfig.token;
                SessionState.status = "";
                MainCanvas.overlayScreen = null;

                try {
                    // Each part becomes one entry. For example, "a:b:3:1" gives name a, code b,
                    // level 3, kind 1 and extra 0, and a fifth field sets extra. Fewer than four
                    // fields, or a level or kind that is not a number, throws and is shown with
                    // errorPrefix.
                    String[] parts = AutoBot.split(token, ",");
                    GameMidlet.names = new String[parts.length];
                    GameMidlet.codes = new String[parts.length];
                    GameMidlet.levels = new short[parts.length];
                    GameMidlet.kinds = new byte[parts.length];
                    GameMidlet.values = new int[parts.length];
                    GameMidlet.extra = new byte[parts.length];

                    for (int i = 0; i < parts.length; ++i) {
                        String[] fields = AutoBot.split(parts[i].trim(), ":");
                        GameMidlet.names[i] = fields[0];
                        GameMidlet.codes[i] = fields[1];
                        GameMidlet.levels[i] = Short.parseShort(fields[2]);
                        GameMidlet.kinds[i] = Byte.parseByte(fields[3]);
                        GameMidlet.extra[i] = fields.length > 4 ? Byte.parseByte(fields[4]) : 0;
                        // values records each entry's position in token order.
                        GameMidlet.values[i] = i;
                    }

                    // An exception from any of these loading steps reaches the same handler as a
                    // parse error, so a half-finished load is reported as one error text.
                    GameMidlet.saveRecords();
                    DataLoader.loadData();
                    DataLoader.loadImages();
                    AccountMenu.restoreSelectedMap();
                    RMS.init();
                    MainCanvas.initGame();
                    MainCanvas.startScreen.show();
                } catch (Exception e) {
                    MainCanvas.showText(errorPrefix + e.getMessage());
                }
            }
        } else {
            String status;
            // A null or empty statusDetail falls back to defaultStatus.
            if ((status = AppConfig.statusDetail) == null || status.isEmpty()) {
                status = defaultStatus;
            }

            MainCanvas.showText(status);
        }
    }

    public void showPrompt() {
        try {
            // Any exception while showing the dialog is swallowed, so the prompt then simply does
            // not appear.
            MainCanvas.showDialog(promptText, new MenuButton("", MainCanvas.instance, 2042002, null));
        } catch (Exception e) {
        }

    }

    /**
     * Same routine as CountdownItem.decodeString. The last two bytes must match a 16-bit check of
     * the rest, computed as check * 31 plus each byte. A mismatch or a decoding error returns an
     * empty result.
     */
    private static String decodeString(byte[] key) {
        int i;
        int check = 0;
        byte[] data = new byte[i = key.length - 2];
        byte[] keyData = new byte[]{};
        for (int j = 0; j < i; j++) {
            data[j] = (byte) (((key[j] & 255 ^ (j * 13 & 255)) ^ (keyData[(j * 7 + 3) & 15] & 255)) - (keyData[j & 15] & 255));
        }
        for (int j = 0; j < i; j++) {
            check = ((check * 31 + (data[j] & 255)) & '\uffff');
        }
        if (check != (((key[i] & 255) << 8) | (key[i + 1] & 255))) {
            return "";
        }
        try {
            return new String(data, 0, i, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    public void wrapRequest() {
        try {
            ByteBuffer.wrap((requestPrefix + RegistrationScreen.title + "-" + (String) null + requestSuffix).getBytes(requestCharset));
            throw new NullPointerException();
        } catch (Exception e) {
            return;
        }
    }

    @Override
    public void run() {
    }

    /**
     * Runs from the static block, so every constant is set before instance is built and before any
     * static method is used.
     */
    private static void initStrings() {
        requestPrefix = decodeString(new byte[]{});
        requestSuffix = decodeString(new byte[]{});
        requestCharset = decodeString(new byte[]{});
        defaultStatus = decodeString(new byte[]{});
        pendingSeparator = decodeString(new byte[]{});
        errorPrefix = decodeString(new byte[]{});
        promptText = decodeString(new byte[]{});
    }

}
