/*
 * Shows a settings form for AutoBot with three exclusive choices (auto action on or off, a font
 * size and a mode), followed by a help text. The constructor loads the current AutoBot values into
 * the choices. The apply command writes them back, saves and logs, while any other command just
 * returns to the game canvas. The mode choice is on the form only while the chosen font size is 8
 * or more, and itemStateChanged inserts or removes it as the font size changes.
 */
package game.core;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.StringItem;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

public final class SettingsScreen extends Form implements CommandListener, ItemStateListener {

  /**
   * Created on first use by getInstance; the private constructor allows no other instance.
   */
  private static SettingsScreen instance;

  private static String formTitle;

  private static String autoActionLabel;
  private static String autoActionOnOption;
  private static String autoActionOffOption;
  /**
   * Index 0 means on and index 1 means off, matching the order of its two options.
   */
  private final ChoiceGroup autoActionChoice;

  private static String fontSizeLabel;
  private static String fontSizeItem10;
  private static String fontSizeItem11;
  private static String fontSizeItem12;
  private static String fontSizeItem13;
  private static String fontSizeItem14;
  private static String fontSizeItem15;
  private static String fontSizeItem16;
  /**
   * Thirteen entries cover stored sizes 4 to 16.
   */
  private final ChoiceGroup fontSizeChoice;

  private static String modeLabel;
  private static String modeOption1;
  private static String modeOption2;
  /**
   * Index 1 stands for actionArg 6 and index 0 for any other value; the field keeps this object,
   * and its selection, even while it is not on the form.
   */
  private final ChoiceGroup modeChoice;

  private static String helpText;

  private static String applyLabel;
  private final Command applyCommand;

  private static String exitLabel;

  private static String logMessage;
  private static String errorTitle;
  private static String errorMessage;

  /**
   * super(formTitle) relies on initStrings having run in the static block, which class
   * initialization completes before the constructor can be called.
   */
  private SettingsScreen() {
    super(formTitle);
    this.autoActionChoice = new ChoiceGroup(autoActionLabel, Choice.EXCLUSIVE, new String[] {
      autoActionOnOption, autoActionOffOption
    }, null);
    this.append(this.autoActionChoice);

    // entry index + 4 is the stored font size
    this.fontSizeChoice = new ChoiceGroup(fontSizeLabel, Choice.EXCLUSIVE, new String[] {
      "+4",
      "+5",
      "+6",
      "+7",
      "+8",
      "+9",
      fontSizeItem10,
      fontSizeItem11,
      fontSizeItem12,
      fontSizeItem13,
      fontSizeItem14,
      fontSizeItem15,
      fontSizeItem16
    }, null);
    this.append(this.fontSizeChoice);

    this.modeChoice = new ChoiceGroup(modeLabel, Choice.EXCLUSIVE, new String[] {
      modeOption1, modeOption2
    }, null);
    // Uses the same threshold as itemStateChanged: size 8 is entry 4, so the mode choice is
    // attached exactly when the font entry is 4 or higher.
    if (AutoBot.fontSize >= 8) {
      this.append(this.modeChoice);
    }

    this.append(new StringItem(null, helpText));
    this.addCommand(this.applyCommand = new Command(applyLabel, Command.OK, 0));
    this.addCommand(new Command(exitLabel, Command.EXIT, 1));
    this.setCommandListener(this);
    this.setItemStateListener(this);

    this.autoActionChoice.setSelectedIndex(AutoBot.autoActionEnabled ? 0 : 1, true);
    // Clamps the entry to 0..12: size 9 selects entry 5, size 2 selects entry 0 and size 20
    // selects entry 12.
    this.fontSizeChoice.setSelectedIndex(Math.max(0, Math.min(AutoBot.fontSize - 4, 12)), true);
    // Any actionArg other than 6, including 5, selects the first mode.
    this.modeChoice.setSelectedIndex(AutoBot.actionArg == 6 ? 1 : 0, true);
  }

  /**
   * Items sit at fixed positions: auto action at 0, font size at 1, then the mode choice at 2 when
   * present, so position 2 shows whether it is attached.
   */
  public final void itemStateChanged(Item item) {
    if (item == this.fontSizeChoice) {
      if (this.fontSizeChoice.getSelectedIndex() >= 4) {
        // the help text is always the last item, so the mode choice goes in before it
        if (this.get(2) != this.modeChoice) {
          this.insert(2, this.modeChoice);
        }
      } else if (this.size() >= 3 && this.get(2) == this.modeChoice) {
        this.delete(2);
      }
    }
  }

  @Override
  public final void commandAction(Command command, Displayable display) {
    // Only apply changes anything; exit and any other command fall through to the canvas switch at
    // the end.
    if (command == this.applyCommand) {
      try {
        boolean selected = this.autoActionChoice.isSelected(0);
        // Only when the auto action goes from off to on are Player.pauseOnStart cleared,
        // Player.resumeOnStart set and the controller settings saved; switching it off or leaving
        // it as it was skips this.
        if (selected && !AutoBot.autoActionEnabled) {
          Player.pauseOnStart = false;
          Player.resumeOnStart = true;
          GameController.saveSettings();
        }

        AutoBot.autoActionEnabled = selected;
        // Reverses the constructor's mapping: entry 5 stores size 9, and the stored range is 4 to
        // 16.
        AutoBot.fontSize = this.fontSizeChoice.getSelectedIndex() + 4;
        // The mode is read even while its choice is off the form, since the choice keeps the
        // selection set by the constructor; option 1 stores 6 and option 0 stores 5.
        AutoBot.actionArg = this.modeChoice.isSelected(1) ? 6 : 5;
        AutoBot.saveSettings();
        AutoBot.log(logMessage);
      } catch (Exception e) {
        Display.getDisplay(GameMidlet.instance)
            .setCurrent(new Alert(errorTitle, errorMessage, null, AlertType.ERROR));
        return;
      }
    }
    Display.getDisplay(GameMidlet.instance).setCurrent(GameCanvas.instance);
  }

