/*
 * Screen with eight labelled rows inside a scrollable 200-pixel panel centred on the screen, where
 * each of the first seven rows holds a text field. The constructor builds the fields from
 * menuLabels. update and handleInput move a selection index driven by the scroll list, the keys
 * and the pointer, onKey sends keys to the focused field, and paint draws the labels and fields
 * each frame. The left button, action id 1, sends all seven field texts through PacketSender and
 * closes the menu. The labels are static strings decoded in the static initializer, which runs
 * before the instance field menuLabels copies them.
 */
package app.strings2;

public final class MainMenuScreen2 extends GameScreen implements ActionListener
{

    public MainMenuScreen2()
    {
        itemW = Actions.centerX - 100;
        buttons = new TextInputField[7];
        // Eight initial texts, of which only the first seven are used, one per field.
        itemTexts = (new String[] {
            "", "", "", "", "", "", "", ""
        });
        list = new ScrollController();
        instance = this;
        y = 10;
        width = 200;
        height = Actions.screenHeight - 40;
        // knobW and knobH need width to be set first: with centerX 120, fields are 160 wide and
        // start at x 40, while itemW 20 centres the panel.
        knobW = width - 40;
        knobH = Actions.centerX - knobW / 2;
        int idx = 0;
        do
        {
            if(idx >= buttons.length)
                break;
            buttons[idx] = new TextInputField();
            buttons[idx].title = menuLabels[idx];
            buttons[idx].x = knobH;
            // Fields sit 50 pixels apart from y 50, which matches the 50-pixel list cells and the
            // label rows that paint draws at (i+1)*50-13.
            buttons[idx].y = (idx + 1) * 50;
            buttons[idx].width = knobW;
            buttons[idx].height = GameScreen.titleY + 2;
            buttons[idx].focused = false;
            buttons[idx].setInputMode(3);
            buttons[idx].setText(itemTexts[idx]);
            if(idx == 0)
                buttons[idx].focused = true;
            idx++;
        } while(true);
        leftButton = new Button(StringTable.titleText, this, 1, null);
    }

    @Override
    public final void update()
    {
        super.update();
        // tickCounter wraps back to 100, not 0, once it passes three screen widths plus 100.
        if(++EffectTypes.tickCounter > Actions.screenWidth * 3 + 100)
            EffectTypes.tickCounter = 100;
        for(int i = 0; i < buttons.length; i++)
            buttons[i].tick();

        TouchResult ts = new TouchResult();
        // A drag or tap on the list sets selectedIndex from the touched row.
        if((ts = list.handleTouch()).dragging || ts.tapped)
            selectedIndex = (byte)ts.selectedIndex;
        list.update();
        ts.getClass();
        // An index of -1 leaves no field focused.
        if(selectedIndex == -1)
        {
            for(int i = 0; i < buttons.length; i++)
                buttons[i].focused = false;

        }
    }

    @Override
    public final void handleCommand(int action_id, Object source)
    {
        switch(action_id)
        {
        case 1: // '\001'
            // Field order 0 to 6 fixes the order of the seven strings sent.
            PacketSender.getInstance().sendSevenStrings(buttons[0].getText(), buttons[1].getText(), buttons[2].getText(), buttons[3].getText(), buttons[4].getText(), buttons[5].getText(), buttons[6].getText());
            Actions.menuOpen = false;
            EffectTypes.getInstance().enterFullScreen();
            break;
        }
    }

    @Override
    public final void onKey(int key)
    {
        super.onKey(key);
        for(int i = 0; i < buttons.length; i++)
            if(buttons[i].focused)
                buttons[i].handleKey(key);

    }

    @Override
    public final void paint(ScaledGraphics g)
    {
        g.setColor(0);
        g.fillRect(0, 0, Actions.screenWidth, Actions.screenHeight);
        Actions.drawBackground(g);
        Background.draw(itemW, y, width, height, g);
        BitmapFont.Large.drawText(g, StringTable.titleText, Actions.centerX, y + 10, 2);
        // The list is set up again every frame for eight 50-pixel cells below the 25-pixel title
        // area, and drawing is then clipped to that area.
        list.configure(menuLabels.length, 50, itemW, y + 25, width, height - 25, true, 0);
        list.clipAt(g, itemW, y + 25, width, height - 25);

        int i = 0;
        do
        {
            if(i >= menuLabels.length)
                break;
            // The last row, which has no text field, is drawn in the shadow font.
            if(i != menuLabels.length - 1)
                BitmapFont.Narrow.drawText(g, menuLabels[i], Actions.centerX, (i + 1) * 50 - 13, 2);
            else
                BitmapFont.Shadow.drawText(g, menuLabels[i], Actions.centerX, (i + 1) * 50 - 13, 2);
            i++;
        } while(true);

        for(i = 0; i < buttons.length; i++)
            buttons[i].paintSimple(g);

        super.paint(g);
    }

