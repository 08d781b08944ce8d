package game.core;

public final class MenuScreen extends MainScreen3 implements Listener {
    /**
     * Left edge shared by all fields, which sit 20 pixels in from each side of the panel.
     */
    private int itemX;
    
    private int itemWidth;
    public static MenuScreen instance = null;
    public ScrollPhysics scroller = new ScrollPhysics();

    /**
     * Panel rectangle, 200 pixels wide and centered, running from y 10 to 30 pixels above the
     * screen bottom.
     */
    private int menuX;

    private int menuY;

    private int menuWidth;
    private int menuHeight;
    
    /**
     * Key navigation keeps this in 0..8. Only 0..6 map to a field, and -1 from the scroller clears
     * every focus.
     */
    private int selectedIndex;
    
    /**
     * There are seven fields but eight labels, so loops over items stop before the last label.
     */
    private InputField[] items = new InputField[7];
    
    private String[] labels;
    private static String encodedLabel1;
    private static String encodedLabel2;
    private static String encodedLabel3;
    private static String encodedLabel4;
    private static String encodedLabel5;
    private static String encodedLabel6;
    private static String encodedLabel7;
    private static String encodedLabel8;
    
    private String[] itemTexts;
    
    public MenuScreen() {
        // The encoded statics are filled during class initialization, before any constructor runs,
        // so these hold the decoded strings.
        this.labels = new String[] {encodedLabel1, encodedLabel2, encodedLabel3, encodedLabel4, encodedLabel5, encodedLabel6, encodedLabel7, encodedLabel8};
        this.itemTexts = new String[] {"", "", "", "", "", "", "", ""};
        instance = this;
        this.menuX = GameScreen.halfWidth - 100;
        this.menuY = 10;
        this.menuWidth = 200;
        this.menuHeight = GameScreen.screenHeight - 40;
        this.itemWidth = this.menuWidth - 40;
        this.itemX = GameScreen.halfWidth - this.itemWidth / 2;
        for (int i = 0; i < this.items.length; ++i) {
            this.items[i] = new InputField();
            this.items[i].title = this.labels[i];
            this.items[i].left = this.itemX;
            // Field tops are fixed at 50, 100, ... 350, and render draws each label 13 pixels
            // above its field.
            this.items[i].top = (i + 1) * 50;
            this.items[i].width = this.itemWidth;
            this.items[i].height = MainScreen3.rowHeight + 2;
            this.items[i].focused = false;
            this.items[i].setInputType(3);
            this.items[i].setText(this.itemTexts[i]);
            // Only the first field starts focused, matching selectedIndex's initial 0.
            if (i == 0) {
                this.items[i].focused = true;
            }
        }
        // The left button reports command 1 to this screen's onAction.
        super.leftButton = new MenuItem2(StringTable.menuTitle, this, 1, null);
    }
    
    static {
        initEncodedLabels();
    }

    // Decodes an embedded string; the last two bytes hold a checksum, a mismatch yields "".
    private static String decodeString(final byte[] data) {
        if (data.length < 2) return "";
        final int length = data.length - 2;
        final byte[] decoded = new byte[length];
        final byte[] keys = {};
        if (keys.length == 0) return "";
        for (int i = 0; i < length; ++i) {
            // Each byte is XORed with i * 13 and with the key byte at (i * 7 + 3) mod 16, and then
            // the key byte at i mod 16 is subtracted, all modulo 256.
            final int value = (data[i] & 0xFF ^ (i * 13 & 0xFF) ^ (keys[(i * 7 + 3 & 0xF)] & 0xFF)) - (keys[(i & 0xF)] & 0xFF) & 0xFF;
            decoded[i] = (byte)value;
        }
        int checksum = 0;
        for (int j = 0; j < length; ++j) {
            // This is a 16-bit rolling hash (times 31, plus the byte), compared with the trailing
            // two bytes read big-endian.
            checksum = checksum * 31 + (decoded[j] & 0xFF) & 0xFFFF;
        }
        int expected = 0;
        for (int k = 0; k < 2; ++k) {
            expected = (expected << 8 | (data[length + k] & 0xFF));
        }
        if (checksum != expected) {
            return "";
        }
        try {
            return new String(decoded, 0, length, "UTF-8");
        }
        catch (Exception ex) {
            return "";
        }
    }
    
    private static void initEncodedLabels() {
        encodedLabel1 = decodeString(new byte[] {  });
        encodedLabel2 = decodeString(new byte[] {  });
        encodedLabel3 = decodeString(new byte[] {  });
        encodedLabel4 = decodeString(new byte[] {  });
        encodedLabel5 = decodeString(new byte[] {  });
        encodedLabel6 = decodeString(new byte[] {  });
        encodedLabel7 = decodeString(new byte[] {  });
        encodedLabel8 = decodeString(new byte[] {  });
    }

