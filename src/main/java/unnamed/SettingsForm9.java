/*
 * Provides a MIDP settings form that edits five integer settings, a long seed and a four-way mode,
 * and stores them through RMS. The public statics hold the live values: defaults come from the
 * static initializer, loadSettings may overwrite them from a stored record, and the constructor
 * fills its fields from them, so loadSettings must run before the form is built for stored values
 * to appear. On save, commandAction parses every field, stores the mode under its own key and the
 * six values as one record, acts on the chosen mode through BotEngine, and returns the display to
 * GameCanvas.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.OutputStream;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

import lib.Display;
import lib.Form;

public class SettingsForm9 extends Form implements CommandListener {
   public static int startLives;
   private Command saveCommand;
   public static int playerSpeed;
   private static String modeTitle;
   private static String speedLabel;
   private static String modeLabelOne;
   private static String enemyLabel;
   private TextField timeField;
   private static String saveLabel;
   private static String defaultMessage;
   private static String modeLabelTwo;
   private static String formTitle;
   private static String hintText;
   private static String timeLabel;
   private static String flagKey;
   /**
    * Always within 0 to 3, because every assignment passes through clampMode.
    */
   private static int selectedMode;
   private static String modeKey;
   private TextField speedField;
   public static int startGold;
   public static int timeLimit;
   private TextField enemyField;
   private static String stoppedMessage;
   public static int enemyCount;
   private static String modeLabelZero;
   public static long seedValue;
   private ChoiceGroup modeChoice;
   private TextField goldField;
   private static String goldLabel;
   private static String settingsKey;
   private TextField livesField;
   private static String exitLabel;
   private static String modeLabelThree;
   private static String startedMessage;
   private static String livesLabel;
   private TextField seedField;
   private static String seedLabel;

   /**
    * Each label and storage key is produced by decodeString when the class loads.
    */
   private static void initStrings() {
      formTitle = decodeString(new byte[]{});
      modeTitle = decodeString(new byte[]{});
      modeLabelZero = decodeString(new byte[]{});
      modeLabelOne = decodeString(new byte[]{});
      modeLabelTwo = decodeString(new byte[]{});
      modeLabelThree = decodeString(new byte[]{});
      livesLabel = decodeString(new byte[]{});
      goldLabel = decodeString(new byte[]{});
      speedLabel = decodeString(new byte[]{});
      enemyLabel = decodeString(new byte[]{});
      timeLabel = decodeString(new byte[]{});
      seedLabel = decodeString(new byte[]{66, 24, 0, 102, 62, 77, 60, -78, -104, 111, 20, -53, -54, -78, -52, -120, 40, -117, -9, -31, 6, 82});
      hintText = decodeString(new byte[]{});
      saveLabel = decodeString(new byte[]{});
      exitLabel = decodeString(new byte[]{80, -29, 0, -39, 77, 57, 5, -69});
      settingsKey = decodeString(new byte[]{});
      modeKey = decodeString(new byte[]{});
      flagKey = decodeString(new byte[]{84, -29, 0, 52, 55, 53, 58, 16, -35, -84, -73});
      startedMessage = decodeString(new byte[]{});
      stoppedMessage = decodeString(new byte[]{});
      defaultMessage = decodeString(new byte[]{});
   }

   static void loadSettings() {
      byte[] data;
      // With no stored record, the statics keep their current values.
      if ((data = RMS.readBytes(settingsKey)) != null) {
         ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
         DataInputStream dataStream = new DataInputStream(byteStream);

         try {
            // The read order must match the write order in commandAction: five ints and then a
            // long, 28 bytes in all. A short record throws, the exception is swallowed, and only
            // the fields read before the failure change.
            startLives = dataStream.readInt();
            startGold = dataStream.readInt();
            playerSpeed = dataStream.readInt();
            enemyCount = dataStream.readInt();
            timeLimit = dataStream.readInt();
            seedValue = dataStream.readLong();
            dataStream.close();
            byteStream.close();
         } catch (Exception e) {
         }
      }

   }

   @Override
   public void commandAction(Command command, Displayable displayable) {
      // Only the save command writes anything; the exit command falls straight through to
      // restoring GameCanvas.
      if (command == this.saveCommand) {
         OutputStream byteStream = new ByteArrayOutputStream();
         DataOutputStream dataStream = new DataOutputStream(byteStream);

         try {
            // Every field is parsed before any static or RMS entry changes, so one bad number
            // leaves all settings as they were. A NumberFormatException returns early and keeps
            // the form on screen.
            int lives = Integer.parseInt(this.livesField.getString());
            int gold = Integer.parseInt(this.goldField.getString());
            int speed = Integer.parseInt(this.speedField.getString());
            int enemies = Integer.parseInt(this.enemyField.getString());
            int time = Integer.parseInt(this.timeField.getString());
            long seed = Long.parseLong(this.seedField.getString());
            int selectedIndex = this.modeChoice.getSelectedIndex();
            // getSelectedIndex returns -1 when nothing is selected, which clampMode turns into 3
            // for storage.
            selectedMode = clampMode(selectedIndex);
            RMS.writeInt(modeKey, selectedMode);
            startLives = lives;
            startGold = gold;
            playerSpeed = speed;
            enemyCount = enemies;
            timeLimit = time;
            seedValue = seed;
            // The record layout here is the one loadSettings reads back.
            dataStream.writeInt(startLives);
            dataStream.writeInt(startGold);
            dataStream.writeInt(playerSpeed);
            dataStream.writeInt(enemyCount);
            dataStream.writeInt(timeLimit);
            dataStream.writeLong(seedValue);
            RMS.writeBytes(settingsKey, ((ByteArrayOutputStream)byteStream).toByteArray());
            dataStream.flush();
            byteStream.flush();
            // The branch uses the raw index, not the clamped one: 0 enables auto-buy and stores
            // flag 1, 3 disables it and stores -1, 1 and 2 call their BotEngine actions, and -1
            // only shows the default message.
            if (selectedIndex == 0) {
               BotEngine.autoBuyEnabled = true;
               RMS.writeInt(flagKey, 1);
               BotEngine.showMessage(startedMessage);
            } else if (selectedIndex == 3) {
               BotEngine.autoBuyEnabled = false;
               RMS.writeInt(flagKey, -1);
               BotEngine.showMessage(stoppedMessage);
            } else if (selectedIndex == 1) {
               BotEngine.clearScreen();
            } else if (selectedIndex == 2) {
               BotEngine.leaveCurrentScreen();
            } else {
               BotEngine.showMessage(defaultMessage);
            }
         } catch (NumberFormatException e) {
            return;
         } catch (Exception e) {
         }
      }

      // Reached after a successful save, after any other exception, and for every other command.
      Display.getDisplay(GameMidlet.instance).setCurrent(GameCanvas.instance);
   }

   // Decodes an obfuscated string; returns an empty string when the checksum does not match.
   private static String decodeString(byte[] data) {
      int length = data.length - 2;
      byte[] out = new byte[length];
      byte[] key = new byte[]{};

      int i;
      for(i = 0; i < length; ++i) {
         out[i] = (byte)((data[i] & 255 ^ i * 13 & 255 ^ key[i * 7 + 3 & 15] & 255) - (key[i & 15] & 255) & 255);
      }

      i = 0;

      for(int j = 0; j < length; ++j) {
         i = i * 31 + (out[j] & 255) & '\uffff';
      }

      int stored = (data[length] & 255) << 8 | data[length + 1] & 255;
      if (i != stored) {
         return "";
      } else {
         try {
            return new String(out, 0, length, "UTF-8");
         } catch (Exception e) {
            return "";
         }
      }
   }

   private static int clampMode(int mode) {
      // Values 0 to 3 pass unchanged; anything else, e.g. -1 or 7, becomes 3.
      return mode >= 0 && mode <= 3 ? mode : 3;
   }

   public SettingsForm9() {
      super(formTitle);
      // Choice type 1 is EXCLUSIVE, so exactly one mode can be selected.
      this.append(this.modeChoice = new ChoiceGroup(modeTitle, 1, new String[]{modeLabelZero, modeLabelOne, modeLabelTwo, modeLabelThree}, null));
      // Constraint 2 is NUMERIC with a 9-character limit, so any entry fits an int, since
      // 999999999 is below 2^31.
      this.append(this.livesField = new TextField(livesLabel, String.valueOf(startLives), 9, 2));
      this.append(this.goldField = new TextField(goldLabel, String.valueOf(startGold), 9, 2));
      this.append(this.speedField = new TextField(speedLabel, String.valueOf(playerSpeed), 9, 2));
      this.append(this.enemyField = new TextField(enemyLabel, String.valueOf(enemyCount), 9, 2));
      this.append(this.timeField = new TextField(timeLabel, String.valueOf(timeLimit), 9, 2));
      this.append(this.seedField = new TextField(seedLabel, String.valueOf(seedValue), 9, 2));
      this.append(hintText);
      // Command types 4 and 7 are OK and EXIT, both at priority 0.
      this.addCommand(this.saveCommand = new Command(saveLabel, 4, 0));
      this.addCommand(new Command(exitLabel, 7, 0));
      this.setCommandListener(this);
      // The choice opens on the last saved mode, not the first entry.
      this.modeChoice.setSelectedIndex(selectedMode, true);
   }

   static {
      // initStrings must run first because modeKey is read at the end of this block.
      initStrings();
      startLives = 20;
      startGold = 23;
      playerSpeed = 2;
      enemyCount = 100;
      timeLimit = 216;
      seedValue = 80L;
      // Whatever RMS returns for the mode key is clamped, so a missing or corrupt entry still
      // yields a valid index.
      selectedMode = clampMode(RMS.readInt(modeKey));
   }
}
