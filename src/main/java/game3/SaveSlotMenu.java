/*
 * Manages a list of entries held in DataLoader through one shared pair of forms. The list form
 * shows the first string of each entry with add, delete and back commands, and the add form has
 * three text fields. show syncs DataLoader and rebuilds the list form, and commandAction routes
 * each command by the form that raised it. After a successful add or delete, loadRecords refills
 * parallel GameMidlet arrays from a record store and calls DataLoader.reload and
 * AccountMenu.restoreSelectedMap. The list form is then rebuilt so it matches the changed entries,
 * and selectedIndex carries the list position across these rebuilds.
 */
package game3;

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

public final class SaveSlotMenu implements CommandListener {
   private static SaveSlotMenu instance;
   private Form myForm;
   private ChoiceGroup listGroup;
   /**
    * -1 means no selection; buildListForm clamps it back into range whenever entries exist.
    */
   private int selectedIndex = -1;
   /**
    * These field initializers read static labels, which the static initializer has already set
    * before any instance exists.
    */
   private final Command addEntryCommand = new Command(addLabel, 1, 1);
   private final Command deleteEntryCommand = new Command(deleteLabel, 1, 2);
   private final Command backCommand;
   private Form addForm;
   private TextField shortField;
   private TextField longField;
   private TextField numberField;
   private final Command confirmCommand;
   private final Command cancelCommand;
   private static String cancelLabel;
   private static String confirmLabel;
   private static String recordStoreName;
   private static String backLabel;
   private static String addLabel;
   private static String deleteLabel;
   private static String emptyListText;
   private static String listTitle;
   private static String xFieldLabel;
   private static String yFieldLabel;
   private static String zFieldLabel;
   private static String addTitle;

   private SaveSlotMenu() {
      this.backCommand = new Command(backLabel, 3, 3);
      this.confirmCommand = new Command(confirmLabel, 4, 1);
      this.cancelCommand = new Command(cancelLabel, 3, 2);
   }

   /**
    * Replaces the list form on every call rather than editing the old one. With no entries it
    * shows the empty text and only add and back; otherwise an exclusive group lists element 0 of
    * each entry's String array.
    */
   private void buildListForm() {
      this.myForm = new Form(listTitle);
      this.listGroup = null;
      String[] names;
      if(DataLoader.entries.size() == 0) {
         this.myForm.append(new StringItem(null, emptyListText));
         this.myForm.addCommand(this.addEntryCommand);
         this.myForm.addCommand(this.backCommand);
         this.myForm.setCommandListener(this);
      } else {
         names = new String[DataLoader.entries.size()];

         for(int i = 0; i < DataLoader.entries.size(); ++i) {
            String[] entry = (String[])DataLoader.entries.elementAt(i);
            names[i] = entry[0];
         }

         this.listGroup = new ChoiceGroup(null, 1, names, null);
         // An out-of-range position falls back to the first entry: selectedIndex 5 with three
         // entries becomes 0.
         if(this.selectedIndex < 0 || this.selectedIndex >= names.length) {
            this.selectedIndex = 0;
         }

         this.listGroup.setSelectedIndex(this.selectedIndex, true);
         this.myForm.append(this.listGroup);
         this.myForm.addCommand(this.addEntryCommand);
         this.myForm.addCommand(this.deleteEntryCommand);
         this.myForm.addCommand(this.backCommand);
         this.myForm.setCommandListener(this);
      }

   }

   public void show() {
      // Syncing first makes the rebuilt list reflect the current entries.
      DataLoader.sync();
      this.buildListForm();
      Display.getDisplay(GameMidlet.instance).setCurrent(this.myForm);
   }

   private void showAddForm() {
      this.addForm = new Form(addTitle);
      this.addForm.append(this.shortField = new TextField(xFieldLabel, "", 32, 0));
      this.addForm.append(this.longField = new TextField(yFieldLabel, "", 64, 0));
      // TextField constraint 0 is ANY and 2 is NUMERIC, so the third field accepts at most six
      // digits.
      this.addForm.append(this.numberField = new TextField(zFieldLabel, "", 6, 2));
      this.addForm.addCommand(this.confirmCommand);
      this.addForm.addCommand(this.cancelCommand);
      this.addForm.setCommandListener(this);
      Display.getDisplay(GameMidlet.instance).setCurrent(this.addForm);
   }

   @Override
   public void commandAction(Command command, Displayable displayable) {
      // Commands from any other displayable are ignored.
      if(displayable == this.myForm) {
         this.handleListCommand(command);
      } else if(displayable == this.addForm) {
         this.handleAddCommand(command);
      }

   }

   /**
    * The record layout is an unsigned count byte (0 to 255), then per entry a UTF name, a UTF
    * code, a short, a byte and an int; extra is always zeroed. The arrays are replaced only when
    * the record has data, but reload and restoreSelectedMap run in both cases.
    */
   private void loadRecords() {
      try {
         byte[] data;
         if((data = RMS.readRecord(recordStoreName)) != null && data.length > 0) {
            DataInputStream stream;
            int count;
            GameMidlet.names = new String[count = (stream = new DataInputStream(new ByteArrayInputStream(data))).readByte() & 255];
            GameMidlet.codes = new String[count];
            GameMidlet.levels = new short[count];
            GameMidlet.kinds = new byte[count];
            GameMidlet.values = new int[count];
            GameMidlet.extra = new byte[count];

            for(int i = 0; i < count; ++i) {
               GameMidlet.names[i] = stream.readUTF();
               GameMidlet.codes[i] = stream.readUTF();
               GameMidlet.levels[i] = stream.readShort();
               GameMidlet.kinds[i] = stream.readByte();
               GameMidlet.values[i] = stream.readInt();
               GameMidlet.extra[i] = 0;
            }

            stream.close();
         }

         DataLoader.reload();
         AccountMenu.restoreSelectedMap();
      } catch (Exception e) {
         ;
      }

   }

