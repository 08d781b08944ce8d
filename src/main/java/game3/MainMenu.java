/*
 * A form screen with eight labels, seven of which have a text entry placed below them inside a
 * framed, scrollable area. The up and down keys (keyHandled[2] and [8]) and touches move
 * `selected`. Key moves also decide which single entry is focused, and only the focused entry
 * receives key presses in keyPressed. tick lets the scroll state change the selection, and clears
 * every focus when the selection is -1. The right-hand MenuButton sends command 1 to onCommand.
 * That sends the seven entry texts in one packet, hides the form and calls onShow on the GameState
 * instance.
 */
package game3;

public final class MainMenu extends GameScreen implements CommandListener2 {

    /**
     * Frame box: 100 pixels on either side of MainCanvas.centerX, from y=10 down to 30 pixels
     * above the bottom edge (height screenHeight - 40).
     */
    private int frameX;

    private int frameY;

    private int frameWidth;

    private int frameHeight;

    /**
     * Entry width is 20 pixels inside the frame on each side.
     */
    private int entryWidth;

    /**
     * Highlighted row. Key moves keep it in 0..labels.length (8), one past the last label. The
     * value -1, which can come from the scroll state, makes tick clear every focus.
     */
    private int selected;

    /**
     * There are only seven entries for eight labels, so labels[7] has no entry, and selecting 7 or
     * 8 focuses nothing.
     */
    private TextEntry[] entries = new TextEntry[7];

    private String[] labels;

    private String[] initialTexts;

    public ScrollState scroll;

    public static MainMenu instance;
    /**
     * These fields are filled by initMenuLabels from the static initializer, before any
     * constructor copies them into labels.
     */
    private static String menuLabel0;
    private static String menuLabel1;
    private static String menuLabel2;
    private static String menuLabel3;
    private static String menuLabel4;
    private static String menuLabel5;
    private static String menuLabel6;
    private static String menuLabel7;

    static {
        initMenuLabels();
    }

    public MainMenu() {
        labels = new String[8];
        initialTexts = new String[]{"", "", "", "", "", "", "", ""};
        scroll = new ScrollState();

        // Published as the static instance right away, before the entries are built.
        instance = this;

        frameX = MainCanvas.centerX - 100;
        frameY = 10;
        frameWidth = 200;
        frameHeight = MainCanvas.screenHeight - 40;

        entryWidth = frameWidth - 40;

        // Example: with centerX 120 the frame spans x 20..220 and each entry spans x 40..200.
        int entryX = MainCanvas.centerX - entryWidth / 2;

        labels[0] = menuLabel0;
        labels[1] = menuLabel1;
        labels[2] = menuLabel2;
        labels[3] = menuLabel3;
        labels[4] = menuLabel4;
        labels[5] = menuLabel5;
        labels[6] = menuLabel6;
        labels[7] = menuLabel7;

        for (int i = 0; i < entries.length; i++) {
            entries[i] = new TextEntry();
            entries[i].title = labels[i];
            entries[i].left = entryX;
            // Row i sits at y = (i + 1) * 50. That is the same 50-pixel pitch that paint uses for
            // the labels and passes to scroll.setup as the cell size, so each label is drawn 13
            // pixels above its entry.
            entries[i].top = (i + 1) * 50;
            entries[i].width = entryWidth;
            entries[i].height = hudWidth + 2;
            entries[i].focused = false;
            entries[i].setInputMode(3);
            entries[i].setText(initialTexts[i]);

            // Only the first entry starts focused, which matches the default selection of 0.
            if (i == 0) {
                entries[i].focused = true;
            }
        }

        // The right item reports command 1 to this screen's onCommand.
        rightItem = new MenuButton(StringTable.formTitle, this, 1, null);
    }

    private static void initMenuLabels() {
        menuLabel0 = decodeString7(new byte[]{});
        menuLabel1 = decodeString7(new byte[]{});
        menuLabel2 = decodeString7(new byte[]{});
        menuLabel3 = decodeString7(new byte[]{});
        menuLabel4 = decodeString7(new byte[]{});
        menuLabel5 = decodeString7(new byte[]{});
        menuLabel6 = decodeString7(new byte[]{});
        menuLabel7 = decodeString7(new byte[]{});
    }

    @Override
    public final void tick() {
        super.tick();
        // The counter wraps back to 100 once it passes three screen widths plus 100. Example: at
        // width 240 it stays within 100..820.
        if (++GameState.frameCounter > MainCanvas.screenWidth * 3 + 100) {
            GameState.frameCounter = 100;
        }

        for (int i = 0; i < entries.length; i++) {
            entries[i].update();
        }

        TouchResult ts = new TouchResult();

        ts = scroll.processTouch();
        // A drag or scroll moves the selection to the row index from the touch result. The byte
        // cast keeps the value within -128..127.
        if (ts.dragging || ts.scrolled) {
            selected = (byte) ts.index;
        }
        scroll.update();

        // 선택이 없으면 모든 입력창의 포커스 해제
        if (selected == -1) {
            for (int i = 0; i < entries.length; i++) {
                if (entries[i].focused) {
                    entries[i].focused = false;
                }
            }
        }
    }

