/*
 * Holds a static list of text entries, lets the user edit it on a form and stores it in a record
 * store. The static initializer decodes the strings, creates the vector and constructs the one
 * instance, whose constructor reads the saved record into that vector. `showList` displays the
 * entries, and `commandAction` handles Done, Add, Remove, OK and Cancel. Add and its input form
 * loop back through `showList`. Done deletes and rewrites the store, then returns the display to
 * the game canvas.
 */
package game.core;

import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

public final class StringListScreen implements CommandListener {
  private static String addFormTitle;

  private Image listIcon;

  private static String storeName;

  static {
    // The strings must be set before the constructor runs because it reads `storeName`,
    // `charsetName` and the labels, and `items` must be created before it because `loadItems` adds
    // to it.
    initStrings();
    items = new Vector();
    instance = new StringListScreen();
  }

  private static String inputLabel;

  /**
   * Static and shared: filled once by the constructor's `loadItems`, read by `containsItem`, and
   * changed by the Remove and OK commands.
   */
  private static Vector items;

  private static String addLabel;

  private Command okCommand;

  private ChoiceGroup choices;

  private TextField inputField;

  private Command cancelCommand;

  private static String listTitle;

  private Form inputForm;

  private static String emptyText;

  private static String charsetName;

  private Command removeCommand;

  private static String iconPath;

  private static StringListScreen instance;

  private Command addCommand;

  private static String cancelLabel;

  private Command doneCommand;

  private Form listForm;

  private static String removeLabel;

  private static String nextScreenKey;

  private static String defaultData;

  private static String doneLabel;

  /**
   * Reads the saved entries into the static vector, then creates the commands; building another
   * instance appends the saved entries a second time.
   */
  public StringListScreen() {
    loadItems();

    doneCommand = new Command(doneLabel, Command.EXIT, 1);
    addCommand = new Command(addLabel, Command.SCREEN, 1);
    removeCommand = new Command(removeLabel, Command.SCREEN, 2);
    okCommand = new Command("", Command.OK, 1);
    cancelCommand = new Command(cancelLabel, Command.EXIT, 1);
  }

  // Stores the data in record 1, adding an empty record first if the store has none.
  private static boolean writeRecord(int recordId, String data) {
    RecordStore store = null;
    try {
      store = javax.microedition.rms.RecordStore.openRecordStore(storeName, true);
      int count;
      // A freshly recreated store has 0 records, so one blank record is added, and it receives ID
      // 1. Without it, `setRecord(1, ...)` would have no record to replace.
      if ((count = store.getNumRecords()) <= 0) {
        byte[] empty = new byte[0];

        for (int i = 0; i < 1 - count; ++i) {
          store.addRecord(empty, 0, 0);
        }
      }

      // The same charset test is used when reading, keeping the saved bytes and the decoded text
      // consistent.
      byte[] bytes = charsetName.length() > 0 ? data.getBytes(charsetName) : data.getBytes();
      store.setRecord(1, bytes, 0, bytes.length);
      return true;
    } catch (Exception e) {
      // Failures come back as false; the Done handler then stays on the list so the user can try
      // saving again.
      return false;
    } finally {
      closeStore(store);
    }
  }

  private static void closeStore(RecordStore store) {
    if (store != null) {
      try {
        store.closeRecordStore();
      } catch (Exception e) {
      }
    }
  }

  /**
   * Exceptions are swallowed, so Done still proceeds when no store exists yet.
   */
  private static void deleteStore(String name) {
    try {
      javax.microedition.rms.RecordStore.deleteRecordStore(name);
    } catch (Exception e) {
    }
  }

  public static StringListScreen getInstance() {
    if (instance == null) {
      instance = new StringListScreen();
    }

    return instance;
  }

  // The saved record holds every item followed by "-".
  private static void loadItems() {
    String data;
    // When the read fails or equals `defaultData`, nothing is added and the list starts empty.
    if (!(data = readRecord(1, defaultData)).equals(defaultData)) {
      String separator = "-";
      Vector parts = new Vector();
      String delimiter = separator;
      // With the closing separator ensured, "x-y" and "x-y-" both parse as "x" then "y". The loop
      // stops once `indexOf` returns -1 past the last separator.
      if (!data.endsWith(separator)) {
        data = data + separator;
      }

      int start = 0;

      for (int index = data.indexOf(separator); index != -1; index = data.indexOf(delimiter, start)) {
        parts.addElement(data.substring(start, index));
        start = index + delimiter.length();
      }

      String[] array = new String[parts.size()];
      parts.copyInto(array);

      for (int i = 0; i < array.length; ++i) {
        items.addElement(array[i]);
      }
    }
  }

  private static String readRecord(int recordId, String defaultValue) {
    RecordStore store = null;
    try {
      store = javax.microedition.rms.RecordStore.openRecordStore(storeName, true);
      // This always reads record 1. An empty record is returned as null, the String constructor
      // then throws, and the caller receives `defaultValue`.
      byte[] record = store.getRecord(1);
      return charsetName.length() > 0 ? new String(record, charsetName) : new String(record);
    } catch (Exception e) {
      return defaultValue;
    } finally {
      closeStore(store);
    }
  }

  /**
   * The argument is normalized by `ImageDecoder.normalize` before the `equals` lookup, but the
   * stored entries are not normalized.
   */
  public static boolean containsItem(String name) {
    return items.contains(ImageDecoder.normalize(name));
  }

