/*
 * Shows a form with two choice groups: one turns the Logger run state on or off, and the other
 * picks one of two timer types. The constructor preselects both groups from Logger.running and
 * Logger.timerCount. Applying writes the choices back to Logger, logs messages and resets its
 * timers. All labels and messages come from checksum-verified byte strings that are decoded once,
 * when the class loads.
 */
package app.strings;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

import lib.Display;
import lib.Form;

public class OptionsForm2 extends Form implements CommandListener {

	// ── Strings ──────────────────────────────────────────────────────────

	private static String formTitle;
	private static String enabledOption;
	private static String disabledOption;
	private static String typeGroupLabel;
	private static String typeOptionOne;
	private static String typeOptionTwo;
	private static String applyCommandLabel;
	private static String backCommandLabel;
	private static String disableMessage;
	private static String disableNotice;
	private static String stopMessage;
	private static String stopNotice;
	private static String messageSeparator;
	private static String typeValueOne;
	private static String typeValueTwo;
	private static String startMessagePrefix;
	private static String startNoticePrefix;
	private static String coordPrefix;

	// ── Form fields ───────────────────────────────────────────────────────

	private ChoiceGroup enabledGroup;
	private ChoiceGroup typeGroup;

	// ── Commands ──────────────────────────────────────────────────────────

	private Command applyCommand;

	// ── Constructor ───────────────────────────────────────────────────────

	public OptionsForm2() {
		super(formTitle);

		// Type 1 makes the group exclusive. Index 0 means enabled and index 1 means disabled,
		// which matches the check in commandAction.
		append(enabledGroup = new ChoiceGroup(enabledOption, 1,
				new String[] {enabledOption, disabledOption}, null));

		append(typeGroup = new ChoiceGroup(typeGroupLabel, 1,
				new String[] {typeOptionOne, typeOptionTwo}, null));

		// Command types 4 and 7 are the MIDP OK and EXIT kinds. Only applyCommand changes any
		// state.
		addCommand(applyCommand = new Command(applyCommandLabel, 4, 0));
		addCommand(new Command(backCommandLabel, 7, 0));
		setCommandListener(this);

		enabledGroup.setSelectedIndex(Logger.running ? 0 : 1, true);
		// Logger.timerCount must be 0 or 1, because the group has two entries and an out-of-range
		// index throws.
		typeGroup.setSelectedIndex(Logger.timerCount, true);
	}

	// ── Load string table ─────────────────────────────────────────────────

	private static void initStrings() {
formTitle = decodeString(new byte[] {});
enabledOption = decodeString(new byte[] {});
disabledOption = decodeString(new byte[] {});
typeGroupLabel = decodeString(new byte[] {});
typeOptionOne = decodeString(new byte[] {});
typeOptionTwo = decodeString(
new byte[] 
{
 (byte)0x14,(byte)0x2C,(byte)0x31,(byte)0xBD,
(byte)0xB2,(byte)0xDA,(byte)0xAD,(byte)0x81,
(byte)0x00,(byte)0xD8,(byte)0x7E,(byte)0xCE,
(byte)0x3C,(byte)0xDF,(byte)0x30,(byte)0x89,
(byte)0x13,(byte)0xCA,(byte)0xF9,(byte)0x94,
(byte)0x4F,(byte)0x82,(byte)0xCE,(byte)0xE2,
(byte)0xA9,(byte)0xEB,(byte)0x18,(byte)0x5C
}
);
applyCommandLabel = decodeString(new byte[] {});
backCommandLabel = decodeString(new byte[] {});
disableMessage = decodeString(new byte[] {});
disableNotice = decodeString(
new byte[] 
{
 (byte)0x0C,(byte)0xC6,(byte)0xDC,(byte)0x9A,
(byte)0x71,(byte)0xA7,(byte)0xC9,(byte)0xBE,
(byte)0x2D,(byte)0x20,(byte)0x5C,(byte)0x46,
(byte)0x35,(byte)0xD3,(byte)0x2A,(byte)0x40,
(byte)0xFE,(byte)0x00,(byte)0x32,(byte)0xEC,
(byte)0x9B
}
);
stopMessage = decodeString(new byte[] {});
stopNotice = decodeString(new byte[] {});
messageSeparator = decodeString(new byte[] {});
typeValueOne = decodeString(new byte[] {});
typeValueTwo = decodeString(new byte[] {});
startMessagePrefix = decodeString(new byte[] {});
startNoticePrefix = decodeString(
new byte[] 
{
 (byte)0x0C,(byte)0xC6,(byte)0xDC,(byte)0x9A,
(byte)0x71,(byte)0xA7,(byte)0xC9,(byte)0xBE,
(byte)0x2D,(byte)0x20,(byte)0xAE,(byte)0x46,
(byte)0x35,(byte)0xD1,(byte)0x2A,(byte)0x40,
(byte)0xFE,(byte)0x00,(byte)0x32,(byte)0x94,
(byte)0x51,(byte)0x88,(byte)0xC0,(byte)0xE6,
(byte)0x7D,(byte)0x17,(byte)0xE5
}
);
coordPrefix = decodeString(new byte[] {});
	}

