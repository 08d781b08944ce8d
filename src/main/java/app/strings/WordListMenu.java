/*
 * Holds a word list in a static Vector shared across instances and keeps it in record 1 of a
 * record store as a single "-"-terminated string. Class initialization first fills the label and
 * store fields, then creates the instance, whose constructor reads back the saved words before
 * building its commands. showList renders the words, and commandAction drives the add form,
 * deletion of the selected entry, and saving, after which the display moves to MainMenu.instance.
 * containsWord lets callers check a value against the loaded words.
 */
package app.strings;

import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import lib.Display;
import lib.Form;

public final class WordListMenu implements CommandListener{
	private static String saveLabel ;
	private static String addLabel ;
	private static String deleteLabel ;
	private static String backLabel ;
	private static String listTitle ;
	/**
	 * The thirteen static strings are set only in initStrings, which must run before anything
	 * reads them.
	 */
	private static String emptyMessage ;
	private static String iconPath ;
	private static String storeName ;
	private static String nextScreenKey ;
	private static String addFormTitle ;
	private static String wordFieldLabel ;
    private static String defaultValue ;
    private static String charsetName ;
	/**
	 * commandAction identifies commands by reference, so these exact objects must be the ones
	 * added to the forms.
	 */
	private Command saveCommand, addCommand, deleteCommand, okCommand, backCommand;
	private ChoiceGroup choices;
	private TextField wordField;
	private Form addForm;
	private Form listForm;
	private Image icon;
	private static WordListMenu instance;
	private static Vector words = new Vector();

	static {
		initStrings(); 
		instance = new WordListMenu();
	}

	/**
	 * Every construction runs loadWords, which appends to the shared Vector without clearing it
	 * first.
	 */
	public WordListMenu() {
		loadWords();
		saveCommand = new Command(saveLabel, Command.EXIT, 1);
		addCommand = new Command(addLabel, Command.SCREEN, 1);
		deleteCommand = new Command(deleteLabel, Command.SCREEN, 2);
		// The OK command has an empty label and is added only to the add form.
		okCommand = new Command("", Command.OK, 1);
		backCommand = new Command(backLabel, Command.EXIT, 1);
	}

	private static void deleteRecordStore(String rsName) {
		try {
			lib.RecordStore.eeleteRecordStore(rsName);
		} catch (Exception e) {
		}
	}

	private static boolean saveRecord(int id, String data) {
		RecordStore rs = null;
		try {
			rs = lib.RecordStore.epenRecordStore(storeName, true);

			int count = rs.getNumRecords();
			// getNumRecords is never negative, so this adds exactly one empty record to an empty
			// store and none otherwise.
			if (count <= 0) { 
				byte[] aData = new byte[0];
				for (int i = 0; i < (1 - count); i++) {
					rs.addRecord(aData, 0, 0);
				}
			}

			byte[] bData = data.getBytes(charsetName);
			rs.setRecord(1, bData, 0, bData.length);
			return true;
		} catch (Exception e) {
			return false;
		} finally {
			// Closes the store on both the success and the failure path.
			closeStore(rs);
		}
	}

	private static void closeStore(RecordStore rs) {
		if (rs != null) {
			try {
				rs.closeRecordStore();
			} catch (Exception e) {
			}
		}
	}

	public static WordListMenu getInstance() {
		// The static block already assigns instance, so a new one is built here only if the field
		// was later set to null.
		if (instance == null) {
			instance = new WordListMenu();
		}
		return instance;
	}

	private static void loadWords() {
	    String data = loadRecord(1, defaultValue);
	    // When loadRecord falls back to defaultValue, no words are added.
	    if (!data.equals(defaultValue)) {	
			
			String sep = "-";
			Vector words2 = new Vector();
			
			String separator = sep;
			if (!data.endsWith(sep)) {
				data += sep;
			} 

			int pos = 0;
			int bp = data.indexOf(separator);

			while (bp != -1) {
				// Takes the text between pos and the next separator, then moves pos just past it;
				// "x-y-" yields "x" and "y".
				words2.addElement(data.substring(pos, bp));
				pos = bp + separator.length();
				bp = data.indexOf(separator, pos);
			}
			
			String[] words3 = new String[words2.size()];
			words2.copyInto(words3);
			
			for (int i = 0; i < words3.length; i++) {
				words.addElement(words3[i]);
			}
			
	    }
	}
	
	private static String loadRecord(int id, String def) {
		RecordStore rs = null;
		try {
			rs = lib.RecordStore.epenRecordStore(storeName, true);
			// Always reads record 1, whatever id is; any failure returns def instead.
			byte[] aData = rs.getRecord(1);
			return new String(aData, charsetName);
		} catch (Exception e) {
		} finally {
			closeStore(rs);
		}
		return def;
	}

	public static boolean containsWord(String word) {
		return words.contains(ImageDecoder.decode(word));
	}

