/*
 * Singleton chat entry box with two buttons. Action 8000 sends the typed text through the stored
 * callback and clears the field. Action 8001 deletes one character and, once the field is empty,
 * hides the box and asks the callback to close it. The box is shown either through setTarget, or
 * through open when a keystroke leaves non-empty text, and both show it only when no popup screen
 * is up. Sends are throttled to one per second, and draw paints the field only while the box is
 * visible.
 */
package app.strings2;

public final class ChatInput
implements ActionListener {
    public boolean visible = false;
    public String target;
    public Button sendTimer;
    public Button hideTimer;
    public Button retryTimer;
    public TextInputField inputField;
    /**
     * Receiver for send and close; only open sets it, so sends made after setTarget alone are
     * ignored until open has stored a callback.
     */
    EffectTypes callback;
    /**
     * Time of the last accepted send, in milliseconds, used by the one-second throttle.
     */
    private long lastSendTime = 0;
    private static ChatInput instance;
    private static String title;

    static { initTitle(); }

    private static void initTitle() {
        title = decodeBytes(new byte[]{});
    }

    protected ChatInput() {
        // Ids 8000 and 8001 are the actions dispatched back to onEvent. Send sits at x 1 and close
        // sits 53 px from the right edge, both inside the bottom strip one button-height tall.
        sendTimer = new Button(StringTable.send, this, 8000, null, 1, Actions.screenHeight-GameScreen.buttonHeight+1);
        hideTimer = new Button(StringTable.close, this, 8001, null, Actions.screenWidth-53, Actions.screenHeight-GameScreen.buttonHeight+1);
        retryTimer = null;
        inputField = new TextInputField();
        inputField.title = title;
        inputField.x = 16;
        // The field spans the screen width less 16 px on each side, matching x = 16.
        inputField.width = Screens.current.getWidth()-32;
        inputField.height = GameScreen.titleY+2;
        inputField.focused = true;
        inputField.setMaxChars(40);
    }

    public final void setTarget(String target) {
        this.hideTimer.text = StringTable.delete;
        this.target = target;
        if (Actions.popupScreen == null) {
            this.visible = true;
            // On touch devices the text box is opened as soon as the chat box becomes visible.
            if (Actions.touchSupported) inputField.openTextBox();
        }
        inputField.hintText = target;
    }

    public static ChatInput getInstance() {
        // Created on the first request and reused afterwards.
        if (instance == null) return instance = new ChatInput();
        return instance;
    }

    // Decodes an embedded string; returns "" when the checksum does not match.
    private static String decodeBytes(byte[] bs) {
        int length = bs.length - 2;
        byte[] decoded = new byte[length];
        byte[] key = new byte[]{};
        int i = 0;
        while (i < length) {
            decoded[i] = (byte)((bs[i] & 255 ^ i * 13 & 255 ^ key[7 * i + 3 & 15] & 255) - (key[i & 15] & 255) & 255);
            ++i;
        }
        int j = 0;
        int checksum = 0;
        while (j < length) {
            checksum = checksum * 31 + (decoded[j] & 255) & 65535;
            ++j;
        }
        int expected = (bs[length] & 255) << 8 | bs[length + 1] & 255;
        if (checksum != expected) return "";
        try {
            return new String(decoded, 0, length, "UTF-8");
        }
        catch (Exception e) {
            return "";
        }
    }

    @Override
    public final void onEvent(int action, Object target) {
        switch (action) {
            case 8000: {
                if (this.callback != null) {
                    long now = System.currentTimeMillis();
                    // Presses within 1000 ms of the last accepted send are dropped without
                    // touching the text; a send at t=5000 blocks further sends until t=6000.
                    if (now-this.lastSendTime < 1000L) return;
                    this.lastSendTime = now;
                    this.callback.sendChat(inputField.getText(), this.target);
                    inputField.setText("");
                    this.hideTimer.text = StringTable.delete;
                }
                break;
            }
            case 8001: {
                inputField.deleteChar();
                // Each press removes one character, and only the press that leaves the field empty
                // closes the box.
                if (inputField.getText().equals("")) {
                    this.visible = false;
                    this.callback.closeChatInput();
                }
                break;
            }
        }
    }

    public final void draw(ScaledGraphics g) {
        if (this.visible) inputField.paint(g);
    }

    public final void open(int key, EffectTypes callback, String targetName) {
        this.hideTimer.text = StringTable.delete;
        this.target = targetName;
        // The key is applied first so the emptiness test sees its effect; a key that leaves the
        // field empty keeps the box hidden and does not store the callback.
        inputField.handleKey(key);
        if (!inputField.getText().equals("") && Actions.popupScreen == null) {
            this.callback = callback;
            this.visible = true;
        }
        inputField.hintText = targetName;
    }
}