    @Override
    public final void onLeave() {
        super.onLeave();
        // Advances the shared cameraX by one per call and wraps it to 100 once it passes three
        // screen widths plus 100.
        if (++AbilityTable.cameraX > GameScreen.screenWidth * 3 + 100) {
            AbilityTable.cameraX = 100;
        }
        for (int i = 0; i < this.items.length; ++i) {
            this.items[i].update();
        }
        new ScrollResult();
        final ScrollResult update = this.scroller.handleTouch();
        if (update.dragging || update.tapped) {
            // The byte cast keeps only the low 8 bits of the scroller's index.
            this.selectedIndex = (byte)update.selectedIndex;
        }
        this.scroller.update();
        if (this.selectedIndex == -1) {
            for (int i = 0; i < this.items.length; ++i) {
                this.items[i].focused = false;
            }
        }
    }

    @Override
    public final void onAction(final int command, final Object data) {
        switch (command) {
            case 1: {
                // The field texts go out in display order, 0 to 6.
                ServerPacketSender.getInstance().sendSevenStrings(this.items[0].getText(), this.items[1].getText(), this.items[2].getText(), this.items[3].getText(), this.items[4].getText(), this.items[5].getText(), this.items[6].getText());
                GameScreen.loggingIn = false;
                AbilityTable.getInstance().activate();
                break;
            }
        }
    }

    @Override
    public final void onKey(final int key) {
        super.onKey(key);
        for (int i = 0; i < this.items.length; ++i) {
            // Every focused field gets the key, and handleInput keeps at most one of them focused.
            if (this.items[i].focused) {
                this.items[i].handleKey(key);
            }
        }
    }

    @Override
    public final void render(final Graphics2 painter) {
        painter.setColor(0);
        painter.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        GameScreen.drawBackground(painter);
        Colors.drawPanel(this.menuX, this.menuY, this.menuWidth, this.menuHeight, painter);
        BitmapFont.fontF.drawString(painter, StringTable.menuTitle, GameScreen.halfWidth, this.menuY + 10, 2);
        // The scroll extent is set every frame from the label count, so it also covers the eighth
        // label; the list starts 25 pixels below the panel top, under the title.
        this.scroller.setup(this.labels.length, 50, this.menuX, this.menuY + 25, this.menuWidth, this.menuHeight - 25, true, 0);
        this.scroller.clipTo(painter, this.menuX, this.menuY + 25, this.menuWidth, this.menuHeight - 25);
        for (int i = 0; i < this.labels.length; ++i) {
            // The last label has no field under it and uses a different font.
            if (i != this.labels.length - 1) {
                BitmapFont.fontJ.drawString(painter, this.labels[i], GameScreen.halfWidth, (i + 1) * 50 - 13, 2);
            }
            else {
                BitmapFont.fontL.drawString(painter, this.labels[i], GameScreen.halfWidth, (i + 1) * 50 - 13, 2);
            }
        }
        for (int i = 0; i < this.items.length; ++i) {
            this.items[i].paintSimple(painter);
        }
        super.render(painter);
    }

    @Override
    public final void activate() {
        super.activate();
        this.scroller.reset();
    }

    @Override
    public final void handleInput() {
        // Flag 2 steps back and flag 8 steps forward, wrapping through 0..8: back from 0 gives 8,
        // and forward past 8 gives 0.
        if (GameScreen.keyPressed[2]) {
            --this.selectedIndex;
            if (this.selectedIndex < 0) {
                this.selectedIndex = this.labels.length;
            }
            this.scroller.centerOn(this.selectedIndex * this.scroller.itemSize);
        }
        else if (GameScreen.keyPressed[8]) {
            ++this.selectedIndex;
            if (this.selectedIndex > this.labels.length) {
                this.selectedIndex = 0;
            }
            this.scroller.centerOn(this.selectedIndex * this.scroller.itemSize);
        }
        if (GameScreen.keyPressed[2] || GameScreen.keyPressed[8]) {
            GameScreen.clearKeyPressed();
            for (int i = 0; i < this.items.length; ++i) {
                this.items[i].focused = false;
            }
            // Indexes 7 and 8 leave every field unfocused.
            if (this.selectedIndex < this.items.length) {
                this.items[this.selectedIndex].focused = true;
            }
            this.scroller.centerOn(this.selectedIndex * this.scroller.itemSize);
        }
        // A pointer press inside the panel selects the field under it, and the last match wins;
        // focus is not moved here.
        if (GameScreen.isPointerInRect(this.menuX, this.menuY, this.menuWidth, this.menuHeight) && GameScreen.pointerEngaged) {
            for (int i = 0; i < this.items.length; ++i) {
                if (GameScreen.isPointerInRect(this.items[i].left, this.items[i].top, this.items[i].width, this.items[i].height)) {
                    this.selectedIndex = i;
                }
            }
        }
        super.handleInput();
        // The flags are cleared after the base class has seen them, so each press acts only once.
        GameScreen.clearKeyPressed();
    }
}
