/*
 * Form with five numeric fields for AutoPlayer's action code, two action arguments, round limit
 * and pending target id, where negative values show as empty fields. Saving parses each field,
 * using -1, 1 or 0 as the fallback, keeps the round limit at 1 or more, resets failCount, writes
 * the values to RMS as one semicolon-joined record and logs a message. Both save and cancel then
 * return the display to the game canvas. Every label is decoded once in the static initializer.
 */
package app.strings;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

import lib.Display;
import lib.Form;

public final class SettingsForm extends Form implements CommandListener {

    private final TextField firstField;
    private final TextField secondField;
    private final TextField thirdField;
    private final TextField fourthField;
    private final TextField fifthField;
    /**
     * The static labels are read when each form is constructed, which is after the static
     * initializer has filled them.
     */
    private final Command saveCommand = new Command(SettingsForm.saveLabel, Command.OK, 1);
    private final Command cancelCommand = new Command(SettingsForm.cancelLabel, Command.CANCEL, 2);
    private static String titleText, saveLabel, cancelLabel, firstLabel, secondLabel, thirdLabel, fourthLabel, fifthLabel, storeKey, doneScreen;

    public SettingsForm() {
        super(titleText);
        this.append(this.firstField = new TextField(firstLabel, SettingsForm.intText(AutoPlayer.actionCode), 8, TextField.NUMERIC));
        this.append(this.secondField = new TextField(secondLabel, SettingsForm.intText(AutoPlayer.actionArgA), 8, TextField.NUMERIC));
        // The third and fourth fields accept at most 4 digits and the others 8.
        this.append(this.thirdField = new TextField(thirdLabel, SettingsForm.intText(AutoPlayer.actionArgB), 4, TextField.NUMERIC));
        this.append(this.fourthField = new TextField(fourthLabel, SettingsForm.intText(AutoPlayer.maxRounds), 4, TextField.NUMERIC));
        this.append(this.fifthField = new TextField(fifthLabel, SettingsForm.intText(AutoPlayer.pendingTargetId), 8, TextField.NUMERIC));
        this.addCommand(this.saveCommand);
        this.addCommand(this.cancelCommand);
        this.setCommandListener(this);
    }
    static 
    {
    	initStrings();
    }
    private static void initStrings() {
		titleText = decodeLabel(new byte[]{});
		saveLabel = decodeLabel(new byte[]{});
		cancelLabel = decodeLabel(new byte[]{});
		firstLabel = decodeLabel(new byte[]{});
		secondLabel = decodeLabel(new byte[]{});
		thirdLabel = decodeLabel(new byte[]{});
		fourthLabel = decodeLabel(new byte[]{});
		fifthLabel = decodeLabel(new byte[]{});
		storeKey = decodeLabel(new byte[]{});
		doneScreen = decodeLabel(new byte[]{});
    }
    /**
     * Uses the same transform and 16-bit trailing checksum as Dispatcher.decodeString: XOR with
     * 13i, XOR with one key byte, subtract another, then hash sum*31 + byte mod 65536 must equal
     * the last two bytes big-endian. If it does not, an empty string is returned.
     */
    private static String decodeLabel(byte[] s) {
        int n = s.length - 2;
        byte[] tmp = new byte[n];
        byte[] key = new byte[] {};
        for (int i = 0; i < n; i++) {
            int b = s[i] & 0xFF;
            b ^= ((i * 13) & 0xFF);
            b ^= (key[(i * 7 + 3) & 0x0F] & 0xFF);
            b -= (key[i & 0x0F] & 0xFF);
            tmp[i] = (byte) (b & 0xFF);
        }
        int h = 0;
        for (int i = 0; i < n; i++) {
            h = (h * 31 + (tmp[i] & 0xFF)) & 0xFFFF;
        }
        int expect = ((s[n] & 0xFF) << 8) | (s[n + 1] & 0xFF);
        if (h != expect) return "";
        try {
            return new String(tmp, 0, n, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }
   

    private static String intText(int value) {
        // Any negative value becomes an empty field, e.g. an unset code of -1 shows blank while 0
        // shows "0".
        return value >= 0 ? String.valueOf(value) : "";
    }

    @Override
    public void commandAction(Command command, Displayable displayable) {
        if (command == this.saveCommand) {
        	AutoPlayer.actionCode = SettingsForm.parseField(this.firstField, -1);
            AutoPlayer.actionArgA = SettingsForm.parseField(this.secondField, -1);
            AutoPlayer.actionArgB = SettingsForm.parseField(this.thirdField, -1);
            // Parse failure gives 1, and 0 or negative values are raised to 1, so the round limit
            // is always at least 1.
            AutoPlayer.maxRounds = Math.max(1, SettingsForm.parseField(this.fourthField, 1));
            AutoPlayer.pendingTargetId = SettingsForm.parseField(this.fifthField, 0);
            AutoPlayer.failCount = 0;
            // Record layout is a leading 0, then code;argA;argB;rounds;target. For example,
            // entering only code 5 and 3 rounds stores 0;5;-1;-1;3;0.
            String data = "0;" + AutoPlayer.actionCode + ";"
                    + AutoPlayer.actionArgA + ";" + AutoPlayer.actionArgB + ";"
                    + AutoPlayer.maxRounds + ";" + AutoPlayer.pendingTargetId;
            RMS.save(storeKey, data);
            AutoPlayer.log(doneScreen);
        }
        // This runs for every command, so cancel returns to the game without saving.
        Display.getDisplay(GameMidlet.instance).setCurrent(GameCanvas.instance);
    }
    

    private static int parseField(TextField field, int defaultValue) {
        try {
            // Surrounding spaces are trimmed; empty or out-of-range text throws
            // NumberFormatException, and the default is used instead.
            return Integer.parseInt(field.getString().trim());
        } catch (Exception e) {
            return defaultValue;
        }
    }
    
}
