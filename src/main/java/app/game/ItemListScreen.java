/*
 * Presents a shared list of user-entered strings on an lcdui form, lets the user add and remove
 * entries, and stores the whole list as a "-"-terminated sequence in record 1 of a record store.
 * Class initialisation decodes the labels and store settings and creates the Vector. Only then
 * does it build the instance, whose constructor loads saved items into that Vector. Because the
 * Vector is static, containsItem queries the same items the form edits. Edits stay in memory until
 * the reset command rewrites the store and returns to the game canvas.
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

public final class ItemListScreen
  implements CommandListener
{
  private static ItemListScreen instance;
  
  /**
   * Assigned in the static block. It must be non-null before the instance is built, because
   * loadItems appends to it.
   */
  private static Vector items;
  
  private Image image;
  
  private static String addFormTitle;
  private static String addLabel;
  private Command addCommand;
  private static String cancelLabel;
  private Command cancelCommand;
  private static String charsetName;
  private Command confirmCommand;
  private static String defaultValue;
  private static String emptyText;
  private static String imagePath;
  private static String inputLabel;
  private ChoiceGroup itemChoice;
  private static String listTitle;
  private TextField inputField;
  private Form listForm;
  private Form addForm;
  private static String removeLabel;
  private Command removeCommand;
  private static String resetLabel;
  private Command resetCommand;
  private static String resetMessage;
  private static String storeName;
  
  static
  {
    initStrings();
    // Placed after initStrings and before the constructor, which needs both the decoded strings
    // and this Vector.
    items = new Vector();
    instance = new ItemListScreen();
  }
  
  public ItemListScreen()
  {
    loadItems();
    // Labels come from fields set by initStrings. Types follow lcdui: 7 is EXIT, 1 is SCREEN and 4
    // is OK, and confirm has an empty label.
    this.resetCommand = new Command(resetLabel, 7, 1);
    this.addCommand = new Command(addLabel, 1, 1);
    this.removeCommand = new Command(removeLabel, 1, 2);
    this.confirmCommand = new Command("", 4, 1);
    this.cancelCommand = new Command(cancelLabel, 7, 1);
  }
  
  /**
   * Returns true only when record 1 was written; callers use false to keep the current screen.
   */
  private static boolean saveRecord(int paramInt, String paramString)
  {
    RecordStore localRecordStore1 = null;
    try
    {
      int i;
      // Opens the store and, if it holds no records, adds empty ones until record 1 exists: for 0
      // records, 1 - 0 = 1 placeholder is added.
      if ((i = (localRecordStore1 = lib.RecordStore.cpenRecordStore(storeName, true)).getNumRecords()) <= 0)
      {
        byte[] arrayOfByte1 = new byte[0];
        for (int j = 0; j < 1 - i; j++) {
          localRecordStore1.addRecord(arrayOfByte1, 0, 0);
        }
      }
      byte[] arrayOfByte;
      // Overwrites record 1 with the text encoded in charsetName, matching the decoding in
      // loadRecord.
      localRecordStore1.setRecord(1, arrayOfByte = paramString.getBytes(charsetName), 0, arrayOfByte.length);
      return true;
    }
    catch (Exception localException)
    {
      return false;
    }
    finally
    {
      // Closes the store on every path, including when writing failed.
      closeStore(localRecordStore1);
    }
  }
  
  private static void closeStore(RecordStore paramRecordStore)
  {
    if (paramRecordStore != null) {
      try
      {
        paramRecordStore.closeRecordStore();
      }
      catch (Exception localException) {}
    }
  }
  
  /**
   * Errors are ignored, so a missing store still lets the reset write a new record.
   */
  private static void deleteStore(String paramString)
  {
    try
    {
      lib.RecordStore.celeteRecordStore(paramString);
    }
    catch (Exception localException) {}
  }
  
  public static ItemListScreen getInstance()
  {
    if (instance == null) {
      instance = new ItemListScreen();
    }
    return instance;
  }
  
  private static void loadItems()
  {
    String str;
    String[] arrayOfString;
    int i;
    // A result equal to defaultValue, including the fallback on a failed read, leaves items
    // untouched.
    if (!(str = loadRecord(1, defaultValue)).equals(defaultValue))
    { 
      String delimiter = "-";
      Vector localVector = new Vector();
      if (!str.endsWith(delimiter)) {
        str = str + delimiter;
      }
      int j = 0;
      // Each "-" ends one item: "ab-cd-" gives "ab" at index 2 and then "cd" at index 5, after
      // which no delimiter remains.
      for (int k = str.indexOf(delimiter); k != -1; k = str.indexOf(delimiter, j))
      {
        localVector.addElement(str.substring(j, k));
        j = k + delimiter.length();
      }
      arrayOfString = new String[localVector.size()];
      localVector.copyInto(arrayOfString);
      for (i = 0; i < arrayOfString.length; i++) {
        items.addElement(arrayOfString[i]);
      }
    }
  }
  
  /**
   * Any failure while opening or reading falls through the empty catch to return paramString,
   * after the finally block has closed the store.
   */
  private static String loadRecord(int paramInt, String paramString)
  {
    RecordStore localRecordStore = null;
    try
    {
      String str = new String((localRecordStore = lib.RecordStore.cpenRecordStore(storeName, true)).getRecord(1), charsetName);
      return str;
    }
    catch (Exception localException) {}
    finally
    {
      closeStore(localRecordStore);
    }
    return paramString;
  }
  
  public static boolean containsItem(String paramString)
  {
    // Compares the normalized argument with items as stored, since entries are not normalized when
    // added.
    return items.contains(AppSettings.normalize(paramString));
  }
  
  // Decodes an obfuscated string and verifies its trailing 16-bit checksum.
  private static String decodeString(byte[] paramArrayOfByte)
  {
    // The text length excludes the two checksum bytes at the end.
    int i = paramArrayOfByte.length - 2;
    byte[] arrayOfByte1 = new byte[i];
    int j;
    byte[] arrayOfByte2 = {};
    for (j = 0; j < i; j++)
    {
      arrayOfByte1[j] = (byte)(((paramArrayOfByte[j] & 0xFF) ^ j * 13 & 0xFF ^ arrayOfByte2[(j * 7 + 3 & 0xF)] & 0xFF) - (arrayOfByte2[(j & 0xF)] & 0xFF) & 0xFF);
    }
    j = 0;
    for (int k = 0; k < i; k++) {
      // Multiply-by-31 hash kept to 16 bits by the mask, so it can be compared with the two stored
      // bytes.
      j = j * 31 + (arrayOfByte1[k] & 0xFF) & 0xFFFF;
    }
    // The high byte is at index i and the low byte at i + 1.
    int k = (paramArrayOfByte[i] & 0xFF) << 8 | paramArrayOfByte[(i + 1)] & 0xFF;
    if (j != k) {
      return "";
    }
    try
    {
      return new String(arrayOfByte1, 0, i, "UTF-8");
    }
    catch (Exception localException) {}
    return "";
  }
  
  private static void initStrings()
  {
    resetLabel = decodeString(new byte[0]);
    addLabel = decodeString(new byte[0]);
    removeLabel = decodeString(new byte[0]);
    cancelLabel = decodeString(new byte[0]);
    listTitle = decodeString(new byte[0]);
    emptyText = decodeString(new byte[0]);
    imagePath = decodeString(new byte[0]);
    storeName = decodeString(new byte[0]);
    resetMessage = decodeString(new byte[0]);
    addFormTitle = decodeString(new byte[0]);
    inputLabel = decodeString(new byte[0]);
    defaultValue = decodeString(new byte[0]);
    charsetName = decodeString(new byte[0]);
  }
  
  public final void commandAction(Command paramCommand, Displayable paramDisplayable)
  {
    if (paramCommand == this.resetCommand)
    {
      // The store is deleted and then rewritten from items, so entries removed in the form vanish
      // from storage here. For example, items "x" and "y" are saved as "x-y-".
      deleteStore(storeName);
      boolean saved;
      if (items.size() <= 0) {
        saved = saveRecord(1, "");
      } else {
        StringBuffer localStringBuffer = new StringBuffer();
        for (int i = 0; i < items.size(); i++) {
          String str = (String)items.elementAt(i);
          localStringBuffer.append(str + "-");
        }
        saved = saveRecord(1, localStringBuffer.toString());
      }
      if (!saved) {
        return; // the list stays on screen with its items, to be saved again
      }
      // Reached only after a successful save.
      Display.getDisplay(GameMidlet.instance).setCurrent(GameCanvas2.instance);
      GameLoop.log(resetMessage);
    }
    if (paramCommand == this.addCommand)
    {
      this.addForm = new Form(addFormTitle);
      // Keeps a reference to the field so that confirmCommand can read the typed text.
      this.addForm.append(this.inputField = new TextField(inputLabel, null, 5000, 0));
      this.addForm.addCommand(this.confirmCommand);
      this.addForm.addCommand(this.cancelCommand);
      this.addForm.setCommandListener(this);
      Display.getDisplay(GameMidlet.instance).setCurrent(this.addForm);
    }
    if (paramCommand == this.removeCommand)
    {
      int j;
      // Ignored when no entry is selected.
      if ((j = this.itemChoice.getSelectedIndex()) < 0) {
        return;
      }
      String str = this.itemChoice.getString(j);
      // Only the first equal entry is removed, and the form is then rebuilt. If none matches,
      // nothing changes.
      for (int i = 0; i < items.size(); i++) {
        if (str.equals((String)items.elementAt(i)))
        {
          items.removeElementAt(i);
          showList();
          return;
        }
      }
    }
    if (paramCommand == this.cancelCommand) {
      showList();
    }
    if (paramCommand == this.confirmCommand)
    {
      String str = this.inputField.getString();
      // Rejects empty input and any text containing "-", which would otherwise be split into
      // several items on the next load.
      if (!str.equals("") && str.indexOf("-") == -1) {
        items.addElement(str);
      }
      showList();
    }
  }
  
  public final void showList()
  {
    // For an empty list, shows emptyText with only reset and add, and returns early.
    if (items.size() <= 0)
    {
      this.listForm = new Form(listTitle);
      this.listForm.append(emptyText);
      this.listForm.addCommand(this.resetCommand);
      this.listForm.addCommand(this.addCommand);
      this.listForm.setCommandListener(this);
      Display.getDisplay(GameMidlet.instance).setCurrent(this.listForm);
      return;
    }
    try
    {
      // A failure leaves the previous image, possibly null, and ChoiceGroup.append accepts null
      // for text-only entries.
      this.image = Image.createImage(imagePath);
    }
    catch (Exception localException) {}
    this.listForm = new Form(listTitle);
    // Rebuilt from items on each call so that additions and removals show at once. Type 1 is
    // EXCLUSIVE.
    this.itemChoice = new ChoiceGroup(null, 1);
    String localObject;
    for (int i = 0; i < items.size(); i++) {
      this.itemChoice.append(localObject = (String)items.elementAt(i), this.image);
    }
    this.listForm.append(this.itemChoice);
    this.listForm.addCommand(this.resetCommand);
    this.listForm.addCommand(this.addCommand);
    this.listForm.addCommand(this.removeCommand);
    this.listForm.setCommandListener(this);
    Display.getDisplay(GameMidlet.instance).setCurrent(this.listForm);
  }
}