    // Decodes an obfuscated string; the last two bytes hold a checksum of the decoded bytes.
    private static String decodeString(byte[] data) {
        int len = data.length - 2;
        byte[] key = {};
        byte[] dec = new byte[len];
        for (int i = 0; i < len; i++) {
            int k1 = key[i & 0x0F] & 0xFF;
            int k2 = key[(i * 7 + 3) & 0x0F] & 0xFF;
            int b = data[i] & 0xFF;
            // Per byte: XOR with (i*13) & 0xFF, XOR with k2, subtract k1, then mask to 8 bits, so
            // 3 - 5 = -2 becomes 254.
            b ^= (i * 13) & 0xFF;
            b ^= k2;
            b -= k1;
            dec[i] = (byte) (b & 0xFF);
        }
        // Each step multiplies by 31, adds the byte and keeps the low 16 bits.
        int ck = 0;
        for (int i = 0; i < len; i++) {
            ck = (ck * 31 + (dec[i] & 0xFF)) & 0xFFFF;
        }
        int exp = ((data[len] & 0xFF) << 8) | (data[len + 1] & 0xFF);
        if (ck != exp) {
            return "";
        }
        try {
            return new String(dec, 0, len, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * A field whose checksum does not match is left as an empty string.
     */
    private static void initStrings() {
        saveLabel = decodeString(new byte[]{});
        addLabel = decodeString(new byte[]{});
        deleteLabel = decodeString(new byte[]{});
        backLabel = decodeString(new byte[]{});
        listTitle = decodeString(new byte[]{});
        emptyMessage = decodeString(new byte[]{});
        iconPath = decodeString(new byte[]{});
        storeName = decodeString(new byte[]{});
        nextScreenKey = decodeString(new byte[]{});
        addFormTitle = decodeString(new byte[]{});
        wordFieldLabel = decodeString(new byte[]{});
        defaultValue = decodeString(new byte[]{});
        charsetName = decodeString(new byte[]{});
    }



	/**
	 * The commands are distinct objects, so at most one if block runs per call.
	 */
	@Override
	public final void commandAction(Command c, Displayable s) {
		
		if (c == saveCommand) {
			deleteRecordStore(storeName);
			boolean saved;
			if (words.size() <= 0) {
			    saved = saveRecord(1, "");
			} else {
				StringBuffer tmp = new StringBuffer();
				for (int i=0; i<words.size(); i++) {
					String word = (String) words.elementAt(i);
					// Each word is followed by "-", and an empty list is saved as an empty string.
					tmp.append(word + "-");
				}
				saved = saveRecord(1, tmp.toString());
			}
			if (!saved) {
				return; // the list stays on screen with its words, to be saved again
			}
	        // Leaves the list only after saveRecord has returned true.
	        Display.getDisplay(GameMidlet.instance).setCurrent(MainMenu.instance);
	        Logger2.log(nextScreenKey);
		}
		
		if (c == addCommand) {
			addForm = new Form(addFormTitle);
			// A fresh form and field are built each time, with no initial text, room for 5000
			// characters and no input constraint.
			wordField = new TextField(wordFieldLabel, null, 5000, TextField.ANY);
			addForm.append(wordField);
			addForm.addCommand(okCommand);
			addForm.addCommand(backCommand);
			addForm.setCommandListener(this);
			Display.getDisplay(GameMidlet.instance).setCurrent(addForm);
		}

		if (c == deleteCommand) {
			// choices is built only when words is non-empty, the only case in which delete is
			// offered; -1 means no selection.
			int selected = choices.getSelectedIndex();
			
			if (selected < 0) {
				return;
			} else {
				String selectedWord = choices.getString(selected);
				for (int i=0; i<words.size(); i++) {
					String word = (String) words.elementAt(i);
					
					// The first equal word is removed, so with duplicates the earliest copy goes.
					if (selectedWord.equals(word)) {
						words.removeElementAt(i);
						showList();
						break;
					}
				}
			}
			
		}

		if (c == backCommand) {
			// Back discards the typed text and shows the list again.
			showList();
		}
		
		if (c == okCommand) {
			String word = wordField.getString();
			
			// Empty text and text containing the "-" separator are ignored, but the list is shown
			// again either way.
			if(!word.equals("") && word.indexOf("-") == -1){
				words.addElement(word);
			}
			showList();
		}
	}

	public final void showList() {
		if (words.size() <= 0) {
			listForm = new Form(listTitle);
			listForm.append(emptyMessage);
			listForm.addCommand(saveCommand); 
			listForm.addCommand(addCommand); 
			listForm.setCommandListener(this);
			Display.getDisplay(GameMidlet.instance).setCurrent(listForm);
			return;
		}
		
		try {
			// A failed load leaves the previous icon, null at first, so entries may have no image.
			icon = Image.createImage(iconPath);
		} catch (Exception err) {
	
		}
		
		listForm = new Form(listTitle);
		// EXCLUSIVE keeps one entry selected, which delete reads through getSelectedIndex.
		choices = new ChoiceGroup(null, Choice.EXCLUSIVE);
		
		for (int i=0; i<words.size(); i++) {
			String word = (String) words.elementAt(i);
			choices.append(word, icon);
		}
		
		listForm.append(choices);
		listForm.addCommand(saveCommand); 
		listForm.addCommand(addCommand); 
		listForm.addCommand(deleteCommand); 
		listForm.setCommandListener(this);
		Display.getDisplay(GameMidlet.instance).setCurrent(listForm);
	}
}
