/*
 * Builds one shared options screen that edits settings held in static AutoBot fields: the
 * autoHealEnabled flag, a numeric value in saveSlot and a two-way choice in cooldownIndex. The
 * constructor seeds each choice group from those fields. itemStateChanged shows or hides the third
 * group as the second group's selection changes. commandAction writes the selections back, saves
 * them and returns to the game canvas. The static initializer decodes every label before the first
 * getInstance call builds the form, and the constructor depends on that order.
 */
package game3;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.StringItem;

import lib.Alert;
import lib.AlertType;
import lib.Display;
import lib.Form;

public final class OptionsForm2 extends Form implements CommandListener, ItemStateListener {
   private final ChoiceGroup enabledGroup;
   private final ChoiceGroup levelGroup;
   private final ChoiceGroup modeGroup;
   private final Command saveCommand;
   /**
    * Built once and then reused, so the form is seeded from AutoBot only on first use; later opens
    * show whatever selections were left on screen.
    */
   private static OptionsForm2 instance;
   private static String formTitle;
   private static String enabledGroupTitle;
   private static String onLabel;
   private static String offLabel;
   private static String levelGroupTitle;
   private static String level10Label;
   private static String level11Label;
   private static String level12Label;
   private static String level13Label;
   private static String level14Label;
   private static String level15Label;
   private static String level16Label;
   private static String modeGroupTitle;
   private static String mode5Label;
   private static String mode6Label;
   private static String noticeText;
   private static String saveLabel;
   private static String cancelLabel;
   private static String saveMessage;
   private static String errorTitle;
   private static String errorText;

   private OptionsForm2() {
      super(formTitle);
      // Choice type 1 is EXCLUSIVE, so exactly one option is selected; index 0 means enabled and
      // index 1 means disabled.
      this.append(this.enabledGroup = new ChoiceGroup(enabledGroupTitle, 1, new String[]{onLabel, offLabel}, null));
      // Thirteen options in which option i stands for saveSlot value i + 4, so the list covers 4
      // to 16.
      this.append(this.levelGroup = new ChoiceGroup(levelGroupTitle, 1, new String[]{"+4", "+5", "+6", "+7", "+8", "+9", level10Label, level11Label, level12Label, level13Label, level14Label, level15Label, level16Label}, null));
      this.modeGroup = new ChoiceGroup(modeGroupTitle, 1, new String[]{mode5Label, mode6Label}, null);
      // The mode group goes in only when saveSlot is 8 or more, the same threshold
      // itemStateChanged uses (level index 4 is value 8). Either way it sits at form position 2,
      // between the level group and the notice text.
      if(AutoBot.saveSlot >= 8) {
         this.append(this.modeGroup);
      }

      this.append(new StringItem(null, noticeText));
      // Command types 4 and 7 are OK and EXIT. commandAction treats any command other than save as
      // cancel.
      this.addCommand(this.saveCommand = new Command(saveLabel, 4, 0));
      this.addCommand(new Command(cancelLabel, 7, 1));
      this.setCommandListener(this);
      this.setItemStateListener(this);
      this.enabledGroup.setSelectedIndex(AutoBot.autoHealEnabled?0:1, true);
      // Maps saveSlot to an option index clamped to 0..12: saveSlot 9 gives 5, saveSlot 2 gives 0,
      // saveSlot 20 gives 12.
      this.levelGroup.setSelectedIndex(Math.max(0, Math.min(AutoBot.saveSlot - 4, 12)), true);
      // Only cooldownIndex 6 selects the second option; 5 and every other value select the first.
      this.modeGroup.setSelectedIndex(AutoBot.cooldownIndex == 6?1:0, true);
   }

   /**
    * Keeps the mode group visible exactly while the level selection is index 4 or higher. It
    * inserts the group at position 2 when it is missing and deletes it when the level drops below
    * that.
    */
   public final void itemStateChanged(Item item) {
      if(item == this.levelGroup) {
         if(this.levelGroup.getSelectedIndex() >= 4) {
            // Position 2 always exists, because the two groups and the notice text are never
            // removed.
            if(this.get(2) != this.modeGroup) {
               this.insert(2, this.modeGroup);
            }
         } else if(this.size() >= 3 && this.get(2) == this.modeGroup) {
            this.delete(2);
         }
      }

   }

   @Override
   public final void commandAction(Command command, Displayable displayable) {
      if(command == this.saveCommand) {
         try {
            boolean enabled;
            // The old autoHealEnabled must still be read here, so this check runs before the field
            // is overwritten. Only a switch from off to on resets the Player flags and saves them
            // through GameUtil.
            if((enabled = this.enabledGroup.isSelected(0)) && !AutoBot.autoHealEnabled) {
               Player.fastMode = false;
               Player.safeMode = true;
               GameUtil.saveSettings();
            }

            AutoBot.autoHealEnabled = enabled;
            // Inverse of the constructor mapping: option index 4 saves saveSlot 8.
            AutoBot.saveSlot = this.levelGroup.getSelectedIndex() + 4;
            // The mode selection is read even while the group is hidden, so a hidden group still
            // saves 5 or 6.
            AutoBot.cooldownIndex = this.modeGroup.isSelected(1)?6:5;
            AutoBot.saveSettings();
            AutoBot.showMessage(saveMessage);
         } catch (Exception e) {
            Display.getDisplay(GameMidlet.instance).setCurrent(new Alert(errorTitle, errorText, null, AlertType.ERROR));
            return;
         }
      }

      // Reached after a successful save or after any other command, such as cancel.
      Display.getDisplay(GameMidlet.instance).setCurrent(GameCanvas.instance);
   }

   public static OptionsForm2 getInstance() {
      if(instance == null) {
         instance = new OptionsForm2();
      }

      return instance;
   }

