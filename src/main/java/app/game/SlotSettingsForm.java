/*
 * Edits a grid flag and five numeric slot values from GameState in a form built fresh by each
 * constructor call. The constructor fills the fields from GameState.drawGrid and
 * GameState.bufferIndices. On OK, commandAction parses every field back into GameState and saves
 * one semicolon-separated record through RMS. Either command then returns the display to
 * GameCanvas2.
 */
package app.game;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

import lib.Display;
import lib.Form;

public final class SlotSettingsForm extends Form implements CommandListener {
  private final Command okCommand;
  private final Command backCommand;
  private final ChoiceGroup enabledGroup;
  private final TextField[] valueFields = new TextField[5];
  private static String title;
  private static String okLabel;
  private static String backLabel;
  private static String enabledLabel;
  private static String labelPrefix;
  private static String labelSuffix;
  private static String storageKey;
  private static String savedMessage;

  public SlotSettingsForm() {
    super(title);
    okCommand = new Command(okLabel, Command.OK, 1);
    backCommand = new Command(backLabel, Command.CANCEL, 2);
    // MULTIPLE choice with one item: checkbox index 0 reflects GameState.drawGrid.
    enabledGroup = new ChoiceGroup("", 2, new String[]{enabledLabel}, null);
    if (GameState.drawGrid) {
      enabledGroup.setSelectedIndex(0, true);
    }
    append(enabledGroup);
    for (int index = 0; index < 5; ++index) {
      int slotIndex = -1;
      // When bufferIndices is null or shorter than five, the remaining fields show -1.
      if (GameState.bufferIndices != null && index < GameState.bufferIndices.length) {
        slotIndex = GameState.bufferIndices[index];
      }
      // Labels are numbered from 1, so field index 0 reads labelPrefix + "1" + labelSuffix.
      valueFields[index] = new TextField(labelPrefix + (index + 1) + labelSuffix,
          String.valueOf(slotIndex), 8, TextField.NUMERIC);
      append(valueFields[index]);
    }
    addCommand(okCommand);
    addCommand(backCommand);
    setCommandListener(this);
  }

  @Override
  public void commandAction(Command command, Displayable displayable) {
    if (command == okCommand) {
      GameState.drawGrid = enabledGroup.isSelected(0);
      // A missing or short array is replaced with five entries. A longer array is kept, and
      // entries past index 4 are left untouched.
      if (GameState.bufferIndices == null || GameState.bufferIndices.length < 5) {
        GameState.bufferIndices = new int[5];
      }
      StringBuffer buffer = new StringBuffer(GameState.drawGrid ? "1" : "0");
      for (int index = 0; index < 5; ++index) {
        try {
          // An empty or non-numeric field stores -1.
          GameState.bufferIndices[index] = Integer.parseInt(valueFields[index].getString().trim());
        } catch (Exception ex) {
          GameState.bufferIndices[index] = -1;
        }
        // Record is the flag followed by five values: true with 3, 7, -1, 0, 12 saves
        // "1;3;7;-1;0;12".
        buffer.append(";").append(GameState.bufferIndices[index]);
      }
      RMS.save(storageKey, buffer.toString());
      GameState.log(savedMessage);
    }
    // Both commands end here. Back makes no change to GameState.
    Display.getDisplay(GameMidlet.instance).setCurrent(GameCanvas2.instance);
  }

  // Decodes an encoded string; returns "" when the trailing checksum does not match.
  private static String decodeString(byte[] encoded) {
    // Same layout as GameSettingsForm.decodeString: payload bytes followed by a two-byte
    // big-endian checksum.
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
    for (int index = 0; index < length; ++index) {
      checksum = checksum * 31 + (decoded[index] & 0xff) & 0xffff;
    }
    if (checksum != (((encoded[length] & 0xff) << 8) | (encoded[length + 1] & 0xff))) {
      return "";
    }
    try {
      return new String(decoded, 0, length, "UTF-8");
    } catch (Exception ex) {
      return "";
    }
  }

  static {
    // Although this block follows the constructor in the text, it runs at class initialization, so
    // title and the labels are set before super(title) reads them.
    SlotSettingsForm.title = decodeString(new byte[]{});
    SlotSettingsForm.okLabel = decodeString(new byte[]{});
    SlotSettingsForm.backLabel = decodeString(new byte[]{});
    SlotSettingsForm.enabledLabel = decodeString(new byte[]{
        45,55,83,44,79,-42,51,73,64,-54,84,-3,49,-20,17,-65,8,-90,50,-121,39,0
    });
    SlotSettingsForm.labelPrefix = decodeString(new byte[]{});
    SlotSettingsForm.labelSuffix = decodeString(new byte[]{});
    SlotSettingsForm.storageKey = decodeString(new byte[]{});
    SlotSettingsForm.savedMessage = decodeString(new byte[]{});
  }
}
