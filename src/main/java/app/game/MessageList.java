/*
 * Registry of chat channels and shared chat settings, reached through a singleton that is created
 * on first use and that reset() discards. The constructor builds four fixed channels with kinds 0,
 * 1, 3 and 4 and seeds each with intro lines. Private channels of kind 2 are added on demand by
 * appendToEntry through addEntry. A selected index walks the channel list with wraparound, and
 * ChatEntry reads getSelected to decide whether to auto-scroll. Static flags gate notices, and a
 * list of blocked names is kept without duplicates.
 */
package app.game;

public final class MessageList {
    public static boolean muted     = false;
    public static boolean enabledA  = false;
    public static boolean enabledB  = false;
    public static boolean enabledC  = false;
    public static boolean enabledD  = false;
    public static boolean enabledE  = false;
    /**
     * When set, mapName replaces the local player's own name with maskedName.
     */
    public static boolean maskNames = false;

    public SyncVector entries      = new SyncVector();
    public SyncVector blockedNames = new SyncVector();
    /**
     * Index into entries. It can be set freely, so getSelected assumes it is in range.
     */
    public int selectedIndex       = 0;

    private static MessageList instance;
    static { initStrings(); }

    private static String maskedName;

    public MessageList() {
        entries.addElement(new ChatEntry(EncodedStrings.groupA[0], 0));
        entries.addElement(new ChatEntry(EncodedStrings.groupB[0], 1));
        entries.addElement(new ChatEntry(EncodedStrings.groupC[0], 3));
        entries.addElement(new ChatEntry(EncodedStrings.groupD[0], 4));

        // If two speakers are equal, findEntry returns the first of them.
        ChatEntry monitor = findEntry(EncodedStrings.groupC[0]);
        monitor.addText(EncodedStrings.groupC[1] + "");
        monitor.addText(EncodedStrings.groupC[2] + "");
        monitor.addText(EncodedStrings.groupC[3] + "");

        findEntry(EncodedStrings.groupB[0]).addText(EncodedStrings.groupB[1] + "");
        findEntry(EncodedStrings.groupD[0]).addText(EncodedStrings.groupD[1] + "");
        findEntry(EncodedStrings.groupA[0]).addText(EncodedStrings.groupA[1] + "");
    }

    public final void selectPrevious() {
        selectedIndex--;
        // Wraps from the first channel to the last. With four channels, 0 becomes 3.
        if (selectedIndex < 0) selectedIndex = entries.size() - 1;
    }

    public static String mapName(String name) {
        Player self = Player.getInstance();
        // A null name, or no player, leaves the name unchanged.
        return maskNames && self != null && name != null && name.equals(self.name)
            ? maskedName : name;
    }

    public static boolean isSilenced(String stat) {
        // The argument is ignored; the result depends only on the muted flag.
        return muted;
    }

    public final ChatEntry findEntry(String speaker) {
        for (int i = 0; i < entries.size(); ++i) {
            ChatEntry entry = (ChatEntry) entries.elementAt(i);
            // Matching is exact and case-sensitive. A null argument never matches, so the result
            // is null.
            if (entry.speaker.equals(speaker)) {
                return entry;
            }
        }
        return null;
    }

    public final void addBlocked(String name) {
        for (int i = 0; i < blockedNames.size(); i++) {
            if (((String) blockedNames.elementAt(i)).equals(name)) {
                return;
            }
        }
        // The scan above skips duplicates, so each name appears once.
        blockedNames.addElement(name);
    }

    public static void reset() {
        // The next getInstance call builds a fresh list with only the four default channels.
        instance = null;
    }

    public final void setSelectedIndex(int i) { selectedIndex = i; }

    public final ChatEntry getSelected() {
        return (ChatEntry) entries.elementAt(selectedIndex);
    }

    public final void selectNext() {
        selectedIndex++;
        // Wraps past the last channel back to 0.
        if (selectedIndex > entries.size() - 1) selectedIndex = 0;
    }

    private static void initStrings() {
        maskedName = decodeString(new byte[]{});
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

    public static void showMessage(String text, int delay, BitmapFont font) {
        if (muted) return;
        NoticeTicker.enqueue(text, delay, font);
    }

    public final void setSelected(ChatEntry entry) {
        // The entry must be in the list; otherwise indexOf gives -1.
        selectedIndex = entries.indexOf(entry);
    }

    public final boolean isBlocked(String name) {
        for (int i = 0; i < blockedNames.size(); i++) {
            if (((String) blockedNames.elementAt(i)).equals(name)) {
                return true;
            }
        }
        return false;
    }

    public final void removeBlocked(String name) {
        for (int i = 0; i < blockedNames.size(); i++) {
            if (((String) blockedNames.elementAt(i)).equals(name)) {
                // Only the first match is removed, and addBlocked keeps at most one copy of a
                // name.
                blockedNames.removeElementAt(i);
                return;
            }
        }
    }

    public static boolean isReady() {
        // True only when all four flags that setAllFlags sets are on.
        return enabledC && enabledB && muted && enabledD;
    }

    public final void selectLast() { selectedIndex = entries.size() - 1; }

    public final ChatEntry addEntry(String speaker) {
        ChatEntry entry = new ChatEntry(speaker, 2);
        // On devices without a pointer, a new private channel starts with a notice line.
        if (!GameCanvas.hasPointer) entry.addText(EncodedStrings.offlineText + "");
        entries.addElement(entry);
        return entry;
    }

    public static void notifyUser(String message) {
        if (muted) return;
        NoticeTicker.enqueueText(message);
    }

    public static void setAllFlags(boolean v) {
        enabledC = v; enabledB = v; muted = v; enabledD = v;
    }

    public static MessageList getInstance() {
        if (instance == null) {
            instance = new MessageList();
            return instance;
        }
        return instance;
    }

    public final void appendToEntry(String speaker, String name, String text) {
        ChatEntry entry = findEntry(speaker);
        // An unknown speaker gets a new private channel, so a message from a new sender is never
        // dropped.
        if (entry == null) entry = addEntry(speaker);
        entry.addNamedText(name, text);
    }
}
