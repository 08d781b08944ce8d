/*
 * Provides the settings screen and its persistence. Static fields hold the current settings, and
 * loadSettings fills them from a stored byte record and then builds the single form. The form's
 * save command checks the edited values, writes them back in the same byte order and returns to
 * the game canvas. The static block runs initStrings before setting defaults, so every label is
 * assigned before any form is built, and getInstance returns null until loadSettings has run.
 */
package game.core;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

public final class SettingsForm2 extends Form implements CommandListener {
	/**
	 * Kept in a field so commandAction can tell save apart from the cancel command, which is
	 * created without one.
	 */
	private final Command saveCommand;

	private static String slotCountLabel;
	private final TextField slotCountField;

	public static boolean firstRun;
	/**
	 * Saved as -1 when entered as 0, and a value that Settings2.isValidMap rejects stops the save.
	 */
	public static int valueA;
	public static int valueB;
	public static int valueC;
	public static int valueD;
	public static String textValue;
	public static int delayValue;
	/**
	 * Overwritten on save only when the timer choice is on and the entry passes the 0 to 23 check.
	 */
	public static int alarmHour;
	public static int alarmMinute;
	public static boolean timerEnabled;
	/**
	 * Reset to -1 on save unless Settings2.isSafeMap or Settings2.isValidMap accepts it.
	 */
	public static short thresholdValue;
	public static byte modeIndex;
	public static byte styleIndex;
	public static byte repeatCount;
	public static int slotCount;
	public static byte colorIndex;
	public static byte sortIndex;
	public static boolean enableFlag;
	/**
	 * Capped at 6 on save; its field accepts a single character.
	 */
	public static byte levelValue;
	/**
	 * Set by loadSettings and null before it runs.
	 */
	private static SettingsForm2 instance;
	public static boolean option0Enabled;
	public static boolean option1Enabled;
	public static boolean option2Enabled;

	private final ChoiceGroup timerGroup;
	private final TextField alarmHourField;
	private final TextField alarmMinuteField;
	private final TextField delayField;
	private final TextField textField;
	private final TextField valueAField;
	private final TextField valueBField;
	private final TextField valueCField;
	private final TextField valueDField;
	private final TextField thresholdField;
	private final ChoiceGroup modeGroup;
	private final ChoiceGroup styleGroup;
	private final ChoiceGroup colorGroup;
	private final ChoiceGroup checkGroup;
	private final ChoiceGroup sortGroup;
	private final ChoiceGroup enableGroup;
	private final TextField levelField;