   private static void initStrings() {
      byte[] addLabelBytes = new byte[]{};              // addLabel
      addLabel = decodeString(addLabelBytes);
      byte[] deleteLabelBytes = new byte[]{};           // deleteLabel
      deleteLabel = decodeString(deleteLabelBytes);
      byte[] backLabelBytes = new byte[]{};             // backLabel
      backLabel = decodeString(backLabelBytes);
      byte[] confirmLabelBytes = new byte[]{};          // confirmLabel
      confirmLabel = decodeString(confirmLabelBytes);
      byte[] cancelLabelBytes = new byte[]{};           // cancelLabel
      cancelLabel = decodeString(cancelLabelBytes);
      byte[] listTitleBytes = new byte[]{};             // listTitle
      listTitle = decodeString(listTitleBytes);
      byte[] emptyListTextBytes = new byte[]{};         // emptyListText
      emptyListText = decodeString(emptyListTextBytes);
      byte[] addTitleBytes = new byte[]{};              // addTitle
      addTitle = decodeString(addTitleBytes);
      byte[] xFieldLabelBytes = new byte[]{};           // xFieldLabel
      xFieldLabel = decodeString(xFieldLabelBytes);
      byte[] yFieldLabelBytes = new byte[]{};           // yFieldLabel
      yFieldLabel = decodeString(yFieldLabelBytes);
      byte[] zFieldLabelBytes = new byte[]{};           // zFieldLabel
      zFieldLabel = decodeString(zFieldLabelBytes);
      byte[] recordStoreNameBytes = new byte[]{};       // recordStoreName
      recordStoreName = decodeString(recordStoreNameBytes);
   }

   private static String decodeString(byte[] encoded) {
      int length = encoded.length - 2;
      byte[] decoded = new byte[length];
      byte[] key = new byte[]{};

      for(int i = 0; i < length; ++i) {
         decoded[i] = (byte)((encoded[i] & 255 ^ i * 13 & 255 ^ key[i * 7 + 3 & 15] & 255) - (key[i & 15] & 255) & 255);
      }

      int checksum = 0;

      for(int i = 0; i < length; ++i) {
         checksum = (checksum * 31 + (decoded[i] & 255) & '\uffff');
      }

      if(checksum != ((encoded[length] & 255) << 8 | encoded[length + 1] & 255)) {
         return "";
      } else {
         try {
            return new String(decoded, 0, length, "UTF-8");
         } catch (Exception e) {
            return "";
         }
      }
   }

   private void handleListCommand(Command command) {
      // The selection is captured before any action so the rebuilt list can reselect it. Without a
      // choice group it becomes -1, which blocks delete.
      this.selectedIndex = this.listGroup != null && DataLoader.entries.size() > 0?this.listGroup.getSelectedIndex():-1;
      if(command == this.backCommand) {
         Display.getDisplay(GameMidlet.instance).setCurrent(GameCanvas.instance);
      } else if(command == this.addEntryCommand) {
         this.showAddForm();
      } else if(command == this.deleteEntryCommand && this.selectedIndex >= 0 && this.selectedIndex < DataLoader.entries.size()) {
         DataLoader.removeEntry(this.selectedIndex);
         // Keeps the position on a valid row: deleting index 2 of three entries leaves two and
         // selects index 1. Deleting the last entry gives -1, and the rebuilt form then shows the
         // empty text.
         this.selectedIndex = Math.min(this.selectedIndex, DataLoader.entries.size() - 1);
         this.loadRecords();
         this.buildListForm();
         Display.getDisplay(GameMidlet.instance).setCurrent(this.myForm);
      }
   }

   private void handleAddCommand(Command command) {
      if(command == this.confirmCommand) {
         String shortText = this.shortField.getString().trim();
         String longText = this.longField.getString().trim();
         String numberText = this.numberField.getString().trim();
         // If any trimmed field is empty, nothing is added and the existing list form returns
         // unchanged.
         if(shortText.length() == 0 || longText.length() == 0 || numberText.length() == 0) {
            Display.getDisplay(GameMidlet.instance).setCurrent(this.myForm);
            return;
         }

         DataLoader.addEntry(shortText, longText, numberText);
         this.loadRecords();
         this.buildListForm();
         Display.getDisplay(GameMidlet.instance).setCurrent(this.myForm);
      } else {
         // Cancel returns to the existing list form without rebuilding it, because nothing
         // changed.
         Display.getDisplay(GameMidlet.instance).setCurrent(this.myForm);
      }

   }

   public static SaveSlotMenu getInstance() {
      if(instance == null) {
         instance = new SaveSlotMenu();
      }

      return instance;
   }

   static {
      // Decodes all labels and the record store name when the class initializes, before
      // getInstance can create the commands.
      initStrings();
   }
}
