/*
 * A settings form that edits three values in GameSettings: the derive toggle, a difficulty level
 * and an entry mode. The constructor builds the groups and selects the current values, but the
 * entry-mode group is added only when the stored difficulty is 8 or more. itemStateChanged then
 * inserts or removes that group at form position 2 as the difficulty choice crosses index 4. Save
 * writes every value back, persists it with saveState and returns to the game canvas. If saving
 * throws, an error alert is shown and the form does not navigate back to the canvas.
 */
package app.game;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.StringItem;

import lib.Alert;
import lib.AlertType;
import lib.Display;
import lib.Form;

/**
 * Settings form. Exposes three settings: the derive-enabled toggle, the
 * difficulty value and the entry mode.
 */
public final class SettingsForm3 extends Form implements CommandListener, ItemStateListener
{
    /**
     * The single form, built by getInstance on first use.
     */
    private static SettingsForm3 instance;

    /**
     * These strings are set by initStrings from the static initializer at class load, before the
     * constructor passes them to super and the ChoiceGroups.
     */
    private static String settingsTitle;
    private static String toggleGroupLabel;
    private static String toggleOnLabel;
    private static String toggleOffLabel;
    private static String difficultyGroupLabel;
    private static String difficultyLabel10;
    private static String difficultyLabel11;
    private static String difficultyLabel12;
    private static String difficultyLabel13;
    private static String difficultyLabel14;
    private static String difficultyLabel15;
    private static String difficultyLabel16;
    private static String modeGroupLabel;
    private static String modeOption5Label;
    private static String modeOption6Label;
    private static String noteText;
    private static String backLabel;
    private static String saveLabel;
    private static String savedMessage;
    private static String errorTitle;
    private static String errorMessage;

    /**
     * saveCommand is kept so commandAction can tell Save apart. The Exit command is not stored,
     * and any command other than Save falls through to navigation.
     */
    private final Command saveCommand;
    private final ChoiceGroup toggleGroup;
    private final ChoiceGroup difficultyGroup;
    private final ChoiceGroup modeGroup;

    private SettingsForm3()
    {
        super(settingsTitle);

        // Base form always shows the toggle and difficulty groups; the
        // entry-mode group is only appended when the difficulty is 8 or more.
        toggleGroup = new ChoiceGroup(
                toggleGroupLabel,
                ChoiceGroup.EXCLUSIVE,
                new String[] { toggleOnLabel, toggleOffLabel },
                null);
        // The toggle is form item 0. Its option 0 means enabled.
        append(toggleGroup);

        // Difficulty: 13 options, zero-indexed, exposing values 4..16.
        difficultyGroup = new ChoiceGroup(
                difficultyGroupLabel,
                ChoiceGroup.EXCLUSIVE,
                new String[]
                {
                    "+4", "+5", "+6", "+7", "+8", "+9",
                    difficultyLabel10,
                    difficultyLabel11,
                    difficultyLabel12,
                    difficultyLabel13,
                    difficultyLabel14,
                    difficultyLabel15,
                    difficultyLabel16
                },
                null);
        // The difficulty is form item 1. Option index equals value minus 4: index 0 is "+4", index
        // 6 is difficultyLabel10 and index 12 is difficultyLabel16.
        append(difficultyGroup);

        // Entry-mode group, only appended when the difficulty is 8 or more.
        modeGroup = new ChoiceGroup(
                modeGroupLabel,
                ChoiceGroup.EXCLUSIVE,
                new String[] { modeOption5Label, modeOption6Label },
                null);
        // This sets only the initial layout from the stored difficulty. Later changes on the form
        // are handled by itemStateChanged.
        if (GameSettings.difficultyLevel >= 8)
        {
            append(modeGroup);
        }

        // The note is always appended last. It sits at item 3 when the mode group is present and
        // at item 2 when it is not.
        append(new StringItem(null, noteText));

        // Save (OK) + Exit commands.
        saveCommand = new Command(saveLabel, Command.OK, 0);
        // Save takes OK priority 0 and Exit takes priority 1.
        addCommand(saveCommand);
        addCommand(new Command(backLabel, Command.EXIT, 1));
        setCommandListener(this);
        // The item-state listener lets a change of difficulty update the layout at once.
        setItemStateListener(this);

        // Populate with current values.
        toggleGroup.setSelectedIndex(GameSettings.deriveEnabled ? 0 : 1, true);
        // Stored values are clamped into 0 to 12: level 3 gives index 0, level 10 gives 6 and
        // level 20 gives 12.
        difficultyGroup.setSelectedIndex(Math.max(0, Math.min(GameSettings.difficultyLevel - 4, 12)), true);

        // The entry-mode group is set to the stored mode even when not shown.
        modeGroup.setSelectedIndex(GameSettings.entryMode == 6 ? 1 : 0, true);

    }

