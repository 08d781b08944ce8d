/*
 * Keeps a list of name strings in memory, lets the user view, add and remove them on MIDP forms,
 * and stores the whole list as one "-"-joined record in an RMS store. Class loading decodes the UI
 * strings first, then builds the single instance, whose constructor reads the stored record into
 * the static items vector. showList builds the list form, and commandAction handles the commands
 * from both the list form and the add form, showing the list again after each change. Edits stay
 * in memory until the save command rewrites the store.
 */
package game.core;

import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

public final class NameListMenu implements CommandListener
{
  /**
   * Static initialisers run in textual order, so these strings are decoded before the instance
   * below is built; its constructor already needs storeName, emptyValue and charsetName.
   */
  static
  {
    initStrings();
  }

  /**
   * Shared by the instance and by containsItem; holds the names in display and save order, and may
   * contain duplicates.
   */
  private static Vector items = new Vector();

  private static NameListMenu instance = new NameListMenu();

  private static String saveLabel;
  private static String addLabel;
  private static String deleteLabel;
  private static String cancelLabel;
  private static String listTitle;
  private static String iconPath;
  private static String storeName;
  private static String logMessage;
  private static String addFormTitle;
  private static String entryLabel;
  private static String emptyValue;
  private static String charsetName;

  private Form listForm;
  private Form entryForm;

  private TextField entryField;

  /**
   * Built only when the list has items, which is also the only case in which the delete command
   * that reads it is added.
   */
  private ChoiceGroup choiceList;
  private Image icon;

  private Command saveCommand;
  private Command addCommand;
  private Command deleteCommand;
  private Command confirmCommand;
  private Command cancelCommand;

  public NameListMenu()
  {
    loadItems();

    // Command types are MIDP constants: 7 is EXIT, 1 is SCREEN and 4 is OK; the last argument is
    // the priority, so add sorts before delete.
    saveCommand = new Command(saveLabel, 7, 1);
    addCommand = new Command(addLabel, 1, 1);
    deleteCommand = new Command(deleteLabel, 1, 2);
    confirmCommand = new Command("", 4, 1);
    cancelCommand = new Command(cancelLabel, 7, 1);
  }

  /**
   * Only the argument is normalised through ImageDecoder.normalize; it is then matched with equals
   * against the stored strings as they are.
   */
  public static boolean containsItem(String entry)
  {
    return items.contains(ImageDecoder.normalize(entry));
  }

  private static boolean writeRecord(int index, String data)
  {
    RecordStore rs = null;
    try
    {
      // The store is created when absent, so a store just deleted by the save command is recreated
      // here.
      rs = javax.microedition.rms.RecordStore.openRecordStore(storeName, true);
      int numRecords = rs.getNumRecords();
      // A fresh store has no records, and setRecord needs record id 1 to exist; with 0 records the
      // loop adds one empty record.
      if (numRecords <= 0)
      {
        byte[] empty = new byte[0];
        for (int i = 0; i < 1 - numRecords; i++)
          rs.addRecord(empty, 0, 0);
      }
      // Uses the decoded charset name when one is set, otherwise the platform default; an
      // unsupported name throws and the method returns false.
      byte[] encoded = charsetName.length() > 0 ? data.getBytes(charsetName) : data.getBytes();
      rs.setRecord(1, encoded, 0, encoded.length);
      return true;
    }
    catch (Exception e)
    {
      // Any RMS or encoding failure shows only as the false result; the finally block still closes
      // the store.
      return false;
    }
    finally
    {
      closeStore(rs);
    }
  }

  /**
   * Close errors are swallowed so they cannot replace the caller's result.
   */
  private static void closeStore(RecordStore rs)
  {
    if (rs != null)
    {
      try
      {
        rs.closeRecordStore();
      }
      catch (Exception e) {}
    }
  }

