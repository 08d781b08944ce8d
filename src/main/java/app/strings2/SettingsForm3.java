/*
 * Holds the game's settings in public static fields, stores them as one binary record through RMS,
 * and shows them on a form for editing. During class initialization the static block fills the
 * labels and messages. loadSettings then reads any stored record into the statics and builds the
 * single form, whose items are seeded from those statics. When the save command fires,
 * commandAction parses every item back into the statics, checks a few ranges, and writes the
 * record in the same field order loadSettings reads. It then returns to the main screen; on an
 * error it shows an alert instead.
 */
package app.strings2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

import lib.Alert;
import lib.AlertType;
import lib.Display;
import lib.Form;

/**
 * The form is its own command listener, so both the save and cancel commands arrive in
 * commandAction.
 */
public final class SettingsForm3 extends Form implements CommandListener {
	/**
	 * Exclusive group where index 0 turns timed mode on and index 1 turns it off, as the
	 * constructor and commandAction map it.
	 */
	private final ChoiceGroup timeModeGroup;
	private final TextField startHourField;
	private final TextField startMinuteField;
	private final TextField timeLimitField;
	private final TextField nameField;
	private final TextField widthField;
	private final TextField heightField;
	private final TextField speedField;
	private final TextField scoreField;
	private final TextField delayField;
	private final ChoiceGroup modeGroup;
	private final ChoiceGroup difficultyGroup;
	private final ChoiceGroup themeGroup;
	private final ChoiceGroup soundGroup;
	private final ChoiceGroup styleGroup;
	private final TextField volumeField;
	private final ChoiceGroup autoSaveGroup;
	/**
	 * Instance field initializers run before the constructor body, so this field is built from
	 * repeatLabel and the current repeatCount when the form is created. The last argument 2 is the
	 * MIDP constraint value of TextField.NUMERIC, and the size 2 allows at most two characters.
	 */
	private final TextField repeatField = new TextField(repeatLabel, String.valueOf(repeatCount), 2, 2);
	private final TextField cellSizeField = new TextField(cellSizeLabel, String.valueOf(cellSize), 2, 2);
	private final Command saveCommand;
	/**
	 * These public statics are the live settings. The values given here stay in effect until
	 * loadSettings reads a stored record, and firstRun is not part of that record.
	 */
	public static boolean firstRun = true;
	public static boolean timedMode = false;
	public static String playerName = "";
	public static int gridWidth = 72;
	public static int gridHeight = 22;
	public static int speedLimit = -1;
	public static int scoreLimit = -1;
	public static int timeLimit = 1000;
	public static int startHour = -1;
	public static int startMinute = -1;
	/**
	 * Stored as a 16-bit short, so the delay field must parse with Short.parseShort within
	 * -32768..32767, or saving fails.
	 */
	public static short dropDelay = -1;
	public static byte modeIndex = 2;
	public static byte difficultyIndex = 0;
	/**
	 * Parsed with Byte.parseByte on save, so only -128..127 is accepted.
	 */
	public static byte repeatCount = 5;
	public static byte themeIndex;
	public static int cellSize = 7;
	public static byte styleIndex;
	public static boolean autoSave = false;
	/**
	 * Capped at 6 on save: a 9 typed into the one-digit field is stored as 6, while values of 6 or
	 * less are kept as entered.
	 */
	public static byte volume = 0;
	public static boolean vibrationOn = false;
	public static boolean soundOn = true;
	public static boolean musicOn = false;
	/**
	 * Record name used for the RMS load, save and delete calls.
	 */
	private static String storeName;
	private static String formTitle;
	private static String repeatLabel;
	private static String cellSizeLabel;
	private static String timeModeLabel;
	private static String timeModeOn;
	private static String timeModeOff;
	private static String startHourLabel;
	private static String startMinuteLabel;
	private static String timeLimitLabel;
	private static String nameLabel;
	private static String widthLabel;
	private static String heightLabel;
	private static String speedLabel;
	private static String scoreLabel;
	private static String delayLabel;
	private static String modeLabel;
	private static String modeChoice1;
	private static String modeChoice2;
	private static String modeChoice3;
	private static String modeChoice4;
	private static String modeChoice5;
	private static String modeChoice6;
	private static String difficultyLabel;
	private static String choiceFirst;
	private static String choiceSecond;
	private static String choiceThird;
	private static String themeLabel;
	private static String soundLabel;
	private static String soundOption1;
	private static String soundOption2;
	private static String soundOption3;
	private static String styleLabel;
	private static String styleOption1;
	private static String styleOption2;
	private static String volumeLabel;
	private static String autoSaveLabel;
	private static String autoSaveOption;
	private static String saveCommandLabel;
	private static String cancelCommandLabel;
	private static String errorTitle;
	private static String minuteRangeMessage;
	private static String hourRangeMessage;
	private static String invalidSettingsMessage;
	private static String savedMessage;
	private static String saveFailedMessage;
	/**
	 * Single form built by loadSettings; each call to loadSettings replaces it with a new one.
	 */
	private static SettingsForm3 instance;

