/*
 * Holds one cached form that edits AutoBot.paused, AutoBot.dayTriggerHour and
 * AutoBot.dayTriggerMinute, and saves and reloads them as a single stored record. getInstance
 * builds the form from the current AutoBot values. When the form is dismissed, commandAction drops
 * the cached copy so the next call rebuilds it. saveSettings writes three newline-separated lines,
 * and loadSettings reads them back with splitString. loadSettings also drops any cached form
 * whenever a non-empty record is found.
 */
package game3;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

import lib.Display;
import lib.Form;

public final class SettingsForm4 extends Form implements CommandListener {
   private final Command saveCommand = new Command(saveLabel, 4, 1);
   private final Command backCommand = new Command(backLabel, 3, 2);
   private final ChoiceGroup flagGroup;
   private final TextField firstValueField;
   private final TextField secondValueField;
   /**
    * The single cached form; it is cleared after dismissal and after loadSettings so it never
    * shows stale values.
    */
   private static SettingsForm4 instance = null;
   private static String savedMessage;
   private static String saveLabel;
   private static String storageKey;
   private static String title;
   private static String backLabel;
   private static String firstFieldLabel;
   private static String secondFieldLabel;
   private static String flagLabel;

   static {
      initStrings();
   }

   private SettingsForm4() {
      super(title);
      this.flagGroup = new ChoiceGroup("", 2, new String[]{flagLabel}, null);
      if (AutoBot.paused) {
         this.flagGroup.setSelectedIndex(0, true);
      }

      this.append(this.flagGroup);
      // A negative value, such as the -1 left by a failed parse, is shown as "0"; the numeric
      // fields hold at most three characters.
      this.append(this.firstValueField = new TextField(firstFieldLabel, AutoBot.dayTriggerHour >= 0 ? String.valueOf(AutoBot.dayTriggerHour) : "0", 3, 2));
      this.append(this.secondValueField = new TextField(secondFieldLabel, AutoBot.dayTriggerMinute >= 0 ? String.valueOf(AutoBot.dayTriggerMinute) : "0", 3, 2));
      this.addCommand(this.saveCommand);
      this.addCommand(this.backCommand);
      this.setCommandListener(this);
   }

   public void commandAction(Command command, Displayable displayable) {
      if (command == this.saveCommand) {
         this.saveSettings();
      }

      Display.getDisplay(GameMidlet.instance).setCurrent(GameCanvas.instance);
      // Dropping the cache means unsaved edits are gone the next time the form opens.
      instance = null;
   }

   private static void initStrings() {
      title = decodeString(new byte[]{});
      saveLabel = decodeString(new byte[]{});
      backLabel = decodeString(new byte[]{});
      flagLabel = decodeString(new byte[]{});
      firstFieldLabel = decodeString(new byte[]{});
      secondFieldLabel = decodeString(new byte[]{});
      storageKey = decodeString(new byte[]{});
      savedMessage = decodeString(new byte[]{-46, -9, -50, 54, 40, 78, 58, 42, -18, 92, 87, 47, -122, -81, 86, 0, 81, 84, 55, -54, -76, -46, -14, -128, -23, 62, -64, -31});
   }

   /**
    * Builds a new form only when none is cached, taking its values from AutoBot at that moment.
    */
   public static SettingsForm4 getInstance() {
      if (instance == null) {
         instance = new SettingsForm4();
      }

      return instance;
   }

   // Decodes an obfuscated string; the last two bytes hold a checksum, "" is returned on mismatch.
   private static String decodeString(byte[] data) {
      int len = data.length - 2;
      byte[] decoded = new byte[len];
      byte[] key = new byte[]{};

      for(int i = 0; i < len; ++i) {
         decoded[i] = (byte)((data[i] & 255 ^ i * 13 & 255 ^ key[i * 7 + 3 & 15] & 255) - (key[i & 15] & 255) & 255);
      }

      int checksum = 0;

      for(int i = 0; i < len; ++i) {
         checksum = checksum * 31 + (decoded[i] & 255) & '\uffff';
      }

      if (checksum != ((data[len] & 255) << 8 | data[len + 1] & 255)) {
         return "";
      } else {
         try {
            return new String(decoded, 0, len, "UTF-8");
         } catch (Exception e) {
            return "";
         }
      }
   }

   /**
    * Each number is parsed on its own, so bad text in one field sets only that value to -1.
    */
   private void saveSettings() {
      AutoBot.paused = this.flagGroup.isSelected(0);

      try {
         AutoBot.dayTriggerHour = Integer.parseInt(this.firstValueField.getString().trim());
      } catch (Exception e) {
         AutoBot.dayTriggerHour = -1;
      }

      try {
         AutoBot.dayTriggerMinute = Integer.parseInt(this.secondValueField.getString().trim());
      } catch (Exception e) {
         AutoBot.dayTriggerMinute = -1;
      }

      // The record is the flag, hour and minute on separate lines, for example "1\n7\n30";
      // loadSettings relies on this order.
      RMS.save(storageKey, (AutoBot.paused ? "1" : "0") + "\n" + AutoBot.dayTriggerHour + "\n" + AutoBot.dayTriggerMinute);
      // AutoBot.secondaryDay is reset to -1 after every save.
      AutoBot.secondaryDay = -1;
      AutoBot.showMessage(savedMessage);
   }

   /**
    * Splits on every occurrence of the separator; empty pieces between separators are kept, so
    * "a\n\nb" gives "a", "", "b".
    */
   private static String[] splitString(String text, String separator) {
      ObjectList parts = new ObjectList();
      int start = 0;

      int index;
      while((index = text.indexOf(separator, start)) != -1) {
         parts.addElement(text.substring(start, index));
         start = index + separator.length();
      }

      // Text after the last separator is kept only when it is non-empty, so "a\n" gives just "a".
      if (start < text.length()) {
         parts.addElement(text.substring(start));
      }

      String[] result = new String[parts.size()];

      for(int i = 0; i < parts.size(); ++i) {
         result[i] = (String)parts.elementAt(i);
      }

      return result;
   }

   public static void loadSettings() {
      String stored = RMS.load(storageKey);
      // A missing or empty record leaves the AutoBot values and the cached form unchanged.
      if (stored != null && stored.length() != 0) {
         String[] values;
         // Fewer than three parts causes the whole record to be ignored; "0\n8\n" splits into two
         // parts. Parts after the third are not read.
         if ((values = splitString(stored, "\n")).length >= 3) {
            AutoBot.paused = "1".equals(values[0]);

            try {
               AutoBot.dayTriggerHour = Integer.parseInt(values[1]);
            } catch (Exception e) {
               AutoBot.dayTriggerHour = -1;
            }

            try {
               AutoBot.dayTriggerMinute = Integer.parseInt(values[2]);
            } catch (Exception e) {
               AutoBot.dayTriggerMinute = -1;
            }
         }

         // The cache is cleared for any non-empty record, even one ignored above.
         instance = null;
      }
   }
}
