/*
 * Keeps a persistent list of text items in a record store and shows it on a form where the user
 * can add, remove and save entries. A single shared instance, built in the static initializer,
 * loads the stored record into the static item vector. showList renders that vector, and
 * commandAction handles each command and rebuilds the form after every change. Saving rewrites the
 * store as one record of items, each followed by "-", then returns to the game canvas.
 * containsItem lets other code test membership of a normalized name.
 */
package app.strings;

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

public final class ItemListScreen implements CommandListener {
   private static String saveLabel;
   private static String addLabel;
   private static String removeLabel;
   private static String cancelLabel;
   private Form listForm;
   private Form addForm;
   private ChoiceGroup itemChoices;
   private TextField inputField;
   private Image icon;
   private Command saveCommand;
   private Command addCommand;
   private Command removeCommand;
   private Command okCommand;
   private Command cancelCommand;
   private static String recordStoreName;
   private static String nextScreenKey;
   private static String iconPath;
   private static String listTitle;
   private static String addFormTitle;
   private static String inputLabel;
   private static String defaultValue;
   private static String encodingName;
   private static Vector items;
   private static ItemListScreen instance;

   static {
      // Order matters here: the constructor needs the labels and loadItems needs the store name
      // and encoding, so the strings come first; the vector must exist before the constructor
      // appends the loaded items to it.
      initStrings();
      items = new Vector();
      instance = new ItemListScreen();
   }

   public ItemListScreen() {
      // Fills the shared static vector from storage before any command is built; items from every
      // load are appended to whatever the vector already holds.
      this.loadItems();
      // Type codes are the MIDP Command constants: 7 is EXIT, 1 is SCREEN and 4 is OK; the
      // priority argument places add (1) ahead of remove (2).
      this.saveCommand = new Command(saveLabel, 7, 1);
      this.addCommand = new Command(addLabel, 1, 1);
      this.removeCommand = new Command(removeLabel, 1, 2);
      this.okCommand = new Command("", 4, 1);
      this.cancelCommand = new Command(cancelLabel, 7, 1);
   }

   /**
    * The name is normalized but the stored items are compared as they are, so a match needs the
    * item to have been stored in normalized form.
    */
   public static boolean containsItem(String name) {
      return items.contains(PlayerController.normalize(name));
   }

   /**
    * Opens the store, creating it if absent, and writes the value as record 1 in the configured
    * encoding; any failure returns false and the store is closed in every case.
    */
   private static boolean saveRecord(int recordId, String value) {
      RecordStore store = null;
      try {
         store = lib.RecordStore.epenRecordStore(recordStoreName, true);
         int numRecords = store.getNumRecords();
         // setRecord needs record 1 to exist, so an empty store first gets placeholder records:
         // with 0 records the loop runs 1 - 0 = 1 time, and in a freshly created store that first
         // record gets id 1.
         if (numRecords <= 0) {
            byte[] empty = new byte[0];

            for(int i = 0; i < 1 - numRecords; ++i) {
               store.addRecord(empty, 0, 0);
            }
         }

         byte[] bytes = value.getBytes(encodingName);
         store.setRecord(1, bytes, 0, bytes.length);
         return true;
      } catch (Exception e) {
         return false;
      } finally {
         closeStore(store);
      }
   }

   /**
    * A failing close is ignored, so it cannot replace the result the caller is returning from its
    * finally block.
    */
   private static void closeStore(RecordStore store) {
      if (store != null) {
         try {
            store.closeRecordStore();
         } catch (Exception e) {
         }
      }
   }

   // Items are stored in a single record, each one followed by "-".
   private static void loadItems() {
      // loadRecord hands back the default value when the record cannot be read, and in that case
      // nothing is added.
      String stored = loadRecord(1, defaultValue);
      if (!stored.equals(defaultValue)) {
         String separator = "-";
         Vector parts = new Vector();
         String delimiter = separator;
         // Appending a trailing separator lets the loop cut the last item too: "a-b" becomes
         // "a-b-" and yields "a" and "b".
         if (!stored.endsWith(separator)) {
            stored = stored + separator;
         }

         int start = 0;
         // Each separator found ends one item at start..index; adjacent separators yield empty
         // items, so "a--b-" gives "a", "", "b".
         for(int index = stored.indexOf(separator); index != -1; index = stored.indexOf(delimiter, start)) {
            parts.addElement(stored.substring(start, index));
            start = index + delimiter.length();
         }

         String[] partArray = new String[parts.size()];
         parts.copyInto(partArray);

         // Items are appended in stored order after anything already in the vector.
         for(int i = 0; i < partArray.length; ++i) {
            items.addElement(partArray[i]);
         }
      }

   }