	/**
	 * Builds the items in display order and seeds each one from the current statics, so
	 * loadSettings must update the statics first for the form to show stored values.
	 */
	private SettingsForm3() {
		super(formTitle);

		super.append(this.timeModeGroup = new ChoiceGroup(timeModeLabel, Choice.EXCLUSIVE, new String[]{timeModeOn, timeModeOff}, null));
		super.append(this.startHourField = new TextField(startHourLabel, String.valueOf(startHour), 2, TextField.NUMERIC));
		super.append(this.startMinuteField = new TextField(startMinuteLabel, String.valueOf(startMinute), 2, TextField.NUMERIC));
		super.append(this.timeLimitField = new TextField(timeLimitLabel, String.valueOf(timeLimit), 10, TextField.NUMERIC));
		super.append(this.nameField = new TextField(nameLabel, playerName, 32, TextField.ANY));
		super.append(this.widthField = new TextField(widthLabel, String.valueOf(gridWidth), 3, TextField.NUMERIC));
		super.append(this.heightField = new TextField(heightLabel, String.valueOf(gridHeight), 3, TextField.NUMERIC));
		super.append(this.speedField = new TextField(speedLabel, String.valueOf(speedLimit), 3, TextField.NUMERIC));
		// Unlike the other numeric inputs, the score field accepts any characters; non-digits are
		// only rejected when Integer.parseInt fails on save.
		super.append(this.scoreField = new TextField(scoreLabel, String.valueOf(scoreLimit), 3, TextField.ANY));
		super.append(this.delayField = new TextField(delayLabel, String.valueOf(dropDelay), 3, TextField.NUMERIC));

		super.append(this.modeGroup = new ChoiceGroup(modeLabel, Choice.EXCLUSIVE, new String[]{modeChoice1, modeChoice2, modeChoice3, modeChoice4, modeChoice5, modeChoice6}, null));
		super.append(this.difficultyGroup = new ChoiceGroup(difficultyLabel, Choice.EXCLUSIVE, new String[]{choiceFirst, choiceSecond, choiceThird}, null));
		// The theme group reuses the first two difficulty labels in swapped order, so theme index
		// 0 shows choiceSecond.
		super.append(this.themeGroup = new ChoiceGroup(themeLabel, Choice.EXCLUSIVE, new String[]{choiceSecond, choiceFirst}, null));
		// Multiple-choice group: index 0 is vibration, 1 is sound and 2 is music, matching the
		// flags set at the end of the constructor and read in commandAction.
		super.append(this.soundGroup = new ChoiceGroup(soundLabel, Choice.MULTIPLE, new String[]{soundOption1, soundOption2, soundOption3}, null));
		super.append(this.styleGroup = new ChoiceGroup(styleLabel, Choice.EXCLUSIVE, new String[]{styleOption1, styleOption2}, null));
		super.append(this.volumeField = new TextField(volumeLabel, String.valueOf(volume), 1, TextField.NUMERIC));
		super.append(this.autoSaveGroup = new ChoiceGroup(autoSaveLabel, Choice.MULTIPLE, new String[]{autoSaveOption}, null));

		// Twelve items, at indices 0 to 11, are appended before the theme group. Inserting at 12
		// and then 13 places the repeat field and then the cell-size field between the difficulty
		// and theme groups.
		super.insert(12, this.repeatField);
		super.insert(13, this.cellSizeField);

		super.addCommand(this.saveCommand = new Command(saveCommandLabel, Command.OK, 1));
		super.addCommand(new Command(cancelCommandLabel, Command.CANCEL, 1));
		super.setCommandListener(this);

		// Selections are applied after all items exist; for the multiple-choice groups,
		// setSelectedIndex with a flag sets each box on its own.
		this.timeModeGroup.setSelectedIndex(timedMode ? 0 : 1, true);
		this.modeGroup.setSelectedIndex(modeIndex, true);
		this.difficultyGroup.setSelectedIndex(difficultyIndex, true);
		this.themeGroup.setSelectedIndex(themeIndex, true);
		this.styleGroup.setSelectedIndex(styleIndex, true);
		this.autoSaveGroup.setSelectedIndex(0, autoSave);
		this.soundGroup.setSelectedIndex(0, vibrationOn);
		this.soundGroup.setSelectedIndex(1, soundOn);
		this.soundGroup.setSelectedIndex(2, musicOn);
	}

