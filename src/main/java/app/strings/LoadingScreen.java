/*
 * Prepares the loading screen. getInstance loads a background image for RegisterScreen from a
 * resource section, resets the pending list, starts an Assets loader thread and returns one lazily
 * created instance. activate then sets the world height and level, picks the next background
 * variant from the clock, centres a 120 by 38 box just below mid-screen and starts license
 * verification. The resource keys and the section delimiter are built once in the static
 * initializer through decodeString31, so loadBytes depends on that having run.
 */
package app.strings;

import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Image;

public class LoadingScreen extends GameScreen2 {
    private static String imageKey;
    private static String loadingKey;
    private int frame;
    private int tick;

    public static String title;
    private int x;
    private int y;
    private int width;
    private int height;
    private String statusText;
    private long startTime;
    private static LoadingScreen instance;
    private static String delimiter;
    public static SyncVector pending;
    private static String resourceName;

    static {
        LoadingScreen.initStrings();
        LoadingScreen.resourceName = null;
        LoadingScreen.pending = new SyncVector();
    }

    public LoadingScreen() {
        this.statusText = "";
        this.tick = 0;
        this.startTime = 0L;
    }

    public static LoadingScreen getInstance() {
        // Each call starts a new loader thread and replaces pending, even when the instance
        // already exists.
        RegisterScreen.backgroundImage = createImage(loadBytes(imageKey, 1));
        LoadingScreen.pending = new SyncVector();
        startLoader();
        if (LoadingScreen.instance == null) {
            LoadingScreen.instance = new LoadingScreen();
        }
        return LoadingScreen.instance;
    }

    private static Image createImage(byte[] data) {
        if (data == null) {
            return null;
        }
        ByteArrayInputStream stream = new ByteArrayInputStream(data);
        try {
            return Image.createImage(stream);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public final void activate() {
        GameWorld.viewHeight = MainCanvas.screenHeight;
        // Level 2 switches to level 0; any other level switches to the stored background variant,
        // which is chosen again below for the next activation.
        if (MainCanvas.currentLevel == 2) {
            MainCanvas.setLevel(0);
        } else {
            MainCanvas.setLevel(GameState.backgroundVariant);
        }
        super.activate();
        if (GameWorld.pendingTarget != null) {
            GameWorld.pendingTarget = null;
        }
        // The clock modulo 9 gives 0 to 8; 5 and 6 are mapped to 4, so those two variants never
        // remain.
        GameState.backgroundVariant = (byte)(System.currentTimeMillis() % 9L);
        if (GameState.backgroundVariant == 5 || GameState.backgroundVariant == 6) {
            GameState.backgroundVariant = 4;
        }
        GameWorld.setActive(true);
        GameWorld.spawnInterval = 100;
        this.width = 120;
        this.height = 38;
        // On a 240 by 320 screen this gives x 60 and y 163, that is 160 minus 19 plus 22.
        this.x = MainCanvas.screenWidth / 2 - this.width / 2;
        this.y = MainCanvas.screenHeight / 2 - this.height / 2 + 22;
        this.frame = 0;
        // Only the first activation fills resourceName; later activations keep whatever it already
        // holds.
        if (LoadingScreen.resourceName == null) {
            LoadingScreen.resourceName = LoadingScreen.loadingKey;
        }
        LicenseCheck.startVerify();
    }

    private static void initStrings() {
        imageKey = decodeString31(new byte[] {});
        delimiter = decodeString31(new byte[] {});
        loadingKey = decodeString31(new byte[] {});
    }

    @Override
    public final void onPause() {
        super.onPause();
    }

    private static void startLoader() {
        new Thread(new Assets()).start();
    }

    @Override
    public final void paintControls(ScaledGraphics scaledGraphics) {
        // Undoing the current translation lets the black fill start at the true screen origin; the
        // clip reaches one pixel below the screen height.
        scaledGraphics.translate(-scaledGraphics.getOffsetX(), -scaledGraphics.getOffsetY());
        scaledGraphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight + 1);
        scaledGraphics.setColor(0);
        scaledGraphics.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        if (MainCanvas.overlay != null) {
            MainCanvas.overlay.paint(scaledGraphics);
        }
    }

    /**
     * Uses the same byte transform and checksum test as KeyValueStore.decodeString, giving an
     * empty string on a checksum mismatch or a UTF-8 failure.
     */
    private static String decodeString31(byte[] data) {
        int len = data.length - 2;
        byte[] result = new byte[len];
        byte[] key = {};
        for (int i = 0; i < len; i++) {
            result[i] = (byte)((data[i] & 255 ^ i * 13 & 255 ^ key[i * 7 + 3 & 15] & 255) - (key[i & 15] & 255) & 255);
        }
        int checksum = 0;
        for (int i = 0; i < len; i++) {
            checksum = (checksum * 31 + (result[i] & 255)) & 65535;
        }
        int expected = ((data[len] & 255) << 8) | (data[len + 1] & 255);
        if (checksum != expected) return "";
        try {
            return new String(result, 0, len, "UTF-8");
        } catch (Exception e) {
        }
        return "";
    }

    // Reads a resource, splits it into sections and parses one section of comma-separated bytes.
    private static byte[] loadBytes(final String key, final int index) {
        // A missing resource, or an index beyond the last section, gives null instead of an image
        // source.
        if (GameMidlet.readResource(key) == null) {
            return null;
        }
        final String[] sections = GameMidlet.readResource(key).split(delimiter);
        if (index >= sections.length) {
            return null;
        }
        final String[] values = sections[index].split(",");
        final byte[] result = new byte[values.length];
        for (int i = 0; i < values.length; ++i) {
            // Empty or unparsable fields stay 0 instead of being dropped; "1,,-3" gives {1, 0,
            // -3}.
            if (!values[i].equals("")) {
                try {
                    result[i] = Byte.parseByte(values[i]);
                } catch (Exception e) {
                }
            }
        }
        return result;
    }
}
