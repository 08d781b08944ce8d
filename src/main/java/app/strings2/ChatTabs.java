/*
 * Singleton registry of chat tabs, plus static switches that gate chat display. The constructor
 * creates four fixed tabs and seeds each with greeting lines. Later messages are routed by tab
 * name through addMessage, which creates a private tab on first use. currentIndex selects the
 * shown tab and wraps in both directions. Four flags are set together by setChatEnabled and are
 * read by isReady, broadcast and showOverlay, while maskName reads a separate flag; an ignore list
 * holds player names without duplicates.
 */
package app.strings2;

public final class ChatTabs {
    public ItemList tabs = new ItemList();
    public static boolean active;
    public static boolean visible;
    public static boolean ready;
    public static boolean hideOwnName = false;
    public static boolean blocked = false;
    public static boolean chatLocked;
    public static boolean chatEnabled = false;
    /**
     * Index of the shown tab; setCurrentIndex and setCurrentTab store values without range checks.
     */
    public int currentIndex = 0;
    public ItemList ignoredNames = new ItemList();
    private static String placeholderText;

    private static ChatTabs instance;

    static { initPlaceholder(); }

    private static void initPlaceholder() {
        placeholderText = decodeBytes(new byte[]{});
    }

    public ChatTabs() {
        ChatTab tab1 = new ChatTab(StringTable.localTab[0], 0);
        ChatTab tab2 = new ChatTab(StringTable.groupTab[0], 1);
        // Type codes 0, 1, 3 and 4 are used here, and 2 is kept for private tabs made by addTab.
        ChatTab tab3 = new ChatTab(StringTable.infoTab[0], 3);
        ChatTab tab4 = new ChatTab(StringTable.tradeTab[0], 4);
        tabs.addElement(tab1);
        tabs.addElement(tab2);
        tabs.addElement(tab3);
        tabs.addElement(tab4);
        // Each lookup uses the same first-entry name as a tab created above, so it finds that tab.
        ChatTab info = findTab(StringTable.infoTab[0]);
        info.appendText(StringTable.infoTab[1] + "");
        info.appendText(StringTable.infoTab[2] + "");
        info.appendText(StringTable.infoTab[3] + "");
        ChatTab group = findTab(StringTable.groupTab[0]);
        group.appendText(StringTable.groupTab[1] + "");
        ChatTab trade = findTab(StringTable.tradeTab[0]);
        trade.appendText(StringTable.tradeTab[1] + "");
        ChatTab local = findTab(StringTable.localTab[0]);
        local.appendText(StringTable.localTab[1] + "");
    }

    public final ChatTab findTab(String tabName) {
        int i = 0;
        while (i < this.tabs.size()) {
            ChatTab tab;
            // Linear search by exact name; the first match wins, and null means no tab has that
            // name.
            if ((tab = (ChatTab)this.tabs.elementAt(i)).name.equals(tabName)) return tab;
            i++;
        }
        return null;
    }

    public final ChatTab currentTab() {
        return (ChatTab)tabs.elementAt(currentIndex);
    }

    public final void selectPrevious() {
        currentIndex--;
        // Wraps from the first tab to the last; with four tabs, index 0 becomes 3.
        if (currentIndex < 0) currentIndex = tabs.size()-1;
    }

    public final void selectNext() {
        // Wraps past the last tab back to the start; with four tabs, 3 becomes 0.
        if (++currentIndex > tabs.size()-1) currentIndex = 0;
    }

    public final void selectLast() {
        currentIndex = tabs.size()-1;
    }

    public final void setCurrentIndex(int i) {
        currentIndex = i;
    }

    public final void setCurrentTab(ChatTab tab) {
        currentIndex = tabs.indexOf(tab);
    }

    public final ChatTab addTab(String name) {
        ChatTab tab = new ChatTab(name, 2);
        // Only on non-touch devices does a new private tab get the hint as its first line.
        if (!Actions.touchSupported) tab.appendText(StringTable.privateTabHint + "");
        tabs.addElement(tab);
        return tab;
    }

    public final void addMessage(String tabName, String sender, String message) {
        ChatTab tab = findTab(tabName);
        // An unknown tab name creates a private tab, so the message always has a tab to land in.
        if (tab == null) tab = addTab(tabName);
        tab.appendLabeled(sender, message);
    }

    public static void setChatEnabled(boolean enabled) {
        chatEnabled = enabled;
        visible = enabled;
        active = enabled;
        ready = enabled;
    }

    public static void reset() {
        // Drops the singleton so the next getInstance builds fresh tabs holding only the seeded
        // lines.
        instance = null;
    }

    public static boolean isEnabled(String playerId) {
        // The player id is not consulted; the result is just the global switch.
        return chatEnabled;
    }

    public static boolean isReady() {
        // True only when all four switches set by setChatEnabled are on.
        return ready && visible && chatEnabled && active;
    }

    public static String maskName(String name) {
        Player player = Player.getLocalPlayer();
        if (hideOwnName && player != null && name != null) {
            // With hiding on, only the local player's exact name is replaced; other names and null
            // pass through.
            if (name.equals(player.name)) return placeholderText;
        }
        return name;
    }

    public static void broadcast(String message) {
        // Banners are shown only while chat is off.
        if (!chatEnabled)
            BannerManager.add(message);
    }

    public static void showOverlay(String text, int duration, BitmapFont font) {
        if (!chatEnabled)
            BannerManager.enqueueWithFont(text, duration, font);
    }

    public final void addIgnored(String name) {
        int i = 0;
        while (i < ignoredNames.size()) {
            // A name already present returns early, so each name is stored at most once.
            if (((String)ignoredNames.elementAt(i)).equals(name)) return;
            ++i;
        }
        ignoredNames.addElement(name);
    }

    public final boolean containsIgnored(String name) {
        int i = 0;
        while (i < ignoredNames.size()) {
            if (((String)ignoredNames.elementAt(i)).equals(name)) return true;
            ++i;
        }
        return false;
    }

    public final void removeIgnored(String name) {
        int i = 0;
        while (i < ignoredNames.size()) {
            if (((String)ignoredNames.elementAt(i)).equals(name)) {
                // Stops after the first match; because addIgnored keeps names unique, that match
                // is the only one.
                ignoredNames.removeElementAt(i);
                return;
            }
            ++i;
        }
    }

    public static ChatTabs getInstance() {
        if (instance == null) return instance = new ChatTabs();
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
}
