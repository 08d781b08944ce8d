/*
 * Shows a form with two numeric fields that edit AutoBot.eventCount and AutoBot.eventIndex,
 * preloaded with their current values. Saving parses both fields before assigning either, so bad
 * input changes neither value and shows an error alert instead. A good save, like the back
 * command, returns the display to the game canvas.
 */
package game.core;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

public final class SettingsForm3 extends Form implements CommandListener {

    private final Command saveCommand;

    private final TextField heightField;

    private final TextField widthField;

    private static String saveAction;

    private static String settingsTitle;

    private static String errorTitle;

    private static String backLabel;

    private static String heightLabel;

    private static String widthLabel;

    private static String saveLabel;

    private static String errorMessage;

    static {
        SettingsForm3.initStrings();
    }

    public SettingsForm3() {
        super(settingsTitle);
        // Constraint 2 is TextField.NUMERIC with at most 10 characters; the width field edits
        // eventCount and the height field edits eventIndex.
        append(widthField = new TextField(widthLabel, String.valueOf(AutoBot.eventCount), 10, 2));
        append(heightField = new TextField(heightLabel, String.valueOf(AutoBot.eventIndex), 10, 2));
        addCommand(saveCommand = new Command(saveLabel, Command.OK, 0));
        // No reference to the back command is kept; any command other than save falls through to
        // the return to the canvas.
        addCommand(new Command(backLabel, Command.EXIT, 0));
        setCommandListener(this);
    }

    @Override
    public final void commandAction(final Command command, final Displayable displayable) {
        if (command == saveCommand) {
            try {
                // Empty text, a lone minus sign or a value past the int range such as 9999999999
                // throws here, before either value is assigned.
                int width = Integer.parseInt(widthField.getString());
                int height = Integer.parseInt(heightField.getString());
                AutoBot.eventCount = width;
                AutoBot.eventIndex = height;
                // Logs saveAction only after both values are stored.
                AutoBot.log(saveAction);
            } catch (Exception e) {
                // The alert replaces this form and, under standard MIDP behaviour, returns to it
                // when dismissed, so the user can correct the input.
                Display.getDisplay(GameMidlet.instance).setCurrent(
                        new Alert(errorTitle, errorMessage, null, AlertType.ERROR));
                return;
            }
        }
        Display.getDisplay(GameMidlet.instance).setCurrent(GameCanvas.instance);
    }

    public final void show() {
        Display.getDisplay(GameMidlet.instance).setCurrent(this);
    }

    private static void initStrings() {
        settingsTitle = decodeString(new byte[] {
        });
        widthLabel = decodeString(new byte[] {
        });
        heightLabel = decodeString(new byte[] {
        });
        saveLabel = decodeString(new byte[] {
        });
        backLabel = decodeString(new byte[] {
        });
        saveAction = decodeString(new byte[] {
        });
        errorTitle = decodeString(new byte[] {
        });
        errorMessage = decodeString(new byte[] {
        });
    }

    // Decodes an obfuscated string; the last two bytes hold a checksum, an empty string is returned on mismatch.
    private static String decodeString(byte[] data) {
        // Input shorter than the two checksum bytes yields an empty result.
        if (data.length < 2) return "";
        int payloadLength = data.length - 2;
        byte[] decoded = new byte[payloadLength];
        byte[] key = new byte[] {};
        if (key.length == 0) return "";
        for (int i = 0; i < payloadLength; ++i) {
            int b = data[i] & 255;
            int roll = ((13 * i) & 255) ^ b;
            int s1 = key[(7 * i + 3) & 15] & 255;
            int ks = key[i & 15] & 255;
            // Undoes the position XOR, the key XOR and the key offset for each byte, keeping the
            // low 8 bits.
            decoded[i] = (byte) (((roll ^ s1) - ks) & 255);
        }
        int checksum = 0;
        for (int i = 0; i < payloadLength; ++i) {
            checksum = (checksum * 31 + (decoded[i] & 255)) & 65535;
        }
        int expected = ((data[payloadLength] & 255) << 8) | (data[payloadLength + 1] & 255);
        if (checksum != expected)
            return "";
        try {
            return new String(decoded, 0, payloadLength, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }
}
