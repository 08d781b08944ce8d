/*
 * Loading-screen singleton. On every call, getInstance reads section 1 of the splash resource as
 * comma-separated byte values and decodes it into SignUpScreen.backgroundImage. It also resets
 * loadedImages and starts a new ConnectionHandler thread, but creates the screen only the first
 * time. show sets the layout, picks a pseudo-random map index, activates the fade in EffectTypes
 * and schedules the license check; paint clears to black and draws MainCanvas.overlay. The
 * resource names and texts come from decodeText in the static initializer, which must run before
 * any call to loadBytes.
 */
package unnamed;

import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Image;

/** Loading screen: loads the background image, starts the loader thread and draws the current overlay. */
public class SplashScreen extends GameScreen {
    private static SplashScreen instance;
    private int originX;
    private int originY;
    private int boxWidth;
    private int boxHeight;
    private int frame;
    public static SyncVector loadedImages;
    private String statusText = "";
    private int tick = 0;
    private long startTime = 0;
    public static String currentLoadName;
    private static String loadingText = null;
    private static String splashResource;
    private static String fieldSeparator;
    private static String defaultLoadingText;

    public static SplashScreen getInstance() {
        // Each call repeats the load and starts another loader thread, even when the instance
        // already exists.
        byte[] splashData = loadBytes(splashResource, 1);
        SignUpScreen.backgroundImage = decodeImage(splashData);
        loadedImages = new SyncVector();
        startLoader();
        if (instance == null) {
            instance = new SplashScreen();
        }
        return instance;
    }

    private static Image decodeImage(byte[] data) {
        // Returns null when the data is absent or when the platform cannot decode the bytes as an
        // image.
        if (data == null) {
            return null;
        }
        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        try {
            return Image.createImage(bais);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public final void show() {
        EffectTypes.screenHeight = MainCanvas.screenHeight;
        // The layout is chosen from the map index of the previous showing, before the new index is
        // picked below.
        if (MainCanvas.layoutType == 2) {
            MainCanvas.setLayoutType(0);
        } else {
            MainCanvas.setLayoutType(MapInfo.mapIndex);
        }
        super.show();
        if (EffectTypes.pending != null) {
            EffectTypes.pending = null;
        }
        // The millisecond clock modulo 9 gives 0 to 8. Values 5 and 6 fold into 4, so 4 is three
        // times as likely as any other value.
        long seed = System.currentTimeMillis() % 9L;
        MapInfo.mapIndex = (byte) seed;
        if (MapInfo.mapIndex == 5 || MapInfo.mapIndex == 6) {
            MapInfo.mapIndex = 4;
        }
        EffectTypes.setActive(true);
        EffectTypes.fadeTicks = 100;
        boxWidth = 120;
        boxHeight = 38;
        // The box is 120 by 38, centred horizontally and 22 pixels below the vertical centre; on a
        // 240-by-320 screen its origin is (60, 163).
        originX = (MainCanvas.screenWidth / 2) - (boxWidth / 2);
        originY = ((MainCanvas.screenHeight / 2) - (boxHeight / 2)) + 22;
        frame = 0;
        if (loadingText == null) {
            loadingText = defaultLoadingText;
        }
        LicenseValidator.scheduleCheck();
    }

    /** Obfuscated resource names and strings; decoded at class load. */
    private static void initEncodedStrings() {
        byte[] k0 = {
        };
        splashResource = decodeText(k0);
        byte[] k1 = {
        };
        fieldSeparator = decodeText(k1);
        byte[] k2 = {
        };
        defaultLoadingText = decodeText(k2);
    }

    static {
        initEncodedStrings();
        loadingText = null;
        loadedImages = new SyncVector();
    }

    public SplashScreen() {
        super();
        this.tick = 0;
        this.startTime = 0;
    }

    @Override
    public final void onHide() {
        super.onHide();
    }

    private static void startLoader() {
        new Thread(new ConnectionHandler()).start();
    }

    @Override
    public final void paint(ScaledGraphics g) {
        // Undoes any translation so that drawing starts at the screen origin; the clip is one
        // pixel taller than the screen.
        g.translate(-g.getOffsetX(), -g.getOffsetY());
        g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight + 1);
        g.setColor(0);
        g.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        if (MainCanvas.overlay != null) {
            MainCanvas.overlay.render(g);
        }
    }

    /**
     * Decodes obfuscated UTF-8 text: each byte is XORed with index*13 and a key byte,
     * then a key byte is subtracted. The last two bytes hold a checksum of the result.
     */
    private static String decodeText(byte[] raw) {
        int len = raw.length - 2;
        byte[] decoded = new byte[len];
        byte[] keystream = {
        };
        for (int i = 0; i < len; i++) {
            decoded[i] = (byte) ((((raw[i] & 0xFF ^ i * 13 & 0xFF) ^ (keystream[(i * 7) + 3 & 15] & 0xFF)) - (keystream[i & 15] & 0xFF)) & 0xFF);
        }

        // The checksum is a hash with multiplier 31, kept to 16 bits. It must equal the last two
        // input bytes read big-endian, or the empty string is returned.
        int checksum = 0;
        for (int i = 0; i < len; i++) {
            checksum = checksum * 31 + (decoded[i] & 0xFF) & 0xFFFF;
        }

        int expected = ((raw[len] & 0xFF) << 8) | (raw[len + 1] & 0xFF);
        if (checksum != expected) {
            return "";
        }

        try {
            return new String(decoded, 0, len, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    private static byte[] loadBytes(String filename, int index) {
        // Returns null when the resource is absent or has fewer sections than index plus one.
        if (GameMidlet.readResource(filename) == null) {
            return null;
        }
        String[] sections = GameMidlet.readResource(filename).split(fieldSeparator);
        if (index >= sections.length) {
            return null;
        }
        // Each comma token becomes one byte. Empty or unparsable tokens stay 0; "200" is out of
        // byte range, so "5,,200,-3" yields 5, 0, 0, -3.
        String[] tokens = sections[index].split(",");
        byte[] result = new byte[tokens.length];
        for (int i = 0; i < tokens.length; i++) {
            if (!tokens[i].equals("")) {
                try {
                    result[i] = Byte.parseByte(tokens[i]);
                } catch (Exception e) {
                }
            }
        }
        return result;
    }
}
