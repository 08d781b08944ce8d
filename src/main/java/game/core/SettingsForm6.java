/*
 * Edits, stores and loads the five skill ids kept in the shared values array. getInstance loads
 * the record before it builds the single form, and the constructor copies values into five numeric
 * text fields. Save parses the fields back into values, writes them as 20 bytes to RMS and logs
 * the result; both commands then return the display to GameCanvas. The static initializer decodes
 * every label before any instance exists and sets all five ids to -1, so values is usable even if
 * the record never loads.
 */
package game.core;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

/**
 * The five skill ids the bot puts on the quick bar when a task starts (AutoPlayer.beginRound);
 * -1 leaves a slot empty. Saved in RMS as five ints.
 */
public class SettingsForm6 extends Form implements CommandListener {
    /**
     * saveSettings and loadValues write its five elements in place, so code holding this array
     * sees their updates.
     */
    public static int[] values;
    private final TextField[] textFields;
    private final Command saveCommand;
    private final Command backCommand;
    private final String[] labels;
    /**
     * Built once by getInstance and reused afterwards, so text that was typed but not saved is
     * still in the fields when the form is shown again.
     */
    private static SettingsForm6 instance;
    private static String recordName;
    private static String loadErrorPrefix;
    private static String saveDoneMessage;
    private static String saveFailMessage;
    private static String title;
    private static String label1;
    private static String label2;
    private static String label3;
    private static String label4;
    private static String label5;
    private static String saveLabel;
    private static String backLabel;
    private static String valueSuffix;

    /**
     * Called only from the static initializer, before the constructor reads title, the five labels
     * and the command labels.
     */
    private static void initStrings() {
        title = decodeString(new byte[0]);
        label1 = decodeString(new byte[0]);
        label2 = decodeString(new byte[0]);
        label3 = decodeString(new byte[0]);
        label4 = decodeString(new byte[0]);
        label5 = decodeString(new byte[0]);
        saveLabel = decodeString(new byte[0]);
        backLabel = decodeString(new byte[0]);
        valueSuffix = decodeString(new byte[0]);
        recordName = decodeString(new byte[0]);
        loadErrorPrefix = decodeString(new byte[0]);
        saveDoneMessage = decodeString(new byte[0]);
        saveFailMessage = decodeString(new byte[0]);
    }

    public static SettingsForm6 getInstance() {
        if (instance == null) {
            // the bot loads the ids when it starts; the form may be opened before that
            loadValues();
            instance = new SettingsForm6();
        }
        return instance;
    }

    private SettingsForm6() {
        super(title);
        this.textFields = new TextField[5];
        // In MIDP, Command type 4 is OK and type 3 is CANCEL; priorities 1 and 2 rank Save ahead
        // of Back.
        this.saveCommand = new Command(saveLabel, 4, 1);
        this.backCommand = new Command(backLabel, 3, 2);
        this.labels = new String[] { label1, label2, label3, label4, label5 };

        for (int i = 0; i < 5; i++) {
            // Each field takes at most six characters and uses constraint 2, NUMERIC, which allows
            // a leading minus, so -1 fits and ids up to 999999 can be typed.
            this.textFields[i] = new TextField(this.labels[i] + valueSuffix, String.valueOf(values[i]), 6, 2);
            this.append(this.textFields[i]);
        }

        this.addCommand(this.saveCommand);
        this.addCommand(this.backCommand);
        this.setCommandListener(this);
    }

    private void saveSettings() {
        try {
            // values is updated before the write, so a failed write still leaves the new ids in
            // memory.
            for (int i = 0; i < 5; i++) {
                try {
                    String textValue = this.textFields[i].getString().trim();
                    values[i] = Integer.parseInt(textValue);
                } catch (Exception e) {
                    values[i] = -1;
                }
            }

            ByteArrayOutputStream outputBuffer = new ByteArrayOutputStream();
            DataOutputStream outputStream = new DataOutputStream(outputBuffer);

            // Writes five big-endian ints, 5 × 4 = 20 bytes, which is the exact length loadValues
            // accepts.
            for (int i = 0; i < 5; i++) {
                outputStream.writeInt(values[i]);
            }

            outputStream.flush();
            byte[] recordData = outputBuffer.toByteArray();
            RMS.writeBytes(recordName, recordData);
            AutoBot.log(saveDoneMessage);
        } catch (Exception e) {
            AutoBot.log(saveFailMessage);
        }
    }

    public void commandAction(Command cmd, Displayable disp) {
        if (cmd == this.saveCommand) {
            this.saveSettings();
        }

        // Save and Back both leave the form; Back changes no value in memory or in the record.
        Display.getDisplay(GameMidlet.instance).setCurrent(GameCanvas.instance);
    }

    static {
        initStrings();
        values = new int[]{-1, -1, -1, -1, -1};
    }

    // Decodes an obfuscated string; the last two bytes hold a checksum of the decoded text.
    private static String decodeString(byte[] data) {
        // Each output byte is the input XORed with (i * 13) & 0xFF and with key[(i * 7 + 3) & 15],
        // then reduced by key[i & 15] modulo 256, so the key needs at least 16 bytes. The check
        // value is sum * 31 + byte, kept to 16 bits. For decoded bytes 1 and 2 it goes 1, then 31
        // + 2 = 33, so the trailing bytes must be 0x00 0x21. A short input, a mismatch or bad
        // UTF-8 yields an empty string.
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
            sum = sum * 31 + (out[i] & 0xFF) & 0xFFFF;
        }
        if (sum != ((data[length] & 0xFF) << 8 | data[length + 1] & 0xFF)) {
            return "";
        }
        try {
            return new String(out, 0, length, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    public static void loadValues() {
        try {
            byte[] recordData = RMS.readBytes(recordName);
            // the record names are hidden and all the same at run time: only a record in the layout saveSettings writes (five ints: 20 bytes) is its own
            if (recordData == null || recordData.length != 20) {
                // A missing record, or one of another size, leaves values as they were, which is
                // the -1 defaults on the first load.
                return;
            }

            ByteArrayInputStream inputBuffer = new ByteArrayInputStream(recordData);
            DataInputStream inputStream = new DataInputStream(inputBuffer);

            for (int i = 0; i < 5; i++) {
                // Reads the same five big-endian ints in slot order.
                values[i] = inputStream.readInt();
            }
        } catch (Exception e) {
            // getMessage may return null, which StringBuilder appends as the text null.
            AutoBot.log(new StringBuilder(loadErrorPrefix).append(e.getMessage()).toString());
        }
    }
}