    // ---------------------------------------------------------------------
    // ItemStateListener: when the difficulty group's selection changes,
    // reflect that selection immediately---tie the entry-mode group
    // appearance to a chosen difficulty of 8 or higher.
    // ---------------------------------------------------------------------

    public void itemStateChanged(Item item)
    {
        // Only difficulty changes affect the layout.
        if (item != difficultyGroup)
        {
            return;
        }

        // Mirror difficulty>=8 to entry-mode group visibility.
        boolean showModeGroup = difficultyGroup.getSelectedIndex() >= 4;
        // Index 4 corresponds to value 8, which is the same threshold the constructor uses.
        if (showModeGroup)
        {
            // The form always holds at least the toggle, the difficulty group and the note, so
            // get(2) is in range. Inserting at 2 places the mode group before the note.
            if (get(2) != modeGroup)
            {
                insert(2, modeGroup);
            }
        }
        else
        {
            // Removal happens only when slot 2 really holds the mode group, so the note is never
            // deleted.
            if (size() >= 3 && get(2) == modeGroup)
            {
                delete(2);
            }
        }
    }

    // ---------------------------------------------------------------------
    // CommandListener dispatch: Save first, back afterwards.
    // ---------------------------------------------------------------------

    public void commandAction(Command c, Displayable d)
    {
        if (c == saveCommand)
        {
            try
            {
                // When the derive-enabled state flips on (transition off -> on), reset derive flags.
                boolean newDerive = toggleGroup.isSelected(0);
                // The reset happens only on an off-to-on change, and it runs before deriveEnabled
                // is assigned below.
                if (newDerive && !GameSettings.deriveEnabled)
                {
                    GameState.deriveRunning = false;
                    GameState.deriveReset = true;
                    GameHelper.saveSettings();
                }

                GameSettings.deriveEnabled = newDerive;
                // Index back to value: for example, index 6 stores 10.
                GameSettings.difficultyLevel = difficultyGroup.getSelectedIndex() + 4;
                // The mode group keeps its selection while hidden, so the mode is written from it
                // even when it is not on screen. Option 1 stores 6; anything else stores 5.
                GameSettings.entryMode = modeGroup.isSelected(1) ? 6 : 5;

                // saveState immediately after storing settings.
                GameSettings.saveState();
                // The log call runs only after saveState has returned without throwing.
                GameSettings.log(savedMessage);
            }
            catch (Exception e)
            {
                // Shown if saving fails.
                Display.getDisplay(GameMidlet.instance).setCurrent(
                        new Alert(errorTitle, errorMessage, null, AlertType.ERROR));
                // The return skips navigation to the canvas. Values assigned before the failure
                // stay in GameSettings.
                return;
            }
        }

        // Both Save and Exit return to the main form.
        Display.getDisplay(GameMidlet.instance).setCurrent(GameCanvas2.instance);
    }

    // ---------------------------------------------------------------------
    // Singleton accessor.
    // ---------------------------------------------------------------------

    public static SettingsForm3 getInstance()
    {
        // The form is built only once, so its initial selections come from GameSettings at first
        // creation. Later calls reuse it with whatever choices were last left on it.
        if (instance == null)
        {
            instance = new SettingsForm3();
        }
        return instance;
    }

    /**
     * Decodes the form's strings at class load.
     */
    static
    {
        // Runs once at class load, before any instance is built.
        initStrings();
    }

