/*
 * Builds a single cached form that edits three AutoBot settings (an on/off flag and two numeric
 * indices) and stores them in record storage as three newline-separated lines. The labels and the
 * storage key are filled by decode from the static block, before any form or command exists.
 * getInstance creates the form from current AutoBot values. commandAction returns to GameCanvas
 * and drops the cached form so the next getInstance rebuilds it. load parses the same three-line
 * record that save writes.
 */
package game.core;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

/**
 * Configuration form for AutoBot.
 */
public final class LimitsForm extends Form implements CommandListener {

    private static String storageKey;
    private static String backLabel;
    private static String title;
    private static String saveLabel;
    private static String hoverLabel;
    private static String focusLabel;
    private static String activeLabel;
    private static String savedMessage;

    static {
        initStrings();
    }

    private final ChoiceGroup activeChoice;
    private final TextField hoverField;
    private final TextField focusField;

    /**
     * These field initialisers run after the static block, so saveLabel and backLabel are already
     * set when the commands are built.
     */
    private final Command saveCommand = new Command(saveLabel, Command.OK, 1);
    private final Command backCommand = new Command(backLabel, Command.CANCEL, 2);

    /**
     * Cached form; commandAction and load clear it so the next getInstance shows AutoBot's current
     * values.
     */
    private static LimitsForm instance;

    private LimitsForm() {
        super(title);

        activeChoice = new ChoiceGroup("", ChoiceGroup.MULTIPLE,
                new String[] { activeLabel }, null);
        if (AutoBot.active) {
            activeChoice.setSelectedIndex(0, true);
        }
        append(activeChoice);

        // Index fields
        hoverField = new TextField(hoverLabel,
                String.valueOf(AutoBot.hoverIndex >= 0 ? AutoBot.hoverIndex : 0), 3, TextField.NUMERIC);
        // A negative index, which save and load store for an unparsable entry, is shown as 0 in
        // the fields above, so saving without edits turns a stored -1 into 0.
        append(hoverField);

        focusField = new TextField(focusLabel,
                String.valueOf(AutoBot.focusIndex >= 0 ? AutoBot.focusIndex : 0), 3, TextField.NUMERIC);
        append(focusField);

        addCommand(saveCommand);
        addCommand(backCommand);
        setCommandListener(this);
    }

    @Override
    public void commandAction(Command cmd, Displayable d) {
        // Both commands return to the game canvas; only Save writes anything.
        if (cmd == saveCommand) {
            save();
        }
        Display.getDisplay(GameMidlet.instance).setCurrent(GameCanvas.instance);
        // Without this the next getInstance would reshow the old field contents instead of the
        // values save or load just set.
        instance = null;
    }

    /**
     * Saves settings to storage.
     */
    private void save() {
        // Element 0 is the only checkbox in the group.
        AutoBot.active = activeChoice.isSelected(0);

        // Parse indices
        try {
            // An empty or unparsable field throws, and the index is stored as -1; for example an
            // empty hover field gives -1.
            AutoBot.hoverIndex = Integer.parseInt(hoverField.getString().trim());
        } catch (Exception e) {
            AutoBot.hoverIndex = -1;
        }

        try {
            AutoBot.focusIndex = Integer.parseInt(focusField.getString().trim());
        } catch (Exception e) {
            AutoBot.focusIndex = -1;
        }

        // Save all settings
        RMS.writeString(storageKey,
                (AutoBot.active ? "1" : "0") + "\n" +
                        AutoBot.hoverIndex + "\n" +
                        AutoBot.focusIndex);

        // The record just written is flag, hover and focus on separate lines; for example active,
        // hover 4 and an empty focus field give "1\n4\n-1", which load splits back into three
        // parts.
        AutoBot.timedEventDay = -1;
        AutoBot.log(savedMessage);
    }

