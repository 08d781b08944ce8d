/*
 * Singleton list of chat-style tabs. The constructor creates four fixed MenuItems (kinds 0, 1, 3
 * and 4) and gives each an opening line. addItem and addEntry add tabs of kind 2 on demand.
 * selected indexes the current tab, and the select methods wrap around at both ends. A separate
 * names list holds unique strings. Static flags gate output: showNotice and showPopup reach
 * MessageTicker only while muted is false. setEnabled sets four flags together, so
 * setEnabled(true) makes isReady true.
 */
package game.core;

public final class Menu {
   public SyncVector menuItems
      = new SyncVector();
   public static boolean soundOn;
   public static boolean musicOn;
   public static boolean debugOn;
   public SyncVector names;
   private static Menu instance;
   public static boolean secretVisible;
   public int selected;
   private static String hiddenLabel;
   public static boolean hintsOn;
   public static boolean enabled;
   public static boolean muted;

   public Menu() {
      instance = this; // the tabs' appendText below asks getInstance() for the selected tab
      this.selected = 0;
      this.names = new SyncVector();
      this.menuItems.addElement(new MenuItem(StringTable.generalLabels[0], 0));
      this.menuItems.addElement(new MenuItem(StringTable.chatLabels[0], 1));
      this.menuItems.addElement(new MenuItem(StringTable.itemLabels[0], 3));
      this.menuItems.addElement(new MenuItem(StringTable.tradeLabels[0], 4));
      MenuItem item;
      (item = this.findItem(StringTable.itemLabels[0])).appendText(StringTable.itemLabels[1] + "");
      item.appendText(StringTable.itemLabels[2] + "");
      item.appendText(StringTable.itemLabels[3] + "");
      this.findItem(StringTable.chatLabels[0]).appendText(StringTable.chatLabels[1] + "");
      this.findItem(StringTable.tradeLabels[0]).appendText(StringTable.tradeLabels[1] + "");
      this.findItem(StringTable.generalLabels[0]).appendText(StringTable.generalLabels[1] + "");
   }

   static {
      initHiddenLabel();
   }

   public final void selectPrevious() {
      this.selected--;
      if (this.selected < 0) {
         // Wraps to the last tab; with four tabs, stepping back from 0 lands on 3.
         this.selected = this.menuItems.size() - 1;
      }
   }

   public static String maskName(String name) {
      Player player = Player.getLocal();
      // Only the local player's own name is replaced by hiddenLabel, and only while secretVisible
      // is set; other names and null pass through.
      return secretVisible && player != null && name != null && name.equals(player.name)
         ? hiddenLabel
         : name;
   }

   public static boolean isMutedFor(String name) {
      return muted;
   }

   public final MenuItem findItem(String name) {
      for (int i = 0; i < this.menuItems.size(); i++) {
         MenuItem item;
         // Matching is exact and case-sensitive; the first tab with that name wins, and null means
         // none matched.
         if ((item = (MenuItem)this.menuItems.elementAt(i)).name.equals(name)) {
            return item;
         }
      }

      return null;
   }

   public final void addName(String name) {
      // The linear scan keeps names free of duplicates; adding a name that is already present does
      // nothing.
      for (int i = 0; i < this.names.size(); i++) {
         if (((String)this.names.elementAt(i)).equals(name)) {
            return;
         }
      }

      this.names.addElement(name);
   }

   public static void reset() {
      // Dropping the singleton makes the next getInstance build fresh tabs with only their opening
      // lines.
      instance = null;
   }

   public final void setSelected(int index) {
      this.selected = index;
   }

   public final MenuItem getSelectedItem() {
      // Requires selected to be a valid index; selectItem stores -1 for a tab that is not in the
      // list.
      return (MenuItem)this.menuItems.elementAt(this.selected);
   }

   public final void selectNext() {
      this.selected++;
      if (this.selected > this.menuItems.size() - 1) {
         // Wraps back to the first tab after the last one.
         this.selected = 0;
      }
   }

   public final void selectItem(MenuItem item) {
      this.selected = this.menuItems.indexOf(item);
   }

   public final boolean containsName(String name) {
      for (int i = 0; i < this.names.size(); i++) {
         if (((String)this.names.elementAt(i)).equals(name)) {
            return true;
         }
      }

      return false;
   }

   public final void removeName(String name) {
      for (int i = 0; i < this.names.size(); i++) {
         if (((String)this.names.elementAt(i)).equals(name)) {
            // Removes only the first match, which is enough because addName never stores a
            // duplicate.
            this.names.removeElementAt(i);
            return;
         }
      }
   }

   public static boolean isReady() {
      return enabled && debugOn && muted && musicOn;
   }

   public final void selectLast() {
      this.selected = this.menuItems.size() - 1;
   }

   public final MenuItem addItem(String name) {
      MenuItem item = new MenuItem(name, 2);
      if (!GameScreen.hasPointer) {
         // On devices without a pointer, every new tab starts with offlineNote as its first line.
         item.appendText(StringTable.offlineNote + "");
      }
      this.menuItems.addElement(item);
      return item;
   }

   public static void showNotice(String text) {
      if (!muted) {
         MessageTicker.add(text);
      }
   }

   public static void setEnabled(boolean value) {
      enabled = value;
      debugOn = value;
      muted = value;
      musicOn = value;
   }

   public static Menu getInstance() {
      return instance == null ? (instance = new Menu()) : instance;
   }

   public final void addEntry(String name, String label, String text) {
      MenuItem item;
      // Tabs are created on first use, so addEntry with an unknown name adds a kind-2 tab and its
      // first labeled entry in one call.
      if ((item = this.findItem(name)) == null) {
         item = this.addItem(name);
      }

      item.appendLabeled(label, text);
   }

   // Decodes an encoded string; returns "" when the trailing checksum does not match.
   private static String decodeBytes(byte[] data) {
      if (data.length < 2) return "";
      int length = data.length - 2;
      byte[] decoded = new byte[length];
      byte[] key = new byte[]{};
      if (key.length == 0) return "";

      int i;
      for (i = 0; i < length; i++) {
         decoded[i] = (byte)(((data[i] & 255) ^ i * 13 & 255 ^ key[i * 7 + 3 & 15] & 255)
            - (key[i & 15] & 255) & 255);
      }

      int checksum = 0;

      for (i = 0; i < length; i++) {
         // Same 16-bit rolling hash as the other decoders: multiply by 31, add the byte, keep the
         // low 16 bits.
         checksum = checksum * 31 + (decoded[i] & 255) & '\uffff';
      }

      if (checksum != (((data[length] & 255) << 8) | (data[length + 1] & 255))) {
         return "";
      } else {
         try {
            return new String(decoded, 0, length, "UTF-8");
         } catch (Exception e) {
            return "";
         }
      }
   }

   public static void showPopup(String text, int duration, BitmapFont font) {
      if (!muted) {
         MessageTicker.enqueue(text, duration, font);
      }
   }

   private static void initHiddenLabel() {
      byte[] data = new byte[]{};
      hiddenLabel = decodeBytes(data);
   }
}
