/*
 * A settings form with one checkbox and two numeric fields, each up to three characters, filled
 * from Logger2 static state. On OK it writes the values back to Logger2 and stores them in one
 * record through RMS; loadSettings later reads that record back into Logger2. getInstance hands
 * out one shared form, and commandAction clears it after either command so the next call builds a
 * new one from the current values. The label strings must be set before the first form is built,
 * and class initialization does that.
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
 * Lazily created form that toggles Logger2.mainZoneActive and edits
 * Logger2.zoneHourA and Logger2.zoneMinuteA, saving them to the record store.
 */
public final class GameSettingsForm extends Form implements CommandListener {

    /**
     * UI strings, decoded on the device so they aren't visible
     * as plain text in the JAR.
     */
    private static String formTitle;
    private static String okLabel;
    private static String cancelLabel;
    private static String flagLabel;
    private static String firstFieldLabel;
    private static String secondFieldLabel;
    private static String recordKey;

    /**
     * The labels are already set here, because class initialization, which runs initStrings,
     * finishes before any constructor runs.
     */
    private final Command okCommand = new Command(okLabel, Command.OK, 1);
    private final Command cancelCommand = new Command(cancelLabel, Command.CANCEL, 2);
    private final ChoiceGroup flagToggle;
    private final TextField firstField;
    private final TextField secondField;

    /**
     * One cached form; null means the next getInstance builds a new one from the current Logger2
     * values.
     */
    private static GameSettingsForm instance;

    static {
        // This runs during class initialization, before SAVED_MESSAGE below is assigned, since
        // static initializers run in textual order.
        initStrings();
    }

    private GameSettingsForm() {
        super(formTitle);

        // The MULTIPLE type gives a single checkbox at index 0 instead of a radio choice.
        flagToggle = new ChoiceGroup("", ChoiceGroup.MULTIPLE,
                new String[]{ flagLabel }, null);
        if (Logger2.mainZoneActive) {
            flagToggle.setSelectedIndex(0, true);
        }
        append(flagToggle);

        // A negative stored value, such as the -1 left after unparsable input, is shown as "0".
        firstField = new TextField(firstFieldLabel,
                Logger2.zoneHourA >= 0 ? String.valueOf(Logger2.zoneHourA) : "0",
                3, TextField.NUMERIC);
        append(firstField);

        secondField = new TextField(secondFieldLabel,
                Logger2.zoneMinuteA >= 0 ? String.valueOf(Logger2.zoneMinuteA) : "0",
                3, TextField.NUMERIC);
        append(secondField);

        addCommand(okCommand);
        addCommand(cancelCommand);
        setCommandListener(this);
    }

    public static GameSettingsForm getInstance() {
        if (instance == null) {
            instance = new GameSettingsForm();
        }
        return instance;
    }

    @Override
    public void commandAction(Command c, Displayable d) {
        if (c == okCommand) {
            saveSettings();
        }
        Display.getDisplay(GameMidlet.instance).setCurrent(MainMenu.instance);
        instance = null;
    }

    /** On-device XOR-derived decoder used for protected UI strings. */
    private static String decodeString(byte[] enc) {
        // The last two bytes hold the expected checksum, so the payload is two bytes shorter than
        // the input.
        int len = enc.length - 2;
        byte[] out = new byte[len];
        byte[] k = {};
        for (int i = 0; i < len; i++) {
            out[i] = (byte) (((enc[i] & 0xFF) ^ ((i * 13) & 0xFF) ^ (k[(i * 7 + 3) & 15] & 0xFF))
                             - (k[i & 15] & 0xFF) & 0xFF);
        }
        // A base-31 rolling checksum kept to 16 bits; for payload bytes 65 then 66 it is 65, then
        // 65*31+66 = 2081.
        int sum = 0;
        for (int i = 0; i < len; i++) {
            sum = (sum * 31 + (out[i] & 0xFF)) & 0xFFFF;
        }
        // Reads the two trailing bytes as a big-endian 16-bit value; on a mismatch the caller gets
        // "" instead of garbled text.
        int exp = ((enc[len] & 0xFF) << 8) | (enc[len + 1] & 0xFF);
        if (sum != exp) return "";
        try { return new String(out, 0, len, "UTF-8"); }
        catch (Exception e) { return ""; }
    }

