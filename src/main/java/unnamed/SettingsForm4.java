/*
 * Edits three Logger2 settings on one form: an enabled/disabled toggle, a level from 4 to 16, and
 * a two-way mode that appears only for levels of 8 and above. The form is built once as a
 * singleton and seeded from Logger2 only at construction. As the level choice changes,
 * itemStateChanged inserts or removes the mode group at form index 2. Saving writes the choices
 * back to Logger2, persists them, and asks the avatar to restart when the feature is being
 * switched on. It then returns to the game canvas; on failure it shows an error alert instead.
 */
package unnamed;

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

public final class SettingsForm4 extends Form implements CommandListener, ItemStateListener {
   private final ChoiceGroup enabledGroup;
   private final ChoiceGroup levelGroup;
   private final ChoiceGroup modeGroup;
   private static SettingsForm4 instance;
   private final Command saveCommand;
   private static String settingsTitle;
   private static String enabledLabel;
   private static String enabledOption;
   private static String disabledOption;
   private static String levelLabel;
   private static String level10Label;
   private static String level11Label;
   private static String level12Label;
   private static String level13Label;
   private static String level14Label;
   private static String level15Label;
   private static String level16Label;
   private static String modeLabel;
   private static String modeOptionA;
   private static String modeOptionB;
   private static String helpText;
   private static String saveLabel;
   private static String backLabel;
   private static String savedMessage;
   private static String errorTitle;
   private static String errorMessage;

   static {
      initStrings();
   }

   private SettingsForm4() {
      super(settingsTitle);
      this.append(this.enabledGroup = new ChoiceGroup(enabledLabel, 1, new String[]{enabledOption, disabledOption}, null));
      // Choice index i stands for level i + 4, so the 13 options cover 4 through 16.
      this.append(this.levelGroup = new ChoiceGroup(levelLabel, 1, new String[]{"+4", "+5", "+6", "+7", "+8", "+9", level10Label, level11Label, level12Label, level13Label, level14Label, level15Label, level16Label}, null));
      this.modeGroup = new ChoiceGroup(modeLabel, 1, new String[]{modeOptionA, modeOptionB}, null);
      // A stored level of 8 or more equals choice index 4 or more, the same threshold
      // itemStateChanged uses. Appended here, the mode group lands at index 2, after the enabled
      // and level groups.
      if(Logger2.lastSaveValueB >= 8) {
         this.append(this.modeGroup);
      }

      this.append(new StringItem((String)null, helpText));
      this.addCommand(this.saveCommand = new Command(saveLabel, 4, 0));
      // Type 7 is Command.EXIT. This command needs no field because commandAction treats every
      // command other than save as leaving the form.
      Command backCommand = new Command(backLabel, 7, 1);
      this.addCommand(backCommand);
      this.setCommandListener(this);
      this.setItemStateListener(this);
      // Option 0 means enabled and option 1 means disabled.
      this.enabledGroup.setSelectedIndex(Logger2.autoHealEnabled2?0:1, true);
      // The index is clamped into 0..12. A stored 20 gives 16, clamped to 12; a stored 2 gives -2,
      // clamped to 0.
      int levelIndex = Logger2.lastSaveValueB - 4;
      this.levelGroup.setSelectedIndex(Math.max(0, Math.min(levelIndex, 12)), true);
      // Only a fallbackSlot of 6 selects the second option; any other value selects the first.
      this.modeGroup.setSelectedIndex(Logger2.fallbackSlot == 6?1:0, true);
   }

   public final void itemStateChanged(Item item) {
      if(item == this.levelGroup) {
         // Index 4 is level 8. The get(2) check stops the mode group from being inserted twice.
         if(this.levelGroup.getSelectedIndex() >= 4) {
            if(this.get(2) != this.modeGroup) {
               this.insert(2, this.modeGroup);
            }
         } else if(this.size() >= 3 && this.get(2) == this.modeGroup) {
            this.delete(2);
         }
      }

   }