	/**
	 * Builds every item from the current static values, so it has to run after loadSettings has
	 * read the record. repeatField is already set here because instance field initializers run
	 * after super returns and before the rest of this body.
	 */
	private SettingsForm2() {
		super(titleText);

		// Constraint 2 is TextField.NUMERIC and 0 is TextField.ANY; with a maximum size of 2 the
		// field holds values from -9 to 99.
		this.slotCountField = new TextField(slotCountLabel, String.valueOf(slotCount), 2, 2);

		// Type 1 is ChoiceGroup.EXCLUSIVE. Index 0 means the timer is on, which the selection
		// below and commandAction both rely on.
		this.timerGroup = new ChoiceGroup(timerLabel, 1, new String[] { timerOnChoice, timerOffChoice }, null);
		this.alarmHourField = new TextField(alarmHourLabel, String.valueOf(alarmHour), 2, 2);
		this.alarmMinuteField = new TextField(alarmMinuteLabel, String.valueOf(alarmMinute), 2, 2);
		this.delayField = new TextField(delayLabel, String.valueOf(delayValue), 10, 2);
		this.textField = new TextField(textLabel, textValue, 32, 0);
		this.valueAField = new TextField(valueALabel, String.valueOf(valueA), 3, 2);
		this.valueBField = new TextField(valueBLabel, String.valueOf(valueB), 3, 2);
		this.valueCField = new TextField(valueCLabel, String.valueOf(valueC), 3, 2);
		this.valueDField = new TextField(valueDLabel, String.valueOf(valueD), 3, 0);
		this.thresholdField = new TextField(thresholdLabel, String.valueOf(thresholdValue), 3, 2);
		this.modeGroup = new ChoiceGroup(modeLabel, 1, new String[] { modeOption0, modeOption1, modeOption2, modeOption3, modeOption4, modeOption5 }, null);
		this.styleGroup = new ChoiceGroup(styleLabel, 1, new String[] { styleOption0, styleOption1, styleOption2 }, null);
		// Reuses the style strings in swapped order, so colorIndex 0 shows styleOption1.
		this.colorGroup = new ChoiceGroup(colorLabel, 1, new String[] { styleOption1, styleOption0 }, null);
		// Type 2 is ChoiceGroup.MULTIPLE; each box maps to one of the optionNEnabled flags by
		// index.
		this.checkGroup = new ChoiceGroup(checkLabel, 2, new String[] { checkOption0, checkOption1, checkOption2 }, null);
		this.sortGroup = new ChoiceGroup(sortLabel, 1, new String[] { sortOption0, sortOption1 }, null);
		this.levelField = new TextField(levelLabel, String.valueOf(levelValue), 1, 2);
		this.enableGroup = new ChoiceGroup(enableLabel, 2, new String[] { enableOption }, null);

		this.append(this.timerGroup);
		this.append(this.alarmHourField);
		this.append(this.alarmMinuteField);
		this.append(this.delayField);
		this.append(this.textField);
		this.append(this.valueAField);
		this.append(this.valueBField);
		this.append(this.valueCField);
		this.append(this.valueDField);
		this.append(this.thresholdField);
		this.append(this.modeGroup);
		this.append(this.styleGroup);
		this.append(this.colorGroup);
		this.append(this.checkGroup);
		this.append(this.sortGroup);
		this.append(this.levelField);
		this.append(this.enableGroup);

		// After seventeen appends, index 12 holds colorGroup. The repeat field therefore lands
		// right after styleGroup, and the slot count field follows it, both ahead of colorGroup.
		this.insert(12, this.repeatField);
		this.insert(13, this.slotCountField);

		// Command type 4 is OK and 3 is CANCEL, both with priority 1.
		this.saveCommand = new Command(saveLabel, 4, 1);
		this.addCommand(this.saveCommand);
		this.addCommand(new Command(cancelLabel, 3, 1));
		this.setCommandListener(this);

		// A stored index outside a group's range makes setSelectedIndex throw. A record with bad
		// indices therefore fails here, outside loadSettings' try block, and the exception leaves
		// loadSettings.
		this.timerGroup.setSelectedIndex(timerEnabled ? 0 : 1, true);
		this.modeGroup.setSelectedIndex(modeIndex, true);
		this.styleGroup.setSelectedIndex(styleIndex, true);
		this.colorGroup.setSelectedIndex(colorIndex, true);
		this.sortGroup.setSelectedIndex(sortIndex, true);
		// For the MULTIPLE groups the boolean sets or clears each box individually.
		this.enableGroup.setSelectedIndex(0, enableFlag);
		this.checkGroup.setSelectedIndex(0, option0Enabled);
		this.checkGroup.setSelectedIndex(1, option1Enabled);
		this.checkGroup.setSelectedIndex(2, option2Enabled);
	}

	public static void loadSettings() {
		// A null result means no record exists, and the defaults from the static block stay in
		// place.
		byte[] data = RMS.readBytes(storeKey);

		if (data != null) {
			ByteArrayInputStream bais = new ByteArrayInputStream(data);
			DataInputStream dis = new DataInputStream(bais);

			try {
				// Fields are read in exactly the order commandAction writes them. Changing one
				// side without the other shifts every later value.
				textValue = dis.readUTF();
				valueA = dis.readInt();
				valueB = dis.readInt();
				valueC = dis.readInt();
				valueD = dis.readInt();
				delayValue = dis.readInt();
				alarmHour = dis.readInt();
				alarmMinute = dis.readInt();
				timerEnabled = dis.readBoolean();
				thresholdValue = dis.readShort();
				modeIndex = dis.readByte();
				styleIndex = dis.readByte();
				repeatCount = dis.readByte();
				colorIndex = dis.readByte();
				slotCount = dis.readInt();
				sortIndex = dis.readByte();
				enableFlag = dis.readBoolean();
				levelValue = dis.readByte();
				option0Enabled = dis.readBoolean();
				option1Enabled = dis.readBoolean();

				// The last boolean is read on its own, so a record that ends just before it still
				// loads, with option2Enabled false.
				try {
					option2Enabled = dis.readBoolean();
				} catch (EOFException e) {
					option2Enabled = false;
				}
			} catch (Exception e) {
				// Any other failure, such as a truncated record, deletes the stored record. Values
				// read before the failure stay in the static fields and the rest keep their
				// defaults.
				RMS.deleteRMS(storeKey);
			} finally {
				try {
					dis.close();
					bais.close();
				} catch (IOException e) {
				}
			}
		}

		// Runs whether or not a record was read, so the form shows the loaded values or the
		// defaults.
		instance = new SettingsForm2();
	}

