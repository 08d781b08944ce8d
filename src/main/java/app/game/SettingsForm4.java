/*
 * Holds game settings as static fields, loads the boolean ones from RMS at class load, and shows a
 * form that edits them. Save parses all six numeric fields, copies them and the five checkboxes
 * into the statics, persists everything through saveAll, may send a space-separated summary, and
 * returns to GameCanvas2. apply sets the same values from code and also persists them. Booleans
 * are stored as 1 or -1, while the numbers are persisted only inside the two semicolon-joined
 * strings that saveAll writes.
 */
package app.game;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

import lib.Display;
import lib.Form;

public class SettingsForm4 extends Form implements CommandListener {
   public static int startLevel;
   private static String maxEnemiesKey;
   public static int startStage;
   private static String onlineKey;
   private TextField maxEnemiesField;
   public static int speedLevel;
   private static String flagKey;
   private static String optionSoundLabel;
   private static String recordKey;
   private static String startStageLabel;
   private TextField spawnDelayField;
   private static String summaryPrefix;
   private static String vibrationKey;
   private static String storagePrefix;
   public static boolean soundEnabled;
   private static String optionVibrationLabel;
   private static String optionsTitle;
   private static String optionOnlineLabel;
   private TextField spawnIntervalField;
   private static String soundEnabledKey;
   public static int maxEnemies;
   public static boolean notifyEnabled;
   private static String optionNotifyLabel;
   private static String saveLabel;
   public static boolean onlineEnabled;
   private static String spawnIntervalLabel;
   public static boolean vibrationEnabled;
   private static String spawnDelayLabel;
   private TextField speedLevelField;
   public static int spawnDelay;
   private static String notifyKey;
   private Command saveCommand;
   private static String cancelLabel;
   private static String formTitle;
   private ChoiceGroup optionsGroup;
   private static String savedMessage;
   private TextField startLevelField;
   private static String speedLevelLabel;
   private TextField startStageField;
   public static int spawnInterval;
   private static String optionFlagLabel;
   private static String startLevelLabel;
   private static String storageKey;

   static {
      // Keys must be ready before the RMS reads below. Only the booleans are read back here; the
      // numbers start at 15, 2, 72 and 22, and startLevel and startStage at 0.
      initStrings();
      maxEnemies = 15;
      speedLevel = 2;
      // Values are stored as 1 or -1; only 1 reads as true, so the -1 test gives the same result
      // as the plain comparisons below.
      soundEnabled = RMS.readInt(soundEnabledKey) == -1 ? false : RMS.readInt(soundEnabledKey) == 1;
      vibrationEnabled = RMS.readInt(vibrationKey) == 1;
      onlineEnabled = RMS.readInt(onlineKey) == 1;
      notifyEnabled = RMS.readInt(notifyKey) == 1;
      spawnInterval = 72;
      spawnDelay = 22;
   }

   public SettingsForm4() {
      super(formTitle);
      // Choice type 2 is MULTIPLE, so each option toggles on its own; TextField constraint 2 is
      // NUMERIC with at most 9 characters.
      this.append(this.optionsGroup = new ChoiceGroup(optionsTitle, 2, new String[]{optionSoundLabel, optionVibrationLabel, optionFlagLabel, optionOnlineLabel, optionNotifyLabel}, null));
      this.append(this.startLevelField = new TextField(startLevelLabel, String.valueOf(startLevel), 9, 2));
      this.append(this.startStageField = new TextField(startStageLabel, String.valueOf(startStage), 9, 2));
      this.append(this.speedLevelField = new TextField(speedLevelLabel, String.valueOf(speedLevel), 9, 2));
      this.append(this.maxEnemiesField = new TextField(maxEnemiesKey, String.valueOf(maxEnemies), 9, 2));
      this.append(this.spawnIntervalField = new TextField(spawnIntervalLabel, String.valueOf(spawnInterval), 9, 2));
      this.append(this.spawnDelayField = new TextField(spawnDelayLabel, String.valueOf(spawnDelay), 9, 2));
      // Command type 4 is OK and type 7 is EXIT; commandAction tells them apart by identity with
      // saveCommand, not by type.
      this.addCommand(this.saveCommand = new Command(saveLabel, 4, 0));
      this.addCommand(new Command(cancelLabel, 7, 0));
      this.setCommandListener(this);
      // Checkbox indices map 0 to GameLoop.autoFlee, 1 to sound, 2 to vibration, 3 to online and 4
      // to notify; commandAction reads the same indices back, so both lists must change together.
      this.optionsGroup.setSelectedIndex(0, GameLoop.autoFlee);
      this.optionsGroup.setSelectedIndex(1, soundEnabled);
      this.optionsGroup.setSelectedIndex(2, vibrationEnabled);
      this.optionsGroup.setSelectedIndex(3, onlineEnabled);
      this.optionsGroup.setSelectedIndex(4, notifyEnabled);
   }