	// ── String decoder ────────────────────────────────────────────────────

	private static String decodeString(byte[] bytes) {
		// The last two input bytes hold a big-endian 16-bit checksum, so the text is everything
		// before them.
		int len = bytes.length - 2;
		byte[] out = new byte[len];
		byte[] key = new byte[] {};

		// XOR decode
		for (int i = 0; i < len; i++) {
			// Each byte is XORed with i*13 and with a key byte at (i*7+3) mod 16; then the key
			// byte at i mod 16 is subtracted, modulo 256.
			int byteA = bytes[i] & 0xFF;
			int byteB = (i * 13) & 0xFF;
			int keyIndex = (i * 7 + 3) & 0xF;
			int keyByte = key[keyIndex] & 0xFF;
			int decoded = byteA ^ byteB ^ keyByte;
			out[i] = (byte)((decoded - (key[i & 0xF] & 0xFF)) & 0xFF);
		}

		int hash = 0;

		for (int i = 0; i < len; i++) {
			// Rolling hash over the decoded bytes, kept to 16 bits. For the bytes 1 then 2 it
			// gives 1, then 1*31+2 = 33.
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

	// ── CommandListener ───────────────────────────────────────────────────

	@Override
	public void commandAction(Command command, Displayable displayable) {
		if (command == applyCommand) {
			int selected = enabledGroup.getSelectedIndex();
			int selectedType = typeGroup.getSelectedIndex();

			// Index 1 means disabled. Choosing it while already stopped does nothing, so the
			// disable messages are not repeated.
			if (selected == 1) {
				if (Logger.running) {
					Logger.running = false;
					Logger.log(disableMessage);
					Logger.note(disableNotice);
				}
			} else {
				// An active LevelScreen is dropped before the restart, and that step has its own
				// log and note.
				if (Logger.currentScreen instanceof LevelScreen) {
					Logger.log(stopMessage);
					Logger.currentScreen = null;
					Logger.note(stopNotice);
				}

				Logger.running = true;
				Logger.timerCount = selectedType;
				// Choosing enable resets both timers to zero and stamps floorTime, even if the
				// Logger was already running.
				Logger.pingTime = 0L;
				Logger.hintTime = 0L;
				Logger.floorTime = System.currentTimeMillis();

				String typeName = selectedType == 0 ? typeValueOne : typeValueTwo;
				Logger.log(new StringBuilder(startMessagePrefix).append(typeName).append(")").toString());
				// The notice ends with the map id, the coordinate prefix and the tile; for map 3
				// at tile (10,4) it ends "10,4)".
				Logger.note(new StringBuilder(startNoticePrefix)
					.append(typeName)
					.append(messageSeparator)
					.append(GameState.mapId)
					.append(coordPrefix)
					.append(Player.getInstance().tileX)
					.append(",")
					.append(Player.getInstance().tileY)
					.append(")")
					.toString());
			}
		}

		// Runs after every command, back included, so the form closes to the game canvas.
		Display.getDisplay(GameMidlet.instance).setCurrent(GameCanvas.instance);
	}

	// ── Static initializer ───────────────────────────────────────────────
	static {
		// Runs initStrings once when the class loads, before any instance or static use.
		initStrings();
	}
}
