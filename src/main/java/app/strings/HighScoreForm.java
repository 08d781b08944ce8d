/*
 * Shows a checkbox for AutoPlayer.combatEnabled and five numeric fields backed by
 * AutoPlayer.intBuffer, each with a numbered label. The static initializer sets every label, the
 * storage key and the message before construction. Save parses the fields back into intBuffer,
 * writes one ';'-separated record to RMS, logs a message, and returns to the game canvas. There is
 * no cached instance, so each new form reads the current values.
 */
package app.strings;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

import lib.Display;
import lib.Form;

public final class HighScoreForm extends Form implements CommandListener {

    private static String cancelLabel;

    private static String soundOptionLabel;
    private final Command saveCommand;
    private final Command cancelCommand;
    private static String title;
    private static String labelSuffix;
    private static String saveLabel;
    private static String storageKey;
    private static String labelPrefix;
    private final ChoiceGroup soundChoice;
    /**
     * Field i edits intBuffer[i] for i from 0 to 4.
     */
    private final TextField[] scoreFields = new TextField[5];
    private static String savedMessage;

    static {
        initStrings();
    }

    public HighScoreForm() {
        super(title);
        saveCommand = new Command(saveLabel, 4, 1);
        cancelCommand = new Command(cancelLabel, 3, 2);
        soundChoice = new ChoiceGroup("", 2, new String[]{soundOptionLabel}, null);
        if (AutoPlayer.combatEnabled) {
            soundChoice.setSelectedIndex(0, true);
        }
        append(soundChoice);
        for (int i = 0; i < 5; i++) {
            // A null buffer or one shorter than i+1 shows -1 for that slot.
            int value = AutoPlayer.intBuffer != null && i < AutoPlayer.intBuffer.length ? AutoPlayer.intBuffer[i] : -1;
            // With a label prefix P and suffix S, the third field is titled P3S. Each field allows
            // 8 characters with the NUMERIC constraint.
            scoreFields[i] = new TextField(new StringBuilder(labelPrefix).append(i + 1).append(labelSuffix).toString(),
                    String.valueOf(value), 8, 2);
            append(scoreFields[i]);
        }
        addCommand(saveCommand);
        addCommand(cancelCommand);
        setCommandListener(this);
    }

    @Override
    public void commandAction(Command command, Displayable displayable) {
        if (command == saveCommand) {
            AutoPlayer.combatEnabled = soundChoice.isSelected(0);
            // A missing or short buffer is replaced by a fresh five-element array, so any earlier
            // shorter contents are discarded. A longer buffer is kept, and slots past index 4 are
            // left untouched.
            if (AutoPlayer.intBuffer == null || AutoPlayer.intBuffer.length < 5) {
                AutoPlayer.intBuffer = new int[5];
            }
            // Stored as the flag followed by each value, separated by ';'
            StringBuffer buffer = new StringBuffer(AutoPlayer.combatEnabled ? "1" : "0");
            for (int i = 0; i < 5; i++) {
                try {
                    AutoPlayer.intBuffer[i] = Integer.parseInt(scoreFields[i].getString().trim());
                } catch (Exception ex) {
                    AutoPlayer.intBuffer[i] = -1;
                }
                // Checked with values 10, 20, blank, 5 and 0, the record is "1;10;20;-1;5;0",
                // since a blank field parses to -1.
                buffer.append(";").append(AutoPlayer.intBuffer[i]);
            }
            RMS.save(storageKey, buffer.toString());
            AutoPlayer.log(savedMessage);
        }
        // Cancel reaches this step too, leaving AutoPlayer and storage unchanged.
        Display.getDisplay(GameMidlet.instance).setCurrent(GameCanvas.instance);
    }

    // Decodes an encoded string; the last two bytes hold a checksum, and a mismatch yields "".
    private static String decodeString(byte[] data) {
        // The payload is data.length - 2 bytes. The last two bytes are a 16-bit checksum, high
        // byte first, over the decoded payload.
        int length = data.length - 2;
        byte[] decoded = new byte[length];
        byte[] key = {};
        for (int index = 0; index < length; index++) {
            decoded[index] = (byte) ((data[index] & 0xff ^ index * 13 & 0xff ^ key[index * 7 + 3 & 0xf] & 0xff) - (key[index & 0xf] & 0xff) & 0xff);
        }
        int checksum = 0;
        for (int index = 0; index < length; index++) {
            checksum = checksum * 31 + (decoded[index] & 0xff) & 0xffff;
        }
        if (checksum != ((data[length] & 0xff) << 8 | data[length + 1] & 0xff)) {
            return "";
        }
        try {
            return new String(decoded, 0, length, "UTF-8");
        } catch (Exception ex) {
            return "";
        }
    }

    private static void initStrings() {
        title = decodeString(new byte[]{});
        saveLabel = decodeString(new byte[]{});
        cancelLabel = decodeString(new byte[]{});
        // The array holds a 20-byte payload followed by two checksum bytes. Slot 21 is never
        // assigned and keeps the default 0.
        byte[] data = new byte[22];
        data[0] = 45;
        data[1] = 55;
        data[2] = 83;
        data[3] = 44;
        data[4] = 79;
        data[5] = -42;
        data[6] = 51;
        data[7] = 73;
        data[8] = 64;
        data[9] = -54;
        data[10] = 84;
        data[11] = -3;
        data[12] = 49;
        data[13] = -20;
        data[14] = 17;
        data[15] = -65;
        data[16] = 8;
        data[17] = -90;
        data[18] = 50;
        data[19] = -121;
        data[20] = 39;
        soundOptionLabel = decodeString(data);
        labelPrefix = decodeString(new byte[]{});
        labelSuffix = decodeString(new byte[]{});
        storageKey = decodeString(new byte[]{});
        savedMessage = decodeString(new byte[]{});
    }
}