   public final void commandAction(Command command, Displayable displayable) {
      if(command == this.saveCommand) {
         try {
            boolean enabled;
            // The restart flags and BotController.saveSettings are triggered only when switching
            // from disabled to enabled, not when the feature is already on.
            if((enabled = this.enabledGroup.isSelected(0)) && !Logger2.autoHealEnabled2) {
               Avatar.stopRequested = false;
               Avatar.restartRequested = true;
               BotController.saveSettings();
            }

            Logger2.autoHealEnabled2 = enabled;
            // This inverts the constructor's mapping: choice index 0 is stored as level 4.
            Logger2.lastSaveValueB = this.levelGroup.getSelectedIndex() + 4;
            // The mode group keeps its selection while it is removed from the form, so the hidden
            // choice is still saved.
            Logger2.fallbackSlot = this.modeGroup.isSelected(1)?6:5;
            Logger2.saveSettings();
            Logger2.showMessage(savedMessage);
         } catch (Exception e) {
            // The Logger2 fields assigned before the failure keep their new values. The return
            // keeps the alert on screen instead of switching to the canvas.
            Display.getDisplay(GameMidlet.instance).setCurrent(new Alert(errorTitle, errorMessage, null, AlertType.ERROR));
            return;
         }
      }

      Display.getDisplay(GameMidlet.instance).setCurrent(GameCanvas.instance);
   }

   /**
    * The constructor runs only once, so reopening the form shows its last choices rather than
    * rereading Logger2.
    */
   public static SettingsForm4 getInstance() {
      if(instance == null) {
         instance = new SettingsForm4();
      }

      return instance;
   }

   // Decodes an encoded string; the last two bytes hold a checksum, and a mismatch yields "".
   private static String decodeString(byte[] data) {
      int length;
      byte[] decoded = new byte[length = data.length - 2];
      byte[] key = new byte[]{};

      for(int i = 0; i < length; ++i) {
         decoded[i] = (byte)((data[i] & 255 ^ i * 13 & 255 ^ key[i * 7 + 3 & 15] & 255) - (key[i & 15] & 255) & 255);
      }

      int checksum = 0;

      for(int i = 0; i < length; ++i) {
         // A 16-bit rolling hash with multiplier 31 over the decoded bytes. Two bytes 1 and 2 give
         // 1 * 31 + 2 = 33.
         checksum = checksum * 31 + (decoded[i] & 255) & '\uffff';
      }

      // The trailing pair is read big-endian, high byte first.
      int expected = (data[length] & 255) << 8 | data[length + 1] & 255;
      if(checksum != expected) {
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
      settingsTitle = decodeString(new byte[]{-115, 83, 63, -86, 74, -95, -83, 94, -102, -107, 69, -51, -97, -99, -67, 66, 0, -116, -36, -14, 16, -24, -100, -31, -36, -97, 2, -8, -99, 116, 32});
      enabledLabel = decodeString(new byte[]{});
      enabledOption = decodeString(new byte[]{});
      disabledOption = decodeString(new byte[]{});
      levelLabel = decodeString(new byte[]{});
      level10Label = decodeString(new byte[]{});
      level11Label = decodeString(new byte[]{});
      level12Label = decodeString(new byte[]{});
      level13Label = decodeString(new byte[]{});
      level14Label = decodeString(new byte[]{});
      level15Label = decodeString(new byte[]{});
      level16Label = decodeString(new byte[]{});
      modeLabel = decodeString(new byte[]{});
      modeOptionA = decodeString(new byte[]{});
      modeOptionB = decodeString(new byte[]{});
      helpText = decodeString(new byte[]{-123, -8, 116, 125, -120, -116, -110, 2, -36, 62, 114, 98, -116, -105, 105, 23, -113, -95, 53, 62, -86, 29, -56, -98, 51, -95, -12, 119, 6, -123, 89, -50, 8, -13, 107, 79, 115, -19, 90, -2, -6, -29, -27, 109, 63, 125, 93, -30, -96, -116, -20, 31, 2, -67, 38, -50, 53, 51, 63, 4, 72, 32, 58, -68, -112, -60, -68, 88, -67, -62, -4, -3, 115, 63, -68, 0, -104, -36, -5, -42, 127, -106, 71, 109, -18, -100, -125, -40, -5, -48, -98, -35, -115, -128, 90, 30, -89, -48, -102, 2, 0, -90, -82, -15, -4, -71, -18, -112, 112, 104, -105, -37, -97, -6, 22, 33, -102, 17, 29, 108, -45, 82, 33, -56, 64, 27, 45, -15, 41, -80, -117, -128, 93, -126, 68, 17, 84, -53, -70, -114, -59, 47, 55, 115, 92, -15, -86, -78, 63, -10});
      saveLabel = decodeString(new byte[]{});
      backLabel = decodeString(new byte[]{});
      savedMessage = decodeString(new byte[]{-124, 94, -49, -42, 74, 2, -101, 17, -21, 62, -11, 94, 31, -30, -64, 71, 0, 92, -121, -48, -6, -81, -108, -31, -67, -87, -43, -85, 97, 27, -1});
      errorTitle = decodeString(new byte[]{});
      errorMessage = decodeString(new byte[]{});
   }
}
