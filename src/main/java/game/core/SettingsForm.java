/*
 * Form for editing five AutoBot settings. It fills numeric text fields from the current values.
 * Save parses them back into AutoBot and stores them as one record-store string, which load can
 * parse back later. Both commands return the display to the game canvas. The title, labels, record
 * name and log text come from decodeString, run once by the static initializer.
 */
package game.core;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

public final class SettingsForm extends Form implements CommandListener {
   private final TextField thirdField;
   private final TextField secondField;
   private static String title;
   private static String recordName;
   private static String labelE;
   private final TextField mainField;
   /**
    * Built per instance, after the static initializer has set saveLabel. Type 4 is Command.OK; the
    * back command's type 3 is Command.CANCEL.
    */
   private final Command saveCommand = new Command(saveLabel, 4, 1);
   private static String logText;
   private final TextField fifthField;
   private final TextField fourthField;
   private final Command backCommand = new Command(backLabel, 3, 2);
   private static String saveLabel;
   private static String labelA;
   private static String labelC;
   private static String labelB;
   private static String labelD;
   private static String backLabel;

   public SettingsForm() {
      super(title);
      // Constraint 2 is TextField.NUMERIC, with room for 8 or 4 characters; negative values appear
      // as empty fields.
      this.append(this.mainField = new TextField(labelA, intToText(AutoBot.mapIndex), 8, 2));
      this.append(this.secondField = new TextField(labelB, intToText(AutoBot.minX), 8, 2));
      this.append(this.thirdField = new TextField(labelC, intToText(AutoBot.depthLimit), 4, 2));
      this.append(this.fourthField = new TextField(labelD, intToText(AutoBot.activeLevel), 4, 2));
      this.append(this.fifthField = new TextField(labelE, intToText(AutoBot.pendingCount), 8, 2));
      this.addCommand(this.saveCommand);
      this.addCommand(this.backCommand);
      this.setCommandListener(this);
   }

   private static void initStrings() {
      title = decodeString(new byte[]{});
      saveLabel = decodeString(new byte[]{});
      backLabel = decodeString(new byte[]{});
      labelA = decodeString(new byte[]{});
      labelB = decodeString(new byte[]{});
      labelC = decodeString(new byte[]{});
      labelD = decodeString(new byte[]{});
      labelE = decodeString(new byte[]{});
      recordName = decodeString(new byte[]{});
      logText = decodeString(new byte[]{});
   }

   private static String decodeString(byte[] data) {
      if (data.length < 2) return "";
      int length = data.length - 2;
      byte[] out = new byte[length];
      byte[] key = new byte[]{};
      if (key.length == 0) return "";

      for(int i = 0; i < length; ++i) {
         // XORs with i*13 and one key byte, then subtracts another key byte, all modulo 256.
         out[i] = (byte)((data[i] & 255 ^ i * 13 & 255 ^ key[i * 7 + 3 & 15] & 255) - (key[i & 15] & 255) & 255);
      }

      int checksum = 0;

      for(int i = 0; i < length; ++i) {
         // Base-31 rolling hash kept to 16 bits, compared with the last two bytes read big-endian.
         checksum = checksum * 31 + (out[i] & 255) & '\uffff';
      }

      if(checksum != ((data[length] & 255) << 8 | data[length + 1] & 255)) {
         return "";
      } else {
         try {
            return new String(out, 0, length, "UTF-8");
         } catch (Exception e) {
            return "";
         }
      }
   }

   private static String intToText(int value) {
      // A stored -1 means no value, so it shows as a blank field.
      return value >= 0?String.valueOf(value):"";
   }

   public final void commandAction(Command command, Displayable displayable) {
      if(command == this.saveCommand) {
         // Empty or non-numeric text falls back to -1 for map, x and depth, 1 for level and 0 for
         // pending. Level is never saved below 1.
         AutoBot.mapIndex = readInt(this.mainField, -1);
         AutoBot.minX = readInt(this.secondField, -1);
         AutoBot.depthLimit = readInt(this.thirdField, -1);
         AutoBot.activeLevel = Math.max(1, readInt(this.fourthField, 1));
         AutoBot.pendingCount = readInt(this.fifthField, 0);
         AutoBot.comboCount = 0;
         // For map 3, x 120, no depth, level 2 and pending 0, the record is "0;3;120;-1;2;0".
         String record = "0;" + AutoBot.mapIndex + ";" + AutoBot.minX + ";" + AutoBot.depthLimit + ";" + AutoBot.activeLevel + ";" + AutoBot.pendingCount;
         RMS.writeString(recordName, record);
         AutoBot.log(logText);
      }

      // Reached for Back as well, so either command leaves the form.
      Display.getDisplay(GameMidlet.instance).setCurrent(GameCanvas.instance);
   }

   // Reads back the "0;map;x;depth;level;pending" record the form saves.
   public static void load() {
      String data = RMS.readString(recordName);
      if(data == null) {
         return;
      }
      try {
         String[] parts = AutoBot.splitString(data, ";");
         // Only a six-part record is applied, and the leading part is ignored. Values are assigned
         // only after all five parse, so one bad number leaves every setting unchanged.
         if(parts.length == 6) {
            int map = Integer.parseInt(parts[1]);
            int x = Integer.parseInt(parts[2]);
            int depth = Integer.parseInt(parts[3]);
            int level = Integer.parseInt(parts[4]);
            int pending = Integer.parseInt(parts[5]);
            AutoBot.mapIndex = map;
            AutoBot.minX = x;
            AutoBot.depthLimit = depth;
            AutoBot.activeLevel = Math.max(1, level);
            AutoBot.pendingCount = pending;
         }
      } catch (Exception e) {
      }
   }

   private static int readInt(TextField field, int fallback) {
      try {
         // Spaces are trimmed before parsing; a null string or a bad number returns the fallback.
         return Integer.parseInt(field.getString().trim());
      } catch (Exception e) {
         return fallback;
      }
   }

   static {
      // Runs at class load, before any form is built, so the per-instance commands and labels see
      // the decoded strings.
      initStrings();
   }
}