    @Override
    public final void onCommand(int command, Object sender) {
        switch (command) {
            case 1:
                // Texts are read from entries 0 to 6 in order and sent as seven separate strings.
                PacketSender.getInstance().sendSevenStrings(entries[0].getText(), entries[1].getText(), entries[2].getText(), entries[3].getText(), entries[4].getText(), entries[5].getText(), entries[6].getText());

                // Hiding the form before calling onShow on the game state hands the screen back to
                // the game.
                MainCanvas.formVisible = false;
                GameState.getInstance().onShow();
                break;
        }
    }

    @Override
    public final void keyPressed(int key) {
        super.keyPressed(key);
        // 포커스가 있는 입력창에 키 전달
        for (int i = 0; i < entries.length; i++) {
            if (entries[i].focused) {
                entries[i].handleKey(key);
            }
        }
    }

    /**
     * Same routine as in LoginStore. The decoded bytes must match a 16-bit rolling checksum stored
     * in the last two input bytes, or the result is "".
     */
    private static String decodeString7(byte[] data) {
        int len = data.length - 2;
        byte[] out = new byte[len];
        byte[] key = {};
        for (int i = 0; i < len; i++) {
            out[i] = (byte) ((((data[i] & 0xFF) ^ ((i * 13) & 0xFF) ^ (key[(i * 7 + 3) & 15] & 0xFF)) - (key[i & 15] & 0xFF)) & 0xFF);
        }
        int chk = 0;
        for (int i = 0; i < len; i++) {
            chk = (chk * 31 + (out[i] & 0xFF)) & 0xFFFF;
        }
        if (chk != (((data[len] & 0xFF) << 8) | (data[len + 1] & 0xFF))) {
            return "";
        }
        try {
            return new String(out, 0, len, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    @Override
    public final void paint(ScaledGraphics g) {
        g.setColor(0);
        g.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        MainCanvas.drawBackground(g);

        FrameDraw.draw(frameX, frameY, frameWidth, frameHeight, g);
        BitmapFont.boldFont.drawText(g, StringTable.formTitle, MainCanvas.centerX, frameY + 10, 2);

        // setup runs every frame with eight rows of 50 pixels, so the scroll area always fits the
        // label count and the frame below its 25-pixel title strip.
        scroll.setup(labels.length, 50, frameX, frameY + 25, frameWidth, frameHeight - 25, true, 0);
        scroll.applyClip(g, frameX, frameY + 25, frameWidth, frameHeight - 25);

        // 메뉴 목록 텍스트 (마지막 줄은 다른 글꼴)
        for (int i = 0; i < labels.length; i++) {
            if (i != labels.length - 1) {
                BitmapFont.titleFont.drawText(g, labels[i], MainCanvas.centerX, ((i + 1) * 50) - 13, 2);
            } else {
                BitmapFont.labelFont.drawText(g, labels[i], MainCanvas.centerX, ((i + 1) * 50) - 13, 2);
            }
        }

        // 입력창
        for (int i = 0; i < entries.length; i++) {
            // Entries are painted after the labels, so they sit over the label rows.
            entries[i].paintPlain(g);
        }

        // The base paint runs last, so whatever the base screen draws lands on top of the form.
        super.paint(g);
    }

    @Override
    public final void onShow() {
        super.onShow();
        // Each time the screen is shown, the scroll position starts over.
        scroll.reset();
    }

    @Override
    public final void update() {
        // Up wraps from 0 to 8 and down wraps from 8 to 0, giving nine positions. Example: up at 0
        // gives 8, which focuses no entry.
        if (MainCanvas.keyHandled[2]) {
            selected--;
            if (selected < 0) {
                selected = labels.length;
            }

            scroll.centerOn(selected * scroll.cellSize);
        } else if (MainCanvas.keyHandled[8]) {
            selected++;
            if (selected > labels.length) {
                selected = 0;
            }

            scroll.centerOn(selected * scroll.cellSize);
        }

        if (MainCanvas.keyHandled[2] || MainCanvas.keyHandled[8]) {
            // After a key move every entry loses focus. Only entries[selected] gets it back, and
            // only when selected is 0..6.
            MainCanvas.clearKeyEvents();
            for (int i = 0; i < entries.length; i++) {
                entries[i].focused = false;
            }

            if (selected < entries.length) {
                entries[selected].focused = true;
            }

            scroll.centerOn(selected * scroll.cellSize);
        }

        // A touch inside the frame selects the last entry whose box contains it. Focus does not
        // change here: it is set only by the key handling above, or cleared in tick.
        if (MainCanvas.isTouchInside(frameX, frameY, frameWidth, frameHeight) && MainCanvas.touchActive) {
            for (int i = 0; i < entries.length; i++) {
                if (MainCanvas.isTouchInside(entries[i].left, entries[i].top, entries[i].width, entries[i].height)) {
                    selected = i;
                }
            }
        }

        super.update();
        // Key events are cleared again after the base update, so none carry into the next frame.
        MainCanvas.clearKeyEvents();
    }
}
