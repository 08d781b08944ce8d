/*
 * Lets the user edit an on/off flag and five integer values kept in AutoBot's static fields, then
 * stores them. The constructor fills the controls from AutoBot.autoFlagF and AutoBot.levelCounts.
 * On Save, commandAction writes the parsed values back to AutoBot and stores one
 * semicolon-separated record through RMS.save. Both commands then return the display to
 * GameCanvas.instance. All labels and the storage key are static strings that the static
 * initializer sets once before any instance is built.
 */
package game3;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

import lib.Display;
import lib.Form;

public final class PresetForm extends Form implements CommandListener {
   /**
    * In MIDP, command type 4 is OK and type 3 is CANCEL; the labels are static fields that the
    * static block has already set before any instance field initializer runs.
    */
   private final Command saveCommand = new Command(saveLabel, 4, 1);
   private final Command backCommand = new Command(backLabel, 3, 2);
   private final ChoiceGroup flagGroup;
   /**
    * Holds one numeric field per entry of AutoBot.levelCounts; the count of five is repeated in
    * the constructor, in the save loop and in the stored record.
    */
   private final TextField[] valueFields = new TextField[5];
   private static String savedMessage;
   private static String storageKey;
   private static String saveLabel;
   private static String backLabel;
   private static String flagLabel;
   private static String fieldLabelPrefix;
   private static String fieldLabelSuffix;
   private static String title;

   static {
      initStrings();
   }

   public PresetForm() {
      super(title);
      // Choice type 2 is MULTIPLE, so the single entry acts as a checkbox that is read back with
      // isSelected(0).
      this.flagGroup = new ChoiceGroup("", 2, new String[]{flagLabel}, null);
      if (AutoBot.autoFlagF) {
         this.flagGroup.setSelectedIndex(0, true);
      }

      this.append(this.flagGroup);

      for(int i = 0; i < 5; ++i) {
         // Missing entries show -1; if levelCounts has length 3, fields 4 and 5 start as "-1".
         int count = AutoBot.levelCounts != null && i < AutoBot.levelCounts.length ? AutoBot.levelCounts[i] : -1;
         // Constraint 2 is NUMERIC, at most 8 characters; the label is the prefix, the 1-based
         // position and the suffix.
         this.valueFields[i] = new TextField(fieldLabelPrefix + (i + 1) + fieldLabelSuffix, String.valueOf(count), 8, 2);
         this.append(this.valueFields[i]);
      }

      this.addCommand(this.saveCommand);
      this.addCommand(this.backCommand);
      this.setCommandListener(this);
   }

   public void commandAction(Command command, Displayable displayable) {
      if (command == this.saveCommand) {
         AutoBot.autoFlagF = this.flagGroup.isSelected(0);
         // The array is replaced only when it is absent or too short; slots 0 to 4 are all
         // overwritten below either way.
         if (AutoBot.levelCounts == null || AutoBot.levelCounts.length < 5) {
            AutoBot.levelCounts = new int[5];
         }

         StringBuffer buf = new StringBuffer(AutoBot.autoFlagF ? "1" : "0");

         for(int i = 0; i < 5; ++i) {
            try {
               // Blank, non-numeric or out-of-range text stores -1, the same marker the
               // constructor uses for missing entries; " 12 " becomes 12.
               AutoBot.levelCounts[i] = Integer.parseInt(this.valueFields[i].getString().trim());
            } catch (Exception e) {
               AutoBot.levelCounts[i] = -1;
            }

            // The record is the flag followed by five values, so a checked box with 3, -1, 0, 7, 2
            // gives "1;3;-1;0;7;2".
            buf.append(";").append(AutoBot.levelCounts[i]);
         }

         RMS.save(storageKey, buf.toString());
         AutoBot.showMessage(savedMessage);
      }

      // This also runs for Back, which leaves AutoBot and storage untouched.
      Display.getDisplay(GameMidlet.instance).setCurrent(GameCanvas.instance);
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
         // A base-31 rolling hash kept to 16 bits; decoded bytes 1 and 2 give 1*31+2 = 33.
         checksum = checksum * 31 + (decoded[i] & 255) & '\uffff';
      }

      // The stored checksum is big-endian, so 33 must appear as the bytes 0x00, 0x21.
      if (checksum != ((data[len] & 255) << 8 | data[len + 1] & 255)) {
         return "";
      } else {
         try {
            return new String(decoded, 0, len, "UTF-8");
         } catch (Exception e) {
            // Bytes that are not valid UTF-8 also give "".
            return "";
         }
      }
   }

   /**
    * Runs once, from the static initializer, so every label is set before the first Command is
    * created.
    */
   private static void initStrings() {
      title = decodeString(new byte[]{});
      saveLabel = decodeString(new byte[]{});
      backLabel = decodeString(new byte[]{});
      flagLabel = decodeString(new byte[]{45, 55, 83, 44, 79, -42, 51, 73, 64, -54, 84, -3, 49, -20, 17, -65, 8, -90, 50, -121, 39, 0});
      fieldLabelPrefix = decodeString(new byte[]{});
      fieldLabelSuffix = decodeString(new byte[]{});
      storageKey = decodeString(new byte[]{});
      savedMessage = decodeString(new byte[]{});
   }
}
