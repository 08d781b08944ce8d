/*
 * Popup asking for two text values in labelled input fields under a wrapped prompt, with cancel,
 * ok and a third button along the bottom. setLabels lays out both fields and must run before init,
 * which clears them, wraps the prompt using the margin setLabels chose, and installs the screen as
 * Actions.popupScreen. Each update picks the active field from key flags or a tap and gives it
 * focus, with its repeatTimer as the third button. Key presses go to that field before the base
 * controls see them.
 */
package app.strings2;

public final class InputScreen extends PlayerControls implements ActionListener {
    private String[] lines;

    private int lineCount;
    private int labelWidth;

    private int margin;

    /**
     * 0 selects nameField and 1 selects valueField.
     */
    private int activeField;

    public TextInputField nameField;
    
    public TextInputField valueField;
    
    public InputScreen() {
        new Button("", 1000, null);

        nameField = new TextInputField();
        valueField = new TextInputField();
    }

    public final void setLabels(String s1, String s2) {
        // Both labels share one column as wide as the longer one, so the two fields start at the
        // same x. Example: a 240-wide screen with a 50-pixel label gives x 100 and field width 90.
        labelWidth = BitmapFont.Condensed.measureWidth(s1) > BitmapFont.Condensed.measureWidth(s2) ? BitmapFont.Condensed.measureWidth(s1) : BitmapFont.Condensed.measureWidth(s2);
        margin = 40;
        activeField = 0;
        if (Actions.screenWidth <= 176) {
            margin = 10;
        }
        nameField.x = margin + labelWidth + 10;
        nameField.y = Actions.screenHeight - 2 * GameScreen.titleY - 50;
        nameField.width = Actions.screenWidth - 2 * margin - labelWidth - 20;
        nameField.height = GameScreen.titleY + 2;
        nameField.focused = true;
        nameField.extraText = s1;
        

        valueField.x = margin + labelWidth + 10;
        valueField.y = Actions.screenHeight - GameScreen.titleY - 43;
        valueField.width = Actions.screenWidth - 2 * margin - labelWidth - 20;
        valueField.height = GameScreen.titleY + 2;
        valueField.extraText = s2;
        

        super.thirdSprite = nameField.repeatTimer;
    }

    public final void init(String t, Button cancel, Button ok, int mode1, int mode2) {
        nameField.setText("");
        nameField.setInputMode(mode1);
        
        valueField.setText("");
        valueField.setInputMode(mode2);

        // The wrap width uses three margins, so lines fit inside the box render draws two margins
        // narrower than the screen.
        lines = BitmapFont.Condensed.wrapLines(t, Actions.screenWidth - 3 * margin);
        lineCount = (BitmapFont.Condensed.wrapText(t, Actions.screenWidth - 3 * margin)).size();

        secondSprite = cancel;
        
        firstSprite = ok;

        Actions.popupScreen = this;
    }

    @Override
    public final void onNotify(int i, Object o) {
        
    }

    @Override
    public final void onKeyPressed(int key) {
        if (activeField == 0) {
            nameField.handleKey(key);
        } else {
            valueField.handleKey(key);
        }

        super.onKeyPressed(key);
    }

    @Override
    public final void update() {

        // Flag 2 selects the name field and flag 8 the value field.
        if (Actions.keyTapFlags[2]) {
            activeField = 0;
        }
        if (Actions.keyTapFlags[8]) {
            activeField = 1;
        }

        if (activeField == 0) {
            nameField.focused = true;
            valueField.focused = false;
            super.thirdSprite = nameField.repeatTimer;
            nameField.tick();
        } else {
            nameField.focused = false;
            valueField.focused = true;
            super.thirdSprite = valueField.repeatTimer;
            valueField.tick();
        }

        // A tap only changes activeField here; focus and the third button follow on the next
        // update, because they were already set above.
        if (Actions.touchSupported) {
            if (Actions.pointerPending && Actions.touchActive) {
                if (Actions.isPointerInside(nameField.x, nameField.y, nameField.width, nameField.height)) {
                    activeField = 0;
                }
                if (Actions.isPointerInside(valueField.x, valueField.y, valueField.width, valueField.height)) {
                    activeField = 1;
                }
            }
        }


        // Buttons are re-placed every update on a row 26 pixels above the bottom: cancel 160 left
        // of centre, ok 35 left, the third 88 right.
        if (secondSprite != null) {
        	secondSprite.x = Actions.screenWidth / 2 - 160;
            secondSprite.y = Actions.screenHeight - 26;
        }

        if (firstSprite != null) {
        	firstSprite.x = Actions.screenWidth / 2 - 35;
            firstSprite.y = Actions.screenHeight - 26;
        }

        if (super.thirdSprite != null) {
            super.thirdSprite.x = Actions.screenWidth / 2 + 88;
            super.thirdSprite.y = Actions.screenHeight - 26;
        }

        super.update();
    }

    /**
     * Draws the wrapped prompt in a text box, then both labelled
     * input fields and the buttons.
     */
    @Override
    public final void render(ScaledGraphics g) {
        // The box grows 13 pixels per wrapped line and moves up by the same amount, so its bottom
        // stays fixed above the buttons.
        Actions.rendererHolder.drawTextBox(g, margin, Actions.screenHeight - 85 - GameScreen.buttonHeight-lineCount*13, Actions.screenWidth - (margin << 1), 80+lineCount*13, lines, null);
        BitmapFont.Condensed.drawText(g, nameField.extraText + ": ", nameField.x - labelWidth - 5, nameField.y + 5, 0);
        nameField.paint(g);

        // Restores a full-screen clip so the second label is drawn regardless of any clip left by
        // the first field.
        g.setClip(0, 0, Actions.screenWidth, Actions.screenHeight);

        BitmapFont.Condensed.drawText(g, valueField.extraText + ": ", valueField.x - labelWidth - 5, valueField.y + 5, 0);
        valueField.paint(g);
        
        super.render(g);
    }
}
