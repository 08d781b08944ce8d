/*
 * Edits and stores game settings: four choice indexes, two flags and a numeric count. The values
 * live in static fields, so loadSettings can restore them from an RMS record before any form
 * exists, and each new form preselects its controls from them. Saving copies the controls into
 * those fields and writes them as one binary record under storageKey. Labels come from
 * checksum-verified byte strings that are decoded when the class loads.
 */
package app.strings;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.OutputStream;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

import lib.Display;
import lib.Form;

public class SettingsForm5 extends Form implements CommandListener {

	// ── Strings ──────────────────────────────────────────────────────────

	private static String formTitle;
	private static String speedGroupLabel;
	private static String speedOptionOne;
	private static String speedOptionTwo;
	private static String levelGroupLabel;
	private static String levelOptionOne;
	private static String levelOptionTwo;
	private static String levelOptionThree;
	private static String levelOptionFour;
	private static String difficultyGroupLabel;
	private static String difficultyOptionOne;
	private static String difficultyOptionTwo;
	private static String modeGroupLabel;
	private static String modeOptionOne;
	private static String modeOptionTwo;
	private static String flagGroupLabel;
	private static String flagOptionOne;
	private static String flagOptionTwo;
	private static String countFieldLabel;
	private static String saveCommandLabel;
	private static String cancelCommandLabel;
	private static String storageKey;
	private static String savedMessage;

	// ── Form fields ───────────────────────────────────────────────────────

	private ChoiceGroup speedGroup;
	private ChoiceGroup levelGroup;
	private ChoiceGroup difficultyGroup;
	private ChoiceGroup modeGroup;
	private ChoiceGroup flagGroup;
	private TextField countField;

	// ── Stored settings ───────────────────────────────────────────────────

	public static int speedIndex;
	public static int levelIndex;
	public static int difficultyIndex;
	public static int modeIndex;
	/**
	 * This default of 5 stays in place until a saved record is read.
	 */
	public static int countValue = 5;
	private static boolean flagA = false;
	public static boolean flagB = false;

	private Command saveCommand;

	// ── Constructor ───────────────────────────────────────────────────────

	public SettingsForm5() {
		super(formTitle);

		append(speedGroup = new ChoiceGroup(speedGroupLabel, 1,
				new String[] {speedOptionOne, speedOptionTwo}, null));

		append(levelGroup = new ChoiceGroup(levelGroupLabel, 1,
				new String[] {levelOptionOne, levelOptionTwo, levelOptionThree, levelOptionFour}, null));

		append(difficultyGroup = new ChoiceGroup(difficultyGroupLabel, 1,
				new String[] {difficultyOptionOne, difficultyOptionTwo}, null));

		append(modeGroup = new ChoiceGroup(modeGroupLabel, 1,
				new String[] {modeOptionOne, modeOptionTwo}, null));

		// Type 2 makes a multiple-choice group, so each of the two flags is set on its own, by
		// index.
		append(flagGroup = new ChoiceGroup(flagGroupLabel, 2,
				new String[] {flagOptionOne, flagOptionTwo}, null));

		// Constraint 2 allows numeric input only, at most 9 characters, and the field starts with
		// the current countValue.
		append(countField = new TextField(countFieldLabel, String.valueOf(countValue), 9, 2));

		// Command types 4 and 7 are the MIDP OK and EXIT kinds; only saveCommand is acted on.
		addCommand(saveCommand = new Command(saveCommandLabel, 4, 0));
		addCommand(new Command(cancelCommandLabel, 7, 0));
		setCommandListener(this);

		// Stored indexes must fit their groups (levelIndex 0 to 3, the others 0 or 1), or
		// setSelectedIndex throws.
		levelGroup.setSelectedIndex(levelIndex, true);
		difficultyGroup.setSelectedIndex(difficultyIndex, true);
		modeGroup.setSelectedIndex(modeIndex, true);
		flagGroup.setSelectedIndex(0, flagA);
		flagGroup.setSelectedIndex(1, flagB);
		speedGroup.setSelectedIndex(speedIndex, true);
	}

	// ── Decoder ───────────────────────────────────────────────────────────

	private static String decodeString(byte[] bytes) {
		// Same checksum-verified decoder as the options form's: the last two bytes carry the
		// expected 16-bit hash.
		int len = bytes.length - 2;
		byte[] out = new byte[len];
		byte[] key = new byte[] {};

		for (int i = 0; i < len; i++) {
			int byteA = bytes[i] & 0xFF;
			int byteB = (i * 13) & 0xFF;
			int keyIndex = (i * 7 + 3) & 0xF;
			int byteC = key[keyIndex] & 0xFF;
			int byteD = byteA ^ byteB ^ byteC;
			int keyVal = key[i & 0xF] & 0xFF;
			out[i] = (byte)((byteD - keyVal) & 0xFF);
		}

		int hash = 0;

		for (int i = 0; i < len; i++) {
			// The hash is kept to 16 bits: bytes 1 then 2 give 1, then 1*31+2 = 33.
			hash = (hash * 31 + (out[i] & 0xFF)) & 0xFFFF;
		}

		int expectedHash = ((bytes[len] & 0xFF) << 8) | (bytes[len + 1] & 0xFF);

		if (hash != expectedHash) {
			return "";
		}

		try {
			return new String(out, 0, len, "UTF-8");
		} catch (Exception e) {
			return "";
		}
	}

