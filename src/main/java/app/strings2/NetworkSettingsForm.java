/*
 * Shows a form with two numeric fields filled from GameLoop.activeSessions and
 * GameLoop.queuedCount and writes the edited numbers back on save. The static initializer sets
 * every label before the constructor uses them. On save both fields are parsed and a log line is
 * written. A parse failure shows an error alert and keeps any value already parsed. Every path
 * that does not fail returns to Screens.mainMenu.
 */
package app.strings2;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

import lib.Alert;
import lib.AlertType;
import lib.Display;
import lib.Form;

public final class NetworkSettingsForm extends Form implements CommandListener {
    private static String cancelLabel;
    private static String errorMessage;
    private static String errorTitle;
    private static String heightLabel;
    private static String saveAction;
    private static String saveLabel;
    private static String title;
    private static String widthLabel;

    private final TextField heightField;
    private final Command saveCommand;
    private final TextField widthField;

    static {
        initStrings();
    }

    public NetworkSettingsForm() {
        super(title);
        // Each field takes up to 10 NUMERIC characters, but it can still be empty or outside int
        // range, so parsing on save can fail.
        append(widthField = new TextField(widthLabel, String.valueOf(GameLoop.activeSessions), 10, TextField.NUMERIC));
        append(heightField = new TextField(heightLabel, String.valueOf(GameLoop.queuedCount), 10, TextField.NUMERIC));
        addCommand(saveCommand = new Command(saveLabel, Command.OK, 0));
        addCommand(new Command(cancelLabel, Command.EXIT, 0));
        setCommandListener(this);
    }

    private static void initStrings() {
        title = decodeString(new byte[] {});
        widthLabel = decodeString(new byte[] {});
        heightLabel = decodeString(new byte[] {});
        saveLabel = decodeString(new byte[] {});
        cancelLabel = decodeString(new byte[] {});
        saveAction = decodeString(new byte[] {});
        errorTitle = decodeString(new byte[] {});
        errorMessage = decodeString(new byte[] {});
    }

    // Decodes an obfuscated string; returns "" when the trailing checksum does not match.
    private static String decodeString(byte[] data) {
        int length = data.length - 2;
        byte[] decoded = new byte[length];
        byte[] key = {};

        for (int i = 0; i < length; i++) {
            int encodedByte = data[i] & 255;
            int mixKey = key[(i * 7 + 3) & 15] & 255;
            decoded[i] = (byte) (((encodedByte ^ (i * 13 & 255)) ^ mixKey) - (key[i % 16] & 255) & 255);
        }

        int hash = 0;

        for (int i = 0; i < length; i++) {
            hash = ((hash * 31) + (decoded[i] & 255)) & 65535;
        }

        // The last two input bytes hold the expected hash big-endian, and the loops above read
        // only the bytes before them.
        int storedHash = ((data[length] & 255) << 8) | (data[length + 1] & 255);
        if (hash != storedHash) {
            return "";
        }

        try {
            return new String(decoded, 0, length, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    public final void showScreen() {
        Display.getDisplay(GameMidlet.instance).setCurrent(this);
    }

    @Override
    public final void commandAction(Command command, Displayable displayable) {
        if (command == saveCommand) {
            try {
                // The two parses run in order, so if the second one fails the first value is
                // already stored in GameLoop.
                GameLoop.activeSessions = Integer.parseInt(widthField.getString());
                GameLoop.queuedCount = Integer.parseInt(heightField.getString());
                GameLoop.log(saveAction);
            } catch (Exception e2) {
                // On failure the alert replaces the form, and the return skips the switch to the
                // main menu below.
                Display.getDisplay(GameMidlet.instance).setCurrent(
                        new Alert(errorTitle, errorMessage, null, AlertType.ERROR));
                return;
            }
        }

        // Reached after a successful save and for any other command, such as the EXIT command
        // added in the constructor.
        Display.getDisplay(GameMidlet.instance).setCurrent(Screens.mainMenu);
    }
}