  // Splits the stored "-"-separated record into the item list
  private static void loadItems()
  {
    // When the record cannot be read the default comes back and the list stays as it is.
    String raw = readRecord(1, emptyValue);
    if (!raw.equals(emptyValue))
    {
      String delim = "-";
      Vector parts = new Vector();

      // A final delimiter lets the loop capture the last segment: "ann-bob" becomes "ann-bob-" and
      // yields "ann" and "bob", while a saved "ann-bob-" is left unchanged.
      if (!raw.endsWith(delim))
        raw = raw + delim;

      int start = 0;
      // Each pass takes the text from start to the next delimiter, so two adjacent delimiters
      // yield an empty entry.
      for (int idx = raw.indexOf(delim); idx != -1; 
        idx = raw.indexOf(delim, start))
      {
        parts.addElement(raw.substring(start, idx));
        start = idx + delim.length();
      }

      String[] arr = new String[parts.size()];
      parts.copyInto(arr);

      for (int i = 0; i < arr.length; i++)
        items.addElement(arr[i]);
    }
  }

  // Decodes an obfuscated string; yields "" when the trailing checksum does not match
  private static String decodeString(byte[] encoded)
  {
    // Input is payload bytes followed by a two-byte big-endian checksum; fewer than two bytes
    // cannot hold the checksum.
    if (encoded.length < 2) return "";
    int len = encoded.length - 2;
    byte[] decrypted = new byte[len];
    byte[] key = new byte[16];

    key[0] = 14;
    key[1] = 116;
    key[2] = -101;
    key[3] = -80;
    key[4] = 118;
    key[5] = 95;
    key[6] = -115;
    key[7] = -125;

    key[9] = -122;
    key[10] = 19;

    key[11] = -66;

    key[13] = 50;
    key[14] = 117;
    key[15] = 121;

    // Each byte is XORed with the low byte of i*13 and with the key byte at (i*7+3) mod 16, then
    // the key byte at i mod 16 is subtracted modulo 256.
    for (int i = 0; i < len; i++)
    {
      byte value = (byte) ((encoded[i] & 0xFF ^ i * 13 & 0xFF ^ 
        key[(i * 7 + 3 & 0xF)] & 0xFF) - (key[(i & 0xF)] & 0xFF) & 0xFF);
      decrypted[i] = value;
    }

    int expected = 0;
    int checksum = 0;
    // A 16-bit rolling hash over the decoded bytes; decoded bytes 1 and 2 give 1, then 1*31+2 =
    // 33, so the trailing bytes must be 0 and 33.
    for (int i = 0; i < len; i++)
    {
      checksum = checksum * 31 + (decrypted[i] & 0xFF) & 0xFFFF;
    }

    expected = (encoded[len] & 0xFF) << 8 | encoded[(len + 1)] & 0xFF;
    if (checksum != expected)
      return "";
    try
    {
      return new String(decrypted, 0, len, "UTF-8");
    }
    catch (Exception e)
    {
    }
    return "";
  }

  /**
   * Errors such as the store not existing are ignored, so saving also works on the first run.
   */
  private static void deleteStore(String name)
  {
    try
    {
      javax.microedition.rms.RecordStore.deleteRecordStore(name);
    }
    catch (Exception e) {}
  }

  public final void showList()
  {
    // With no items only save and add are offered, because there is no choice group for delete to
    // read.
    if (items.size() <= 0)
    {
      listForm = new Form(listTitle);
      listForm.addCommand(saveCommand);
      listForm.addCommand(addCommand);
      listForm.setCommandListener(this);
      javax.microedition.lcdui.Display.getDisplay(GameMidlet.instance).setCurrent(listForm);
      return;
    }
    try
    {
      // A failed load leaves icon as it was, null on the first call, and ChoiceGroup accepts a
      // null image.
      icon = Image.createImage(iconPath);
    }
    catch (Exception e) {}
    listForm = new Form(listTitle);
    // Type 1 is Choice.EXCLUSIVE, so one entry is selected at a time.
    choiceList = new ChoiceGroup(null, 1);

    // A new form is built from items on each call, so changes made in commandAction show up here.
    for (int i = 0; i < items.size(); i++)
    {
      String item = (String)items.elementAt(i);
      choiceList.append(item, icon);
    }
    listForm.append(choiceList);
    listForm.addCommand(saveCommand);
    listForm.addCommand(addCommand);
    listForm.addCommand(deleteCommand);
    listForm.setCommandListener(this);
    javax.microedition.lcdui.Display.getDisplay(GameMidlet.instance).setCurrent(listForm);
  }