	// Decodes an obfuscated string; the last two bytes hold a 16-bit checksum of the decoded text.
	private static String decodeString(byte[] encoded) {
		// Fewer than two bytes leaves no room for the checksum, so the result is an empty string.
		if (encoded.length < 2) return "";
		// The payload is every byte except the final two.
		int len = encoded.length - 2;
		byte[] decoded = new byte[len];
		byte[] key = new byte[] {};
		if (key.length == 0) return "";

		for (int i = 0; i < len; i++) {
			decoded[i] = (byte) (((encoded[i] & 255) ^ (i * 13 & 255) ^ (key[i * 7 + 3 & 15] & 255)) - (key[i & 15] & 255 & 255));
		}

		// Rolling hash: each decoded byte is added to 31 times the running value, masked to 16
		// bits. For bytes 1 then 2 this gives 1, then 31*1+2 = 33.
		int checksum = 0;
		for (int i = 0; i < len; i++) {
			checksum = (checksum * 31 + (decoded[i] & 255)) & 0xFFFF;
		}

		// The stored checksum is big-endian, with the high byte at len and the low byte at len+1.
		// A mismatch returns an empty string instead of garbled text.
		if (checksum != (((encoded[len] & 255) << 8) | (encoded[len + 1] & 255))) {
			return "";
		}

		// Text that cannot be decoded as UTF-8 also yields an empty string.
		try {
			return new String(decoded, 0, len, "UTF-8");
		} catch (Exception e) {
			return "";
		}
	}

