/*
 * Profile form screen with seven input fields stacked 50 pixels apart under eight decoded labels,
 * inside a centred panel 200 pixels wide. Focus follows selectedIndex, which moves with keys 2 and
 * 8, with taps on a field, or with drag and scroll results from the ScrollState. Command 1 from
 * the left button sends all seven field texts in one profile packet, disables touch and starts the
 * session. The labels are decoded in the static initializer, which runs before the instance array
 * that copies them is built.
 */
package app.strings;

public final class MainMenuScreen extends GameScreen2 implements CommandListener2 {
    private int itemX;
    private static String labelText0;
    private String[] itemTexts;
    private int selectedIndex;
    private int panelHeight;
    private static String labelText4;
    private int panelWidth;
    private static String labelText6;
    private int panelY;
    public static MainMenuScreen instance;
    private static String labelText1;
    private static String labelText7;
    private static String labelText2;
    /**
     * Seven fields but eight labels: the last label has no field below it and is drawn in the HUD
     * font.
     */
    private InputField[] items = new InputField[7];
    private static String labelText3;
    private static String labelText5;
    private int itemWidth;
    /**
     * Built per instance from the static texts, which are already set because the static
     * initializer runs before any constructor.
     */
    private String[] labels = new String[]{ labelText0, labelText1, labelText2, labelText3, labelText4, labelText5, labelText6, labelText7};
    public ScrollState menuList = new ScrollState();
    private int panelX;

    static {
        initLabelTexts();
    }

    public MainMenuScreen() {
        // Eight empty starting texts; the constructor uses only the first seven, one per field.
        this.itemTexts = new String[]{"", "", "", "", "", "", "", ""};
        instance = this;
        // The panel is 200 wide and centred: with halfWidth 120 the panel starts at x 20, and the
        // 160-wide fields start at 120 - 80 = 40.
        this.panelX = MainCanvas.halfWidth - 100;
        this.panelY = 10;
        this.panelWidth = 200;
        this.panelHeight = MainCanvas.screenHeight - 40;
        this.itemWidth = this.panelWidth - 40;
        this.itemX = MainCanvas.halfWidth - this.itemWidth / 2;
        for (int i = 0; i < this.items.length; i++) {
            this.items[i] = new InputField();
            this.items[i].boxText = this.labels[i];
            this.items[i].posX = this.itemX;
            // Field i sits at y (i+1)*50, and paintControls draws label i at (i+1)*50 - 13, so
            // each label is placed 13 pixels above its field.
            this.items[i].posY = (i + 1) * 50;
            this.items[i].width = this.itemWidth;
            this.items[i].height = GameScreen2.menuWidth + 2;
            this.items[i].focused = false;
            this.items[i].setInputMode(3);
            this.items[i].setText(this.itemTexts[i]);
            // Only the first field starts focused, matching the initial selectedIndex of 0.
            if (i == 0) {
                this.items[i].focused = true;
            }
        }
        super.leftItem = new Button(EncodedStrings.title, this, 1, null);
    }

    @Override
    public final void onPause() {
        // Each call updates every field and the scroll list and advances the shared frame counter.
        super.onPause();
        GameWorld.frameCounter++;
        // The counter wraps back to 100 once it passes three screen widths plus 100; with a width
        // of 240 that happens after 820.
        if (GameWorld.frameCounter > MainCanvas.screenWidth * 3 + 100) GameWorld.frameCounter = 100;
        for (int i = 0; i < this.items.length; i++) {
            InputField f = this.items[i];
            f.update();
        }
        TouchResult result = new TouchResult();
        // The freshly built TouchResult is replaced by the one handleTouch returns.
        result = this.menuList.handleTouch();
        if (result.dragging || result.scrolled) {
            // Only a drag or a scroll moves the selection to the touched row, with the index
            // narrowed to a byte first.
            this.selectedIndex = (byte) result.index;
        }
        this.menuList.updateScroll();
        result.getClass();
        // selectedIndex -1 removes focus from every field.
        if (this.selectedIndex == -1) {
            for (int i = 0; i < this.items.length; i++) {
                InputField f = this.items[i];
                f.focused = false;
            }
        }
    }

    @Override
    public final void onCommand(int cmdId, Object data) {
        switch (cmdId) {
        case 1:
            PacketSender pb = PacketSender.getInstance();
            // Texts are sent in field order, 0 through 6.
            pb.sendProfile(this.items[0].getText(), this.items[1].getText(), this.items[2].getText(), this.items[3].getText(), this.items[4].getText(), this.items[5].getText(), this.items[6].getText());
            MainCanvas.touchEnabled = false;
            GameWorld.getSession().start();
            break;
        default:
        }
    }

    @Override
    public final void onKeyPressed(int key) {
        super.onKeyPressed(key);
        for (int i = 0; i < this.items.length; i++) {
            InputField f = this.items[i];
            // Only a focused field receives the key.
            if (f.focused) {
                f.handleKey(key);
            }
        }
    }