  /**
   * Called from the static initialiser; each value is decodeString's result, which is "" when its
   * bytes fail the checksum.
   */
  private static void initStrings()
  {
    saveLabel = decodeString(new byte[0]);
    addLabel = decodeString(new byte[0]);
    deleteLabel = decodeString(new byte[0]);
    cancelLabel = decodeString(new byte[0]);

    listTitle = decodeString(new byte[]{-30, -53, 103, 63, -37, 30, 44, 9, -75, 
      0, 55, -88, 119, 41, -64, 36, 21, 90, 117, 12, -83, -127 });

    iconPath = decodeString(new byte[0]);
    storeName = decodeString(new byte[0]);
    logMessage = decodeString(new byte[0]);
    addFormTitle = decodeString(new byte[0]);
    entryLabel = decodeString(new byte[0]);
    emptyValue = decodeString(new byte[0]);
    charsetName = decodeString(new byte[0]);
  }

  /**
   * Returns the instance made during class loading and creates one only when the field is null.
   */
  public static NameListMenu getInstance()
  {
    if (instance == null)
    {
      instance = new NameListMenu();
    }

    return instance;
  }

  private static String readRecord(int index, String defaultValue)
  {
    RecordStore rs = null;
    try
    {
      rs = javax.microedition.rms.RecordStore.openRecordStore(storeName, true);

      // Reads record id 1, the record writeRecord sets; when it does not exist getRecord throws
      // and the default is returned.
      byte[] data = rs.getRecord(1);

      // Decoding mirrors writeRecord: the configured charset when set, otherwise the platform
      // default.
      return charsetName.length() > 0 ? new String(data, charsetName) : new String(data);
    }
    catch (Exception e)
    {
    }
    finally
    {
      closeStore(rs);
    }
    return defaultValue;
  }

  @Override
  public final void commandAction(Command cmd, Displayable disp)
  {
    // Commands are compared by identity, and each is a distinct object, so a call takes at most
    // one of the branches below.
    if (cmd == saveCommand)
    {
      // Deleting first means writeRecord starts on a new store whose first record gets id 1.
      deleteStore(storeName);
      boolean saved;
      if (items.size() <= 0)
      {
        saved = writeRecord(1, "");
      }
      else {
        // Each name gets a trailing "-", so ann and bob are saved as "ann-bob-", the form
        // loadItems splits.
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < items.size(); i++)
        {
          String item = (String)items.elementAt(i);
          sb.append(item + "-");
        }
        saved = writeRecord(1, sb.toString());
      }
      if (!saved)
        return; // the list stays on screen with its items, to be saved again

      // On success the game canvas is shown again before the log call.
      javax.microedition.lcdui.Display.getDisplay(GameMidlet.instance).setCurrent(GameCanvas.instance);
      AutoBot.log(logMessage);
    }
    if (cmd == addCommand)
    {
      // A new form and field are made on each add, so earlier typed text is not kept.
      this.entryForm = new Form(addFormTitle);
      // Allows up to 5000 characters; constraint 0 is TextField.ANY.
      this.entryField = new TextField(entryLabel, 
        null, 5000, 0);
      this.entryForm.append(this.entryField);
      this.entryForm.addCommand(confirmCommand);
      this.entryForm.addCommand(cancelCommand);
      this.entryForm.setCommandListener(this);
      javax.microedition.lcdui.Display.getDisplay(GameMidlet.instance)
        .setCurrent(this.entryForm);
    }
    if (cmd == deleteCommand)
    {
      // getSelectedIndex gives -1 when the group has no selection.
      int sel = this.choiceList.getSelectedIndex();
      if (sel < 0)
      {
        return;
      }
      String delSelected = this.choiceList.getString(sel);

      // Only the first equal entry is removed, so one duplicate name goes per delete command.
      for (int i = 0; i < items.size(); i++)
      {
        String item = (String)items.elementAt(i);
        if (delSelected.equals(item))
        {
          items.removeElementAt(i);
          showList();
          return;
        }
      }
    }
    // Cancel drops the typed text and returns to the unchanged list.
    if (cmd == cancelCommand)
    {
      showList();
    }
    if (cmd == confirmCommand)
    {
      String entryText = this.entryField.getString();
      // Empty text is rejected, and so is text containing "-", because that character separates
      // names in the stored record.
      if (!entryText.equals("") && entryText.indexOf("-") == -1)
      {
        items.addElement(entryText);
      }
      // The list is shown again whether or not the entry was added.
      showList();
    }
  }
}