   /**
    * The eleven values in toRecord order, separated by spaces after summaryPrefix; with the
    * defaults and all flags false it ends in 0 0 2 15 72 22 false false false false false.
    */
   public static String toSummary() {
      return (new StringBuilder(summaryPrefix)).append(startLevel).append(" ").append(startStage).append(" ").append(speedLevel).append(" ").append(maxEnemies).append(" ").append(spawnInterval).append(" ").append(spawnDelay).append(" ").append(soundEnabled).append(" ").append(vibrationEnabled).append(" ").append(GameLoop.autoFlee).append(" ").append(onlineEnabled).append(" ").append(notifyEnabled).toString();
   }

   public void show() {
      Display.getDisplay(GameMidlet.instance).setCurrent(this);
   }

   // Decodes an obfuscated string; the last two bytes hold a checksum, and "" is returned on mismatch.
   private static String decodeString(byte[] data) {
      int length = data.length - 2;
      byte[] decoded = new byte[length];
      byte[] key = new byte[]{};

      for(int i = 0; i < length; ++i) {
         decoded[i] = (byte)((data[i] & 255 ^ i * 13 & 255 ^ key[i * 7 + 3 & 15] & 255) - (key[i & 15] & 255) & 255);
      }

      int checksum = 0;

      // A 16-bit rolling hash multiplies by 31, adds each byte and masks; bytes 1 and 2 give 1,
      // then 33.
      for(int i = 0; i < length; ++i) {
         checksum = checksum * 31 + (decoded[i] & 255) & '\uffff';
      }

      // The expected hash is read from the two trailing bytes, high byte first.
      if (checksum != ((data[length] & 255) << 8 | data[length + 1] & 255)) {
         return "";
      } else {
         try {
            return new String(decoded, 0, length, "UTF-8");
         } catch (Exception e) {
            return "";
         }
      }
   }

   @Override
   public void commandAction(Command command, Displayable displayable) {
      if (command == this.saveCommand) {
         try {
            // All six fields are parsed before any static is assigned, so one empty or non-numeric
            // entry leaves every setting unchanged.
            int level = Integer.parseInt(this.startLevelField.getString());
            int stage = Integer.parseInt(this.startStageField.getString());
            int speed = Integer.parseInt(this.speedLevelField.getString());
            int enemies = Integer.parseInt(this.maxEnemiesField.getString());
            int interval = Integer.parseInt(this.spawnIntervalField.getString());
            int delay = Integer.parseInt(this.spawnDelayField.getString());
            startLevel = level;
            startStage = stage;
            speedLevel = speed;
            maxEnemies = enemies;
            spawnInterval = interval;
            spawnDelay = delay;
            GameLoop.autoFlee = this.optionsGroup.isSelected(0);
            soundEnabled = this.optionsGroup.isSelected(1);
            vibrationEnabled = this.optionsGroup.isSelected(2);
            onlineEnabled = this.optionsGroup.isSelected(3);
            notifyEnabled = this.optionsGroup.isSelected(4);
            RMS.writeInt(flagKey, GameLoop.autoFlee ? 1 : -1);
            saveAll();
            // The summary goes out only when CombatBot reports an active leader and online or
            // notify is on.
            if (CombatBot.isLeaderActive() && (onlineEnabled || notifyEnabled)) {
               PacketSender.instance().sendStringB(toSummary());
            }

            GameLoop.log(savedMessage);
         } catch (NumberFormatException e) {
            // On a parse failure the form stays on screen, because this return skips the switch
            // back to the canvas.
            return;
         }
      }

      // Cancel and a successful save both end here, showing GameCanvas2.
      Display.getDisplay(GameMidlet.instance).setCurrent(GameCanvas2.instance);
   }

