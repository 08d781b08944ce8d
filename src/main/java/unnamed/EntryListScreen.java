/*
 * Shows a list of saved entries, each a name, host and port, and lets the user add or delete them
 * on two LCDUI forms. One shared instance handles commands from both forms and picks a handler by
 * which form raised the command. show() loads the store and then builds the list. After an add or
 * delete, loadEntries rereads a serialized record into the parallel arrays on GameMidlet, then
 * refreshes EntryStore and restores the profile menu's level selection. selectedEntry carries the
 * highlighted row from one rebuild of the list to the next.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import lib.Display;
import lib.Form;

public final class EntryListScreen implements CommandListener {
   private static EntryListScreen instance;
   private Form listForm;
   private Form addForm;
   private ChoiceGroup entryGroup;
   private TextField nameField;
   private TextField hostField;
   private TextField portField;
   /**
    * These initializers read static labels, which the static block fills during class
    * initialization, before any instance exists. Command types 1, 3 and 4 are SCREEN, CANCEL and
    * OK in MIDP.
    */
   private final Command addCommand = new Command(addLabel, 1, 1);
   private final Command deleteCommand = new Command(deleteLabel, 1, 2);
   private final Command backCommand = new Command(backLabel, 3, 3);
   private final Command saveCommand = new Command(saveLabel, 4, 1);
   private final Command cancelCommand = new Command(cancelLabel, 3, 2);
   /**
    * -1 means no row is selected; buildListForm clamps it into range whenever entries exist.
    */
   private int selectedEntry = -1;
   private static String addLabel;
   private static String deleteLabel;
   private static String backLabel;
   private static String saveLabel;
   private static String cancelLabel;
   private static String listTitle;
   private static String emptyText;
   private static String addTitle;
   private static String nameLabel;
   private static String hostLabel;
   private static String portLabel;
   private static String storeName;

   static {
      initStrings();
   }

   private EntryListScreen() {
   }

   /**
    * Builds a new Form on each call. entryGroup stays null when the store is empty, and
    * handleListCommand relies on that null.
    */
   private void buildListForm() {
      this.listForm = new Form(listTitle);
      this.entryGroup = null;
      if(EntryStore.entries.size() == 0) {
         this.listForm.append(new StringItem((String)null, emptyText));
         this.listForm.addCommand(this.addCommand);
         this.listForm.addCommand(this.backCommand);
         this.listForm.setCommandListener(this);
      } else {
         String[] names = new String[EntryStore.entries.size()];

         for(int i = 0; i < EntryStore.entries.size(); ++i) {
            // Each stored element is a String array whose index 0 is the display name.
            names[i] = ((String[])EntryStore.entries.elementAt(i))[0];
         }

         // Type 1 is Choice.EXCLUSIVE, a single-selection radio list.
         this.entryGroup = new ChoiceGroup((String)null, 1, names, null);
         // Example: with 3 entries and selectedEntry 5, the highlight resets to row 0.
         if(this.selectedEntry < 0 || this.selectedEntry >= names.length) {
            this.selectedEntry = 0;
         }

         this.entryGroup.setSelectedIndex(this.selectedEntry, true);
         this.listForm.append(this.entryGroup);
         this.listForm.addCommand(this.addCommand);
         this.listForm.addCommand(this.deleteCommand);
         this.listForm.addCommand(this.backCommand);
         this.listForm.setCommandListener(this);
      }

   }

   public void show() {
      EntryStore.load();
      this.buildListForm();
      Display.getDisplay(GameMidlet.instance).setCurrent(this.listForm);
   }

   private void showAddForm() {
      this.addForm = new Form(addTitle);
      // Constraint 0 accepts any text. The port field uses 2, which is NUMERIC, capped at 6
      // characters.
      this.addForm.append(this.nameField = new TextField(nameLabel, "", 32, 0));
      this.addForm.append(this.hostField = new TextField(hostLabel, "", 64, 0));
      this.addForm.append(this.portField = new TextField(portLabel, "", 6, 2));
      this.addForm.addCommand(this.saveCommand);
      this.addForm.addCommand(this.cancelCommand);
      this.addForm.setCommandListener(this);
      Display.getDisplay(GameMidlet.instance).setCurrent(this.addForm);
   }

   public void commandAction(Command command, Displayable displayable) {
      if(displayable == this.listForm) {
         this.handleListCommand(command);
      } else if(displayable == this.addForm) {
         this.handleAddCommand(command);
      }

   }

   private void handleListCommand(Command command) {
      // The selection is read before any branch runs, so a delete acts on the row the user saw. It
      // falls back to -1 when no choice group exists.
      this.selectedEntry = this.entryGroup != null && EntryStore.entries.size() > 0?this.entryGroup.getSelectedIndex():-1;
      if(command == this.backCommand) {
         Display.getDisplay(GameMidlet.instance).setCurrent(GameCanvas.instance);
      } else if(command == this.addCommand) {
         this.showAddForm();
      } else {
         if(command == this.deleteCommand) {
            if(this.selectedEntry < 0 || this.selectedEntry >= EntryStore.entries.size()) {
               return;
            }

            EntryStore.remove(this.selectedEntry);
            // Keeps the highlight near the removed row. Deleting index 2 of 3 leaves size 2, so
            // min(2, 1) = 1. Deleting the only entry gives -1, and buildListForm then shows the
            // empty text.
            this.selectedEntry = Math.min(this.selectedEntry, EntryStore.entries.size() - 1);
            this.loadEntries();
            this.buildListForm();
            Display.getDisplay(GameMidlet.instance).setCurrent(this.listForm);
         }

      }
   }

   private void handleAddCommand(Command command) {
      if(command == this.saveCommand) {
         String name = this.nameField.getString().trim();
         String host = this.hostField.getString().trim();
         String port = this.portField.getString().trim();
         // All three fields must be non-blank after trimming. Otherwise the old list form is shown
         // again and nothing is stored or rebuilt.
         if(name.length() != 0 && host.length() != 0 && port.length() != 0) {
            EntryStore.add(name, host, port);
            this.loadEntries();
            this.buildListForm();
            Display.getDisplay(GameMidlet.instance).setCurrent(this.listForm);
         } else {
            Display.getDisplay(GameMidlet.instance).setCurrent(this.listForm);
         }
      } else {
         // Cancel returns to the list form as it was, without rebuilding it.
         Display.getDisplay(GameMidlet.instance).setCurrent(this.listForm);
      }

   }

   /**
    * Record layout: an unsigned count byte, then for each record a UTF name, a UTF url, a short, a
    * byte and an int. The arrays are replaced only when the record is non-empty, while the refresh
    * and restore calls run either way. An exception part-way leaves the new arrays partly filled
    * and skips both calls.
    */
   private void loadEntries() {
      try {
         byte[] data;
         if((data = RMS.load(storeName)) != null && data.length > 0) {
            DataInputStream stream;
            // Masking with 255 reads the count as unsigned, so a stored byte of -1 gives 255
            // records.
            int count = (stream = new DataInputStream(new ByteArrayInputStream(data))).readByte() & 255;
            GameMidlet.names = new String[count];
            GameMidlet.urls = new String[count];
            GameMidlet.shortValues = new short[count];
            GameMidlet.byteValues = new byte[count];
            GameMidlet.intValues = new int[count];
            GameMidlet.rawBytes = new byte[count];

            for(int i = 0; i < count; ++i) {
               GameMidlet.names[i] = stream.readUTF();
               GameMidlet.urls[i] = stream.readUTF();
               GameMidlet.shortValues[i] = stream.readShort();
               GameMidlet.byteValues[i] = stream.readByte();
               GameMidlet.intValues[i] = stream.readInt();
               GameMidlet.rawBytes[i] = 0;
            }

            stream.close();
         }

         EntryStore.refresh();
         ProfileMenu.restoreLevelSelection();
      } catch (Exception e) {
         ;
      }

   }

   /**
    * Each label is decoded once, during class initialization.
    */
   private static void initStrings() {
      addLabel = decodeString(new byte[]{});
      deleteLabel = decodeString(new byte[]{});
      backLabel = decodeString(new byte[]{});
      saveLabel = decodeString(new byte[]{});
      cancelLabel = decodeString(new byte[]{});
      listTitle = decodeString(new byte[]{});
      emptyText = decodeString(new byte[]{});
      addTitle = decodeString(new byte[]{});
      nameLabel = decodeString(new byte[]{});
      hostLabel = decodeString(new byte[]{});
      portLabel = decodeString(new byte[]{});
      storeName = decodeString(new byte[]{});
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
         // A rolling hash with multiplier 31, kept to 16 bits. Example: a single decoded byte 65
         // gives a checksum of 65.
         checksum = checksum * 31 + (decoded[i] & 255) & '\uffff';
      }

      // The two trailing bytes are read big-endian, so a checksum of 65 must be stored as 0x00,
      // 0x41.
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

   /**
    * Created on first use. Later calls return the same screen, so selectedEntry persists between
    * visits.
    */
   public static EntryListScreen getInstance() {
      if(instance == null) {
         instance = new EntryListScreen();
      }

      return instance;
   }
}
