/*
 * LCDUI form that edits an exclusive four-way mode choice and six numeric settings stored in
 * public statics. Class loading decodes the labels and storage keys and reads the stored mode,
 * clamped to 0–3. loadSettings restores the six values from a record under settingsKey. On save,
 * commandAction parses every field, stores the mode and the record in the same order loadSettings
 * reads them, then acts on the chosen mode. Both the save and back commands return the display to
 * GameCanvas.
 */
package game3;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

import lib.Display;
import lib.Form;

public class SettingsForm7 extends Form implements CommandListener {
	private static String title;
	private static String modeLabel;
	private static String mode0Label;
	private static String mode1Label;
	private static String mode2Label;
	private static String modeLabel3;
	private ChoiceGroup modeGroup;
	private static String startLabel;
	private static String endLabel;
	private static String stepLabel;
	private static String limitLabel;
	private static String delayLabel;
	private static String timeoutLabel;
	private static String footerText;
	/**
	 * Defaults that apply until loadSettings or a save replaces them; the form fields start from
	 * whatever these hold.
	 */
	public static int startValue = 20;
	public static int endValue = 23;
	public static int stepValue = 2;
	public static int limitValue = 100;
	public static int delayValue = 216;
	public static long timeoutValue = 80L;
	private static String saveLabel;
	private Command saveCommand;
	private static String backLabel;
	private static String settingsKey;
	private static String modeKey;
	private static String autoKey;
	/**
	 * Persisted separately from the numeric record, under modeKey.
	 */
	private static int selectedMode;
	private TextField startField;
	private TextField endField;
	private TextField stepField;
	private TextField limitField;
	private TextField delayField;
	private TextField timeoutField;
	private static String enabledMessage;
	private static String disabledMessage;
	private static String otherMessage;

	public SettingsForm7() {
		// Relies on the static labels already set by the class initializer; each field accepts at
		// most 9 numeric characters.
		super(title);
		modeGroup = new ChoiceGroup(modeLabel, Choice.EXCLUSIVE, new String[] {
				mode0Label, mode1Label, mode2Label, modeLabel3 }, null);
		append(modeGroup);
		startField = new TextField(startLabel, String.valueOf(startValue), 9,
				TextField.NUMERIC);
		append(startField);
		endField = new TextField(endLabel, String.valueOf(endValue), 9,
				TextField.NUMERIC);
		append(endField);
		stepField = new TextField(stepLabel, String.valueOf(stepValue), 9,
				TextField.NUMERIC);
		append(stepField);
		limitField = new TextField(limitLabel, String.valueOf(limitValue), 9,
				TextField.NUMERIC);
		append(limitField);
		delayField = new TextField(delayLabel, String.valueOf(delayValue), 9,
				TextField.NUMERIC);
		append(delayField);
		timeoutField = new TextField(timeoutLabel, String.valueOf(timeoutValue),
				9, TextField.NUMERIC);
		append(timeoutField);
		append(footerText);
		saveCommand = new Command(saveLabel, Command.OK, 0);
		addCommand(saveCommand);
		addCommand(new Command(backLabel, Command.EXIT, 0));
		setCommandListener(this);
		// Restores the last stored or saved mode as the selected choice.
		modeGroup.setSelectedIndex(selectedMode, true);
	}

	private static int clampMode(int value) {
		// Out-of-range values map to 3, not 0: -1 or 7 gives 3, while 2 stays 2.
		if (value < 0 || value > 3)
			return 3;
		return value;
	}

	private static void initStrings() {
		title = decodeString(new byte[] {});
		modeLabel = decodeString(new byte[] {});
		mode0Label = decodeString(new byte[] {});
		mode1Label = decodeString(new byte[] {});
		mode2Label = decodeString(new byte[] {});
		modeLabel3 = decodeString(new byte[] {});
		startLabel = decodeString(new byte[] {});
		endLabel = decodeString(new byte[] {});
		stepLabel = decodeString(new byte[] {});
		limitLabel = decodeString(new byte[] {});
		delayLabel = decodeString(new byte[] {});
		// Each array passed to decodeString ends with its two checksum bytes.
		byte[] timeoutKey = new byte[22];
		timeoutKey[0] = 66;
		timeoutKey[1] = 24;
		timeoutKey[3] = 102;
		timeoutKey[4] = 62;
		timeoutKey[5] = 77;
		timeoutKey[6] = 60;
		timeoutKey[7] = -78;
		timeoutKey[8] = -104;
		timeoutKey[9] = 111;
		timeoutKey[10] = 20;
		timeoutKey[11] = -53;
		timeoutKey[12] = -54;
		timeoutKey[13] = -78;
		timeoutKey[14] = -52;
		timeoutKey[15] = -120;
		timeoutKey[16] = 40;
		timeoutKey[17] = -117;
		timeoutKey[18] = -9;
		timeoutKey[19] = -31;
		timeoutKey[20] = 6;
		timeoutKey[21] = 82;
		timeoutLabel = decodeString(timeoutKey);
		footerText = decodeString(new byte[] {});
		saveLabel = decodeString(new byte[] {});
		byte[] backKey = new byte[8];
		backKey[0] = 80;
		backKey[1] = -29;
		backKey[3] = -39;
		backKey[4] = 77;
		backKey[5] = 57;
		backKey[6] = 5;
		backKey[7] = -69;
		backLabel = decodeString(backKey);
		settingsKey = decodeString(new byte[] {});
		modeKey = decodeString(new byte[] {});
		byte[] autoKey0 = new byte[11];
		autoKey0[0] = 84;
		autoKey0[1] = -29;
		autoKey0[3] = 52;
		autoKey0[4] = 55;
		autoKey0[5] = 53;
		autoKey0[6] = 58;
		autoKey0[7] = 16;
		autoKey0[8] = -35;
		autoKey0[9] = -84;
		autoKey0[10] = -73;
		autoKey = decodeString(autoKey0);
		enabledMessage = decodeString(new byte[] {});
		disabledMessage = decodeString(new byte[] {});
		otherMessage = decodeString(new byte[] {});
	}