   /**
    * The last two input bytes are a checksum, so the output is two bytes shorter than the input.
    * Each byte is XORed with i * 13 and one key byte, then a second key byte is subtracted, all
    * modulo 256. The decoded text must match the checksum before it is returned.
    */
   private static String decodeString(byte[] encoded) {
      int length = encoded.length - 2;
      byte[] decoded = new byte[length];
      byte[] key = new byte[]{};

      for(int i = 0; i < length; ++i) {
         decoded[i] = (byte)((encoded[i] & 255 ^ i * 13 & 255 ^ key[i * 7 + 3 & 15] & 255) - (key[i & 15] & 255) & 255);
      }

      int checksum = 0;

      for(int i = 0; i < length; ++i) {
         // Rolling hash: multiply by 31, add the byte, keep the low 16 bits.
         checksum = (checksum * 31 + (decoded[i] & 255) & '\uffff');
      }

      // The stored checksum is big-endian. A mismatch, or a failed UTF-8 conversion, yields an
      // empty string rather than an exception.
      if(checksum != ((encoded[length] & 255) << 8 | encoded[length + 1] & 255)) {
         return "";
      } else {
         try {
            return new String(decoded, 0, length, "UTF-8");
         } catch (Exception e) {
            return "";
         }
      }
   }

   private static void initStrings() {
      byte[] formTitleBytes = new byte[]{-115, 83, 63, -86, 74, -95, -83, 94, -102, -107, 69, -51, -97, -99, -67, 66, 0, -116, -36, -14, 16, -24, -100, -31, -36, -97, 2, -8, -99, 116, 32};
      formTitle = decodeString(formTitleBytes);
      byte[] enabledGroupTitleBytes = new byte[]{};     // enabledGroupTitle
      enabledGroupTitle = decodeString(enabledGroupTitleBytes);
      byte[] onLabelBytes = new byte[]{};               // onLabel
      onLabel = decodeString(onLabelBytes);
      byte[] offLabelBytes = new byte[]{};              // offLabel
      offLabel = decodeString(offLabelBytes);
      byte[] levelGroupTitleBytes = new byte[]{};       // levelGroupTitle
      levelGroupTitle = decodeString(levelGroupTitleBytes);
      byte[] level10LabelBytes = new byte[]{};          // level10Label
      level10Label = decodeString(level10LabelBytes);
      byte[] level11LabelBytes = new byte[]{};          // level11Label
      level11Label = decodeString(level11LabelBytes);
      byte[] level12LabelBytes = new byte[]{};          // level12Label
      level12Label = decodeString(level12LabelBytes);
      byte[] level13LabelBytes = new byte[]{};          // level13Label
      level13Label = decodeString(level13LabelBytes);
      byte[] level14LabelBytes = new byte[]{};          // level14Label
      level14Label = decodeString(level14LabelBytes);
      byte[] level15LabelBytes = new byte[]{};          // level15Label
      level15Label = decodeString(level15LabelBytes);
      byte[] level16LabelBytes = new byte[]{};          // level16Label
      level16Label = decodeString(level16LabelBytes);
      byte[] modeGroupTitleBytes = new byte[]{};        // modeGroupTitle
      modeGroupTitle = decodeString(modeGroupTitleBytes);
      byte[] mode5LabelBytes = new byte[]{};            // mode5Label
      mode5Label = decodeString(mode5LabelBytes);
      byte[] mode6LabelBytes = new byte[]{};            // mode6Label
      mode6Label = decodeString(mode6LabelBytes);
      byte[] noticeTextBytes = new byte[]{-123, -8, 116, 125, -120, -116, -110, 2, -36, 62, 114, 98, -116, -105, 105, 23, -113, -95, 53, 62, -86, 29, -56, -98, 51, -95, -12, 119, 6, -123, 89, -50, 8, -13, 107, 79, 115, -19, 90, -2, -6, -29, -27, 109, 63, 125, 93, -30, -96, -116, -20, 31, 2, -67, 38, -50, 53, 51, 63, 4, 72, 32, 58, -68, -112, -60, -68, 88, -67, -62, -4, -3, 115, 63, -68, 0, -104, -36, -5, -42, 127, -106, 71, 109, -18, -100, -125, -40, -5, -48, -98, -35, -115, -128, 90, 30, -89, -48, -102, 2, 0, -90, -82, -15, -4, -71, -18, -112, 112, 104, -105, -37, -97, -6, 22, 33, -102, 17, 29, 108, -45, 82, 33, -56, 64, 27, 45, -15, 41, -80, -117, -128, 93, -126, 68, 17, 84, -53, -70, -114, -59, 47, 55, 115, 92, -15, -86, -78, 63, -10};
      noticeText = decodeString(noticeTextBytes);
      byte[] saveLabelBytes = new byte[]{};             // saveLabel
      saveLabel = decodeString(saveLabelBytes);
      byte[] cancelLabelBytes = new byte[]{};           // cancelLabel
      cancelLabel = decodeString(cancelLabelBytes);
      byte[] saveMessageBytes = new byte[]{-124, 94, -49, -42, 74, 2, -101, 17, -21, 62, -11, 94, 31, -30, -64, 71, 0, 92, -121, -48, -6, -81, -108, -31, -67, -87, -43, -85, 97, 27, -1};
      saveMessage = decodeString(saveMessageBytes);
      byte[] errorTitleBytes = new byte[]{};            // errorTitle
      errorTitle = decodeString(errorTitleBytes);
      byte[] errorTextBytes = new byte[]{};             // errorText
      errorText = decodeString(errorTextBytes);
   }

   static {
      // Runs when the class initializes, so every label is set before getInstance can build the
      // form.
      initStrings();
   }
}
