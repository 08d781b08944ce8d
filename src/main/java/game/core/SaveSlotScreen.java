/*
 * Manages a list of save slots with MIDP forms. A list form shows one exclusive choice per slot
 * and offers add, delete and back. An add form collects a name, a description and a number. Slot
 * data lives in SaveSlots.slotList, whose entries are String arrays with the name at index 0.
 * After each add or delete, the slot record is reread from the record store into the GameMidlet
 * arrays, the slots are rebuilt from those arrays, and the list form is recreated. One shared
 * instance keeps the last chosen slot index between rebuilds.
 */
package game.core;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

public final class SaveSlotScreen implements CommandListener {

  /**
   * Created lazily by getInstance; the constructor is private, so this is the only instance.
   */
  private static SaveSlotScreen instance;

  private static String addLabel;
  /**
   * The static block at the end runs initStrings during class initialization, before any instance
   * exists, so every label is already set when these field initializers build the commands.
   */
  private final Command newCommand = new Command(addLabel, Command.SCREEN, 1);

  private static String deleteLabel;
  private final Command deleteCommand = new Command(deleteLabel, Command.SCREEN, 2);

  private static String backLabel;
  private final Command backCommand = new Command(backLabel, Command.CANCEL, 3);

  private static String saveLabel;
  private final Command saveCommand = new Command(saveLabel, Command.OK, 1);

  private static String cancelLabel;
  private final Command cancelCommand = new Command(cancelLabel, Command.CANCEL, 2);

  private static String listFormTitle;
  private static String emptyListText;
  private static String addFormTitle;
  private static String nameHint;
  private static String descHint;
  private static String numberHint;
  static String slotStoreName;

  private Form listForm;
  private Form addForm;
  /**
   * Null whenever the slot list was empty at the last rebuild; handleListCommand checks for that
   * before reading a selection.
   */
  private ChoiceGroup slotChoice;

  private TextField nameField;
  private TextField descField;
  private TextField numberField;

  /**
   * Index of the slot last chosen in the list, or -1 for none; it survives rebuilds and is reset
   * to 0 when it no longer fits.
   */
  private int selectedIndex = -1;

  private SaveSlotScreen() {
  }

  /**
   * Each call replaces the list form with a new one, so commands and items never pile up on an old
   * form; with no slots it shows only the empty-list text and offers add and back, but not delete.
   */
  private void buildListForm() {
    int i;
    this.listForm = new Form(listFormTitle);
    this.slotChoice = null;
    if (SaveSlots.slotList.size() == 0) {
      this.listForm.append(new StringItem(null, emptyListText));
      this.listForm.addCommand(this.newCommand);
      this.listForm.addCommand(this.backCommand);
      this.listForm.setCommandListener(this);
    } else {
      String[] slotNames = new String[SaveSlots.slotList.size()];
      for (i = 0; i < SaveSlots.slotList.size(); i++) {
        slotNames[i] = ((String[]) SaveSlots.slotList.elementAt(i))[0];
      }

      this.slotChoice = new ChoiceGroup(null, Choice.EXCLUSIVE, slotNames, null);
      // A stale index, for example 3 after the list shrank to two names, falls back to the first
      // slot.
      if (this.selectedIndex < 0 || this.selectedIndex >= slotNames.length) {
        this.selectedIndex = 0;
      }
      this.slotChoice.setSelectedIndex(this.selectedIndex, true);
      this.listForm.append(this.slotChoice);
      this.listForm.addCommand(this.newCommand);
      this.listForm.addCommand(this.deleteCommand);
      this.listForm.addCommand(this.backCommand);
      this.listForm.setCommandListener(this);
    }
  }

  /**
   * Refreshes the slot list before building, so the form shows current data.
   */
  public void show() {
    SaveSlots.refresh();
    this.buildListForm();
    Display.getDisplay(GameMidlet.instance).setCurrent(this.listForm);
  }

  /**
   * Each call builds fresh, empty fields, so text typed into an earlier add form is dropped; the
   * name holds up to 32 characters, the description up to 64 and the number up to six digits.
   */
  private void buildAddForm() {
    this.addForm = new Form(addFormTitle);

    this.nameField = new TextField(nameHint, "", 32, TextField.ANY);
    this.addForm.append(this.nameField);

    this.descField = new TextField(descHint, "", 64, TextField.ANY);
    this.addForm.append(this.descField);

    this.numberField = new TextField(numberHint, "", 6, TextField.NUMERIC);
    this.addForm.append(this.numberField);

    this.addForm.addCommand(this.saveCommand);
    this.addForm.addCommand(this.cancelCommand);
    this.addForm.setCommandListener(this);
    Display.getDisplay(GameMidlet.instance).setCurrent(this.addForm);
  }

  @Override
  public void commandAction(Command command, Displayable display) {
    // Forms are matched by identity against the current fields, so events from a form that has
    // since been replaced match neither and are ignored.
    if (display == this.listForm) {
      this.handleListCommand(command);
    } else if (display == this.addForm) {
      this.handleAddCommand(command);
    }
  }