	@Override
	public final void commandAction(Command command, Displayable displayable) {
		// Any command other than save, here the cancel command, goes back to the game canvas
		// without touching the settings.
		if (command != this.saveCommand) {
			Display.getDisplay(GameMidlet.instance).setCurrent(GameCanvas.instance);
		} else {
			try {
				// Every field is parsed before any setting is assigned. An empty or non-numeric
				// entry throws NumberFormatException into the outer catch, and every setting keeps
				// its old value.
				int newDelay = Integer.parseInt(this.delayField.getString());
				short newThreshold = Short.parseShort(this.thresholdField.getString());
				byte newRepeat = Byte.parseByte(this.repeatField.getString());
				int newSlots = Integer.parseInt(this.slotCountField.getString());
				int newA = Integer.parseInt(this.valueAField.getString());
				int newB = Integer.parseInt(this.valueBField.getString());
				int newC = Integer.parseInt(this.valueCField.getString());
				int newD = Integer.parseInt(this.valueDField.getString());
				byte newLevel = Byte.parseByte(this.levelField.getString());
				// This local shadows the static alarmMinute, which is why the assignment and the
				// write use SettingsForm2.alarmMinute.
				int alarmMinute;
				// Hour and minute are parsed and checked only when the timer is on; when it is
				// off, the stored alarm time is kept.
				if (0 == this.timerGroup.getSelectedIndex()) {
					int alarmHour = Integer.parseInt(this.alarmHourField.getString());
					alarmMinute = Integer.parseInt(this.alarmMinuteField.getString());

					if ((alarmHour < 0) || (alarmHour > 23)) {
						// An alert set this way returns to the form when dismissed, so the user
						// can correct the entry.
						Display.getDisplay(GameMidlet.instance).setCurrent(new Alert(errorTitle, hourRangeError, null, AlertType.ERROR));
						return;
					}

					if ((alarmMinute < 0) || (alarmMinute > 59)) {
						Display.getDisplay(GameMidlet.instance).setCurrent(new Alert(errorTitle, minuteRangeError, null, AlertType.ERROR));
						return;
					}

					SettingsForm2.alarmHour = alarmHour;
					SettingsForm2.alarmMinute = alarmMinute;
				}
				timerEnabled = 0 == this.timerGroup.getSelectedIndex();

				delayValue = newDelay;
				thresholdValue = newThreshold;
				modeIndex = (byte) this.modeGroup.getSelectedIndex();
				styleIndex = (byte) this.styleGroup.getSelectedIndex();
				repeatCount = newRepeat;
				slotCount = newSlots;
				textValue = this.textField.getString().trim();
				valueA = newA;
				valueB = newB;
				valueC = newC;
				valueD = newD;
				colorIndex = (byte) this.colorGroup.getSelectedIndex();
				sortIndex = (byte) this.sortGroup.getSelectedIndex();
				enableFlag = this.enableGroup.isSelected(0);
				levelValue = newLevel;
				option0Enabled = this.checkGroup.isSelected(0);
				option1Enabled = this.checkGroup.isSelected(1);
				option2Enabled = this.checkGroup.isSelected(2);

				// Runs after the static fields are assigned, so a rejected valueA returns before
				// the record is written.
				if (!Settings2.isValidMap(valueA)) {
					Display.getDisplay(GameMidlet.instance).setCurrent(new Alert(errorTitle, valueError, null, AlertType.ERROR));
					return;
				}

				// For example, an entry of 9 is stored as 6.
				if (levelValue > 6) {
					levelValue = 6;
				}

				// Turning the flag on clears partyMode on AutoBot.currentBattle when one exists.
				if (enableFlag && (AutoBot.currentBattle != null)) {
					AutoBot.currentBattle.partyMode = false;
				}

				// Runs after the isValidMap check, so that check saw 0 and only the stored value
				// becomes -1.
				if (valueA == 0) {
					valueA = -1;
				}

				if (!Settings2.isSafeMap(thresholdValue) && !Settings2.isValidMap(thresholdValue)) {
					thresholdValue = -1;

				}

				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream(baos);

				try {
					// Same field order as loadSettings.
					dos.writeUTF(textValue);
					dos.writeInt(valueA);
					dos.writeInt(valueB);
					dos.writeInt(valueC);
					dos.writeInt(valueD);
					dos.writeInt(delayValue);
					// Here alarmHour means the static field, because the local alarmHour is out of
					// scope.
					dos.writeInt(alarmHour);
					dos.writeInt(SettingsForm2.alarmMinute);
					dos.writeBoolean(timerEnabled);
					dos.writeShort(thresholdValue);
					dos.writeByte(modeIndex);
					dos.writeByte(styleIndex);
					dos.writeByte(repeatCount);
					dos.writeByte(colorIndex);
					dos.writeInt(slotCount);
					dos.writeByte(sortIndex);
					dos.writeBoolean(enableFlag);
					dos.writeByte(levelValue);
					dos.writeBoolean(option0Enabled);
					dos.writeBoolean(option1Enabled);
					dos.writeBoolean(option2Enabled);

					// The cursor reset and the log line come after the write, so a failed write
					// skips both and shows saveFailedMessage.
					RMS.writeBytes(storeKey, baos.toByteArray());
					AutoBot.cursorIndex = -1;
					AutoBot.log(savedMessage);
					dos.flush();
					baos.flush();

				} catch (Exception e) {
					// The static fields already hold the new values at this point, but the form
					// stays open behind the alert.
					Display.getDisplay(GameMidlet.instance).setCurrent(new Alert(errorTitle, saveFailedMessage, null, AlertType.ERROR));
					return;
				} finally {
					try {
						baos.close();
						dos.close();
					} catch (IOException e) {
					}
				}

				Display.getDisplay(GameMidlet.instance).setCurrent(GameCanvas.instance);
			} catch (Exception e) {
				// Catches the parse failures from the top of this block.
				Display.getDisplay(GameMidlet.instance).setCurrent(new Alert(errorTitle, saveFailedMessage, null, AlertType.ERROR));
			}
		}
	}

	/**
	 * Returns null until loadSettings has been called.
	 */
	public static SettingsForm2 getInstance() {
		return instance;
	}

	/**
	 * Record key passed to RMS.readBytes, RMS.writeBytes and RMS.deleteRMS.
	 */
	private static String storeKey;

	private static String titleText;

	private static String repeatLabel;

	private static String timerLabel;

	private static String timerOnChoice;

	private static String timerOffChoice;

	private static String alarmHourLabel;

	private static String alarmMinuteLabel;

	private static String delayLabel;

	private static String textLabel;

	private static String valueALabel;

	private static String valueBLabel;

	private static String valueCLabel;

	private static String valueDLabel;

	private static String thresholdLabel;

	private static String modeLabel;

	private static String modeOption0;

	private static String modeOption1;

	private static String modeOption2;

	private static String modeOption3;

	private static String modeOption4;

	private static String modeOption5;

	private static String styleLabel;

	private static String styleOption0;

	private static String styleOption1;

	private static String styleOption2;

	private static String colorLabel;

	private static String checkOption2;

