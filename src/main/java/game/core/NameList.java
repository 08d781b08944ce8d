/*
 * Keeps a static list of names, loaded at class start from record 1 of a record store as one
 * '-'-separated string. showMenu builds a form listing the names. commandAction adds or removes
 * entries and, on confirm, writes the whole list back and returns to the game canvas. containsName
 * lets other code test a name against the list.
 */
package game.core;

import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;

public final class NameList implements CommandListener {
	private ChoiceGroup choices;
	private Command deleteCommand;
   private static String addLabel;
   private static String menuTitle;
   private Image icon;
   private static String removeLabel;
   private Command okCommand;
   private static String confirmLabel;
   private static String charsetName;
   private static String iconPath;
   private static String addTitle;
   private Command removeCommand;
   private static String storeName;
   private Command confirmCommand;
	private Form form;
   private static String menuMessage;
	private Form addForm;
   private static NameList instance;
   private static String defaultNames;
   private static String cancelLabel;
   private static Vector names;
   private Command cancelCommand;
	private TextField nameField;
   private static String fieldLabel;

   static {
      // Order matters here: the labels and the store name must be set before the constructor runs,
      // and names must exist before the constructor's loadNames adds to it.
      initStrings();
      names = new Vector();
      instance = new NameList();
   }

   public NameList() {
      loadNames();
      // These are LCDUI command types: 7 is EXIT, 1 is SCREEN and 4 is OK. The OK command on the
      // add form has an empty label.
      this.confirmCommand = new Command(confirmLabel, 7, 1);
      this.deleteCommand = new Command(addLabel, 1, 1);
      this.removeCommand = new Command(removeLabel, 1, 2);
      this.okCommand = new Command("", 4, 1);
      this.cancelCommand = new Command(cancelLabel, 7, 1);
   }

   private static void loadNames() {
      String stored;
      // readNames returns defaultNames when reading fails. In that case, or when the stored text
      // equals it, no names are loaded.
      if (!(stored = readNames(1, defaultNames)).equals(defaultNames)) {
			String separator = "-";
			Vector parts = new Vector();
         String delimiter = separator;
         // A trailing separator is added so the last entry is cut too: "ab-cd" becomes "ab-cd-"
         // and yields ab and cd, while "ab--cd" also yields an empty entry.
         if (!stored.endsWith(separator)) {
            stored = stored + separator;
         }
			int start = 0;
			int end = stored.indexOf(separator);

			while (end != -1) {
				parts.addElement(stored.substring(start, end));
				start = end + delimiter.length();
				end = stored.indexOf(delimiter, start);
			}
         String[] entries = new String[parts.size()];
         parts.copyInto(entries);

			for (int i = 0; i < entries.length; ++i) {
				names.addElement(entries[i]);
			}
		}
	}

	private static void deleteStore(String name) {
		try {
			RecordStore.deleteRecordStore(name);
		} catch (Exception e) {
		}
	}

	public final void commandAction(Command command, Displayable displayable) {
		if (command == this.confirmCommand) {
			// The store is deleted first, so saveNames recreates it and writes record 1 fresh.
			deleteStore(storeName);
			boolean saved;
			if (names.size() <= 0) {
				saved = saveNames(1, "");
			} else {
				// Each name is followed by '-', so ab and cd give "ab-cd-", which loadNames reads
				// back.
				StringBuffer buffer = new StringBuffer();

				for (int i = 0; i < names.size(); ++i) {
					String name = (String) names.elementAt(i);
					buffer.append(name + "-");
				}

				saved = saveNames(1, buffer.toString());
			}
			if (!saved) {
				return; // the list stays on screen with its names, to be saved again
			}

			Display.getDisplay(GameMidlet.instance).setCurrent(GameCanvas.instance);
			AutoBot.log(menuMessage);
		}

		// The command held in deleteCommand opens a fresh form with one text field of up to 5000
		// characters and no input constraint.
		if (command == this.deleteCommand) {
			this.addForm = new Form(addTitle);
			this.nameField = new TextField(fieldLabel, null, 5000, 0);
			this.addForm.append(this.nameField);
			this.addForm.addCommand(this.okCommand);
			this.addForm.addCommand(this.cancelCommand);
			this.addForm.setCommandListener(this);
			Display.getDisplay(GameMidlet.instance).setCurrent(this.addForm);
		}

		if (command != this.removeCommand) {
			if (command == this.cancelCommand) {
				this.showMenu();
			}

			if (command == this.okCommand) {
				String text;
				// Empty text and text containing '-' are refused, since a '-' would split the name
				// in two on reload. Duplicates are accepted.
				if (!(text = this.nameField.getString()).equals("") && text.indexOf("-") == -1) {
					names.addElement(text);
				}

				this.showMenu();
			}
		} else {
			int selected;
			if ((selected = this.choices.getSelectedIndex()) < 0) {
				return;
			}

			String selectedName = this.choices.getString(selected);

			// Only the first stored name equal to the selection is removed, so of two duplicates
			// one stays.
			for (int i = 0; i < names.size(); ++i) {
				if (selectedName.equals((String) names.elementAt(i))) {
					names.removeElementAt(i);
					this.showMenu();
					return;
				}
			}
		}

	}

