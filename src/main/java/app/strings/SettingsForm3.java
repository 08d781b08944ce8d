/*
 * Settings screen whose static fields hold six numbers and five on/off options (one is
 * AutoPlayer.autoPickEnabled), persisted through RMS. The static blocks run in order: the keys and
 * labels are set first, then defaults are assigned and the toggles are loaded from RMS. The
 * constructor fills the form from the current statics. OK parses every field, and only if all six
 * parse does it copy them and the checkboxes into the statics, save, possibly send summary as
 * chat, and log. Both commands then return to GameCanvas, but a parse failure leaves the form
 * showing.
 */
package app.strings;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

import lib.Display;
import lib.Form;

public class SettingsForm3 extends Form implements CommandListener {
   /**
    * No static default is given, so width and height are 0 until OK or applySettings sets them.
    */
   public static int boardWidth;
   public static int boardHeight;
   public static int speedLevel;
   public static int lifeCount;
   public static boolean vibrateOn;
   public static boolean musicOn;
   /**
    * Non-positive heights fall back to 72 and 22 whenever they are saved or applied.
    */
   public static int maxHeight;
   public static int minHeight;
   private ChoiceGroup optionGroup;
   public static boolean showHints;
   public static boolean showScores;
   private Command okCommand;
   private static String hintsKey;
   private static String soundKey;
   private TextField widthField;
   private TextField heightField;
   private static String widthLabel;
   private static String heightLabel;
   private static String optionOne;
   private static String optionTwo;
   private static String optionThree;
   private static String optionFour;
   private static String optionFive;
   private static String summaryPrefix;
   private static String scoresKey;
   private static String savedMessage;
   private static String musicKey;
   private static String vibrateKey;
   private static String speedLabel;
   private TextField speedField;
   private static String lifeLabel;
   private TextField lifeField;
   private static String minHeightLabel;
   private static String maxHeightLabel;
   private TextField maxHeightField;
   private TextField minHeightField;
   private static String valuesKey;
   private static String valuesPrefix;
   private static String summaryKey;
   private static String formTitle;
   private static String groupLabel;
   private static String okLabel;
   private static String cancelLabel;

   public SettingsForm3() {
      super(formTitle);
      // Type 2 is MULTIPLE, so each option is an independent checkbox; indexes 0 to 4 must match
      // the setSelectedIndex and isSelected calls.
      this.optionGroup = new ChoiceGroup(groupLabel, 2, new String[]{optionOne, optionTwo, optionThree, optionFour, optionFive}, null);
      this.append(this.optionGroup);
      // Constraint 2 is NUMERIC with at most nine characters; the field can still be empty, which
      // parseInt rejects.
      this.widthField = new TextField(widthLabel, String.valueOf(boardWidth), 9, 2);
      this.append(this.widthField);
      this.heightField = new TextField(heightLabel, String.valueOf(boardHeight), 9, 2);
      this.append(this.heightField);
      this.speedField = new TextField(speedLabel, String.valueOf(speedLevel), 9, 2);
      this.append(this.speedField);
      this.lifeField = new TextField(lifeLabel, String.valueOf(lifeCount), 9, 2);
      this.append(this.lifeField);
      this.maxHeightField = new TextField(maxHeightLabel, String.valueOf(maxHeight), 9, 2);
      this.append(this.maxHeightField);
      this.minHeightField = new TextField(minHeightLabel, String.valueOf(minHeight), 9, 2);
      this.append(this.minHeightField);
      // Type 4 is OK and 7 is EXIT; commandAction only tests for okCommand, so cancel just returns
      // to the game.
      this.okCommand = new Command(okLabel, 4, 0);
      this.addCommand(this.okCommand);
      Command cancelCommand = new Command(cancelLabel, 7, 0);
      this.addCommand(cancelCommand);
      this.setCommandListener(this);
      this.optionGroup.setSelectedIndex(0, AutoPlayer.autoPickEnabled);
      this.optionGroup.setSelectedIndex(1, showHints);
      this.optionGroup.setSelectedIndex(2, showScores);
      this.optionGroup.setSelectedIndex(3, vibrateOn);
      this.optionGroup.setSelectedIndex(4, musicOn);
   }