   // Decodes an obfuscated string; yields "" when the trailing checksum does not match.
   private static String decodeString(byte[] data) {
      // The last two bytes of the input are read as a big-endian checksum; every other byte is
      // XORed with (i * 13) mod 256 and with the key byte at (7i + 3) mod 16, then reduced by the
      // key byte at i mod 16.
      byte keySize = 16;
      int length = data.length - 2;
      byte[] decoded = new byte[length];
      byte[] keyBytes = new byte[16];
      keyBytes[0] = 14;
      keyBytes[1] = 116;
      keyBytes[2] = -101;
      keyBytes[3] = -80;
      keyBytes[4] = 118;
      keyBytes[5] = 95;
      keyBytes[6] = -115;
      keyBytes[7] = -125;
      keyBytes[9] = -122;
      keyBytes[10] = 19;
      keyBytes[11] = -66;
      keyBytes[13] = 50;
      keyBytes[14] = 117;
      keyBytes[15] = 121;
      byte[] key = keyBytes;

      for(int i = 0; i < length; ++i) {
         int value = data[i] & 255;
         // Worked indices for i = 1: the position mask is 13, the mixing key index is (7 + 3) & 15
         // = 10 and the offset key index is 1 & 15 = 1.
         int positionMask = i * 13 & 255;
         int mixByte = key[i * 7 + 3 & keySize - 1] & 255;
         int offsetByte = key[i & keySize - 1] & 255;
         decoded[i] = (byte)(value ^ positionMask ^ mixByte);
         decoded[i] = (byte)(decoded[i] - offsetByte);
         decoded[i] = (byte)(decoded[i] & 255);
      }

      int checksum = 0;

      // The checksum is a multiply-by-31 hash over the decoded bytes, kept to 16 bits after each
      // step so it can be compared with the two trailing bytes.
      for(int i = 0; i < length; ++i) {
         checksum = checksum * 31 + (decoded[i] & 255);
         checksum &= '\uffff';
      }

      int expected = (data[length] & 255) << 8 | data[length + 1] & 255;
      if (checksum != expected) {
         return "";
      } else {
         try {
            String text = new String(decoded, 0, length, "UTF-8");
            return text;
         } catch (Exception e) {
            return "";
         }
      }
   }

   /**
    * Any failure is ignored, so a save goes on to recreate the store even when there was none to
    * delete.
    */
   private static void deleteRecordStore(String name) {
      try {
         lib.RecordStore.eeleteRecordStore(name);
      } catch (Exception e) {
      }
   }

   /**
    * Builds a new form on every call; an empty list gets neither a choice group nor the remove
    * command, so removal is offered only when there is something to select.
    */
   public final void showList() {
      if (items.size() <= 0) {
         this.listForm = new Form(listTitle);
         this.listForm.addCommand(this.saveCommand);
         this.listForm.addCommand(this.addCommand);
         this.listForm.setCommandListener(this);
         Display.getDisplay(GameMidlet.instance).setCurrent(this.listForm);
      } else {
         try {
            // If the icon cannot be loaded the previous value is kept, which is null the first
            // time, and entries are appended without an image.
            this.icon = Image.createImage(iconPath);
         } catch (Exception e) {
         }

         this.listForm = new Form(listTitle);
         // Choice type 1 is Choice.EXCLUSIVE, so at most one item is selected for removal.
         this.itemChoices = new ChoiceGroup((String)null, 1);

         for(int i = 0; i < items.size(); ++i) {
            String item = (String)items.elementAt(i);
            this.itemChoices.append(item, this.icon);
         }

         this.listForm.append(this.itemChoices);
         this.listForm.addCommand(this.saveCommand);
         this.listForm.addCommand(this.addCommand);
         this.listForm.addCommand(this.removeCommand);
         this.listForm.setCommandListener(this);
         Display.getDisplay(GameMidlet.instance).setCurrent(this.listForm);
      }

   }

