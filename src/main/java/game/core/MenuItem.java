/*
 * One chat tab: a name, a kind code and a list of display lines capped at 50. appendText wraps
 * text to 160 pixels with fontI. appendLabeled first adds a line of prefix plus label, then the
 * wrapped text. Both refresh the AbilityTable view when it was on this tab's last line, so a view
 * at the bottom follows new text.
 */
package game.core;

public final class MenuItem {
   public String name;
   public int kind;
   public SyncVector lines = new SyncVector();
   private static String prefix;

   public MenuItem(String name, int kind) {
      this.name = name;
      this.kind = kind;
   }

   public MenuItem() {
   }

   private static void initPrefix() {
      byte[] data = new byte[]{};
      prefix = decodeBytes(data);
   }

   public final void appendText(String text) {
      // Checked before appending: the view must want refreshes, this must be the selected tab, and
      // lastIndex must sit on the current final line.
      boolean refresh = AbilityTable.needsRefresh && Menu.getInstance().getSelectedItem() == this && AbilityTable.lastIndex == this.lines.size() - 1;
      SyncVector wrapped = BitmapFont.fontI.wrapLines(text, 160);

      for (int i = 0; i < wrapped.size(); i++) {
         this.lines.addElement(wrapped.elementAt(i));
      }

      if (refresh) {
         AbilityTable.getInstance().refresh();
      }

      this.trimLines();
   }

   public final void appendLabeled(String label, String text) {
      boolean refresh = AbilityTable.needsRefresh && Menu.getInstance().getSelectedItem() == this && AbilityTable.lastIndex == this.lines.size() - 1;
      // String.valueOf turns a null label into "null" instead of throwing.
      this.lines.addElement(prefix.concat(String.valueOf(label)));
      SyncVector wrapped = BitmapFont.fontI.wrapLines(text, 160);

      for (int i = 0; i < wrapped.size(); i++) {
         // Appending "" stores each wrapped element as a String.
         this.lines.addElement(wrapped.elementAt(i) + "");
      }

      if (refresh) {
         AbilityTable.getInstance().refresh();
      }

      this.trimLines();
   }

   private void trimLines() {
      while (this.lines.size() > 50) {
         this.lines.removeElementAt(1);
      }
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

   static {
      initPrefix();
   }
}
