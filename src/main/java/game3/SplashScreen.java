/*
 * Loads a logo image from a resource and starts a background ImageDecoder thread, then acts as a
 * black screen that draws only the current overlay. getInstance must run before show: each call
 * rebuilds the shared pending list and starts the loader, while the singleton itself is created
 * once. show sets the level and picks the next level index from the clock. It also resets its own
 * layout and phase, stores the next-screen key in pendingUrl if none is set, and schedules a
 * license check. Resource keys are decoded once in the static initialiser.
 */
package game3;

import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Image;

// Screen that clears to black and draws the current overlay on top.
public class SplashScreen extends GameScreen {

    private static String imageKey;
    private static String separatorKey;
    private static String nextScreenKey;

    static {
        initKeys();
        pending = new SyncVector();
    }

    public static SplashScreen getInstance() {
        // Uses section 1 of the resource named by imageKey; a missing resource or section leaves
        // logoImage null.
        RegistrationScreen.logoImage = SplashScreen.createImage(SplashScreen.readBytes(SplashScreen.imageKey, 1));

        // Each call replaces the pending list, so references taken from an earlier call no longer
        // see new items.
        SplashScreen.pending = new SyncVector();

        // A new loader thread starts on every call, even when the instance already exists.
        SplashScreen.startLoader();
        if (SplashScreen.instance == null) {
            SplashScreen.instance = new SplashScreen();
        }
        return SplashScreen.instance;
    }

    private static Image createImage(byte[] data) {
        if (data == null) {
            return null;
        }
        final ByteArrayInputStream input = new ByteArrayInputStream(data);
        try {
            // Any decode failure returns null instead of throwing.
            return Image.createImage(input);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public final void show() {
        GameState.viewHeight = MainCanvas.screenHeight;
        // Mode 2 always loads level 0; other modes load the stored index before it is re-rolled
        // below.
        if (MainCanvas.mode == 2) {
            MainCanvas.setLevel(0);
        } else {
            MainCanvas.setLevel(GameConstants.levelIndex);
        }
        super.show();

        if (GameState.pendingTask != null) {
            GameState.pendingTask = null;
        }

        // Pick a value from 0 to 8 by time; 5 and 6 become 4
        GameConstants.levelIndex = (byte) (System.currentTimeMillis() % 9L);
        // For a non-negative clock the modulo gives 0..8; folding 5 and 6 into 4 makes 4 three
        // times as likely as any other value.
        if (GameConstants.levelIndex == 5
                || GameConstants.levelIndex == 6) {
            GameConstants.levelIndex = 4;
        }

        GameState.setActive(true);
        GameState.pauseTicks = 100;
        this.width = 120;
        this.height = 38;
        // Centres a 120x38 box horizontally and 22 pixels below the vertical middle; on a 240x320
        // screen that is x=60, y=163.
        this.x = MainCanvas.screenWidth / 2 - this.width / 2;
        this.y = MainCanvas.screenHeight / 2 - this.height / 2 + 22;
        this.phase = 0;

        if (SplashScreen.pendingUrl == null) {
            SplashScreen.pendingUrl = SplashScreen.nextScreenKey;
        }

        LicenseCheck.scheduleCheck();
    }

    private static void initKeys() {
        imageKey = decodeString4(new byte[]{});
        separatorKey = decodeString4(new byte[]{});
        nextScreenKey = decodeString4(new byte[]{});
    }

    @Override
    public final void onStart() {
        super.onStart();
    }

    private int counter = 0;

    @Override
    public final void paint(ScaledGraphics g) {
        // Cancels any translation so drawing uses absolute screen coordinates; the clip runs one
        // row past the bottom edge.
        g.translate(-g.getOriginX(), -g.getOriginY());
        g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight + 1);
        g.setColor(0);
        g.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);

        // Show modal when triggered
        if (MainCanvas.overlayScreen != null) {
            MainCanvas.overlayScreen.draw(g);
        }
    }

    private int x;
    private int y;
    private int width;
    private int height;
    private int phase;
    private long startTime = 0;
    private String label = "";

    private static String pendingUrl = null;

    private static String decodeString4(byte[] encoded) {
        int length = encoded.length - 2;
        byte[] decoded = new byte[length];
        byte[] key = {};
        for (int i = 0; i < length; i++) {
            decoded[i] = (byte) ((((encoded[i] & 0xFF) ^ (((i * 13) & 0xFF) ^ (key[(i * 7 + 3) & 0x0F] & 0xFF))) - (key[i & 0x0F] & 0xFF)) & 0xFF);
        }
        int hash = 0;
        for (int j = 0; j < length; j++) {
            hash = (hash * 31 + (decoded[j] & 0xFF)) & 0xFFFF;
        }
        if (hash != (((encoded[length] & 0xFF) << 8) | (encoded[length + 1] & 0xFF))) {
            return "";
        }
        try {
            return new String(decoded, 0, length, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    // Reads the resource, splits it by the separator and parses the chosen part as comma-separated bytes.
    private static byte[] readBytes(String key, int index) {
        if (GameMidlet.readResource(key) == null) {
            return null;
        } else {
            // The resource is read a second time here and split on separatorKey; an index past the
            // last section returns null.
            final String[] parts = GameMidlet.readResource(key).split(SplashScreen.separatorKey);
            if (index >= parts.length) {
                return null;
            } else {
                final String[] values;
                final byte[] bytes = new byte[(values = parts[index].split(",")).length];
                for (int i = 0; i < values.length; i++) {
                    // Empty or unparseable fields stay 0, so "1,,x,4" yields {1,0,0,4};
                    // Byte.parseByte also rejects values outside -128..127.
                    if (!values[i].equals("")) {
                        try {
                            bytes[i] = Byte.parseByte(values[i]);
                        } catch (Exception e) {
                        }
                    }
                }
                return bytes;
            }
        }
    }

    private static SplashScreen instance;
    public static SyncVector pending;
    public static String status;

    private static void startLoader() {
        new Thread(new ImageDecoder()).start();
    }
}
