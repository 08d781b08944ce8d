/*
 * Edits two integer settings of AutoPlayer, bonusRounds and mapX, in a form with two numeric text
 * fields prefilled from the current values. The OK command parses both fields and only then
 * assigns them and logs applyKey; a parse failure shows an error alert and leaves both settings
 * unchanged. Any other command returns to the game canvas without changes, and showForm puts the
 * form on screen.
 */
package app.strings;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

import lib.Alert;
import lib.AlertType;
import lib.Display;
import lib.Form;

public final class NumberSettingsForm extends Form implements CommandListener {

    // Form strings
    private static String formTitle;
    private static String widthLabel;
    private static String heightLabel;
    private static String okLabel;
    private static String closeLabel;
    private static String applyKey;
    private static String errorTitle;
    private static String errorMessage;

    private final TextField mapXField;
    private final TextField bonusRoundsField;
    private final Command okCommand;

    public NumberSettingsForm() {
        super(formTitle);
        // Fields take up to 10 characters with constraint 2, the MIDP NUMERIC constraint;
        // bonusRounds goes in the field labelled widthLabel and mapX in the one labelled
        // heightLabel.
        append(this.bonusRoundsField = new TextField(widthLabel, String.valueOf(AutoPlayer.bonusRounds), 10, 2));
        append(this.mapXField = new TextField(heightLabel, String.valueOf(AutoPlayer.mapX), 10, 2));
        // Type 4 is OK and type 7 is EXIT; only the OK command is kept, since commandAction treats
        // every other command as close.
        addCommand(this.okCommand = new Command(okLabel, 4, 0));
        addCommand(new Command(closeLabel, 7, 0));
        setCommandListener(this);
    }
    
    @Override
    public final void commandAction(final Command command, final Displayable displayable) {
        if (command == this.okCommand) {
            try {
                // Both values are parsed before either is assigned, so an empty field or an
                // out-of-range number changes neither setting.
                final int bonusRounds = Integer.parseInt(this.bonusRoundsField.getString());
                final int mapX = Integer.parseInt(this.mapXField.getString());
                AutoPlayer.bonusRounds = bonusRounds;
                AutoPlayer.mapX = mapX;
                AutoPlayer.log(applyKey);
            }
            catch (Exception localException) {
                // Shows the alert and returns without switching to the game canvas.
                Display.getDisplay(GameMidlet.instance).setCurrent(new Alert(errorTitle, errorMessage, null, AlertType.ERROR));
                return;
            }
        }
        Display.getDisplay(GameMidlet.instance).setCurrent(GameCanvas.instance);
    }
    
    public final void showForm() {
        Display.getDisplay(GameMidlet.instance).setCurrent(this);
    }

    // the last two bytes hold a checksum of the decoded text
    private static String decodeString(final byte[] data) {
        // Same decoding and 16-bit checksum as in EntryEditor; a mismatch or a failed conversion
        // yields an empty string.
        final int length = data.length - 2;
        final byte[] decoded = new byte[length];
        final byte[] key = {};
        for (int i = 0; i < length; ++i) {
            decoded[i] = (byte)(((data[i] & 0xFF) ^ (i * 13 & 0xFF) ^ (key[(i * 7 + 3) & 0xF] & 0xFF)) - (key[i & 0xF] & 0xFF) & 0xFF);
        }
        int hash = 0;
        for (int i = 0; i < length; ++i) {
            hash = (hash * 31 + (decoded[i] & 0xFF) & 0xFFFF);
        }
        if (hash != (((data[length] & 0xFF) << 8) | (data[length + 1] & 0xFF))) {
            return "";
        }
        try {
            return new String(decoded, 0, length, "UTF-8");
        }
        catch (Exception ex) {
            return "";
        }
    }

    static {
        // Runs at class initialization, so the constructor's super(formTitle) and its labels see
        // the decoded strings.
        initStrings();
    }

    private static void initStrings() {
        NumberSettingsForm.formTitle = decodeString(new byte[] {});
        NumberSettingsForm.widthLabel = decodeString(new byte[] {});
        NumberSettingsForm.heightLabel = decodeString(new byte[] {});
        NumberSettingsForm.okLabel = decodeString(new byte[] {});
        NumberSettingsForm.closeLabel = decodeString(new byte[] {});
        NumberSettingsForm.applyKey = decodeString(new byte[] {});
        NumberSettingsForm.errorTitle = decodeString(new byte[] {});
        NumberSettingsForm.errorMessage = decodeString(new byte[] {});
    }
}
