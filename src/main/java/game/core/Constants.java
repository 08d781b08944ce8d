/*
 * Settings form that lets the user edit six numeric values and pick one of four modes, and keeps
 * the values in public statics. Class loading decodes the labels and storage keys, then reads the
 * stored mode from RMS. loadSettings restores the six values from one RMS record. Saving through
 * commandAction parses the fields, updates the statics, writes the mode and the record back, and
 * applies the mode through AutoBot before returning the display to the game canvas.
 */
package game.core;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

public class Constants extends Form implements CommandListener {
   /**
    * Shared static settings: the form's fields start from these, and both loadSettings and a
    * successful save overwrite them.
    */
   public static int speedValue = 20;
   public static int heightValue = 23;
   public static int levelValue = 2;
   public static int scoreValue = 100;
   public static int lifeValue = 216;
   public static long timeValue = 80L;
   private ChoiceGroup modeChoice;
   private TextField speedField;
   private TextField heightField;
   private TextField levelField;
   private TextField scoreField;
   private TextField lifeField;
   private TextField timeField;
   private Command saveCommand;
   /**
    * Index of the chosen mode, kept in 0..3 by clampMode both when read from storage and when
    * saved; shared by every form instance.
    */
   private static int selectedMode;
   private static String title;
   private static String modeGroupLabel;
   private static String modeItem0;
   private static String modeItem1;
   private static String modeItem2;
   private static String modeItem3;
   private static String speedLabel;
   private static String heightLabel;
   private static String levelLabel;
   private static String scoreLabel;
   private static String lifeLabel;
   private static String timeLabel;
   private static String hintText;
   private static String saveLabel;
   private static String cancelLabel;
   private static String settingsKey;
   private static String modeKey;
   private static String flagKey;
   private static String onMessage;
   private static String offMessage;
   private static String defaultMessage;

   static {
      initStrings();
      // Runs after initStrings because modeKey must be set first; a stored value outside 0..3,
      // such as 7 or -1, becomes 3.
      selectedMode = clampMode(RMS.readInt(modeKey));
   }

   public Constants() {
      super(title);
      // Choice type 1 is exclusive, so exactly one of the four modes is selected at any time.
      this.append(this.modeChoice = new ChoiceGroup(modeGroupLabel, 1, new String[]{modeItem0, modeItem1, modeItem2, modeItem3}, null));
      // Constraint 2 is numeric and the limit is 9 characters, so any accepted entry, at most
      // 999999999, fits an int and cannot overflow the parse in commandAction; fields show the
      // static values current at construction.
      this.append(this.speedField = new TextField(speedLabel, String.valueOf(speedValue), 9, 2));
      this.append(this.heightField = new TextField(heightLabel, String.valueOf(heightValue), 9, 2));
      this.append(this.levelField = new TextField(levelLabel, String.valueOf(levelValue), 9, 2));
      this.append(this.scoreField = new TextField(scoreLabel, String.valueOf(scoreValue), 9, 2));
      this.append(this.lifeField = new TextField(lifeLabel, String.valueOf(lifeValue), 9, 2));
      this.append(this.timeField = new TextField(timeLabel, String.valueOf(timeValue), 9, 2));
      this.append(hintText);
      // Save uses the OK command type and cancel the EXIT type; commandAction tells them apart
      // only by identity with saveCommand.
      this.addCommand(this.saveCommand = new Command(saveLabel, 4, 0));
      this.addCommand(new Command(cancelLabel, 7, 0));
      this.setCommandListener(this);
      // Restores the last saved or stored mode, which is always a valid index here because
      // selectedMode is clamped.
      this.modeChoice.setSelectedIndex(selectedMode, true);
   }

   /**
    * Keeps mode indices within the four choice items; anything else maps to the last item, index
    * 3.
    */
   private static int clampMode(int mode) {
      return mode >= 0 && mode <= 3 ? mode : 3;
   }

   private static void initStrings() {
      title = decodeString(new byte[]{});
      modeGroupLabel = decodeString(new byte[]{});
      modeItem0 = decodeString(new byte[]{});
      modeItem1 = decodeString(new byte[]{});
      modeItem2 = decodeString(new byte[]{});
      modeItem3 = decodeString(new byte[]{});
      speedLabel = decodeString(new byte[]{});
      heightLabel = decodeString(new byte[]{});
      levelLabel = decodeString(new byte[]{});
      scoreLabel = decodeString(new byte[]{});
      lifeLabel = decodeString(new byte[]{});
      timeLabel = decodeString(new byte[]{66, 24, 0, 102, 62, 77, 60, -78, -104, 111, 20, -53, -54, -78, -52, -120, 40, -117, -9, -31, 6, 82});
      hintText = decodeString(new byte[]{});
      saveLabel = decodeString(new byte[]{});
      cancelLabel = decodeString(new byte[]{80, -29, 0, -39, 77, 57, 5, -69});
      settingsKey = decodeString(new byte[]{});
      modeKey = decodeString(new byte[]{});
      flagKey = decodeString(new byte[]{84, -29, 0, 52, 55, 53, 58, 16, -35, -84, -73});
      onMessage = decodeString(new byte[]{});
      offMessage = decodeString(new byte[]{});
      defaultMessage = decodeString(new byte[]{});
   }