    @Override
    public final void paintControls(ScaledGraphics g) {
        g.setColor(0);
        g.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        MainCanvas.drawBackground(g);
        FontManager.drawFrame(this.panelX, this.panelY, this.panelWidth, this.panelHeight, g);
        BitmapFont.dialogFont.drawText(g, EncodedStrings.title, MainCanvas.halfWidth, this.panelY + 10, 2);
        // The list is set up again on every paint for eight rows of 50 pixels below the 25-pixel
        // title strip.
        this.menuList.configure(this.labels.length, 50, this.panelX, this.panelY + 25, this.panelWidth, this.panelHeight - 25, true, 0);
        this.menuList.drawClipped(g, this.panelX, this.panelY + 25, this.panelWidth, this.panelHeight - 25);
        // The final label uses the HUD font, while the others use the bold font.
        for (int i = 0; i < this.labels.length; i++) {
            if (i != this.labels.length - 1) {
                BitmapFont.boldFont.drawText(g, this.labels[i], MainCanvas.halfWidth, (i + 1) * 50 - 13, 2);
            } else {
                BitmapFont.hudFont.drawText(g, this.labels[i], MainCanvas.halfWidth, (i + 1) * 50 - 13, 2);
            }
        }
        for (int i = 0; i < this.items.length; i++) {
            InputField f = this.items[i];
            f.paintContent(g);
        }
        super.paintControls(g);
    }

    @Override
    public final void activate() {
        super.activate();
        // Scrolling is reset each time the screen is activated.
        this.menuList.reset();
    }

    @Override
    public final void handleInput() {
        // Key 2 moves up and key 8 moves down, wrapping across 0 to labels.length; from 0, key 2
        // gives 8, which matches no field, so no field ends up focused.
        if (MainCanvas.keyHit[2]) {
            this.selectedIndex--;
            if (this.selectedIndex < 0) {
                this.selectedIndex = this.labels.length;
            }
            // The list centres on the row's offset: index 3 with an item size of 50 scrolls to
            // 150.
            this.menuList.scrollToCenter(this.selectedIndex * this.menuList.itemSize);
        } else if (MainCanvas.keyHit[8]) {
            this.selectedIndex++;
            if (this.selectedIndex > this.labels.length) {
                this.selectedIndex = 0;
            }
            this.menuList.scrollToCenter(this.selectedIndex * this.menuList.itemSize);
        }
        if (MainCanvas.keyHit[2] || MainCanvas.keyHit[8]) {
            // Clearing the flags right away makes one press move the selection by exactly one
            // step.
            MainCanvas.clearKeyFlags();
            for (int i = 0; i < this.items.length; i++) {
                InputField f = this.items[i];
                f.focused = false;
            }
            if (this.selectedIndex < this.items.length) {
                InputField f = this.items[this.selectedIndex];
                f.focused = true;
            }
            this.menuList.scrollToCenter(this.selectedIndex * this.menuList.itemSize);
        }
        // On a pointer release inside the panel, the last field whose box contains the pointer
        // becomes the selection.
        if (MainCanvas.isPointerInArea(this.panelX, this.panelY, this.panelWidth, this.panelHeight) && MainCanvas.pointerReleased) {
            for (int i = 0; i < this.items.length; i++) {
                if (MainCanvas.isPointerInArea(this.items[i].posX, this.items[i].posY, this.items[i].width, this.items[i].height)) {
                    this.selectedIndex = i;
                }
            }
        }
        super.handleInput();
        // Flags are cleared after the base class has handled input, so no key carries over to the
        // next frame.
        MainCanvas.clearKeyFlags();
    }

    private static void initLabelTexts() {
        labelText0 = decodeString37(new byte[]{});
        labelText1 = decodeString37(new byte[]{});
        labelText2 = decodeString37(new byte[]{});
        labelText3 = decodeString37(new byte[]{});
        labelText4 = decodeString37(new byte[]{});
        labelText5 = decodeString37(new byte[]{});
        labelText6 = decodeString37(new byte[]{});
        labelText7 = decodeString37(new byte[]{});
    }

    // Decodes an obfuscated string; the last two bytes hold a checksum, "" is returned on mismatch.
    private static String decodeString37(byte[] arr) {
        // The payload is the array length minus two; each byte is XORed with i*13 and a key byte,
        // has a second key byte subtracted, and the factor-31 16-bit checksum is compared with the
        // big-endian last two bytes.
        int len = arr.length - 2;
        byte[] tmp = new byte[len];
        byte[] buf = {};

        for (int i = 0; i < len; i++) {
            tmp[i] = (byte) (((arr[i] & 255) ^ (i * 13 & 255) ^ (buf[(i * 7 + 3) & 15] & 255)) - (buf[i & 15] & 255) & 255);
        }

        int checksum = 0;

        for (int i = 0; i < len; i++) {
            checksum = checksum * 31 + (tmp[i] & 255) & 65535;
        }

        int expected = ((arr[len] & 255) << 8) | (arr[len + 1] & 255);

        if (checksum != expected) {
            return "";
        }
        try {
            return new String(tmp, 0, len, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }
}