   /**
    * Sets every label and storage setting used by the constructor, loading and saving; the static
    * initializer runs it before the first instance exists.
    */
   private static void initStrings() {
      byte[] emptyBytes = new byte[0];
      saveLabel = decodeString(emptyBytes);
      addLabel = decodeString(emptyBytes);
      removeLabel = decodeString(emptyBytes);
      cancelLabel = decodeString(emptyBytes);
      byte[] titleBytes;
      titleBytes = new byte[22];
      titleBytes[0] = -30;
      titleBytes[1] = -53;
      titleBytes[2] = 103;
      titleBytes[3] = 63;
      titleBytes[4] = -37;
      titleBytes[5] = 30;
      titleBytes[6] = 44;
      titleBytes[7] = 9;
      titleBytes[8] = -75;
      titleBytes[10] = 55;
      titleBytes[11] = -88;
      titleBytes[12] = 119;
      titleBytes[13] = 41;
      titleBytes[14] = -64;
      titleBytes[15] = 36;
      titleBytes[16] = 21;
      titleBytes[17] = 90;
      titleBytes[18] = 117;
      titleBytes[19] = 12;
      titleBytes[20] = -83;
      titleBytes[21] = -127;
      listTitle = decodeString(titleBytes);
      iconPath = decodeString(emptyBytes);
      recordStoreName = decodeString(emptyBytes);
      nextScreenKey = decodeString(emptyBytes);
      addFormTitle = decodeString(emptyBytes);
      inputLabel = decodeString(emptyBytes);
      defaultValue = decodeString(emptyBytes);
      encodingName = decodeString(emptyBytes);
   }

   /**
    * Builds an instance only when none exists; the static initializer normally has already created
    * one.
    */
   public static ItemListScreen getInstance() {
      if (instance == null) {
         instance = new ItemListScreen();
      }

      return instance;
   }

   /**
    * Reads record 1 and decodes it with the configured encoding; any failure, such as an empty
    * store or a missing record, returns the fallback unchanged.
    */
   private static String loadRecord(int recordId, String fallback) {
      RecordStore store = null;
      try {
         store = lib.RecordStore.epenRecordStore(recordStoreName, true);
         byte[] record = store.getRecord(1);
         String value = new String(record, encodingName);
         return value;
      } catch (Exception e) {
         return fallback;
      } finally {
         closeStore(store);
      }
   }

   /**
    * The command is compared by identity against each command in turn with no else, and each
    * matching branch ends by showing a screen.
    */
   @Override
   public final void commandAction(Command command, Displayable displayable) {
      if (command == this.saveCommand) {
         // The whole store is deleted first so saveRecord recreates it holding exactly one record;
         // an empty list is written as "" and items "x", "y" as "x-y-".
         deleteRecordStore(recordStoreName);
         boolean saved;
         if (items.size() <= 0) {
            saved = saveRecord(1, "");
         } else {
            StringBuffer buffer = new StringBuffer();

            for(int i = 0; i < items.size(); ++i) {
               String item = (String)items.elementAt(i);
               buffer.append(item + "-");
            }

            saved = saveRecord(1, buffer.toString());
         }

         if (!saved) {
            return; // the list stays on screen with its items, to be saved again
         }

         // After a successful save control passes back to the game canvas, and nextScreenKey is
         // passed to AutoPlayer.log.
         Display.getDisplay(GameMidlet.instance).setCurrent(GameCanvas.instance);
         AutoPlayer.log(nextScreenKey);
      }

      if (command == this.addCommand) {
         this.addForm = new Form(addFormTitle);
         // A fresh entry form is built each time; the field allows up to 5000 characters and
         // constraint 0 is TextField.ANY, so any text may be typed.
         this.inputField = new TextField(inputLabel, (String)null, 5000, 0);
         this.addForm.append(this.inputField);
         this.addForm.addCommand(this.okCommand);
         this.addForm.addCommand(this.cancelCommand);
         this.addForm.setCommandListener(this);
         Display.getDisplay(GameMidlet.instance).setCurrent(this.addForm);
      }

      if (command == this.removeCommand) {
         // A negative index means nothing is selected, so nothing changes.
         int selectedIndex = this.itemChoices.getSelectedIndex();
         if (selectedIndex < 0) {
            return;
         }

         String selected = this.itemChoices.getString(selectedIndex);

         // Choice labels are copied from the items, so the first equal item is removed; with
         // duplicates only one copy goes per command.
         for(int i = 0; i < items.size(); ++i) {
            if (selected.equals((String)items.elementAt(i))) {
               items.removeElementAt(i);
               this.showList();
               return;
            }
         }
      }

      if (command == this.cancelCommand) {
         this.showList();
      }

      if (command == this.okCommand) {
         String text = this.inputField.getString();
         // Empty text and text containing "-" are rejected because "-" separates items in storage
         // and would split the entry when reloaded; accepted items stay only in memory until the
         // next save.
         if (!text.equals("") && text.indexOf("-") == -1) {
            items.addElement(text);
         }

         this.showList();
      }

   }
}