  // Decodes an obfuscated string; the last two bytes are a checksum, a mismatch gives "".
  private static String decodeString(byte[] data) {
    if (data.length < 2) return "";
    int length = data.length - 2;
    byte[] decoded = new byte[length];
    byte[] key = new byte[]{};
    if (key.length == 0) return "";

    for (int i = 0; i < length; ++i) {
      decoded[i] = (byte) (((data[i] & 255) ^ (i * 13 & 255) ^ (key[i * 7 + 3 & 15] & 255)) - (key[i & 15] & 255) & 255);
    }

    int hash = 0;

    for (int j = 0; j < length; ++j) {
      hash = hash * 31 + (decoded[j] & 255) & '\uffff';
    }

    if (hash != ((data[length] & 255) << 8 | data[length + 1] & 255)) {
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
    doneLabel = decodeString(new byte[]{});
    addLabel = decodeString(new byte[]{});
    removeLabel = decodeString(new byte[]{});
    cancelLabel = decodeString(new byte[]{});
    listTitle = decodeString(new byte[]{});
    emptyText = decodeString(new byte[]{});
    iconPath = decodeString(new byte[]{});
    storeName = decodeString(new byte[]{});
    nextScreenKey = decodeString(new byte[]{});
    addFormTitle = decodeString(new byte[]{});
    inputLabel = decodeString(new byte[]{});
    defaultData = decodeString(new byte[]{});
    charsetName = decodeString(new byte[]{});
  }

  @Override
  public final void commandAction(Command command, Displayable displayable) {
    if (command == doneCommand) {
      // Removing the old store first leaves only the single record written next.
      deleteStore(storeName);
      boolean saved;
      if (items.size() <= 0) {
        // An empty list is saved as a zero-length record, which later reads back as the default,
        // so the list loads empty.
        saved = writeRecord(1, "");
      } else {
        StringBuffer buffer = new StringBuffer();

        // The entries "x" and "y" are joined into "x-y-", the layout that `loadItems` expects.
        for (int i = 0; i < items.size(); ++i) {
          String item = (String) items.elementAt(i);
          buffer.append(item + "-");
        }

        saved = writeRecord(1, buffer.toString());
      }
      if (!saved) {
        return; // the list stays on screen with its items, to be saved again
      }

      // This runs only after `writeRecord` succeeds; it shows the game canvas and passes
      // `nextScreenKey` to `AutoBot.log`.
      Display.getDisplay(GameMidlet.instance).setCurrent(GameCanvas.instance);
      AutoBot.log(nextScreenKey);
    }

    if (command == addCommand) {
      this.inputForm = new Form(addFormTitle);
      // Each Add builds a new form and text field, allowing up to 5000 characters.
      this.inputField = new TextField(inputLabel, (String) null, 5000, TextField.ANY);
      this.inputForm.append(this.inputField);
      this.inputForm.addCommand(okCommand);
      this.inputForm.addCommand(cancelCommand);
      this.inputForm.setCommandListener(this);
      Display.getDisplay(GameMidlet.instance).setCurrent(this.inputForm);
    }

    if (command == removeCommand) {
      int selectedIndex;
      // `choices` exists here because the Remove command appears only on the list form built for a
      // non-empty list; with no selection, nothing happens.
      if ((selectedIndex = this.choices.getSelectedIndex()) < 0) {
        return;
      }

      String selected = this.choices.getString(selectedIndex);

      // The first entry whose text matches is removed, which with duplicates may be an earlier
      // copy than the one selected.
      for (int i = 0; i < items.size(); ++i) {
        if (selected.equals((String) items.elementAt(i))) {
          items.removeElementAt(i);
          this.showList();
          return;
        }
      }

    } else {
      if (command == cancelCommand) {
        this.showList();
      }

      if (command == okCommand) {
        String text;
        // Blank input and input containing "-" are ignored, because "-" is the saved separator.
        // Either way the list is shown again.
        if (!(text = this.inputField.getString()).equals("") && text.indexOf("-") == -1) {
          items.addElement(text);
        }

        this.showList();
      }
    }
  }

  public final void showList() {
    // The form is rebuilt on every call. With no entries it shows the message text and only the
    // Done and Add commands.
    if (items.size() <= 0) {
      this.listForm = new Form(listTitle);
      this.listForm.append(emptyText);
      this.listForm.addCommand(doneCommand);
      this.listForm.addCommand(addCommand);
      this.listForm.setCommandListener(this);
      Display.getDisplay(GameMidlet.instance).setCurrent(this.listForm);
    } else {
      try {
        // A load failure keeps the previous icon, initially null, and the ChoiceGroup then shows
        // text without an image.
        this.listIcon = Image.createImage(iconPath);
      } catch (Exception e) {
      }

      this.listForm = new Form(listTitle);
      this.choices = new ChoiceGroup(null, Choice.EXCLUSIVE);

      for (int i = 0; i < items.size(); ++i) {
        String item = (String) items.elementAt(i);
        this.choices.append(item, this.listIcon);
      }

      this.listForm.append(this.choices);
      this.listForm.addCommand(doneCommand);
      this.listForm.addCommand(addCommand);
      this.listForm.addCommand(removeCommand);
      this.listForm.setCommandListener(this);
      Display.getDisplay(GameMidlet.instance).setCurrent(this.listForm);
    }
  }
}