  /**
   * Record layout: one unsigned count byte, then per entry two UTF strings, a short, a byte and an
   * int. A read error is swallowed, and a missing or empty record leaves the GameMidlet arrays as
   * they were. In every case the slots are rebuilt and the selected level is reloaded afterwards.
   */
  private void loadSlots() {
    try {
      byte[] record = RMS.readBytes(slotStoreName);
      if (record != null && record.length > 0) {
        DataInputStream input = new DataInputStream(new ByteArrayInputStream(record));
        // Masking with 0xFF reads the count as unsigned, so a stored byte of -1 gives 255 entries.
        int stored = input.readByte() & 0xFF;
        GameMidlet.recordNames = new String[stored];
        GameMidlet.recordValues = new String[stored];
        GameMidlet.recordScores = new short[stored];
        GameMidlet.recordLevels = new byte[stored];
        GameMidlet.recordCounts = new int[stored];
        GameMidlet.recordFlags = new byte[stored];
        for (int i = 0; i < stored; i++) {
          GameMidlet.recordNames[i] = input.readUTF();
          GameMidlet.recordValues[i] = input.readUTF();
          GameMidlet.recordScores[i] = input.readShort();
          GameMidlet.recordLevels[i] = input.readByte();
          GameMidlet.recordCounts[i] = input.readInt();
          // Flags are not part of the record and start at zero on every load.
          GameMidlet.recordFlags[i] = 0;
        }
        input.close();
      }
    } catch (Exception e) {
    }
    SaveSlots.rebuildSlots();
    GameMenu.loadSelectedLevel();
  }

  private static void initStrings() {
    addLabel = decodeString(new byte[] {});
    deleteLabel = decodeString(new byte[] {});
    backLabel = decodeString(new byte[] {});
    saveLabel = decodeString(new byte[] {});
    cancelLabel = decodeString(new byte[] {});
    listFormTitle = decodeString(new byte[] {});
    emptyListText = decodeString(new byte[] {});
    addFormTitle = decodeString(new byte[] {});
    nameHint = decodeString(new byte[] {});
    descHint = decodeString(new byte[] {});
    numberHint = decodeString(new byte[] {});
    slotStoreName = decodeString(new byte[] {});
  }

  /**
   * The last two bytes are a big-endian 16-bit checksum and the rest is the body; input shorter
   * than two bytes yields an empty string. Each body byte is XORed with (i * 13) & 0xFF and with
   * one key byte, then a second key byte is subtracted.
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
      // Because + binds tighter than &, the index is (i * 7 + 3) & 0xF; for i = 2 that is 17 & 15
      // = 1, so both key indexes stay within 0 to 15.
      decoded = decoded ^ (key[i * 7 + 3 & 0xF] & 0xFF);
      data[i] = (byte) (decoded - (key[i & 0xF] & 0xFF));
    }

    int checksum = 0;
    for (i = 0; i < len; i++) {
      // A hash with multiplier 31 kept to 16 bits: body bytes 1 and 2 give 1, then 1 * 31 + 2 =
      // 33, which must match the stored bytes 0 and 33.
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

  public static SaveSlotScreen getInstance() {
    if (instance == null) {
      instance = new SaveSlotScreen();
    }
    return instance;
  }

  /**
   * The choice is read before the command is handled, so the selection is remembered even when the
   * user only goes back.
   */
  private void handleListCommand(Command command) {
    this.selectedIndex = this.slotChoice != null && SaveSlots.slotList.size() > 0
        ? this.slotChoice.getSelectedIndex()
        : -1;
    if (command == this.backCommand) {
      Display.getDisplay(GameMidlet.instance).setCurrent(GameCanvas.instance);
    } else if (command == this.newCommand) {
      this.buildAddForm();
    } else if (command == this.deleteCommand
        && this.selectedIndex >= 0
        && this.selectedIndex < SaveSlots.slotList.size()) {
      SaveSlots.removeSlot(this.selectedIndex);
      // Keeps the same position or moves to the new last slot. Deleting index 2 of three slots
      // leaves index 1; deleting the only slot gives -1, and the next non-empty rebuild resets it
      // to 0.
      this.selectedIndex = Math.min(this.selectedIndex, SaveSlots.slotList.size() - 1);
      // Rereads the stored slots so the GameMidlet arrays and SaveSlots agree before the list is
      // rebuilt.
      this.loadSlots();
      this.buildListForm();
      Display.getDisplay(GameMidlet.instance).setCurrent(this.listForm);
    }
  }

  private void handleAddCommand(Command command) {
    if (command == this.saveCommand) {
      String name = this.nameField.getString().trim();
      String description = this.descField.getString().trim();
      String number = this.numberField.getString().trim();
      // If any trimmed field is empty, nothing is saved and the old list form returns; the typed
      // text is lost because the next add form starts empty.
      if (name.length() == 0 || description.length() == 0 || number.length() == 0) {
        Display.getDisplay(GameMidlet.instance).setCurrent(this.listForm);
        return;
      }

      SaveSlots.addSlot(name, description, number);
      this.loadSlots();
      this.buildListForm();
      Display.getDisplay(GameMidlet.instance).setCurrent(this.listForm);
    } else {
      // Cancel returns to the list without changes.
      Display.getDisplay(GameMidlet.instance).setCurrent(this.listForm);
    }
  }

  static {
    initStrings();
  }
}