	/**
	 * Reads the stored record if one exists, then always builds a fresh form from the resulting
	 * statics.
	 */
	public static void loadSettings() {
		byte[] settingsBytes;
		if ((settingsBytes = RMS.loadRMS(storeName)) != null) {
			ByteArrayInputStream byteIn = new ByteArrayInputStream(settingsBytes);
			DataInputStream dataIn = new DataInputStream(byteIn);
			try {
				// Values are read in exactly the order commandAction writes them; changing one
				// side without the other shifts every later value.
				playerName = dataIn.readUTF();
				gridWidth = dataIn.readInt();
				gridHeight = dataIn.readInt();
				speedLimit = dataIn.readInt();
				scoreLimit = dataIn.readInt();
				timeLimit = dataIn.readInt();
				startHour = dataIn.readInt();
				startMinute = dataIn.readInt();
				timedMode = dataIn.readBoolean();
				dropDelay = dataIn.readShort();
				modeIndex = dataIn.readByte();
				difficultyIndex = dataIn.readByte();
				repeatCount = dataIn.readByte();
				themeIndex = dataIn.readByte();
				cellSize = dataIn.readInt();
				styleIndex = dataIn.readByte();
				autoSave = dataIn.readBoolean();
				volume = dataIn.readByte();
				vibrationOn = dataIn.readBoolean();
				soundOn = dataIn.readBoolean();
				// Music is the final value, so a record that ends just before it still loads, with
				// music off.
				try {
					musicOn = dataIn.readBoolean();
				} catch (EOFException ex) {
					musicOn = false;
				}
			} catch (Exception ex) {
				RMS.deleteRMS(storeName);
			} finally {
				try {
					dataIn.close();
					byteIn.close();
				} catch (IOException ex) {
				}
			}
		}

		instance = new SettingsForm3();
	}

	// Decodes an obfuscated string; the last two bytes hold a checksum, and a mismatch yields "".
	private static String decodeString(byte[] encoded) {
		// The two trailing bytes are the checksum, so len counts only the payload.
		int len = encoded.length - 2;
		byte[] decoded = new byte[len];
		byte[] key = {};

		for (int i = 0; i < len; ++i) {
			// Each payload byte is XORed with its own index times 13 and with one key entry, then
			// has a second key entry subtracted; both key indices are masked with & 15, which
			// keeps them within 0..15.
			decoded[i] = (byte) ((encoded[i] ^ i * 13 ^ key[i * 7 + 3 & 15]) - key[i & 15]);
		}

		int hash = 0;
		for (int i = 0; i < len; ++i) {
			// Addition binds tighter than &, so each step computes (hash * 31 + unsigned byte) &
			// 65535 and keeps a 16-bit value. For payload bytes 65 and 66 the hash goes to 65,
			// then to 65 * 31 + 66 = 2081.
			hash = hash * 31 + (decoded[i] & 255) & 65535;
		}

		// The checksum is big-endian: trailing bytes 8 and 33 give 8 << 8 | 33 = 2081, which
		// matches the example above.
		int expectedHash = (encoded[len] & 255) << 8 | encoded[len + 1] & 255;
		if (hash != expectedHash) {
			return "";
		} else {
			try {
				// If the UTF-8 conversion throws, the empty string is returned as well.
				return new String(decoded, 0, len, "UTF-8");
			} catch (Exception ex) {
				return "";
			}
		}
	}

