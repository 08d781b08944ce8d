package app.strings2;

public final class TextScreen extends PlayerControls {

    private int padding = 40;

    private String[] lines;

    public TextInputField textField;


    public TextScreen() {
        if (Actions.screenWidth <= 176) {
            padding = 10;
        }
        textField = new TextInputField();
        textField.x = padding + 10;
        textField.y = Actions.screenHeight - GameScreen.titleY - 43;
        textField.width = Actions.screenWidth - 2 * padding - 20;
        textField.height = GameScreen.titleY + 2;
        textField.focused = true;
        super.thirdSprite = textField.repeatTimer;
    }

    /**
     * Renders the prompt box, the text field and the buttons.
     */
    @Override
    public final void render(ScaledGraphics g) {
        Actions.rendererHolder.drawTextBox(g, padding, Actions.screenHeight - 77 - GameScreen.buttonHeight, Actions.screenWidth - (padding << 1), 69, lines, null);

        textField.paint(g);

        super.render(g);
    }

    /**
     * Handle key input: forward to text input field, then parent controls.
     * @param key the virtual key code
     */
    @Override
    public final void onKeyPressed(int key) {
        textField.handleKey(key);

        super.onKeyPressed(key);
    }

    /**
     * Set up a text dialog.
     * Clears the text input field, wraps the prompt, creates the left
     * button and takes the given one, positions the buttons, then
     * activates this screen as the current popup view. Exceptions are ignored.
     *
     * @param title prompt text to display
     * @param okBtn button placed in the middle
     * @param mode  input mode of the text field
     */
    public final void setup(String title, Button okBtn, int mode) {
        try {
            textField.setText("");
            textField.setInputMode(mode);
            lines = BitmapFont.Condensed.wrapLines(title, Actions.screenWidth - (padding << 1));
            secondSprite = new Button(StringTable.dialogButtonLabel, Actions.getInstance(), 8882, null);

            firstSprite = okBtn;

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

            Actions.popupScreen = this;
        } catch (Exception e) {
        }
    }

    @Override
    public final void update() {
        textField.tick();

        super.update();
    }
}