    private static void initStrings() {
        formTitle = decodeString(new byte[]{});
        okLabel = decodeString(new byte[]{});
        cancelLabel = decodeString(new byte[]{});
        flagLabel = decodeString(new byte[]{});
        firstFieldLabel = decodeString(new byte[]{});
        secondFieldLabel = decodeString(new byte[]{});
        recordKey = decodeString(new byte[]{});
    }

    private static final String SAVED_MESSAGE = decodeString(new byte[]{
        (byte)0xD2,(byte)0xF7,(byte)0xCE,(byte)54,(byte)40,(byte)78,(byte)58,(byte)42,
        (byte)238,(byte)92,(byte)87,(byte)47,(byte)134,(byte)175,(byte)86,(byte)0,
        (byte)81,(byte)84,(byte)55,(byte)202,(byte)180,(byte)210,(byte)242,(byte)128,
        (byte)233,(byte)62,(byte)192,(byte)225
    });

    private void saveSettings() {
        Logger2.mainZoneActive = flagToggle.isSelected(0);
        // Empty or non-numeric text makes parseInt throw, so the value becomes -1.
        try { Logger2.zoneHourA = Integer.parseInt(firstField.getString().trim()); } catch (Exception e) { Logger2.zoneHourA = -1; }
        try { Logger2.zoneMinuteA = Integer.parseInt(secondField.getString().trim()); } catch (Exception e) { Logger2.zoneMinuteA = -1; }
        // The record holds the flag as "1"/"0", then hour, then minute, joined by "\n", e.g.
        // "1\n7\n30"; loadSettings parses this same layout.
        String out =
            (Logger2.mainZoneActive ? "1" : "0") + "\n" +
            String.valueOf(Logger2.zoneHourA) + "\n" +
            String.valueOf(Logger2.zoneMinuteA);
        RMS.writeRecord(recordKey, out);
        // Set to -1 on every OK save, whether or not any value changed.
        Logger2.firstIndex = -1;

        Logger2.showMessage(SAVED_MESSAGE);
    }

    /**
     * Splits on a literal separator and keeps empty pieces between separators but drops a trailing
     * one: "1\n\n5" gives ["1","","5"], while "a\n" gives ["a"].
     */
    private static String[] split(String text, String sep) {
        ObjectList parts = new ObjectList();
        int start = 0;
        int idx;
        while ((idx = text.indexOf(sep, start)) != -1) {
            parts.addElement(text.substring(start, idx));
            start = idx + sep.length();
        }
        if (start < text.length()) {
            parts.addElement(text.substring(start));
        }
        String[] result = new String[parts.size()];
        for (int i = 0; i < parts.size(); i++) {
            result[i] = (String) parts.elementAt(i);
        }
        return result;
    }

    public static void loadSettings() {
        // A missing or empty record leaves Logger2 unchanged.
        String data = RMS.readRecord(recordKey);
        if (data == null || data.length() == 0) {
            return;
        }
        String[] parts = split(data, "\n");
        // With fewer than three pieces nothing is changed, and extra pieces are ignored; any first
        // piece other than "1" clears the flag.
        if (parts.length >= 3) {
            Logger2.mainZoneActive = "1".equals(parts[0]);
            try { Logger2.zoneHourA = Integer.parseInt(parts[1]); } catch (Exception e) { Logger2.zoneHourA = -1; }
            try { Logger2.zoneMinuteA = Integer.parseInt(parts[2]); } catch (Exception e) { Logger2.zoneMinuteA = -1; }
        }
        // Drops the cached form so the next getInstance shows the values just loaded.
        instance = null;
    }
}
