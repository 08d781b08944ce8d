/*
 * Lets the user edit one checkbox and two small numeric values held in GameState, and stores them
 * through RMS. getInstance builds a single cached form whose fields start from the current
 * GameState. On OK, saveSettings writes the fields back to GameState and saves them as one
 * newline-separated record. loadSettings reads that record back into GameState. Both commands
 * return to GameCanvas2 and drop the cached form, so the next getInstance shows fresh values. The
 * static block fills every label and key before any instance exists.
 */
package app.game;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

import lib.Display;
import lib.Form;

public final class GameSettingsForm extends Form implements CommandListener {
  private static GameSettingsForm instance;
  /**
   * These field initializers run inside the constructor and read okLabel and backLabel, which the
   * static block has already set during class initialization.
   */
  private final Command okCommand = new Command(okLabel, Command.OK, 1);
  private final Command backCommand = new Command(backLabel, Command.CANCEL, 2);
  private final ChoiceGroup enabledGroup;
  private final TextField firstValueField;
  private final TextField secondValueField;
  private static String title;
  private static String okLabel;
  private static String backLabel;
  private static String enabledLabel;
  private static String firstLabel;
  private static String secondLabel;
  private static String storageKey;
  private static String savedMessage;

  static {
    initStrings();
  }

  private GameSettingsForm() {
    super(title);
    // Choice type 2 is MULTIPLE in MIDP, so this is a single checkbox at index 0 that mirrors
    // GameState.isPaused.
    enabledGroup = new ChoiceGroup("", 2, new String[]{enabledLabel}, null);
    if (GameState.isPaused) {
      enabledGroup.setSelectedIndex(0, true);
    }
    append(enabledGroup);
    // A negative value, such as the -1 stored after a failed parse, is shown as "0". The field
    // holds at most three characters.
    firstValueField = new TextField(firstLabel,
        GameState.pendingSlot2 >= 0 ? String.valueOf(GameState.pendingSlot2) : "0", 3,
        TextField.NUMERIC);
    append(firstValueField);
    secondValueField = new TextField(secondLabel,
        GameState.secondEventMinute >= 0 ? String.valueOf(GameState.secondEventMinute) : "0", 3,
        TextField.NUMERIC);
    append(secondValueField);
    addCommand(okCommand);
    addCommand(backCommand);
    setCommandListener(this);
  }

  @Override
  public void commandAction(Command command, Displayable displayable) {
    // Only OK copies the fields into GameState; Back discards whatever was typed.
    if (command == okCommand) {
      saveSettings();
    }
    Display.getDisplay(GameMidlet.instance).setCurrent(GameCanvas2.instance);
    // Clearing the singleton forces the next getInstance to rebuild the fields from the current
    // GameState.
    instance = null;
  }

  private static void initStrings() {
    title = decodeString(new byte[]{});
    okLabel = decodeString(new byte[]{});
    backLabel = decodeString(new byte[]{});
    enabledLabel = decodeString(new byte[]{});
    firstLabel = decodeString(new byte[]{});
    secondLabel = decodeString(new byte[]{});
    storageKey = decodeString(new byte[]{});
    savedMessage = decodeString(new byte[]{
        -46,-9,-50,54,40,78,58,42,-18,92,87,47,-122,-81,86,0,81,84,55,-54,-76,-46,
        -14,-128,-23,62,-64,-31
    });
  }

  public static GameSettingsForm getInstance() {
    if (instance == null) {
      instance = new GameSettingsForm();
    }
    return instance;
  }

  // Decodes an encoded string; returns "" when the trailing checksum does not match.
  private static String decodeString(byte[] encoded) {
    // The last two bytes are the checksum, so only encoded.length - 2 bytes are payload.
    int length = encoded.length - 2;
    byte[] decoded = new byte[length];
    byte[] key = new byte[]{};
    for (int index = 0; index < length; ++index) {
      int value = (encoded[index] & 0xff) ^ (index * 13 & 0xff);
      value ^= key[(index * 7 + 3) & 15] & 0xff;
      value = (value - (key[index & 15] & 0xff)) & 0xff;
      decoded[index] = (byte) value;
    }
    int checksum = 0;
    // Rolling hash kept to 16 bits: for decoded bytes {65, 66}, 65*31+66 = 2081 = 0x0821.
    for (int index = 0; index < length; ++index) {
      checksum = checksum * 31 + (decoded[index] & 0xff) & 0xffff;
    }
    // The stored checksum is big-endian, so 0x0821 would need trailing bytes 0x08, 0x21.
    if (checksum != (((encoded[length] & 0xff) << 8) | (encoded[length + 1] & 0xff))) {
      return "";
    }
    try {
      return new String(decoded, 0, length, "UTF-8");
    } catch (Exception ex) {
      return "";
    }
  }

  private void saveSettings() {
    GameState.isPaused = enabledGroup.isSelected(0);
    try {
      // Text that is not a number, including an empty field, gives a NumberFormatException and the
      // value -1.
      GameState.pendingSlot2 = Integer.parseInt(firstValueField.getString().trim());
    } catch (Exception ex) {
      GameState.pendingSlot2 = -1;
    }
    try {
      GameState.secondEventMinute = Integer.parseInt(secondValueField.getString().trim());
    } catch (Exception ex) {
      GameState.secondEventMinute = -1;
    }
    // Record layout is flag, first value, second value: checked with 5 and 30 saves "1\n5\n30".
    // After the save, secondDailyDay is also reset to -1.
    RMS.save(storageKey,
        (GameState.isPaused ? "1" : "0") + "\n" + GameState.pendingSlot2 + "\n" + GameState.secondEventMinute);
    GameState.secondDailyDay = -1;
    GameState.log(savedMessage);
  }

  /**
   * Empty pieces between adjacent delimiters are kept, but a trailing empty piece is not. Trace
   * for "1\n5\n": a cut at 1 adds "1" and start becomes 2, a cut at 3 adds "5" and start becomes
   * 4, and since 4 equals the length nothing more is added, giving ["1","5"].
   */
  private static String[] split(String input, String delimiter) {
    SyncVector vector = new SyncVector();
    int startIndex = 0;
    for (int index = input.indexOf(delimiter); index != -1;
        index = input.indexOf(delimiter, startIndex)) {
      vector.addElement(input.substring(startIndex, index));
      startIndex = index + delimiter.length();
    }
    if (startIndex < input.length()) {
      vector.addElement(input.substring(startIndex));
    }
    String[] result = new String[vector.size()];
    for (int index = 0; index < vector.size(); ++index) {
      result[index] = (String) vector.elementAt(index);
    }
    return result;
  }

  public static void loadSettings() {
    String stored = RMS.load(storageKey);
    // A missing or empty record returns early and leaves GameState and the cached form unchanged.
    if (stored == null || stored.length() == 0) {
      return;
    }
    String[] fields = split(stored, "\n");
    // A record with fewer than three fields is ignored as a whole. Fields beyond the third are not
    // read.
    if (fields.length >= 3) {
      GameState.isPaused = "1".equals(fields[0]);
      try {
        GameState.pendingSlot2 = Integer.parseInt(fields[1]);
      } catch (Exception ex) {
        GameState.pendingSlot2 = -1;
      }
      try {
        GameState.secondEventMinute = Integer.parseInt(fields[2]);
      } catch (Exception ex) {
        GameState.secondEventMinute = -1;
      }
    }
    // Drops the cached form so it is rebuilt with the loaded values. This is skipped on the early
    // return above.
    instance = null;
  }
}