	@Override
	public final void commandAction(Command cmd, Displayable disp) {
		if (cmd == this.saveCommand) {
			try {
				timedMode = this.timeModeGroup.getSelectedIndex() == 0;
				int inputHour;
				int inputMinute;
				// The start time is parsed and range-checked only in timed mode. Otherwise
				// startHour and startMinute keep their previous values, and they are still written
				// to the record.
				if (timedMode) {
					inputHour = Integer.parseInt(this.startHourField.getString());
					inputMinute = Integer.parseInt(this.startMinuteField.getString());
					// An hour of 24 or a minute of 60 stops the save before anything else is
					// assigned, though timedMode itself has already been updated.
					if (inputHour < 0 || inputHour > 23) {
						Display.getDisplay(GameMidlet.instance).setCurrent(new Alert(errorTitle, hourRangeMessage, null, AlertType.ERROR));
						return;
					}

					if (inputMinute < 0 || inputMinute > 59) {
						Display.getDisplay(GameMidlet.instance).setCurrent(new Alert(errorTitle, minuteRangeMessage, null, AlertType.ERROR));
						return;
					}

					startHour = inputHour;
					startMinute = inputMinute;
				}

				// Values are copied into the statics one at a time. If a later parse throws, for
				// an empty field or for 300 in the repeat field, the outer catch reports failure.
				// Statics already assigned keep their new values, and nothing is written.
				timeLimit = Integer.parseInt(this.timeLimitField.getString());
				dropDelay = Short.parseShort(this.delayField.getString());
				modeIndex = (byte) this.modeGroup.getSelectedIndex();
				difficultyIndex = (byte) this.difficultyGroup.getSelectedIndex();
				repeatCount = Byte.parseByte(this.repeatField.getString());
				cellSize = Integer.parseInt(this.cellSizeField.getString());
				playerName = this.nameField.getString().trim();
				gridWidth = Integer.parseInt(this.widthField.getString());
				gridHeight = Integer.parseInt(this.heightField.getString());
				speedLimit = Integer.parseInt(this.speedField.getString());
				scoreLimit = Integer.parseInt(this.scoreField.getString());
				themeIndex = (byte) this.themeGroup.getSelectedIndex();
				styleIndex = (byte) this.styleGroup.getSelectedIndex();
				autoSave = this.autoSaveGroup.isSelected(0);
				volume = Byte.parseByte(this.volumeField.getString());
				vibrationOn = this.soundGroup.isSelected(0);
				soundOn = this.soundGroup.isSelected(1);
				musicOn = this.soundGroup.isSelected(2);
				// Nothing is stored unless GameState.isValidValue accepts the parsed width; the
				// adjustments below run only after that check.
				if (GameState.isValidValue(gridWidth)) {
					if (volume > 6) {
						volume = 6;
					}

					if (autoSave && GameLoop.hudScreen != null) {
						// When auto-save is chosen and a HUD screen exists, its active flag is
						// cleared.
						GameLoop.hudScreen.active = false;
					}

					// A width of 0 that passed the check is stored as -1.
					if (gridWidth == 0) {
						gridWidth = -1;
					}

					// A delay that neither GameState check accepts is replaced with -1 before
					// writing.
					if (!GameState.isExtendedValue(dropDelay) && !GameState.isValidValue(dropDelay)) {
						dropDelay = -1;
					}

					ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
					DataOutputStream dataOut = new DataOutputStream(byteOut);

					try {
						// The write order must stay identical to the reads in loadSettings;
						// writeUTF puts a two-byte length prefix before the name.
						dataOut.writeUTF(playerName);
						dataOut.writeInt(gridWidth);
						dataOut.writeInt(gridHeight);
						dataOut.writeInt(speedLimit);
						dataOut.writeInt(scoreLimit);
						dataOut.writeInt(timeLimit);
						dataOut.writeInt(startHour);
						dataOut.writeInt(startMinute);
						dataOut.writeBoolean(timedMode);
						dataOut.writeShort(dropDelay);
						dataOut.writeByte(modeIndex);
						dataOut.writeByte(difficultyIndex);
						dataOut.writeByte(repeatCount);
						dataOut.writeByte(themeIndex);
						dataOut.writeInt(cellSize);
						dataOut.writeByte(styleIndex);
						dataOut.writeBoolean(autoSave);
						dataOut.writeByte(volume);
						dataOut.writeBoolean(vibrationOn);
						dataOut.writeBoolean(soundOn);
						dataOut.writeBoolean(musicOn);
						// DataOutputStream does not buffer over a ByteArrayOutputStream, so
						// toByteArray already holds every written byte even though flush comes
						// later.
						RMS.saveRMS(storeName, byteOut.toByteArray());
						// These lines run only after saveRMS returns; if it throws, they are
						// skipped and the failure alert is shown.
						GameLoop.lastX = -1;
						GameLoop.log(savedMessage);
						dataOut.flush();
						byteOut.flush();
					} catch (Exception ex) {
						Display.getDisplay(GameMidlet.instance).setCurrent(new Alert(errorTitle, saveFailedMessage, null, AlertType.ERROR));
						return;
					} finally {
						try {
							byteOut.close();
							dataOut.close();
						} catch (IOException ex) {
						}
					}
				} else {
					Display.getDisplay(GameMidlet.instance).setCurrent(new Alert(errorTitle, invalidSettingsMessage, null, AlertType.ERROR));
					return;
				}
			} catch (Exception ex) {
				Display.getDisplay(GameMidlet.instance).setCurrent(new Alert(errorTitle, saveFailedMessage, null, AlertType.ERROR));
				return;
			}
		}

		// Reached on cancel, on any other command, and after a successful save.
		Display.getDisplay(GameMidlet.instance).setCurrent(Screens.mainScreen);
	}

