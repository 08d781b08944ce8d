/*
 * A single shared chat entry box with a send button and a close button. openWith feeds a key press
 * into the edit field and shows the box only when that leaves text and no overlay is up; open
 * shows the box without typing anything. Button events arrive through onEvent. Event 8000 submits
 * the text and its target to the registered Display2 listener, allowing at most one send per
 * second. Event 8001 deletes one character, and once the field is empty it hides the box and
 * closes the listener.
 */
package app.game;

public final class ChatInput implements CommandListener2 {
    public boolean visible = false;

    public EditField input;
    public Button sendButton;
    public Button closeButton;
    public Button extraButton;

    /**
     * Wall-clock millis of the last accepted send. Starting at 0 lets the first send through.
     */
    private long  lastSendTime = 0;
    private static ChatInput instance;

    /**
     * Recipient passed with each submission, also shown as the hint in the empty field.
     */
    public String target;

    private static String inputTitle;

    static { initStrings(); }
    Display2 listener;

    @Override
    public final void onEvent(int eid, Object parent) {
        switch(eid) {
            case 8001:
                // The close button works as backspace. Only when the last character is gone does
                // it hide the box.
                input.deleteChar();
                if (input.getText().equals("")) {
                    visible = false;
                    if (listener != null) listener.close();
                }
                break;
            case 8000:
                if (listener != null) {
                    long now = System.currentTimeMillis();
                    // at most one message per second
                    if (now - lastSendTime < 1000) return;
                    // The stamp moves only on accepted sends, so a burst of presses is measured
                    // from the last real send. Example: a press 400 ms after a send returns early
                    // and keeps the text.
                    lastSendTime = now;
                    listener.submit(input.getText(), target);
                    // Clearing the field and relabelling close ready the box for the next message
                    // while it stays visible.
                    input.setText("");
                    closeButton.label = EncodedStrings.defaultLabel;
                }
                break;
            default:
                break;
        }
    }

    protected ChatInput() {
        this.sendButton = new Button(EncodedStrings.sendLabel, this, 8000, null, 1,
                                     GameCanvas.screenHeight - MenuScreen4.softKeyHeight + 1);
        this.closeButton = new Button(EncodedStrings.closeLabel, this, 8001, null,
                                      GameCanvas.screenWidth - 53,
                                      GameCanvas.screenHeight - MenuScreen4.softKeyHeight + 1);
        this.extraButton = null;
        input = new EditField();
        input.title = inputTitle;
        input.x = 16;
        // Leaves a 16-pixel margin on each side of the field.
        input.width = GameCanvas2.instance.getScaledWidth() - 32;
        input.height = MenuScreen4.fontOffset + 2;
        input.selected = true;
        // Caps a message at 40 characters.
        input.setMaxLength(40);
    }

    public final void open(String target) {
        closeButton.label = EncodedStrings.defaultLabel;
        this.target = target;
        if (GameCanvas.overlay == null) {
            visible = true;
            // On pointer devices the platform text box is opened for typing.
            if (GameCanvas.hasPointer) input.openTextBox();
        }
        input.emptyHint = target;
    }

    /**
     * Created on the first call and reused afterwards.
     */
    public static ChatInput getInstance() {
        if (instance == null) {
            instance = new ChatInput();
            return instance;
        }
        return instance;
    }

    // Decodes an obfuscated string; yields "" when the trailing checksum does not match.
    private static String decodeString(byte[] data) {
        int len = data.length - 2;
        byte[] out = new byte[len];
        byte[] key = new byte[]{};
        for (int i = 0; i < len; i++) {
            int x1 = (data[i] & 0xFF) ^ ((i * 13) & 0xFF);
            int x2 = x1 ^ (key[(i * 7 + 3) & 0x0F] & 0xFF);
            out[i] = (byte)((x2 - (key[i & 0x0F] & 0xFF)) & 0xFF);
        }
        int csum = 0;
        for (int i = 0; i < len; i++) {
            csum = (csum * 31 + (out[i] & 0xFF)) & 0xFFFF;
        }
        if (csum != (((data[len] & 0xFF) << 8) | (data[len + 1] & 0xFF))) return "";
        try { return new String(out, 0, len, "UTF-8"); }
        catch (Exception e) { return ""; }
    }

    public final void draw(ScaledGraphics screen) {
        if (visible) {
            input.render(screen);
        }
    }

    public final void openWith(int key, Display2 listener, String target) {
        closeButton.label = EncodedStrings.defaultLabel;
        this.target = target;
        input.handleKey(key);
        // A key that adds no text leaves the box hidden and the previous listener in place.
        if (!input.getText().equals("") && GameCanvas.overlay == null) {
            this.listener = listener;
            visible = true;
        }
        // The hint is set even when the box stays hidden.
        input.emptyHint = target;
    }

    private static void initStrings() {
        inputTitle = decodeString(new byte[]{});
    }
}