    /**
     * Same scheme as the other screens: each byte i is XORed with (i*13)&0xFF and with key byte
     * (i*7+3)&0xF, then has key byte i&0xF subtracted. A 31-multiplier 16-bit hash of the result
     * must equal the big-endian final two bytes, or an empty string is returned.
     */
    private static String decodeString(byte[] payload)
    {
        int n = payload.length - 2;
        byte[] raw = new byte[n];
        byte[] key = new byte[]{};
        for (int i = 0; i < n; i++)
        {
            int b = payload[i] & 0xFF;
            b ^= (i * 13) & 0xFF;
            b ^= key[(i * 7 + 3) & 0xF] & 0xFF;
            b = (b - (key[i & 0xF] & 0xFF)) & 0xFF;
            raw[i] = (byte) b;
        }

        int h = 0;
        for (int i = 0; i < n; i++)
        {
            h = (h * 31 + (raw[i] & 0xFF)) & 0xFFFF;
        }

        int expected = ((payload[n] & 0xFF) << 8) | (payload[n + 1] & 0xFF);
        if (h != expected)
        {
            return "";
        }

        try
        {
            return new String(raw, 0, n, "UTF-8");
        }
        catch (Exception e)
        {
            return "";
        }
    }

    private static void initStrings()
    {
        // Every label used by the constructor is assigned here, so each one depends on its payload
        // passing decodeString's check.
        settingsTitle         = decodeString(new byte[]{
                -115, 83, 63, -86, 74, -95, -83, 94, -102, -107,
                69, -51, -97, -99, -67, 66, 0, -116, -36, -14,
                16, -24, -100, -31, -36, -97, 2, -8, -99, 116,
                32});   // settings title
        toggleGroupLabel      = decodeString(new byte[]{});   // toggle group label
        toggleOnLabel         = decodeString(new byte[]{});   // toggle option on
        toggleOffLabel        = decodeString(new byte[]{});   // toggle option off
        difficultyGroupLabel  = decodeString(new byte[]{});   // difficulty group label
        difficultyLabel10     = decodeString(new byte[]{});
        difficultyLabel11     = decodeString(new byte[]{});
        difficultyLabel12     = decodeString(new byte[]{});
        difficultyLabel13     = decodeString(new byte[]{});
        difficultyLabel14     = decodeString(new byte[]{});
        difficultyLabel15     = decodeString(new byte[]{});
        difficultyLabel16     = decodeString(new byte[]{});
        modeGroupLabel        = decodeString(new byte[]{});   // entry-mode group label
        modeOption5Label      = decodeString(new byte[]{});   // entry-mode option 5
        modeOption6Label      = decodeString(new byte[]{});   // entry-mode option 6
        noteText              = decodeString(new byte[]{
                -123, -8, 116, 125, -120, -116, -110, 2, -36, 62,
                114, 98, -116, -105, 105, 23, -113, -95, 53, 62,
                -86, 29, -56, -98, 51, -95, -12, 119, 6, -123,
                89, -50, 8, -13, 107, 79, 115, -19, 90, -2,
                -6, -29, -27, 109, 63, 125, 93, -30, -96, -116,
                -20, 31, 2, -67, 38, -50, 53, 51, 63, 4,
                72, 32, 58, -68, -112, -60, -68, 88, -67, -62,
                -4, -3, 115, 63, -68, 0, -104, -36, -5, -42,
                127, -106, 71, 109, -18, -100, -125, -40, -5, -48,
                -98, -35, -115, -128, 90, 30, -89, -48, -102, 2,
                0, -90, -82, -15, -4, -71, -18, -112, 112, 104,
                -105, -37, -97, -6, 22, 33, -102, 17, 29, 108,
                -45, 82, 33, -56, 64, 27, 45, -15, 41, -80,
                -117, -128, 93, -126, 68, 17, 84, -53, -70, -114,
                -59, 47, 55, 115, 92, -15, -86, -78, 63, -10});   // settings note
        backLabel             = decodeString(new byte[]{});
        saveLabel             = decodeString(new byte[]{});
        savedMessage          = decodeString(new byte[]{
                -124, 94, -49, -42, 74, 2, -101, 17, -21, 62,
                -11, 94, 31, -30, -64, 71, 0, 92, -121, -48,
                -6, -81, -108, -31, -67, -87, -43, -85, 97, 27,
                -1});   // saved message
        errorTitle            = decodeString(new byte[]{});   // error title
        errorMessage          = decodeString(new byte[]{});   // error message
    }
}
