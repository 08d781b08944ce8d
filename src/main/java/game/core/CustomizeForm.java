/*
 * Shows a one-field numeric form over the game. Saving parses the field into
 * GameConfig.customValue and logs the new value. Save and back both hand the display back to
 * GameCanvas.instance, except after a failed parse, which leaves the form on screen. The static
 * block fills every label before any instance exists, which the constructor needs because it reads
 * them.
 */
package game.core;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

/**
 * Edits the custom value (GameConfig.customValue) that the chat console's custom-value command
 * also sets. A value that is not a number is refused and the old one kept.
 */
public class CustomizeForm extends Form implements CommandListener {
    private static String titleText;
    private static String valueLabel;
    private static String saveLabel;
    private static String backLabel;
    private static String savedMessage;
    private static String invalidMessage;

    private final TextField valueField;
    private final Command saveCommand;
    private final Command backCommand;

    static {
        titleText = decodeString(new byte[0]);
        valueLabel = decodeString(new byte[0]);
        saveLabel = decodeString(new byte[0]);
        backLabel = decodeString(new byte[0]);
        savedMessage = decodeString(new byte[0]);
        invalidMessage = decodeString(new byte[0]);
    }

    public CustomizeForm() {
        super(titleText);
        // The field starts from the current value. NUMERIC with at most 9 characters allows at
        // most 999999999, which is under Integer.MAX_VALUE, so a full field still fits in an int.
        this.valueField = new TextField(valueLabel, String.valueOf(GameConfig.customValue), 9, TextField.NUMERIC);
        this.append(this.valueField);
        // Type 4 is Command.OK and type 2 is Command.BACK, both at priority 1.
        this.saveCommand = new Command(saveLabel, 4, 1);
        this.backCommand = new Command(backLabel, 2, 1);
        this.addCommand(this.saveCommand);
        this.addCommand(this.backCommand);
        this.setCommandListener(this);
    }

    public void commandAction(Command command, Displayable displayable) {
        if (command == this.saveCommand) {
            try {
                // trim drops surrounding spaces first. An empty field or a lone minus sign throws
                // and lands in the catch.
                GameConfig.customValue = Integer.parseInt(this.valueField.getString().trim());
                AutoBot.log(savedMessage + GameConfig.customValue);
            } catch (Exception e) {
                AutoBot.log(invalidMessage);
                // Returning skips the display switch, so the form stays open and the previous
                // customValue is kept.
                return;
            }
        }
        // Reached on back and after a successful save.
        Display.getDisplay(GameMidlet.instance).setCurrent(GameCanvas.instance);
    }

    // Decodes an obfuscated string; the last two bytes hold a checksum of the decoded text.
    private static String decodeString(byte[] data) {
        // Fewer than two bytes leaves no room for the two checksum bytes, so the result is empty.
        if (data.length < 2) return "";
        int length = data.length - 2;
        byte[] out = new byte[length];
        byte[] key = new byte[] {};
        if (key.length == 0) return "";
        for (int i = 0; i < length; i++) {
            out[i] = (byte) (((data[i] & 0xFF) ^ (i * 13 & 0xFF) ^ (key[i * 7 + 3 & 0xF] & 0xFF)) - (key[i & 0xF] & 0xFF) & 0xFF);
        }
        int sum = 0;
        for (int i = 0; i < length; i++) {
            // Rolling hash sum*31 + byte, kept to 16 bits so it can match the two trailing bytes,
            // high byte first.
            sum = sum * 31 + (out[i] & 0xFF) & 0xFFFF;
        }
        if (sum != ((data[length] & 0xFF) << 8 | data[length + 1] & 0xFF)) {
            return "";
        }
        try {
            // Bytes that fail UTF-8 decoding end in the catch with an empty result.
            return new String(out, 0, length, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }
}
