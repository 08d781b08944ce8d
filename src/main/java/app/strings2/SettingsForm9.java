/*
 * Shows an LCDUI form for editing a mode choice and six numeric settings kept in public statics,
 * and persists them in RMS. The static block prepares the labels and restores the saved mode;
 * loadSettings separately restores the six values, and the form's fields start from whatever the
 * statics hold when it is built. Saving parses every field first, then stores the mode and a
 * fixed-order record of five ints and a long, the same order loadSettings reads back, then acts on
 * the chosen mode. Cancel or a finished save returns the display to Screens.display.
 */
package app.strings2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

import lib.Display;
import lib.Form;

public class SettingsForm9 extends Form implements CommandListener {
	
	private Command saveCommand;
	private static String titleText;
	private static String modeLabel;
	private static String modeOption0;
	private static String modeOption1;
	private static String modeOption2;
	private static String modeOption3;
	private static String menuWidthLabel;
	private static String menuHeightLabel;
	private static String volumeLabel;
	private static String brightnessLabel;
	private static String difficultyLabel;
	private static String highScoreLabel;
	private static String footerText;
	private static String saveLabel;
	private static String cancelLabel;
	private static String settingsKey;
	private static String modeKey;
	private static String flagKey;
	private static String enabledMessage;
	private static String disabledMessage;
	private static String defaultMessage;
	private ChoiceGroup modeGroup;
	private TextField menuWidthField;
	private TextField menuHeightField;
	private TextField volumeField;
	private TextField brightnessField;
	private TextField difficultyField;
	private TextField highScoreField;
	private static int selectedMode;
	/**
	 * Defaults stay in force until loadSettings finds a stored record.
	 */
	public static int menuWidth = 20;
	public static int menuHeight = 23;
	public static int volumeLevel = 2;
	public static int brightness = 100;
	public static int difficulty = 216;
	public static long highScore = 80l;
	
	public SettingsForm9() {
		super(titleText);
		// Choice type 1 is EXCLUSIVE, so exactly one of the four modes is chosen.
		append(modeGroup = new ChoiceGroup(modeLabel, 1,new String[] { modeOption0, modeOption1, modeOption2, modeOption3 }, null));
		// Fields hold at most 9 digits, so any accepted entry fits in an int: 999,999,999 is below
		// 2^31 - 1.
		append(menuWidthField = new TextField(menuWidthLabel, String.valueOf(menuWidth), 9, TextField.NUMERIC));
		append(menuHeightField = new TextField(menuHeightLabel, String.valueOf(menuHeight), 9, TextField.NUMERIC));
		append(volumeField = new TextField(volumeLabel, String.valueOf(volumeLevel), 9, TextField.NUMERIC));
		append(brightnessField = new TextField(brightnessLabel, String.valueOf(brightness), 9, TextField.NUMERIC));
		append(difficultyField = new TextField(difficultyLabel, String.valueOf(difficulty), 9, TextField.NUMERIC));
		append(highScoreField = new TextField(highScoreLabel, String.valueOf(highScore), 9, TextField.NUMERIC));
		append(footerText);
		addCommand(saveCommand = new Command(saveLabel, Command.OK, 0));
		addCommand(new Command(cancelLabel, Command.EXIT, 0));
		setCommandListener(this);
		// selectedMode has already been clamped to 0..3, so the index is always valid for the four
		// options.
		modeGroup.setSelectedIndex(selectedMode, true);
	}
	
	// Out-of-range modes fall back to the last option
	private static int clampMode(int mode) {
		// For example -1 and 5 both become 3, while 2 is kept.
		if (mode < 0 || mode > 3) {
			mode = 3;
		}

		return mode;
	}
	
	private static void initStrings() {
		titleText = decodeText(new byte[0]);
		modeLabel = decodeText(new byte[0]);
		modeOption0 = decodeText(new byte[0]);
		modeOption1 = decodeText(new byte[0]);
		modeOption2 = decodeText(new byte[0]);
		modeOption3 = decodeText(new byte[0]);
		menuWidthLabel = decodeText(new byte[0]);
		menuHeightLabel = decodeText(new byte[0]);
		volumeLabel = decodeText(new byte[0]);
		brightnessLabel = decodeText(new byte[0]);
		difficultyLabel = decodeText(new byte[0]);
		highScoreLabel = decodeText(new byte[] { 66, 24, 0, 102, 62, 77, 60,
				-78, -104, 111, 20, -53, -54, -78, -52, -120, 40, -117, -9,
				-31, 6, 82 });
		footerText = decodeText(new byte[0]);
		saveLabel = decodeText(new byte[0]);
		cancelLabel = decodeText(new byte[] { 80, -29, 0, -39, 77, 57, 5, -69 });
		settingsKey = decodeText(new byte[0]);
		modeKey = decodeText(new byte[0]);
		flagKey = decodeText(new byte[] { 84, -29, 0, 52, 55, 53, 58, 16, -35, -84, -73 });
		enabledMessage = decodeText(new byte[0]);
		disabledMessage = decodeText(new byte[0]);
		defaultMessage = decodeText(new byte[0]);
	}

