/*
 * One named chat channel holding wrapped display lines, capped at 50 entries. Both append methods
 * wrap text to 160 px with the light font, add the pieces and then trim. If the tab was on screen
 * and scrolled to its last line before the append, the view is moved to the bottom so new text
 * stays in view. appendLabeled adds a prefixed label line ahead of the body.
 */
package app.strings2;

public final class ChatTab {
    public String name;
    public ItemList lines = new ItemList();
    /**
     * Channel kind code; ChatTabs uses 0, 1, 3 and 4 for the fixed tabs and 2 for tabs added
     * later.
     */
    public int type;
    private static String prefix;

    static { initPrefix(); }

    public ChatTab() {
    }

    private static void initPrefix() {
        prefix = decodeBytes(new byte[]{});
    }

    public ChatTab(String name, int type) {
        this.name = name;
        this.type = type;
    }

    public final void appendText(String text) {
        int autoscroll = 0;
        // Autoscroll is decided before lines are added, because afterwards scrollLine would no
        // longer equal the last index.
        if (EffectTypes.chatVisible && ChatTabs.getInstance().currentTab() == this && EffectTypes.scrollLine == lines.size()-1) autoscroll = 1;
        ItemList wrapped = BitmapFont.Light.wrapText(text, 160);
        int j = 0;
        while (j < wrapped.size()) {
            lines.addElement(wrapped.elementAt(j));
            ++j;
        }
        if (autoscroll != 0) EffectTypes.getInstance().scrollToBottom();
        trimLines();
    }

    public final void appendLabeled(String label, String text) {
        int autoscroll = 0;
        if (EffectTypes.chatVisible && ChatTabs.getInstance().currentTab() == this && EffectTypes.scrollLine == lines.size()-1) autoscroll = 1;
        lines.addElement(prefix + label);
        ItemList wrapped = BitmapFont.Light.wrapText(text, 160);
        int j = 0;
        while (j < wrapped.size()) {
            lines.addElement(wrapped.elementAt(j) + "");
            ++j;
        }
        if (autoscroll != 0) EffectTypes.getInstance().scrollToBottom();
        trimLines();
    }

    /**
     * Removes at index 1, not 0, so the first line stays while the oldest of the rest go; with 52
     * lines, entries 1 and 2 are dropped to reach 50.
     */
    private void trimLines() {
        while (lines.size() > 50) lines.removeElementAt(1);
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
}
