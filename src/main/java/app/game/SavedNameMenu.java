/*
 * Keeps a list of names in a static Vector, stores it as a single record of a record store, and
 * shows MIDP forms to add, remove and save entries. The static initializer decodes every label and
 * store setting, then creates the shared instance, whose constructor loads the stored names before
 * it builds the commands. showList builds the list form from the Vector. commandAction edits the
 * Vector from the input form or the selected choice, and on save rewrites the whole store and
 * switches to the game canvas. containsName lets other code test a name against the list.
 */
package app.game;

import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import lib.Display;
import lib.Form;

public final class SavedNameMenu
  implements CommandListener
{
  private static String iconPath;
  private Command removeCommand;
  private static String cancelLabel;
  private static String listTitle;
  private Image icon;
  private static String inputHint;
  private ChoiceGroup itemChoices;
  private static String charsetName;
  /**
   * Shared by every instance and kept in entry order; the list form shows names in this order, and
   * each construction appends the stored names again without clearing the Vector.
   */
  private static Vector names;
  private static String navigateTarget;
  private static String removeLabel;
  private TextField inputField;
  private static String saveLabel;
  private Command cancelCommand;
  private Form listForm;
  private static SavedNameMenu instance;
  private Command saveCommand;
  private static String defaultValue;
  private Command addCommand;
  private static String inputTitle;
  private static String addLabel;
  private static String storeName;
  private Form inputForm;
  private Command okCommand;
  
  static
  {
    // initStrings has to run first because loadNames needs storeName, defaultValue and
    // charsetName, and the commands need their labels; names must exist before the instance is
    // built, because loading appends to it.
    initStrings();
    names = new Vector();
    instance = new SavedNameMenu();
  }
  
  public SavedNameMenu()
  {
    loadNames();
    // Command types follow the MIDP constants: save and cancel are EXIT (7), add and remove are
    // SCREEN (1) with priorities 1 and 2, and the ok command with the empty label is OK (4).
    saveCommand = new Command(saveLabel, 7, 1);
    addCommand = new Command(addLabel, 1, 1);
    removeCommand = new Command(removeLabel, 1, 2);
    okCommand = new Command("", 4, 1);
    cancelCommand = new Command(cancelLabel, 7, 1);
  }
  
  public static boolean containsName(String name)
  {
    // Vector.contains uses equals, so the normalized form must match a stored name exactly; stored
    // names are compared as they were entered.
    return names.contains(AppSettings.normalizeName(name));
  }
  
  private static boolean writeRecord(int index, String value)
  {
    RecordStore store = null;
    try
    {
      store = lib.RecordStore.cpenRecordStore(storeName, true);
      int count = store.getNumRecords();
      // Record id 1 must exist before setRecord can replace it. When the store holds no records,
      // the loop adds 1 - count empty ones, which is one record when count is 0.
      if (count <= 0)
      {
        byte[] empty = new byte[0];
        for (int j = 0; j < 1 - count; j++) {
          store.addRecord(empty, 0, 0);
        }
      }
      byte[] bytes = value.getBytes(charsetName);
      store.setRecord(1, bytes, 0, bytes.length);
      return true;
    }
    catch (Exception localException)
    {
      // Any failure, including an unsupported charset, reports false, and the caller then keeps
      // the list on screen.
      return false;
    }
    finally
    {
      // Runs on both paths, so the store is closed even after a failed write.
      closeStore(store);
    }
  }
  
  private static void closeStore(RecordStore store)
  {
    // Accepts null and swallows close errors, so finally blocks can call it after an open that
    // failed.
    if (store != null)
    {
      try
      {
        store.closeRecordStore();
      }
      catch (Exception localException) {}
    }
  }
  
  // Names are stored in a single record, each one followed by "-".
  private static void loadNames()
  {
    // readRecord returns defaultValue on any read failure, so an equal result loads nothing and
    // leaves the list as it was.
    String stored = readRecord(1, defaultValue);
    if (!stored.equals(defaultValue))
    {
      String str2 = "-";
      Vector parts = new Vector();
      String str3 = str2;
      // Appending a missing trailing separator lets the loop take the last piece. For example,
      // "ann-bob" becomes "ann-bob-" and splits into "ann" and "bob".
      if (!stored.endsWith(str2)) {
        stored = stored + str2;
      }
      int start = 0;
      // Each separator ends one piece, so a doubled separator yields an empty name, and repeated
      // names are all kept.
      for (int end = stored.indexOf(str2); end != -1; end = stored.indexOf(str3, start))
      {
        parts.addElement(stored.substring(start, end));
        start = end + str3.length();
      }
      String[] split = new String[parts.size()];
      parts.copyInto(split);
      for (int i = 0; i < split.length; i++) {
        names.addElement(split[i]);
      }
    }
  }
  
  // Decodes an obfuscated string; yields "" when the trailing checksum does not match.
  private static String decodeString(byte[] encoded)
  {
    // The last two bytes hold a big-endian checksum, so only the bytes before them are decoded.
    int length = encoded.length - 2;
    byte[] decoded = new byte[length];
    // placeholder key
    byte[] key = new byte[16];
    for (int i = 0; i < length; i++) {
      // Each byte is XORed with the low byte of i * 13 and with one table byte; a second table
      // byte is then subtracted modulo 256.
      decoded[i] = (byte)((encoded[i] & 0xFF ^ i * 13 & 0xFF ^ key[i * 7 + 3 & 0xF] & 0xFF) - (key[i & 0xF] & 0xFF) & 0xFF);
    }
    int checksum = 0;
    for (int i = 0; i < length; i++) {
      // The checksum is a 16-bit rolling hash. Decoded bytes 1 and 2 give 1, then 1 * 31 + 2 = 33,
      // so the trailer must be 0x00 0x21.
      checksum = checksum * 31 + (decoded[i] & 0xFF) & 0xFFFF;
    }
    if (checksum != ((encoded[length] & 0xFF) << 8 | encoded[length + 1] & 0xFF)) {
      return "";
    }
    try
    {
      return new String(decoded, 0, length, "UTF-8");
    }
    catch (Exception localException)
    {
      return "";
    }
  }
  
  private static void deleteStore(String name)
  {
    // Errors such as a store that does not exist are ignored, so saving always goes on to
    // writeRecord.
    try
    {
      lib.RecordStore.celeteRecordStore(name);
      return;
    }
    catch (Exception localException) {}
  }
  
  public final void showList()
  {
    // With no names, the form gets no choice group and no remove command, so remove cannot be
    // chosen while the list is empty.
    if (names.size() <= 0)
    {
      listForm = new Form(listTitle);
      listForm.addCommand(saveCommand);
      listForm.addCommand(addCommand);
      listForm.setCommandListener(this);
      Display.getDisplay(GameMidlet.instance).setCurrent(listForm);
      return;
    }
    try
    {
      // If loading the image fails, the previous icon is kept (null the first time) and the items
      // are appended with that.
      icon = Image.createImage(iconPath);
    }
    catch (Exception localException) {}
    // Every call builds a new form and choice group, so the screen reflects the current Vector.
    listForm = new Form(listTitle);
    // Type 1 is Choice.EXCLUSIVE, so at most one name is selected for removal.
    itemChoices = new ChoiceGroup(null, 1);
    for (int i = 0; i < names.size(); i++)
    {
      String name = (String)names.elementAt(i);
      itemChoices.append(name, icon);
    }
    listForm.append(itemChoices);
    listForm.addCommand(saveCommand);
    listForm.addCommand(addCommand);
    listForm.addCommand(removeCommand);
    listForm.setCommandListener(this);
    Display.getDisplay(GameMidlet.instance).setCurrent(listForm);
  }
  
  private static void initStrings()
  {
    saveLabel = decodeString(new byte[0]);
    addLabel = decodeString(new byte[0]);
    removeLabel = decodeString(new byte[0]);
    cancelLabel = decodeString(new byte[0]);
    listTitle = decodeString(new byte[] { -30, -53, 103, 63, -37, 30, 44, 9, -75, 0, 55, -88, 119, 41, -64, 36, 21, 90, 117, 12, -83, -127 });
    iconPath = decodeString(new byte[0]);
    storeName = decodeString(new byte[0]);
    navigateTarget = decodeString(new byte[0]);
    inputTitle = decodeString(new byte[0]);
    inputHint = decodeString(new byte[0]);
    defaultValue = decodeString(new byte[0]);
    charsetName = decodeString(new byte[0]);
  }
  
  public static SavedNameMenu getInstance()
  {
    // The static initializer already sets instance, so this normally returns that object.
    if (instance == null) {
      instance = new SavedNameMenu();
    }
    return instance;
  }
  
  private static String readRecord(int index, String fallback)
  {
    RecordStore store = null;
    try
    {
      store = lib.RecordStore.cpenRecordStore(storeName, true);
      // Always reads record 1. A missing record, a bad charset or any other exception returns the
      // fallback.
      byte[] record = store.getRecord(1);
      return new String(record, charsetName);
    }
    catch (Exception localException)
    {
      return fallback;
    }
    finally
    {
      closeStore(store);
    }
  }
  
  @Override
  public final void commandAction(Command command, Displayable displayable)
  {
    if (command == saveCommand)
    {
      // The old store is deleted before the whole list is written back as record 1.
      deleteStore(storeName);
      boolean saved;
      if (names.size() <= 0) {
        saved = writeRecord(1, "");
      }
      else
      {
        // Every name is followed by "-", which matches loadNames: ["ann", "bob"] is written as
        // "ann-bob-".
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < names.size(); i++)
        {
          String name = (String)names.elementAt(i);
          buffer.append(name + "-");
        }
        saved = writeRecord(1, buffer.toString());
      }
      if (!saved) {
        return; // the list stays on screen with its names, to be saved again
      }
      // The display switches to the game canvas and logs the target only after a successful write.
      Display.getDisplay(GameMidlet.instance).setCurrent(GameCanvas2.instance);
      GameLoop.log(navigateTarget);
    }
    if (command == addCommand)
    {
      inputForm = new Form(inputTitle);
      // A maximum size of 5000 with constraint 0 (TextField.ANY) allows any text; the field is
      // kept so the ok command can read it.
      inputForm.append(inputField = new TextField(inputHint, null, 5000, 0));
      inputForm.addCommand(okCommand);
      inputForm.addCommand(cancelCommand);
      inputForm.setCommandListener(this);
      Display.getDisplay(GameMidlet.instance).setCurrent(inputForm);
    }
    // These checks are not chained to the ones above with else, so save and add also reach them
    // and match none.
    if (command != removeCommand)
    {
      if (command == cancelCommand) {
        showList();
      }
      if (command == okCommand)
      {
        String text = inputField.getString();
        // Empty text and text containing the separator are dropped without notice, since "-" would
        // split one name into several on reload; duplicates are accepted.
        if (!text.equals("") && text.indexOf("-") == -1) {
          names.addElement(text);
        }
        showList();
        return;
      }
    }
    else
    {
      // getSelectedIndex returns -1 when nothing is selected, and the list then stays unchanged.
      int selectedIndex = itemChoices.getSelectedIndex();
      if (selectedIndex < 0) {
        return;
      }
      String selected = itemChoices.getString(selectedIndex);
      // Only the first name equal to the selected text is removed, so each command removes one
      // duplicate, and then the list is redrawn.
      for (int i = 0; i < names.size(); i++)
      {
        if (selected.equals((String)names.elementAt(i)))
        {
          names.removeElementAt(i);
          showList();
          return;
        }
      }
    }
  }
}