    @Override
    public final void enterFullScreen()
    {
        super.enterFullScreen();
        list.reset();
    }

    @Override
    public final void handleInput()
    {
        // Flag 2 steps the index back and flag 8 steps it forward, wrapping over the nine
        // positions 0 to menuLabels.length: from 0, flag 2 gives -1, which wraps to 8.
        if(Actions.keyTapFlags[2])
        {
            selectedIndex--;
            if(selectedIndex < 0)
                selectedIndex = menuLabels.length;
            list.centerOn(selectedIndex * list.cellSize);
        } else
        if(Actions.keyTapFlags[8])
        {
            selectedIndex++;
            if(selectedIndex > menuLabels.length)
                selectedIndex = 0;
            list.centerOn(selectedIndex * list.cellSize);
        }
        if(Actions.keyTapFlags[2] || Actions.keyTapFlags[8])
        {
            Actions.clearKeyFlags();
            for(int i = 0; i < buttons.length; i++)
                buttons[i].focused = false;

            // Positions 7 and 8 have no field, so moving to them leaves every field unfocused.
            if(selectedIndex < buttons.length)
                buttons[selectedIndex].focused = true;
            list.centerOn(selectedIndex * list.cellSize);
        }
        // A pending pointer inside the panel selects the field whose rectangle contains it; this
        // sets only the index, not the focus.
        if(Actions.isPointerInside(itemW, y, width, height) && Actions.pointerPending)
        {
            for(int i = 0; i < buttons.length; i++)
                if(Actions.isPointerInside(buttons[i].x, buttons[i].y, buttons[i].width, buttons[i].height))
                    selectedIndex = i;

        }
        super.handleInput();
        Actions.clearKeyFlags();
    }

    private static void initStrings()
    {
        menuLabel0 = decodeString64(new byte[] {

        });
        menuLabel1 = decodeString64(new byte[] {

        });
        menuLabel2 = decodeString64(new byte[] {

        });
        menuLabel3 = decodeString64(new byte[] {

        });
        menuLabel4 = decodeString64(new byte[] {

        });
        menuLabel5 = decodeString64(new byte[] {

        });
        menuLabel6 = decodeString64(new byte[] {

        });
        menuLabel7 = decodeString64(new byte[] {

        });
    }

    // Decodes an obfuscated string; the last two bytes hold a checksum, a mismatch yields ""
    private static String decodeString64(byte encoded[])
    {
        final byte KEY[] = { };
        int len = encoded.length - 2;
        byte data[] = new byte[len];
        for(int i = 0; i < len; i++)
        {
            data[i] = (byte)((((encoded[i] & 255) ^ ((i * 13) & 255) ^ (KEY[(i * 7 + 3) & 0xF] & 255)) - (KEY[i & 0xF] & 255)) & 255);
        }

        int checksum = 0;
        for(int i = 0; i < len; i++)
            checksum = checksum * 31 + (data[i] & 255) & 65535;

        int stored = ((encoded[len] & 255) << 8) | (encoded[len + 1] & 255);
        if(checksum != stored)
            return "";
        try
        {
            return new String(data, 0, len, "UTF-8");
        }
        catch(Exception e)
        {
            return "";
        }
    }

    private int itemW;
    private int y;
    private int width;
    private int height;
    private TextInputField buttons[];
    private int knobW;
    private String itemTexts[];
    private int knobH;
    public ScrollController list;
    private int selectedIndex;
    public static MainMenuScreen2 instance;
    private static String menuLabel0;
    private static String menuLabel1;
    private static String menuLabel2;
    private static String menuLabel3;
    private static String menuLabel4;
    private static String menuLabel5;
    private static String menuLabel6;
    private static String menuLabel7;
    /**
     * Instance initializers run before the constructor body, so this array is filled before the
     * constructor reads it, using labels the static initializer has already set.
     */
    private String menuLabels[] = {
        menuLabel0, menuLabel1, menuLabel2, menuLabel3, menuLabel4, menuLabel5, menuLabel6, menuLabel7
    };

    static
    {
        initStrings();
    }
}