    /**
     * Decodes obfuscated string from bytes.
     */
    private static String decode(byte[] data) {
        // The last two bytes hold a big-endian 16-bit checksum and the rest is the payload, so
        // fewer than two bytes yields "".
        if (data.length < 2) return "";
        int len = data.length - 2;
        byte[] result = new byte[len];

        byte[] key = {};
        if (key.length == 0) return "";

        // Each payload byte is XORed with (i*13)&0xFF and with a key byte at (i*7+3) mod 16, then
        // the key byte at i mod 16 is subtracted modulo 256.
        for (int i = 0; i < len; i++) {
            int d = (data[i] & 0xFF);
            int m1 = (i * 13) & 0xFF;
            int m2 = (key[(i * 7 + 3) & 0x0F] & 0xFF);
            int km = (key[i & 0x0F] & 0xFF);
            result[i] = (byte)(((d ^ m1 ^ m2) - km) & 0xFF);
        }

        // Rolling checksum cs*31+byte, kept to 16 bits, over the decoded bytes; a mismatch with
        // the stored value yields "".
        int cs = 0;
        for (int i = 0; i < len; i++) {
            cs = (cs * 31 + (result[i] & 0xFF)) & 0xFFFF;
        }

        int csStored = ((data[len] & 0xFF) << 8) | (data[len + 1] & 0xFF);
        if (cs != csStored) return "";

        try {
            // A decoding failure yields "" rather than an exception.
            return new String(result, 0, len, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Initializes UI strings.
     */
    private static void initStrings() {
        // Runs once from the static block, so the constructor, save and load all see these values.
        title = decode(new byte[]{});
        saveLabel = decode(new byte[]{});
        backLabel = decode(new byte[]{});
        activeLabel = decode(new byte[]{});
        hoverLabel = decode(new byte[]{});
        focusLabel = decode(new byte[]{});
        storageKey = decode(new byte[]{});
        savedMessage = decode(new byte[]{(byte)0xD2, (byte)0xF7, (byte)0xCE, 0x36, 0x28, 0x4E, 0x3A, 0x2A, (byte)0xEE, 0x5C, 0x57, 0x2F, (byte)0x86, (byte)0xAF, 0x56, 0x00, 0x51, 0x54, 0x37, (byte)0xCA, (byte)0xB4, (byte)0xD2, (byte)0xF2, (byte)0x80, (byte)0xE9, 0x3E, (byte)0xC0, (byte)0xE1});
    }

    /**
     * Gets the singleton form instance.
     */
    public static LimitsForm getInstance() {
        // The form is built from AutoBot's values at the first call after each clear.
        if (instance == null) {
            instance = new LimitsForm();
        }
        return instance;
    }

    /**
     * Splits a string by delimiter.
     */
    private static String[] split(String str, String delim) {
        // Consecutive delimiters give empty parts and a trailing delimiter adds none; for example
        // "1\n\n5" gives ["1","","5"] and "1\n2\n" gives ["1","2"].
        SyncVector vec = new SyncVector();
        int idx, pos = 0;
        while ((idx = str.indexOf(delim, pos)) != -1) {
            vec.addElement(str.substring(pos, idx));
            pos = idx + delim.length();
        }
        if (pos < str.length()) {
            vec.addElement(str.substring(pos));
        }
        String[] result = new String[vec.size()];
        for (int i = 0; i < vec.size(); i++) {
            result[i] = (String) vec.elementAt(i);
        }
        return result;
    }

    /**
     * Loads settings from storage.
     */
    public static void load() {
        String data = RMS.readString(storageKey);
        // A missing or empty record leaves the AutoBot values unchanged.
        if (data == null || data.length() == 0) return;

        String[] parts = split(data, "\n");
        // Fewer than three parts are ignored and extra parts are unused; each index is parsed on
        // its own, so "1\n\n5" sets hoverIndex to -1 and focusIndex to 5.
        if (parts.length >= 3) {
            AutoBot.active = "1".equals(parts[0]);
            try {
                AutoBot.hoverIndex = Integer.parseInt(parts[1]);
            } catch (Exception e) {
                AutoBot.hoverIndex = -1;
            }
            try {
                AutoBot.focusIndex = Integer.parseInt(parts[2]);
            } catch (Exception e) {
                AutoBot.focusIndex = -1;
            }
        }

        // Drops the cached form so it is rebuilt from the loaded values.
        instance = null;
    }
}