   /**
    * Same eleven values in the same order as toStorageString, but space-separated and led by
    * summaryPrefix; booleans print as true or false.
    */
   public static String summary() {
      StringBuffer buffer;
      (buffer = new StringBuffer(summaryPrefix)).append(boardWidth);
      buffer.append(" ").append(boardHeight);
      buffer.append(" ").append(speedLevel);
      buffer.append(" ").append(lifeCount);
      buffer.append(" ").append(maxHeight);
      buffer.append(" ").append(minHeight);
      buffer.append(" ").append(showHints);
      buffer.append(" ").append(showScores);
      buffer.append(" ").append(AutoPlayer.autoPickEnabled);
      buffer.append(" ").append(vibrateOn);
      buffer.append(" ").append(musicOn);
      return buffer.toString();
   }

   public void show() {
      Display.getDisplay(GameMidlet.instance).setCurrent(this);
   }

   @Override
   public void commandAction(Command command, Displayable displayable) {
      if (command == this.okCommand) {
         try {
            // All six fields are parsed before any static changes, so one bad entry leaves every
            // setting as it was.
            int width = Integer.parseInt(this.widthField.getString());
            int height = Integer.parseInt(this.heightField.getString());
            int speed = Integer.parseInt(this.speedField.getString());
            int lives = Integer.parseInt(this.lifeField.getString());
            int maxH = Integer.parseInt(this.maxHeightField.getString());
            int minH = Integer.parseInt(this.minHeightField.getString());
            boardWidth = width;
            boardHeight = height;
            speedLevel = speed;
            lifeCount = lives;
            maxHeight = maxH;
            minHeight = minH;
            AutoPlayer.autoPickEnabled = this.optionGroup.isSelected(0);
            showHints = this.optionGroup.isSelected(1);
            showScores = this.optionGroup.isSelected(2);
            vibrateOn = this.optionGroup.isSelected(3);
            musicOn = this.optionGroup.isSelected(4);
            RMS.writeInt(soundKey, AutoPlayer.autoPickEnabled ? 1 : -1);
            saveSettings();
            if (AutoPlayer2.isLeaderSelf() && (vibrateOn || musicOn)) {
               PacketSender.getInstance().sendChat(summary());
            }

            AutoPlayer.log(savedMessage);
         } catch (NumberFormatException e) {
            return;
         }
      }

      Display.getDisplay(GameMidlet.instance).setCurrent(GameCanvas.instance);
   }

   /**
    * Replaces non-positive heights with their defaults, then writes each toggle as 1 for true or
    * -1 for false, followed by both combined value strings.
    */
   public static void saveSettings() {
      if (maxHeight <= 0) {
         maxHeight = 72;
      }

      if (minHeight <= 0) {
         minHeight = 22;
      }

      RMS.writeInt(soundKey, AutoPlayer.autoPickEnabled ? 1 : -1);
      RMS.writeInt(hintsKey, showHints ? 1 : -1);
      RMS.writeInt(scoresKey, showScores ? 1 : -1);
      RMS.writeInt(vibrateKey, vibrateOn ? 1 : -1);
      RMS.writeInt(musicKey, musicOn ? 1 : -1);
      RMS.writeString(valuesKey, toRecordString());
      RMS.writeString(summaryKey, toStorageString());
   }

   /**
    * Semicolon-separated with no prefix. Example: width 10, height 8 and default speed and lives
    * give "10;8;2;15;72;22;" followed by the five booleans as true or false.
    */
   public static String toStorageString() {
      StringBuffer buffer;
      (buffer = new StringBuffer()).append(boardWidth).append(";");
      buffer.append(boardHeight).append(";");
      buffer.append(speedLevel).append(";");
      buffer.append(lifeCount).append(";");
      buffer.append(maxHeight).append(";");
      buffer.append(minHeight).append(";");
      buffer.append(showHints).append(";");
      buffer.append(showScores).append(";");
      buffer.append(AutoPlayer.autoPickEnabled).append(";");
      buffer.append(vibrateOn).append(";");
      buffer.append(musicOn);
      return buffer.toString();
   }

