/*
 * A settings form with one checkbox for Logger2.autoRepairEnabled and five numeric fields for the
 * first five Logger2.pollCounters entries. On OK it stores the values in Logger2 and writes them
 * to one semicolon-separated record through RMS; Cancel only returns to the main menu. The
 * constructor is public and nothing is cached, so each new form reads the current values. Field
 * labels are built from a prefix, the 1-based field number and a suffix.
 */
package unnamed;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

import lib.Display;
import lib.Form;

/**
 * Form that lets the user:
 *  - toggle Logger2.autoRepairEnabled
 *  - edit Logger2.pollCounters[0..4]
 * The values are saved to the record store.
 */
public final class LevelSettingsForm extends Form implements CommandListener {

    /**
     * UI strings, decoded on the device so they aren't visible
     * as plain text in the JAR.
     */
    private static String formTitle;
    private static String okLabel;
    private static String cancelLabel;
    private static String soundLabel;
    private static String fieldLabelPrefix;
    private static String fieldLabelSuffix;
    private static String recordKey;
    private static String savedMessage;

    /**
     * The labels are already set, because class initialization runs initStrings before any
     * constructor runs.
     */
    private final Command okCommand = new Command(okLabel, Command.OK, 1);
    private final Command cancelCommand = new Command(cancelLabel, Command.CANCEL, 2);

    private final ChoiceGroup soundToggle;
    /**
     * Fixed at five fields, one per counter that commandAction saves.
     */
    private final TextField[] levelFields = new TextField[5];

    static {
        initStrings();
    }

    public LevelSettingsForm() {
        super(formTitle);

        soundToggle = new ChoiceGroup("", ChoiceGroup.MULTIPLE,
                new String[]{ soundLabel }, null);
        if (Logger2.autoRepairEnabled) {
            soundToggle.setSelectedIndex(0, true);
        }
        append(soundToggle);

        for (int k = 0; k < 5; k++) {
            // If the array is missing or shorter than five, the missing slots show -1; with length
            // 3, fields 4 and 5 show "-1".
            int v = (Logger2.pollCounters != null && k < Logger2.pollCounters.length)
                    ? Logger2.pollCounters[k] : -1;
            levelFields[k] = new TextField(
                    fieldLabelPrefix + (k + 1) + fieldLabelSuffix,
                    String.valueOf(v),
                    8,
                    TextField.NUMERIC);
            append(levelFields[k]);
        }

        addCommand(okCommand);
        addCommand(cancelCommand);
        setCommandListener(this);
    }

    @Override
    public void commandAction(Command c, Displayable d) {
        if (c == okCommand) {
            Logger2.autoRepairEnabled = soundToggle.isSelected(0);
            // A missing or short array is replaced with a new five-slot one; a longer array is
            // kept, and only its first five entries are overwritten.
            if (Logger2.pollCounters == null || Logger2.pollCounters.length < 5) {
                Logger2.pollCounters = new int[5];
            }
            // The record is the flag followed by each value after a ';', e.g. "0;3;-1;10;0;7".
            StringBuffer sb = new StringBuffer();
            sb.append(Logger2.autoRepairEnabled ? "1" : "0");
            for (int k = 0; k < 5; k++) {
                int v;
                try {
                    // Empty or non-numeric text makes parseInt throw, so that counter is stored as
                    // -1.
                    v = Integer.parseInt(levelFields[k].getString().trim());
                } catch (Exception e) { v = -1; }
                Logger2.pollCounters[k] = v;
                sb.append(';').append(v);
            }
            RMS.writeRecord(recordKey, sb.toString());
            Logger2.showMessage(savedMessage);
        }
        // Reached after both OK and Cancel.
        Display.getDisplay(GameMidlet.instance).setCurrent(MainMenu.instance);
    }

    /** On-device XOR-derived decoder used for protected UI strings. */
    private static String decodeString(byte[] enc) {
        // The last two bytes hold a 16-bit checksum, so the payload is two bytes shorter than the
        // input.
        int len = enc.length - 2;
        byte[] out = new byte[len];
        byte[] k = {};
        for (int i = 0; i < len; i++) {
            out[i] = (byte) (((enc[i] & 0xFF) ^ ((i * 13) & 0xFF) ^ (k[(i * 7 + 3) & 15] & 0xFF))
                             - (k[i & 15] & 0xFF) & 0xFF);
        }
        // A base-31 rolling checksum kept to 16 bits; on a mismatch with the trailing bytes the
        // result is "".
        int sum = 0;
        for (int i = 0; i < len; i++) {
            sum = (sum * 31 + (out[i] & 0xFF)) & 0xFFFF;
        }
        int exp = ((enc[len] & 0xFF) << 8) | (enc[len + 1] & 0xFF);
        if (sum != exp) return "";
        try { return new String(out, 0, len, "UTF-8"); }
        catch (Exception e) { return ""; }
    }

    /**
     * Called from the static block, so every label is set before the first constructor builds its
     * commands and fields.
     */
    private static void initStrings() {
        formTitle = decodeString(new byte[]{});
        okLabel = decodeString(new byte[]{});
        cancelLabel = decodeString(new byte[]{});
        soundLabel = decodeString(new byte[]{
            (byte)0x2D,(byte)0x37,(byte)0x53,(byte)0x2C,(byte)0x4F,(byte)0xD6,(byte)0x33,(byte)0x49,
            (byte)0x40,(byte)0xCA,(byte)0x54,(byte)0xFD,(byte)0x31,(byte)0xEC,(byte)0x11,(byte)0xBF,
            (byte)0x08,(byte)0xA6,(byte)0x32,(byte)0x87,(byte)0x27,(byte)0x00
        });
        fieldLabelPrefix = decodeString(new byte[]{});
        fieldLabelSuffix = decodeString(new byte[]{});
        recordKey = decodeString(new byte[]{});
        savedMessage = decodeString(new byte[]{});
    }
}