	/**
	 * Returns null until loadSettings has run.
	 */
	public static SettingsForm3 getInstance() {
		return instance;
	}

	/**
	 * Fills every label, message and the store name. The static block calls it during class
	 * initialization, before loadSettings or the constructor can read them.
	 */
	private static void initStrings() {
		storeName = decodeString(new byte[]{});
		formTitle = decodeString(new byte[]{});
		repeatLabel = decodeString(new byte[]{});
		cellSizeLabel = decodeString(new byte[]{});
		timeModeLabel = decodeString(new byte[]{});
		timeModeOn = decodeString(new byte[]{});
		timeModeOff = decodeString(new byte[]{});
		startHourLabel = decodeString(new byte[]{});
		startMinuteLabel = decodeString(new byte[]{});
		timeLimitLabel = decodeString(new byte[]{});
		nameLabel = decodeString(new byte[]{});
		widthLabel = decodeString(new byte[]{});
		heightLabel = decodeString(new byte[]{});
		speedLabel = decodeString(new byte[]{});
		scoreLabel = decodeString(new byte[]{});
		delayLabel = decodeString(new byte[]{});
		modeLabel = decodeString(new byte[]{});
		modeChoice1 = decodeString(new byte[]{});
		modeChoice2 = decodeString(new byte[]{});
		modeChoice3 = decodeString(new byte[]{});
		modeChoice4 = decodeString(new byte[]{});
		modeChoice5 = decodeString(new byte[]{});
		modeChoice6 = decodeString(new byte[]{});
		difficultyLabel = decodeString(new byte[]{});
		choiceFirst = decodeString(new byte[]{});
		choiceSecond = decodeString(new byte[]{});
		choiceThird = decodeString(new byte[]{});
		themeLabel = decodeString(new byte[]{-71, 89, 77, 95, -48, 82, 38, 59, 27, 58, 0, -20, -42, 24, -87, 91, 66, 5, 87, -14, -35, -31, 62, 60, 15, -108});
		soundLabel = decodeString(new byte[]{});
		soundOption1 = decodeString(new byte[]{});
		soundOption2 = decodeString(new byte[]{});
		soundOption3 = decodeString(new byte[]{});
		styleLabel = decodeString(new byte[]{});
		styleOption1 = decodeString(new byte[]{});
		styleOption2 = decodeString(new byte[]{});
		volumeLabel = decodeString(new byte[]{});
		autoSaveLabel = decodeString(new byte[]{});
		autoSaveOption = decodeString(new byte[]{-125, 89, 76, 97, 37, -18, 50, 60, 125, 122, 122, 75, -21, 95, 96, 89, -28, -54, 0, 46, -39, -61, 12, -110, 75, -52, 50});
		saveCommandLabel = decodeString(new byte[]{});
		cancelCommandLabel = decodeString(new byte[]{});
		errorTitle = decodeString(new byte[]{});
		minuteRangeMessage = decodeString(new byte[]{});
		hourRangeMessage = decodeString(new byte[]{});
		invalidSettingsMessage = decodeString(new byte[]{});
		savedMessage = decodeString(new byte[]{});
		saveFailedMessage = decodeString(new byte[]{});
	}

	static {
		// Static initializers run in source order, so the public defaults above are already set
		// when this runs.
		initStrings();
	}
}