	static {
		// initStrings runs first so that every label is set before any instance exists. The
		// defaults below are what loadSettings keeps when no record exists or a read fails before
		// reaching a field.
		initStrings();
		firstRun = true;
		timerEnabled = false;
		textValue = "";
		valueA = 72;
		valueB = 22;
		valueC = -1;
		valueD = -1;
		delayValue = 1000;
		alarmHour = -1;
		alarmMinute = -1;
		thresholdValue = -1;
		styleIndex = 0;
		repeatCount = 5;
		slotCount = 7;
		modeIndex = (byte) 2;
		colorIndex = 0;
		sortIndex = 0;
		enableFlag = false;
		levelValue = 0;
		option0Enabled = false;
		option1Enabled = true;
		option2Enabled = false;
	}

	private static String checkLabel;

	private static String checkOption0;

	private static String checkOption1;

	private static String sortLabel;

	private static String sortOption0;

	private static String sortOption1;

	private static String levelLabel;

	private static String enableLabel;

	private static String enableOption;

	private static String saveLabel;

	private static String cancelLabel;

	private static String errorTitle;

	private static String minuteRangeError;

	private static String hourRangeError;

	private static String valueError;

	private static String savedMessage;

	private static String saveFailedMessage;

	/**
	 * Initialized after super(titleText) and before the constructor body, so it exists when the
	 * body inserts it at index 12.
	 */
	private final TextField repeatField = new TextField(repeatLabel, String.valueOf(repeatCount), 2, TextField.NUMERIC);

	/**
	 * Sets every label and message through decodeString. It must finish before the first form is
	 * built, which the static block ensures by calling it first.
	 */
	private static void initStrings() {
		storeKey = decodeString(new byte[] {});
		titleText = decodeString(new byte[] {});
		repeatLabel = decodeString(new byte[] {});
		slotCountLabel = decodeString(new byte[] {});
		timerLabel = decodeString(new byte[] {});
		timerOnChoice = decodeString(new byte[] {});
		timerOffChoice = decodeString(new byte[] {});
		alarmHourLabel = decodeString(new byte[] {});
		alarmMinuteLabel = decodeString(new byte[] {});
		delayLabel = decodeString(new byte[] {});
		textLabel = decodeString(new byte[] {});
		valueALabel = decodeString(new byte[] {});
		valueBLabel = decodeString(new byte[] {});
		valueCLabel = decodeString(new byte[] {});
		valueDLabel = decodeString(new byte[] {});
		thresholdLabel = decodeString(new byte[] {});
		modeLabel = decodeString(new byte[] {});
		modeOption0 = decodeString(new byte[] {});
		modeOption1 = decodeString(new byte[] {});
		modeOption2 = decodeString(new byte[] {});
		modeOption3 = decodeString(new byte[] {});
		modeOption4 = decodeString(new byte[] {});
		modeOption5 = decodeString(new byte[] {});
		styleLabel = decodeString(new byte[] {});
		styleOption0 = decodeString(new byte[] {});
		styleOption1 = decodeString(new byte[] {});
		styleOption2 = decodeString(new byte[] {});
		byte[] data = new byte[] { -71, 89, 77, 95, -48, 82, 38, 59, 27, 58, 0, -20, -42, 24, -87, 91, 66, 5, 87, -14, -35, -31, 62, 60, 15, -108 };
		colorLabel = decodeString(data);
		checkLabel = decodeString(new byte[] {});
		checkOption0 = decodeString(new byte[] {});
		checkOption1 = decodeString(new byte[] {});
		checkOption2 = decodeString(new byte[] {});
		sortLabel = decodeString(new byte[] {});
		sortOption0 = decodeString(new byte[] {});
		sortOption1 = decodeString(new byte[] {});
		levelLabel = decodeString(new byte[] {});
		enableLabel = decodeString(new byte[] {});
		byte[] data1 = new byte[] { -125, 89, 76, 97, 37, -18, 50, 60, 125, 122, 122, 75, -21, 95, 96, 89, -28, -54, 0, 46, -39, -61, 12, -110, 75, -52, 50 };
		enableOption = decodeString(data1);
		saveLabel = decodeString(new byte[] {});
		cancelLabel = decodeString(new byte[] {});
		errorTitle = decodeString(new byte[] {});
		minuteRangeError = decodeString(new byte[] {});
		hourRangeError = decodeString(new byte[] {});
		valueError = decodeString(new byte[] {});
		savedMessage = decodeString(new byte[] {});
		saveFailedMessage = decodeString(new byte[] {});
	}
}