	public static boolean containsName(String name) {
		// Vector.contains compares with equals, so the normalized form must match the stored text
		// exactly.
		return names.contains(ImageDecoder.normalizeName(name));
	}

	/**
	 * Reverses a per-byte transform that mixes the position times 13 with two bytes of a 16-byte
	 * key. It then checks a 16-bit hash (hash*31 plus each byte) against the last two input bytes.
	 * Short input, a mismatch or a bad encoding gives an empty string.
	 */
	private static String decodeString(byte[] encoded) {
		if (encoded.length < 2) return "";
		int len = encoded.length - 2;
		byte[] out = new byte[len];
		byte[] key = new byte[]{};
		if (key.length == 0) return "";

		for (int k = 0; k < len; k++) {
			out[k] = (byte) (((encoded[k] & 0xFF)
					^ ((k * 13) & 0xFF) ^ key[(k * 7 + 3) & 0x0F] & 0xFF) - (key[k & 0x0F] & 0xFF));
		}
		final int size = out.length;
		int hash = 0;

		for (int i = 0; i < size; i++) {
			hash = (hash * 31 + (out[i] & 0xFF)) & 0xFFFF;
		}
		final long storedHash = ((encoded[len] & 0xFF) << 8)
				| (encoded[len + 1] & 0xFF);
		// the last two bytes hold a checksum of the decoded text
		if (hash != storedHash)
			return "";
		try {
			return new String(out, 0, len, "UTF-8");
		} catch (Exception e) {
			return "";
		}
	}

	public final void showMenu() {
		// With no names, the form has no choice group and no remove command. The remove branch of
		// commandAction, which reads choices, is therefore only reached from the other form.
		if (names.size() <= 0) {
			this.form = new Form(menuTitle);
			this.form.addCommand(this.confirmCommand);
			this.form.addCommand(this.deleteCommand);
			this.form.setCommandListener(this);
			Display.getDisplay(GameMidlet.instance).setCurrent(this.form);
		} else {
			String name;
			try {
				// A failed icon load is ignored, and the entries are appended with whatever the
				// icon field holds, possibly null.
				this.icon = Image.createImage(iconPath);
			} catch (Exception e) {
			}

			this.form = new Form(menuTitle);
			this.choices = new ChoiceGroup(null, 1);

			for (int i = 0; i < names.size(); ++i) {
				name = (String) names.elementAt(i);
				this.choices.append(name, this.icon);
			}

			this.form.append(this.choices);
			this.form.addCommand(this.confirmCommand);
			this.form.addCommand(this.deleteCommand);
			this.form.addCommand(this.removeCommand);
			this.form.setCommandListener(this);
			Display.getDisplay(GameMidlet.instance).setCurrent(this.form);
		}
	}

	private static boolean saveNames(int recordId, String value) {
		javax.microedition.rms.RecordStore store = null;
		try {
			int count;
			// Opens or creates the store and adds empty records until there is one, so setRecord
			// on id 1 has a record to replace. Any failure returns false.
			if ((count = (store = RecordStore.openRecordStore(storeName, true))
					.getNumRecords()) <= 0) {
				byte[] empty = new byte[0];

				for (int i = 0; i < 1 - count; ++i) {
					store.addRecord(empty, 0, 0);
				}
			}

			byte[] bytes = charsetName.length() > 0 ? value.getBytes(charsetName) : value.getBytes();
			store.setRecord(1, bytes, 0, bytes.length);
			return true;
		} catch (Exception e) {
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

	private static void initStrings() {
		byte[] encoded = new byte[]{};

		confirmLabel = decodeString(encoded);
		addLabel = decodeString(encoded);
		removeLabel = decodeString(encoded);
		cancelLabel = decodeString(encoded);
		menuTitle = decodeString(encoded);
		iconPath = decodeString(encoded);
		storeName = decodeString(encoded);
		menuMessage = decodeString(encoded);
		addTitle = decodeString(encoded);
		fieldLabel = decodeString(encoded);
		defaultNames = decodeString(encoded);
		charsetName = decodeString(encoded);
	}

	/**
	 * Always reads record 1 and decodes it the way saveNames encodes it. A missing record or any
	 * other failure returns fallback.
	 */
	private static String readNames(int recordId, String fallback) {
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore(storeName, true);
			byte[] record = store.getRecord(1);
			return charsetName.length() > 0 ? new String(record, charsetName) : new String(record);
		} catch (Exception e) {
			return fallback;
		} finally {
			closeStore(store);
		}
	}

   public static NameList getInstance() {
      if (instance == null) {
         instance = new NameList();
      }

      return instance;
   }
}
