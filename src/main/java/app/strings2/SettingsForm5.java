/*
 * Shows a form for one toggle and five integer counters kept in Logger2.flagEnabled and
 * Logger2.pollCounters. On save, it writes the values back to Logger2 and to RMS as one
 * semicolon-separated record. Each new form reads the current Logger2 values, so it starts from
 * the latest state. Both commands return to MainMenu.mainScreen, and only the save command changes
 * anything. Labels and the storage key are produced by decodeString once, in the static
 * initializer, before any constructor can run.
 */
package app.strings2;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

import lib.Display;
import lib.Form;

/** Settings form with five integer fields and one toggle. */
public final class SettingsForm5 extends Form implements CommandListener {

    private final Command saveCommand;
    private final Command backCommand;
    private final ChoiceGroup flagGroup;
    private final TextField[] valueFields = new TextField[5];

    /**
     * Filled by initStrings from the static initializer, and the constructor depends on them being
     * set first.
     */
    private static String titleText;
    private static String saveLabel;
    private static String backLabel;
    private static String toggleLabel;
    private static String fieldPrefix;
    private static String fieldSuffix;
    private static String savedMessage;
    private static String storageKey;

    static {
        initStrings();
    }

    public SettingsForm5() {
        super(titleText);

        saveCommand = new Command(saveLabel, Command.OK, 1);
        backCommand = new Command(backLabel, Command.CANCEL, 2);

        flagGroup = new ChoiceGroup("", ChoiceGroup.MULTIPLE, new String[] { toggleLabel }, null);
        if (Logger2.flagEnabled) {
            flagGroup.setSelectedIndex(0, true);
        }
        append(flagGroup);

        for (int i = 0; i < valueFields.length; i++) {
            // A counter missing because the array is null or too short is shown as "-1". Each
            // field takes up to 8 numeric characters and is labelled, for the third field, as
            // fieldPrefix + "3" + fieldSuffix.
            int value = (Logger2.pollCounters != null && i < Logger2.pollCounters.length)
                    ? Logger2.pollCounters[i]
                    : -1;
            valueFields[i] = new TextField(
                    fieldPrefix + (i + 1) + fieldSuffix,
                    String.valueOf(value),
                    8,
                    TextField.NUMERIC);
            append(valueFields[i]);
        }

        addCommand(saveCommand);
        addCommand(backCommand);
        setCommandListener(this);
    }

    @Override
    public void commandAction(Command command, Displayable displayable) {
        if (command == saveCommand) {
            Logger2.flagEnabled = flagGroup.isSelected(0);
            // A null or short array is replaced with five zeros before filling. A longer array is
            // kept, and its entries past the fifth stay as they were.
            if (Logger2.pollCounters == null || Logger2.pollCounters.length < valueFields.length) {
                Logger2.pollCounters = new int[valueFields.length];
            }

            StringBuffer record = new StringBuffer(Logger2.flagEnabled ? "1" : "0");
            for (int i = 0; i < valueFields.length; i++) {
                try {
                    // Unparsable or empty text stores -1 rather than aborting the whole save.
                    Logger2.pollCounters[i] = Integer.parseInt(valueFields[i].getString().trim());
                } catch (Exception ignore) {
                    Logger2.pollCounters[i] = -1;
                }
                // The record is the flag followed by ";value" for each field. For example, a
                // checked box with 3, blank, 0, 7 and 2 gives "1;3;-1;0;7;2".
                record.append(";").append(Logger2.pollCounters[i]);
            }

            RMS.save(storageKey, record.toString());
            Logger2.log(savedMessage);
        }
        // The back command also reaches this line, leaving without touching Logger2 or storage.
        Display.getDisplay(GameMidlet.instance).setCurrent(MainMenu.mainScreen);
    }

    private static void initStrings() {
        titleText = decodeString(new byte[]{ });
        saveLabel = decodeString(new byte[]{ });
        backLabel = decodeString(new byte[]{ });
        toggleLabel = decodeString(new byte[]{
            (byte)0x2d, (byte)0x37, (byte)0x53, (byte)0x2c,
            (byte)0x4f, (byte)0xd6, (byte)0x33, (byte)0x49,
            (byte)0x40, (byte)0xca, (byte)0x54, (byte)0xfd,
            (byte)0x31, (byte)0xec, (byte)0x11, (byte)0xbf,
            (byte)0x08, (byte)0xa6, (byte)0x32, (byte)0x87,
            (byte)0x27, (byte)0x00
        });
        fieldPrefix = decodeString(new byte[]{ });
        fieldSuffix = decodeString(new byte[]{ });
        storageKey = decodeString(new byte[]{ });
        savedMessage = decodeString(new byte[]{ });
    }

    /** Decodes an encoded string; the last two bytes hold a checksum, a mismatch yields "". */
    private static String decodeString(byte[] blob) {
        // The last two bytes hold the checksum and are not decoded.
        int enc = blob.length - 2;
        byte[] out = new byte[enc];
        byte[] key = new byte[]{};
        for (int i = 0; i < enc; i++) {
            int b = blob[i] & 0xFF;
            b ^= (i * 0x0D) & 0xFF;
            b ^= key[(i * 7 + 3) & 15] & 0xFF;
            b -= key[i & 15] & 0xFF;
            out[i] = (byte)(b & 0xFF);
        }
        // Same 31-multiplier hash kept to 16 bits. Decoded bytes 1, 2 and 3 give 1, then 33, then
        // 1026.
        int check = 0;
        for (int i = 0; i < out.length; i++) {
            check = (check * 31 + (out[i] & 0xFF)) & 0xFFFF;
        }
        // Compared big-endian, so a check of 1026 (0x0402) needs trailing bytes 4 and 2.
        int expected = ((blob[blob.length - 2] & 0xFF) << 8) | (blob[blob.length - 1] & 0xFF);
        if (check != expected) {
            return "";
        }
        try {
            return new String(out, 0, out.length, "UTF-8");
        } catch (Exception ignore) {
            return "";
        }
    }

}
