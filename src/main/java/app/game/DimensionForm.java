/*
 * Shows a form with two numeric fields prefilled from GameLoop.targetX and GameLoop.pendingCount2.
 * On save both are parsed and written back, a log line is made, and the display returns to
 * GameCanvas2.instance; a parse failure shows an error alert instead. The back command returns to
 * the canvas without touching either value. All labels are static and are set by the static block
 * through decodeString before any instance is built; showForm puts the form on screen.
 */
package app.game;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

import lib.Alert;
import lib.AlertType;
import lib.Display;
import lib.Form;

public final class DimensionForm extends Form implements CommandListener {

	/**
	 * Set once from the static block, so they hold their values before the constructor reads them.
	 */
	private static String formTitle;
	private static String widthLabel;
	private static String heightLabel;
	private static String saveLabel;
	private static String backLabel;
	private static String logSaved;
	private static String errorTitle;
	private static String errorMessage;

	private final TextField widthField;
	private final TextField heightField;
	private final Command saveCommand;

	public DimensionForm() {
		super(formTitle);
		// Each field takes at most 10 characters and only numeric input.
		append(widthField = new TextField(widthLabel,
				String.valueOf(GameLoop.targetX), 10, TextField.NUMERIC));
		append(heightField = new TextField(heightLabel,
				String.valueOf(GameLoop.pendingCount2), 10, TextField.NUMERIC));
		addCommand(saveCommand = new Command(saveLabel, Command.OK, 0));
		addCommand(new Command(backLabel, Command.EXIT, 0));
		setCommandListener(this);
	}

	private static void initStrings() {
		formTitle = decodeString(new byte[] {});
		widthLabel = decodeString(new byte[] {});
		heightLabel = decodeString(new byte[] {});
		saveLabel = decodeString(new byte[] {});
		backLabel = decodeString(new byte[] {});
		logSaved = decodeString(new byte[] {});
		errorTitle = decodeString(new byte[] {});
		errorMessage = decodeString(new byte[] {});
	}

	@Override
	public final void commandAction(Command command, Displayable displayable) {
		// Any other command skips straight to the canvas switch below, leaving both values
		// unchanged.
		if (command == saveCommand) {
			try {
				// Both fields are parsed before either is assigned, so a bad or empty height also
				// leaves the width unchanged.
				int width = Integer.parseInt(widthField.getString());
				int height = Integer.parseInt(heightField.getString());
				GameLoop.targetX = width;
				GameLoop.pendingCount2 = height;
				GameLoop.log(logSaved);
			} catch (Exception e) {
				Display.getDisplay(GameMidlet.instance).setCurrent(new Alert(errorTitle, errorMessage, null, AlertType.ERROR));
				// Returning keeps the canvas switch below from replacing the alert.
				return;
			}
		}
		Display.getDisplay(GameMidlet.instance).setCurrent(GameCanvas2.instance);
	}

	public final void showForm() {
		Display.getDisplay(GameMidlet.instance).setCurrent(this);
	}

	// Decodes an obfuscated string; the last two bytes hold a checksum, on mismatch an empty string is returned
	private static String decodeString(byte[] data) {
		// The stored checksum is the last two bytes read big-endian and is compared with a running
		// hash*31 mod 65536 of the decoded bytes; for decoded bytes 1 and 2 the hash is 1 then
		// 1*31+2=33, so the trailing bytes must be 0 and 33.
		int length = data.length - 2;
		byte[] result = new byte[length];
		byte[] key = new byte[] {};
		for (int i = 0; i < length; i++) {
			result[i] = (byte) (((data[i] & 255) ^ (i * 13 & 255) ^ (key[(i * 7 + 3) & 15] & 255)) - (key[i & 15] & 255) & 255);
		}
		int checksum = 0;
		for (int i = 0; i < length; i++) {
			checksum = checksum * 31 + (result[i] & 255) & 65535;
		}
		if (checksum != ((data[length] & 255) << 8 | data[length + 1] & 255)) {
			return "";
		}
		try {
			return new String(result, 0, length, "UTF-8");
		} catch (Exception e) {
			return "";
		}
	}

	static {
		initStrings();
	}
}