	/**
	 * The record holds five ints then one long, 28 bytes in all, in the order the save writes
	 * them. With no record the current values stay. If reading fails partway, the values read
	 * before the failure keep their new settings and the error is dropped.
	 */
	static void loadSettings() {
		byte[] data;
		if ((data = RMS.loadData(settingsKey)) != null) {
			ByteArrayInputStream bis = new ByteArrayInputStream(data);
			DataInputStream dis = new DataInputStream(bis);
			try {
				startValue = dis.readInt();
				endValue = dis.readInt();
				stepValue = dis.readInt();
				limitValue = dis.readInt();
				delayValue = dis.readInt();
				timeoutValue = dis.readLong();
				dis.close();
				bis.close();
			} catch (Exception e) {
			}
		}
	}

	static {
		// initStrings must run first because modeKey is needed before the stored mode is read.
		initStrings();
		selectedMode = clampMode(RMS.loadInt(modeKey));
	}

	@Override
	public void commandAction(Command cmd, Displayable d) {
		if (cmd == saveCommand) {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bos);
			try {
				// All six fields are parsed before any state changes. Nine digits is at most
				// 999,999,999, which fits an int, so a NumberFormatException here comes from an
				// empty or non-numeric field. In that case the method returns early and the form
				// stays on screen.
				int start = Integer.parseInt(startField.getString());
				int end = Integer.parseInt(endField.getString());
				int step = Integer.parseInt(stepField.getString());
				int limit = Integer.parseInt(limitField.getString());
				int delay = Integer.parseInt(delayField.getString());
				long timeout = Long.parseLong(timeoutField.getString());
				// The raw index drives the actions below, while the clamped value is stored. With
				// no selection, -1 is stored as 3 but reaches the final else branch.
				int mode = modeGroup.getSelectedIndex();
				selectedMode = clampMode(mode);
				RMS.saveInt(modeKey, selectedMode);
				startValue = start;
				endValue = end;
				stepValue = step;
				limitValue = limit;
				delayValue = delay;
				timeoutValue = timeout;
				dos.writeInt(startValue);
				dos.writeInt(endValue);
				dos.writeInt(stepValue);
				dos.writeInt(limitValue);
				dos.writeInt(delayValue);
				dos.writeLong(timeoutValue);
				// The bytes are already in bos at this point, since DataOutputStream writes
				// straight through to it.
				RMS.saveData(settingsKey, bos.toByteArray());
				dos.flush();
				bos.flush();
				// Mode 0 turns AutoBot.autoAttack on and stores 1 under autoKey. Mode 3 turns it
				// off and stores -1. Modes 1 and 2 call AutoBot.goBack and AutoBot.resetMenu. Any
				// other index shows otherMessage.
				if (mode == 0) {
					AutoBot.autoAttack = true;
					RMS.saveInt(autoKey, 1);
					AutoBot.showMessage(enabledMessage);
				} else if (mode == 3) {
					AutoBot.autoAttack = false;
					RMS.saveInt(autoKey, -1);
					AutoBot.showMessage(disabledMessage);
				} else if (mode == 1) {
					AutoBot.goBack();
				} else if (mode == 2) {
					AutoBot.resetMenu();
				} else {
					AutoBot.showMessage(otherMessage);
				}
			} catch (NumberFormatException e) {
				return;
			} catch (Exception e) {
			}
		}
		// Reached after the back command, after a successful save, or after an error other than a
		// number format error.
		Display.getDisplay(GameMidlet.instance).setCurrent(GameCanvas.instance);
	}

	// Decodes an encoded string; returns an empty string when the trailing checksum does not match.
	private static String decodeString(byte[] data) {
		// Same routine as GameScreen's copy: the trailing two bytes are a big-endian checksum over
		// the transformed bytes.
		int len = data.length - 2;
		byte[] result = new byte[len];
		byte[] keyData = {};
		for (int i = 0; i < len; i++) {
			int val = (data[i] & 255) ^ ((i * 13) & 255);
			val ^= keyData[(i * 7 + 3) & 15] & 255;
			val -= keyData[i & 15] & 255;
			result[i] = (byte) (val & 255);
		}
		int checksum = 0;
		for (int i = 0; i < len; i++)
			checksum = (checksum * 31 + (result[i] & 255)) & 0xFFFF;
		int expected = ((data[len] & 255) << 8) | (data[len + 1] & 255);
		if (checksum != expected)
			return "";
		try {
			return new String(result, 0, len, "UTF-8");
		} catch (Exception e) {
			return "";
		}
	}
}