   public static void saveAll() {
      // A non-positive interval or delay falls back to 72 or 22 before anything is written; for
      // example 0 becomes 72.
      if (spawnInterval <= 0) {
         spawnInterval = 72;
      }

      if (spawnDelay <= 0) {
         spawnDelay = 22;
      }

      RMS.writeInt(flagKey, GameLoop.autoFlee ? 1 : -1);
      // Each flag becomes 1 or -1, the form the static block reads back.
      RMS.writeInt(soundEnabledKey, soundEnabled ? 1 : -1);
      RMS.writeInt(vibrationKey, vibrationEnabled ? 1 : -1);
      RMS.writeInt(onlineKey, onlineEnabled ? 1 : -1);
      RMS.writeInt(notifyKey, notifyEnabled ? 1 : -1);
      // storageKey gets the prefixed string and recordKey the bare one; both carry the same eleven
      // values.
      RMS.writeString(storageKey, toStorageString());
      RMS.writeString(recordKey, toRecord());
   }

   /**
    * Semicolon-joined values in fixed order: startLevel, startStage, speedLevel, maxEnemies,
    * spawnInterval, spawnDelay, sound, vibration, autoFlee, online, notify; booleans print as true
    * or false.
    */
   public static String toRecord() {
      return (new StringBuilder()).append(startLevel).append(";").append(startStage).append(";").append(speedLevel).append(";").append(maxEnemies).append(";").append(spawnInterval).append(";").append(spawnDelay).append(";").append(soundEnabled).append(";").append(vibrationEnabled).append(";").append(GameLoop.autoFlee).append(";").append(onlineEnabled).append(";").append(notifyEnabled).toString();
   }

   /**
    * Sets every setting from code, clamping interval and delay the same way saveAll does, then
    * persists at once; unlike the form, it sends no summary.
    */
   public static void apply(int level, int stage, int speed, int enemies, int interval, int delay, boolean sound, boolean vibration, boolean autoFlee, boolean online, boolean notify) {
      startLevel = level;
      startStage = stage;
      speedLevel = speed;
      maxEnemies = enemies;
      spawnInterval = interval > 0 ? interval : 72;
      spawnDelay = delay > 0 ? delay : 22;
      soundEnabled = sound;
      vibrationEnabled = vibration;
      GameLoop.autoFlee = autoFlee;
      onlineEnabled = online;
      notifyEnabled = notify;
      saveAll();
   }

   /**
    * Same layout as toRecord, with storagePrefix in front.
    */
   public static String toStorageString() {
      return (new StringBuilder(storagePrefix)).append(startLevel).append(";").append(startStage).append(";").append(speedLevel).append(";").append(maxEnemies).append(";").append(spawnInterval).append(";").append(spawnDelay).append(";").append(soundEnabled).append(";").append(vibrationEnabled).append(";").append(GameLoop.autoFlee).append(";").append(onlineEnabled).append(";").append(notifyEnabled).toString();
   }

   /**
    * Fills every key and label before the rest of the class uses them; the static block calls it
    * first.
    */
   private static void initStrings() {
      storagePrefix = decodeString(new byte[]{});
      summaryPrefix = decodeString(new byte[]{});
      flagKey = decodeString(new byte[]{});
      soundEnabledKey = decodeString(new byte[]{});
      vibrationKey = decodeString(new byte[]{});
      onlineKey = decodeString(new byte[]{});
      notifyKey = decodeString(new byte[]{});
      storageKey = decodeString(new byte[]{});
      recordKey = decodeString(new byte[]{});
      formTitle = decodeString(new byte[]{});
      optionsTitle = decodeString(new byte[]{});
      optionSoundLabel = decodeString(new byte[]{});
      optionVibrationLabel = decodeString(new byte[]{});
      optionFlagLabel = decodeString(new byte[]{});
      optionOnlineLabel = decodeString(new byte[]{});
      optionNotifyLabel = decodeString(new byte[]{});
      startLevelLabel = decodeString(new byte[]{});
      startStageLabel = decodeString(new byte[]{});
      speedLevelLabel = decodeString(new byte[]{});
      maxEnemiesKey = decodeString(new byte[]{});
      spawnIntervalLabel = decodeString(new byte[]{});
      spawnDelayLabel = decodeString(new byte[]{});
      saveLabel = decodeString(new byte[]{});
      cancelLabel = decodeString(new byte[]{});
      savedMessage = decodeString(new byte[]{});
   }
}
