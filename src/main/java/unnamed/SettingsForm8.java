/*
 * Lets the player edit five integer offsets in a form and saves them to the record store. The
 * static initializer builds the labels and record key through decodeString() and sets every offset
 * to -1. Static loadValues() reads saved values back into offsets. getInstance() builds the form
 * once, copying the current offsets into five numeric fields. Save parses those fields back,
 * writes all five, and both commands then return to the game canvas, so loadValues() must run
 * before the first getInstance() for saved values to appear.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

import lib.Display;
import lib.Form;

public class SettingsForm8 extends Form implements CommandListener {
   private final TextField[] valueFields = new TextField[5];
   private static String saveLabel;
   /**
    * Shared array of five; -1 is the initial value and also what a field that does not parse
    * saves.
    */
   public static int[] offsets;
   private static SettingsForm8 instance;
   private final Command backCommand;
   private static String title;
   private final Command saveCommand;
   private static String fieldSuffix;
   private static String rmsKey;
   private static String labelText0;
   private static String labelText1;
   private static String labelText2;
   private static String labelText3;
   private static String labelText4;
   private final String[] labels;
   private static String saveErrorMessage;
   private static String backLabel;
   private static String loadErrorPrefix;
   private static String savedMessage;

   private SettingsForm8() {
      super(title);
      // Command types 4 (OK) and 3 (CANCEL) with priorities 1 and 2 put Save ahead of Back.
      this.saveCommand = new Command(saveLabel, 4, 1);
      this.labels = new String[]{labelText0, labelText1, labelText2, labelText3, labelText4};
      this.backCommand = new Command(backLabel, 3, 2);

      for(int index = 0; index < 5; ++index) {
         // Each field is numeric (constraint 2) with at most 6 characters and starts with the
         // current offset.
         this.valueFields[index] = new TextField(this.labels[index] + fieldSuffix, String.valueOf(offsets[index]), 6, 2);
         this.append(this.valueFields[index]);
      }

      this.addCommand(this.saveCommand);
      this.addCommand(this.backCommand);
      this.setCommandListener(this);
   }

   private void saveValues() {
      try {
         int index;
         for(index = 0; index < 5; ++index) {
            try {
               // A blank or non-integer field stores -1 instead of stopping the save.
               offsets[index] = Integer.parseInt(this.valueFields[index].getString().trim());
            } catch (Exception e) {
               offsets[index] = -1;
            }
         }

         ByteArrayOutputStream buffer = new ByteArrayOutputStream();
         DataOutputStream output = new DataOutputStream(buffer);

         // Written as five big-endian ints in field order, which is the order loadValues() reads
         // back.
         for(index = 0; index < 5; ++index) {
            output.writeInt(offsets[index]);
         }

         output.flush();
         RMS.saveRMS(rmsKey, buffer.toByteArray());
         Logger2.showMessage(savedMessage);
      } catch (Exception e) {
         // Any failure while writing or storing shows the error message, but the parsed offsets
         // already stay in memory.
         Logger2.showMessage(saveErrorMessage);
      }

   }

   @Override
   public void commandAction(Command command, Displayable displayable) {
      if(command == this.saveCommand) {
         this.saveValues();
      }

      // Both Save and Back end by returning the display to the game canvas.
      Display.getDisplay(GameMidlet.instance).setCurrent(GameCanvas.instance);
   }

   /**
    * Runs from the static initializer before offsets is assigned. rmsKey names the record shared
    * by saveValues() and loadValues().
    */
   private static void initStrings() {
      title = decodeString(new byte[]{});
      labelText0 = decodeString(new byte[]{});
      labelText1 = decodeString(new byte[]{});
      labelText2 = decodeString(new byte[]{});
      labelText3 = decodeString(new byte[]{});
      labelText4 = decodeString(new byte[]{});
      saveLabel = decodeString(new byte[]{});
      backLabel = decodeString(new byte[]{});
      fieldSuffix = decodeString(new byte[]{});
      byte[] keyBytes = new byte[14];
      keyBytes[0] = -81;
      keyBytes[1] = 25;
      keyBytes[2] = 15;
      keyBytes[3] = -30;
      keyBytes[4] = -106;
      keyBytes[5] = 115;
      keyBytes[6] = 67;
      keyBytes[7] = 127;
      keyBytes[8] = -1;
      keyBytes[10] = -12;
      keyBytes[11] = -128;
      keyBytes[12] = 61;
      keyBytes[13] = -31;
      rmsKey = decodeString(keyBytes);
      loadErrorPrefix = decodeString(new byte[]{});
      savedMessage = decodeString(new byte[]{});
      byte[] errorBytes = new byte[18];
      errorBytes[0] = -58;
      errorBytes[1] = -91;
      errorBytes[2] = 86;
      errorBytes[3] = -49;
      errorBytes[4] = -106;
      errorBytes[5] = -95;
      errorBytes[6] = 78;
      errorBytes[7] = 2;
      errorBytes[8] = 64;
      errorBytes[9] = 12;
      errorBytes[11] = -117;
      errorBytes[12] = -116;
      errorBytes[13] = 27;
      errorBytes[14] = 59;
      errorBytes[15] = 96;
      errorBytes[16] = -22;
      errorBytes[17] = -72;
      saveErrorMessage = decodeString(errorBytes);
   }

   public static SettingsForm8 getInstance() {
      if(instance == null) {
         instance = new SettingsForm8();
      }

      return instance;
   }

   // The last two bytes hold a 16-bit checksum of the decoded text; a mismatch yields "".
   private static String decodeString(byte[] encoded) {
      int hash = 0;
      int length = encoded.length - 2;
      byte[] decoded = new byte[length];
      byte[] key = new byte[]{};

      int index;
      for(index = 0; index < length; ++index) {
         int value = encoded[index] & 255 ^ index * 13 & 255 ^ key[index * 7 + 3 & 15] & 255;
         value -= key[index & 15] & 255;
         decoded[index] = (byte)(value & 255);
      }

      for(index = 0; index < length; ++index) {
         // The hash is h * 31 + byte, cut to 16 bits at each step: bytes 65 and 66 give 65 and
         // then 2081. It is compared with the last two input bytes read big-endian.
         hash = hash * 31 + (decoded[index] & 255) & '\uffff';
      }

      int expected = ((encoded[length] & 255) << 8 | encoded[length + 1] & 255) & '\uffff';
      if(hash != expected) {
         return "";
      } else {
         try {
            // Text that is not valid UTF-8 also yields "".
            return new String(decoded, 0, length, "UTF-8");
         } catch (Exception e) {
            return "";
         }
      }
   }

   public static void loadValues() {
      try {
         // A missing record leaves the offsets as they are.
         byte[] data = RMS.loadRMS(rmsKey);
         if(data == null) {
            return;
         }

         DataInputStream input = new DataInputStream(new ByteArrayInputStream(data));

         for(byte index = 0; index < 5; ++index) {
            offsets[index] = input.readInt();
         }
      } catch (Exception e) {
         // A short or unreadable record stops at the first failed read, keeps the values read so
         // far and shows the prefix followed by the exception message.
         Logger2.showMessage(loadErrorPrefix + e.getMessage());
      }

   }

   static {
      // The strings are decoded before the offsets exist, and rmsKey must be set before any load
      // or save.
      initStrings();
      offsets = new int[]{-1, -1, -1, -1, -1};
   }
}