	// ── Load string table ─────────────────────────────────────────────────

	private static void initStrings() {
formTitle = decodeString(new byte[] {});
speedGroupLabel = decodeString(new byte[] {});
speedOptionOne = decodeString(new byte[] {});
speedOptionTwo = decodeString(new byte[] {});
levelGroupLabel = decodeString(new byte[] {});
levelOptionOne = decodeString(new byte[] {});
levelOptionTwo = decodeString(new byte[] {});
levelOptionThree = decodeString(new byte[] {});
levelOptionFour = decodeString(new byte[] {});
difficultyGroupLabel = decodeString(new byte[] {});
difficultyOptionOne = decodeString(new byte[] {});
difficultyOptionTwo = decodeString(new byte[] {});
modeGroupLabel = decodeString(new byte[] {});
modeOptionOne = decodeString(new byte[] {});
modeOptionTwo = decodeString(new byte[] {});
flagGroupLabel = decodeString(new byte[] {});
flagOptionOne = decodeString(new byte[] {});
flagOptionTwo = decodeString(new byte[] {});
countFieldLabel = decodeString(new byte[] {});
saveCommandLabel = decodeString(new byte[] {});
cancelCommandLabel = decodeString(new byte[] {});
storageKey = decodeString(new byte[] {});
savedMessage = decodeString(new byte[] {});
	}

	// ── CommandListener ───────────────────────────────────────────────────

	@Override
	public void commandAction(Command command, Displayable displayable) {
		if (command == saveCommand) {
			OutputStream buffer = new ByteArrayOutputStream();
			DataOutputStream dataOut = new DataOutputStream(buffer);

			try {
				// The count is parsed before any field is assigned, so a non-numeric entry leaves
				// every setting unchanged.
				int count = Integer.parseInt(countField.getString());
				levelIndex = levelGroup.getSelectedIndex();
				difficultyIndex = difficultyGroup.getSelectedIndex();
				modeIndex = modeGroup.getSelectedIndex();
				countValue = count;
				flagA = flagGroup.isSelected(0);
				flagB = flagGroup.isSelected(1);
				speedIndex = speedGroup.getSelectedIndex();

				// Record layout: four ints, two booleans, then one int, which makes 4+4+4+4+1+1+4
				// = 22 bytes. loadSettings must read them in this exact order.
				dataOut.writeInt(levelIndex);
				dataOut.writeInt(difficultyIndex);
				dataOut.writeInt(modeIndex);
				dataOut.writeInt(countValue);
				dataOut.writeBoolean(flagA);
				dataOut.writeBoolean(flagB);
				dataOut.writeInt(speedIndex);

				RMS.write(storageKey, ((ByteArrayOutputStream)buffer).toByteArray());
				dataOut.flush();
				buffer.flush();
				Logger.log(savedMessage);
			} catch (NumberFormatException ex) {
				// A count that fails to parse returns without switching the display, so the form
				// stays open for correction.
				return;
			} catch (Exception ex) {}
		}

		// Reached by cancel, after a successful save, and after any exception other than a
		// number-format one.
		Display.getDisplay(GameMidlet.instance).setCurrent(GameCanvas.instance);
	}

	// ── Load persisted settings ───────────────────────────────────────────

	static void loadSettings() {
		byte[] data;
		// When RMS.read gives null nothing changes, and the defaults stay: zero indexes, false
		// flags and a count of 5.
		if ((data = RMS.read(storageKey)) != null) {
			ByteArrayInputStream bufferIn = new ByteArrayInputStream(data);
			DataInputStream dataIn = new DataInputStream(bufferIn);
			try {
				// Fields are read in the same order commandAction writes them. If the record is
				// short, reading stops at the first failed read: fields already read keep their
				// new values and the rest keep their old ones.
				levelIndex = dataIn.readInt();
				difficultyIndex = dataIn.readInt();
				modeIndex = dataIn.readInt();
				countValue = dataIn.readInt();
				flagA = dataIn.readBoolean();
				flagB = dataIn.readBoolean();
				speedIndex = dataIn.readInt();
				dataIn.close();
				bufferIn.close();
			} catch (Exception ex) {}
		}
	}

	// ── Static initializer ────────────────────────────────────────────────
	static {
		// Runs at class load, so storageKey is set before loadSettings reads it.
		initStrings();
	}
}