	// Decodes an obfuscated string; yields an empty string when the trailing checksum does not match
	private static String decodeText(byte[] encoded) {
		// Same layout as the game screen's decoder: the last two bytes are the big-endian checksum
		// of the decoded bytes.
		int length = encoded.length - 2;
		byte[] decoded = new byte[length];
		byte[] key = new byte[] {};

		for (int i = 0; i < length; ++i) {
			decoded[i] = (byte) (((encoded[i] & 255) ^ i * 13 & 255 ^ key[i * 7 + 3 & 15] & 255) - (key[i & 15] & 255) & 255);
		}

		int checksum = 0;

		for (int i = 0; i < length; ++i) {
			int value = decoded[i] & 255;
			checksum = (checksum * 31 + value & 65535);
		}

		int expected = (encoded[length] & 255) << 8 | encoded[length + 1] & 255;
		if (checksum != expected) {
			return "";
		} else {
			try {
				return new String(decoded, 0, length, "UTF-8");
			} catch (Exception ex) {
				return "";
			}
		}
	}

	static void loadSettings() {
		byte[] data;
		// Without a stored record every value keeps its default.
		if ((data = RMS.loadBytes(settingsKey))
				 != null) {
			ByteArrayInputStream byteIn;
			DataInputStream dataIn = new DataInputStream(
					byteIn = new ByteArrayInputStream(data));

			try {
				// The read order must match the write order in commandAction: five ints and then
				// one long, 28 bytes in all. If a read fails partway, the values already read stay
				// and the rest keep their old values.
				menuWidth = dataIn.readInt();
				menuHeight = dataIn.readInt();
				volumeLevel = dataIn.readInt();
				brightness = dataIn.readInt();
				difficulty = dataIn.readInt();
				highScore = dataIn.readLong();
				dataIn.close();
				byteIn.close();
			} catch (Exception ignored) {
			}
		}
	}

	@Override
	public void commandAction(Command command,
			Displayable screen) {
		if (command == saveCommand) {
			ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
			DataOutputStream dataOut = new DataOutputStream(byteOut);

			try {
				// All six fields are parsed before anything is stored, so a blank or invalid field
				// returns early, changes nothing and leaves the form on screen.
				int width = Integer.parseInt(menuWidthField.getString());
				int height = Integer.parseInt(menuHeightField.getString());
				int volume = Integer.parseInt(volumeField.getString());
				int bright = Integer.parseInt(brightnessField.getString());
				int level = Integer.parseInt(difficultyField.getString());
				long score = Long.parseLong(highScoreField.getString());
				int selectedIndex;
				// The clamped mode is saved, but the branch below tests the raw index.
				selectedMode = clampMode(selectedIndex = modeGroup.getSelectedIndex());
				RMS.saveInt(modeKey, selectedMode);
				menuWidth = width;
				menuHeight = height;
				volumeLevel = volume;
				brightness = bright;
				difficulty = level;
				highScore = score;
				// Written in the same order loadSettings reads them.
				dataOut.writeInt(menuWidth);
				dataOut.writeInt(menuHeight);
				dataOut.writeInt(volumeLevel);
				dataOut.writeInt(brightness);
				dataOut.writeInt(difficulty);
				dataOut.writeLong(highScore);
				RMS.saveBytes(settingsKey, byteOut.toByteArray());
				dataOut.flush();
				byteOut.flush();
				// Mode 0 turns the deadline on and stores 1 under flagKey, mode 3 turns it off and
				// stores -1, and modes 1 and 2 hand control to GameLoop. The final branch runs
				// only for an index outside 0..3.
				if (selectedIndex == 0) {
					GameLoop.hasDeadline = true;
					RMS.saveInt(flagKey, 1);
					GameLoop.log(enabledMessage);
				} else if (selectedIndex == 3) {
					GameLoop.hasDeadline = false;
					RMS.saveInt(flagKey, -1);
					GameLoop.log(disabledMessage);
				} else if (selectedIndex == 1) {
					GameLoop.returnToDefault();
				} else if (selectedIndex == 2) {
					GameLoop.leaveCurrentScreen();
				} else {
					GameLoop.log(defaultMessage);
				}
			} catch (NumberFormatException e) {
				return;
			} catch (Exception ignored) {
			}
		}

		// Reached on cancel and after a save, including one that failed with a non-numeric error.
		Display.getDisplay(GameMidlet.instance).setCurrent(Screens.display);
	}
	
	static {
		// The labels are decoded first because modeKey is one of them and must exist before the
		// saved mode is read.
		initStrings();
		{
			selectedMode = clampMode(RMS.loadInt(modeKey));
		}
	}
}