  public static SettingsScreen getInstance() {
    if (instance == null) {
      instance = new SettingsScreen();
    }
    return instance;
  }

  /**
   * Uses the same layout as the decoder in SaveSlotScreen: the final two bytes are a big-endian
   * checksum of the decoded body, and a mismatch or a failed UTF-8 conversion gives an empty
   * string instead of an exception.
   */
  private static String decodeString(byte[] encoded) {
    if (encoded.length < 2) return "";
    int len = encoded.length - 2;
    byte[] data = new byte[len];
    byte[] key = {};
    if (key.length == 0) return "";
    int i;
    for (i = 0; i < len; i++) {
      int decoded = (encoded[i] & 0xFF) ^ ((i * 13) & 0xFF);
      decoded = decoded ^ (key[i * 7 + 3 & 0xF] & 0xFF);
      data[i] = (byte) (decoded - (key[i & 0xF] & 0xFF));
    }

    int checksum = 0;
    for (i = 0; i < len; i++) {
      // For example, a body of 65 then 66 gives 65, then 65 * 31 + 66 = 2081, which fits in 16
      // bits, so the stored bytes must be 8 and 33.
      checksum = (checksum * 31 + (data[i] & 0xFF)) & 0xFFFF;
    }
    if (checksum != (((encoded[len] & 0xFF) << 8) | (encoded[len + 1] & 0xFF))) {
      return "";
    }

    try {
      return new String(data, 0, len, "UTF-8");
    } catch (Exception e) {
      return "";
    }
  }

  /**
   * Sets every label during class initialization; each array ends in the two checksum bytes, and
   * arrays shorter than two bytes give an empty string.
   */
  private static void initStrings() {
    formTitle = decodeString(new byte[] {
      -115,
      83,
      63,
      -86,
      74,
      -95,
      -83,
      94,
      -102,
      -107,
      69,
      -51,
      -97,
      -99,
      -67,
      66,
      0,
      -116,
      -36,
      -14,
      16,
      -24,
      -100,
      -31,
      -36,
      -97,
      2,
      -8,
      -99,
      116,
      32
    });
    autoActionLabel = decodeString(new byte[] {});
    autoActionOnOption = decodeString(new byte[] {});
    autoActionOffOption = decodeString(new byte[] {});
    fontSizeLabel = decodeString(new byte[] {});
    fontSizeItem10 = decodeString(new byte[] {});
    fontSizeItem11 = decodeString(new byte[] {});
    fontSizeItem12 = decodeString(new byte[] {});
    fontSizeItem13 = decodeString(new byte[] {});
    fontSizeItem14 = decodeString(new byte[] {});
    fontSizeItem15 = decodeString(new byte[] {});
    fontSizeItem16 = decodeString(new byte[] {});
    modeLabel = decodeString(new byte[] {});
    modeOption1 = decodeString(new byte[] {});
    modeOption2 = decodeString(new byte[] {});
    // Becomes the form's last item; the mode choice is inserted just above it.
    helpText = decodeString(new byte[] {
      -123,
      -8,
      116,
      125,
      -120,
      -116,
      -110,
      2,
      -36,
      62,
      114,
      98,
      -116,
      -105,
      105,
      23,
      -113,
      -95,
      53,
      62,
      -86,
      29,
      -56,
      -98,
      51,
      -95,
      -12,
      119,
      6,
      -123,
      89,
      -50,
      8,
      -13,
      107,
      79,
      115,
      -19,
      90,
      -2,
      -6,
      -29,
      -27,
      109,
      63,
      125,
      93,
      -30,
      -96,
      -116,
      -20,
      31,
      2,
      -67,
      38,
      -50,
      53,
      51,
      63,
      4,
      72,
      32,
      58,
      -68,
      -112,
      -60,
      -68,
      88,
      -67,
      -62,
      -4,
      -3,
      115,
      63,
      -68,
      0,
      -104,
      -36,
      -5,
      -42,
      127,
      -106,
      71,
      109,
      -18,
      -100,
      -125,
      -40,
      -5,
      -48,
      -98,
      -35,
      -115,
      -128,
      90,
      30,
      -89,
      -48,
      -102,
      2,
      0,
      -90,
      -82,
      -15,
      -4,
      -71,
      -18,
      -112,
      112,
      104,
      -105,
      -37,
      -97,
      -6,
      22,
      33,
      -102,
      17,
      29,
      108,
      -45,
      82,
      33,
      -56,
      64,
      27,
      45,
      -15,
      41,
      -80,
      -117,
      -128,
      93,
      -126,
      68,
      17,
      84,
      -53,
      -70,
      -114,
      -59,
      47,
      55,
      115,
      92,
      -15,
      -86,
      -78,
      63,
      -10
    });
    applyLabel = decodeString(new byte[] {});
    exitLabel = decodeString(new byte[] {});
    // Written to the AutoBot log after each successful apply.
    logMessage = decodeString(new byte[] {
      -124,
      94,
      -49,
      -42,
      74,
      2,
      -101,
      17,
      -21,
      62,
      -11,
      94,
      31,
      -30,
      -64,
      71,
      0,
      92,
      -121,
      -48,
      -6,
      -81,
      -108,
      -31,
      -67,
      -87,
      -43,
      -85,
      97,
      27,
      -1
    });
    // This title and the message below fill the alert shown when applying the settings throws.
    errorTitle = decodeString(new byte[] {});
    errorMessage = decodeString(new byte[] {});
  }

  static {
    initStrings();
  }
}