   /**
    * Sets all eleven values at once and persists them. Unlike OK, it does no parsing and sends no
    * chat.
    */
   public static void applySettings(int width, int height, int speed, int lives, int maxH, int minH, boolean hints, boolean scores, boolean autoPick, boolean vibrate, boolean music) {
      boardWidth = width;
      boardHeight = height;
      speedLevel = speed;
      lifeCount = lives;
      maxHeight = maxH > 0 ? maxH : 72;
      minHeight = minH > 0 ? minH : 22;
      showHints = hints;
      showScores = scores;
      AutoPlayer.autoPickEnabled = autoPick;
      vibrateOn = vibrate;
      musicOn = music;
      saveSettings();
   }

   /**
    * Same layout as toStorageString, led by valuesPrefix.
    */
   public static String toRecordString() {
      StringBuffer buffer;
      (buffer = new StringBuffer(valuesPrefix)).append(boardWidth).append(";");
      buffer.append(boardHeight).append(";");
      buffer.append(speedLevel).append(";");
      buffer.append(lifeCount).append(";");
      buffer.append(maxHeight).append(";");
      buffer.append(minHeight).append(";");
      buffer.append(showHints).append(";");
      buffer.append(showScores).append(";");
      buffer.append(AutoPlayer.autoPickEnabled).append(";");
      buffer.append(vibrateOn).append(";");
      buffer.append(musicOn);
      return buffer.toString();
   }

   /**
    * Fills every key, label and message used above; these are needed before RMS access or building
    * the form.
    */
   private static void initStrings() {
      valuesPrefix = decodeString(new byte[0]);
      summaryPrefix = decodeString(new byte[0]);
      soundKey = decodeString(new byte[0]);
      hintsKey = decodeString(new byte[0]);
      scoresKey = decodeString(new byte[0]);
      vibrateKey = decodeString(new byte[0]);
      musicKey = decodeString(new byte[0]);
      valuesKey = decodeString(new byte[0]);
      summaryKey = decodeString(new byte[0]);
      formTitle = decodeString(new byte[0]);
      groupLabel = decodeString(new byte[0]);
      optionOne = decodeString(new byte[0]);
      optionTwo = decodeString(new byte[0]);
      optionThree = decodeString(new byte[0]);
      optionFour = decodeString(new byte[0]);
      optionFive = decodeString(new byte[0]);
      widthLabel = decodeString(new byte[0]);
      heightLabel = decodeString(new byte[0]);
      speedLabel = decodeString(new byte[0]);
      lifeLabel = decodeString(new byte[0]);
      maxHeightLabel = decodeString(new byte[0]);
      minHeightLabel = decodeString(new byte[0]);
      okLabel = decodeString(new byte[0]);
      cancelLabel = decodeString(new byte[0]);
      savedMessage = decodeString(new byte[0]);
   }

   // Decodes an obfuscated string; the last two bytes hold a checksum, a mismatch yields "".
   private static String decodeString(byte[] data) {
      int length = data.length - 2;
      byte[] out = new byte[length];
      byte[] key = new byte[0];

      for(int i = 0; i < length; ++i) {
         out[i] = (byte)((data[i] & 255 ^ i * 13 & 255 ^ key[i * 7 + 3 & 15] & 255) - (key[i & 15] & 255) & 255);
      }

      int hash = 0;

      for(int i = 0; i < length; ++i) {
         hash = (hash * 31 + (out[i] & 255)) & '\uffff';
      }

      if (hash != ((data[length] & 255) << 8 | data[length + 1] & 255)) {
         return "";
      } else {
         try {
            return new String(out, 0, length, "UTF-8");
         } catch (Exception e) {
            return "";
         }
      }
   }

   static {
      // Runs before the next static block, so the RMS keys exist when the toggles are loaded.
      initStrings();
   }

   static {
      // speedLevel and lifeCount get fixed defaults at class load; they are stored only inside the
      // combined value strings, which this block does not read.
      lifeCount = 15;
      speedLevel = 2;
      // Only a stored 1 turns a toggle on; -1 or any other value leaves it off.
      showHints = RMS.readInt(hintsKey) == -1 ? false : RMS.readInt(hintsKey) == 1;
      showScores = RMS.readInt(scoresKey) == 1;
      vibrateOn = RMS.readInt(vibrateKey) == 1;
      musicOn = RMS.readInt(musicKey) == 1;
      maxHeight = 72;
      minHeight = 22;
   }
}