   // Decodes an obfuscated string; returns an empty string when the trailing checksum does not match.
   private static String decodeString(byte[] data) {
      // Needs at least the two trailing checksum bytes; the payload is everything before them.
      if (data.length < 2) return "";
      int length = data.length - 2;
      byte[] decoded = new byte[length];
      byte[] key = new byte[0];
      if (key.length == 0) return "";

      // Each byte is XORed with i*13 and with a key byte picked by (i*7+3)&15, then key[i&15] is
      // subtracted, all kept within eight bits.
      for(int i = 0; i < length; ++i) {
         decoded[i] = (byte)(data[i] & 255 ^ i * 13 & 255 ^ key[i * 7 + 3 & 15] & 255);
         decoded[i] = (byte)(decoded[i] - key[i & 15] & 255);
      }

      int hash = 0;

      // The checksum is a base-31 polynomial hash over the decoded bytes, truncated to 16 bits at
      // every step.
      for(int j = 0; j < length; ++j) {
         hash = hash * 31 + (decoded[j] & 255) & '\uffff';
      }

      // The stored checksum is the last two bytes, read big-endian.
      int expected = (data[length] & 255) << 8 | data[length + 1] & 255;
      if (hash != expected) {
         return "";
      } else {
         try {
            return new String(decoded, 0, length, "UTF-8");
         } catch (Exception e) {
            return "";
         }
      }
   }

   /**
    * Reads back the 28-byte record written on save: five ints then one long, in the same order.
    * With no record the statics stay unchanged; with a shorter record, fields read before the
    * failure keep their new values and the rest keep the old ones, because the exception is
    * swallowed.
    */
   static void loadSettings() {
      byte[] data = RMS.readBytes(settingsKey);
      if (data != null) {
         ByteArrayInputStream input = new ByteArrayInputStream(data);
         DataInputStream in = new DataInputStream(input);

         try {
            speedValue = in.readInt();
            heightValue = in.readInt();
            levelValue = in.readInt();
            scoreValue = in.readInt();
            lifeValue = in.readInt();
            timeValue = in.readLong();
            in.close();
            input.close();
         } catch (Exception e) {
         }

      }
   }

   @Override
   public void commandAction(Command command, Displayable displayable) {
      // Any other command, including cancel, skips straight to returning to the game canvas.
      if (command == this.saveCommand) {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(bytes);

         try {
            // All six fields are parsed before any static changes, so a non-numeric or empty field
            // leaves the settings and the stored mode untouched.
            int speed = Integer.parseInt(this.speedField.getString());
            int height = Integer.parseInt(this.heightField.getString());
            int level = Integer.parseInt(this.levelField.getString());
            int score = Integer.parseInt(this.scoreField.getString());
            int life = Integer.parseInt(this.lifeField.getString());
            long time = Long.parseLong(this.timeField.getString());
            int selectedIndex = this.modeChoice.getSelectedIndex();
            selectedMode = clampMode(selectedIndex);
            // The mode is stored under its own key, before the settings record is written.
            RMS.writeInt(modeKey, selectedMode);
            speedValue = speed;
            heightValue = height;
            levelValue = level;
            scoreValue = score;
            lifeValue = life;
            timeValue = time;
            // Write order must match loadSettings: speed, height, level, score and life as 4-byte
            // ints, then time as an 8-byte long, 28 bytes in total.
            out.writeInt(speedValue);
            out.writeInt(heightValue);
            out.writeInt(levelValue);
            out.writeInt(scoreValue);
            out.writeInt(lifeValue);
            out.writeLong(timeValue);
            RMS.writeBytes(settingsKey, bytes.toByteArray());
            out.flush();
            bytes.flush();
            // Branches use the raw selected index rather than the clamped one: 0 turns auto-eat on
            // and stores 1, 3 turns it off and stores -1, and 1 and 2 ask AutoBot to close or
            // leave the current screen.
            if (selectedIndex == 0) {
               AutoBot.autoEatEnabled = true;
               RMS.writeInt(flagKey, 1);
               AutoBot.log(onMessage);
            } else if (selectedIndex == 3) {
               AutoBot.autoEatEnabled = false;
               RMS.writeInt(flagKey, -1);
               AutoBot.log(offMessage);
            } else if (selectedIndex == 1) {
               AutoBot.closeScreen();
            } else if (selectedIndex == 2) {
               AutoBot.leaveCurrentScreen();
            } else {
               AutoBot.log(defaultMessage);
            }
         } catch (NumberFormatException e) {
            // A parse failure returns without switching the display, so the form stays up for
            // correction.
            return;
         } catch (Exception e) {
         }
      }

      // Reached after cancel, after a full save, and after any exception other than a parse
      // failure.
      Display.getDisplay(GameMidlet.instance).setCurrent(GameCanvas.instance);
   }
}
