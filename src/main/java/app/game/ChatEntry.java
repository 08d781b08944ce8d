/*
 * Holds one chat channel's scrollback as a list of display lines, plus a speaker key and a kind
 * code. Incoming text is word-wrapped to 160 pixels by the icon font and appended line by line.
 * Before appending, each add method checks whether the shared display is showing this channel
 * scrolled to its last line. If it is, the view is scrolled to the end afterwards so the newest
 * lines stay visible. Every add then trims the history.
 */
package app.game;

public final class ChatEntry {
    /**
     * Wrapped display lines. Index 0 is kept by trimHistory, so it survives any amount of
     * trimming.
     */
    public SyncVector lines = new SyncVector();
    public String speaker;
    public int kind;
    private static String namePrefix;
    static { initStrings(); }

    public ChatEntry(String speaker, int kind) {
        this.speaker = speaker;
        this.kind = kind;
    }

    public ChatEntry() {}

    private static void initStrings() {
        namePrefix = decodeString(new byte[]{});
    }

    public final void addText(String text) {
        // Must be worked out before appending. Once lines grow, lineIndex no longer equals the
        // last index and the check would fail. Example: with 5 lines and lineIndex 4, the view
        // follows the new text.
        boolean atBottom = Display2.autoScroll
            && MessageList.getInstance().getSelected() == this
            && Display2.lineIndex == lines.size() - 1;

        SyncVector wrapped = BitmapFont.iconFont.wrapLines(text, 160);
        for (int i = 0; i < wrapped.size(); i++) lines.addElement(wrapped.elementAt(i));
        if (atBottom) Display2.getView().scrollToEnd();
        trimHistory();
    }

    public final void addNamedText(String name, String text) {
        boolean atBottom = Display2.autoScroll
            && MessageList.getInstance().getSelected() == this
            && Display2.lineIndex == lines.size() - 1;

        // String.valueOf turns a null name into the text "null" instead of letting concat fail.
        String header = namePrefix.concat(String.valueOf(name));
        lines.addElement(header);

        SyncVector wrapped = BitmapFont.iconFont.wrapLines(text, 160);
        for (int i = 0; i < wrapped.size(); i++) lines.addElement(wrapped.elementAt(i) + "");
        if (atBottom) Display2.getView().scrollToEnd();
        trimHistory();
    }

    // Keeps at most 50 lines; the first line is never dropped.
    private void trimHistory() {
        while (lines.size() > 50) lines.removeElementAt(1);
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
}
