/*
 * Presents a settings form with three single-choice groups (an on/off flag, a threshold starting
 * at +4, and a two-way mode), prefilled from GameLoop statics, and writes them back on save. One
 * lazily created instance holds the groups. itemStateChanged shows or hides the mode group as the
 * threshold changes, and commandAction saves or simply returns to the main menu. Turning the flag
 * on additionally clears and sets Player flags and runs a GameController save before the GameLoop
 * values are stored; any exception shows an error alert instead of the menu.
 */
package app.strings2;

import javax.microedition.lcdui.Choice;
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

public final class SettingsForm4 extends Form implements CommandListener, ItemStateListener {
    private static SettingsForm4 instance;
    /**
     * Assigned by initStrings in the static block; the constructor reads them, so they are set
     * first.
     */
    private static String title;
    private static String flagLabel;
    private static String flagOption1;
    private static String flagOption2;
    private static String levelLabel;
    private static String pOption7;
    private static String pOption8;
    private static String pOption9;
    private static String pOption10;
    private static String pOption11;
    private static String pOption12;
    private static String pOption13;
    private static String modeLabel;
    private static String modeOption1;
    private static String modeOption2;
    private static String infoText;
    private static String saveLabel;
    private static String cancelLabel;
    private static String savedMessage;
    private static String errorTitle;
    private static String errorMessage;

    private final ChoiceGroup flagGroup;
    private final ChoiceGroup levelGroup;
    private final ChoiceGroup modeGroup;
    private final Command saveCommand;

    private SettingsForm4() {
        // The form title comes from the static block, which runs before this constructor.
        super(title);
        flagGroup = new ChoiceGroup(flagLabel, Choice.EXCLUSIVE,
            new String[]{flagOption1, flagOption2}, null);
        append(flagGroup);

        // Thirteen options: positions 0 to 5 read +4 to +9 and 6 to 12 are assigned labels; a
        // position maps to threshold position + 4, so 12 gives 16.
        levelGroup = new ChoiceGroup(levelLabel, Choice.EXCLUSIVE,
            new String[]{"+4", "+5", "+6", "+7", "+8", "+9",
                pOption7, pOption8, pOption9, pOption10,
                pOption11, pOption12, pOption13}, null);
        append(levelGroup);

        modeGroup = new ChoiceGroup(modeLabel, Choice.EXCLUSIVE,
            new String[]{modeOption1, modeOption2}, null);
        // Appended at first only for thresholds of 8 or more, which matches position 4 in
        // itemStateChanged (8 - 4); when present it sits at position 2, after the flag and
        // threshold groups.
        if (GameLoop.levelThreshold >= 8) {
            append(modeGroup);
        }

        append(new StringItem(null, infoText));
        saveCommand = new Command(saveLabel, Command.OK, 0);
        addCommand(saveCommand);
        addCommand(new Command(cancelLabel, Command.EXIT, 1));
        setCommandListener(this);
        setItemStateListener(this);

        flagGroup.setSelectedIndex(GameLoop.autoModeEnabled ? 0 : 1, true);
        // Clamps threshold - 4 into 0 to 12, e.g. 2 selects 0 and 20 selects 12.
        levelGroup.setSelectedIndex(Math.max(0, Math.min(GameLoop.levelThreshold - 4, 12)), true);
        // bufferSize 6 selects the second option, any other value the first; this is set even when
        // the group is not shown, so save can still read it.
        modeGroup.setSelectedIndex(GameLoop.bufferSize == 6 ? 1 : 0, true);
    }

    public static SettingsForm4 getInstance() {
        if (instance == null) {
            instance = new SettingsForm4();
        }
        return instance;
    }

    // The mode choice is only shown for level thresholds of +8 and above.
    public final void itemStateChanged(Item item) {
        if (item == levelGroup) {
            if (levelGroup.getSelectedIndex() >= 4) {
                // When the mode group is hidden, position 2 holds the info text, so the group is
                // inserted before it.
                if (get(2) != modeGroup) {
                    insert(2, modeGroup);
                }
            } else if (size() >= 3 && get(2) == modeGroup) {
                delete(2);
            }
        }
    }

    @Override
    public final void commandAction(Command command, Displayable displayable) {
        // Any command other than save goes straight back to the main menu.
        if (command == saveCommand) {
            try {
                boolean selected = flagGroup.isSelected(0);
                // Only an off-to-on change triggers the extra Player update and save.
                if (selected && !GameLoop.autoModeEnabled) {
                    Player.resetFlag = false;
                    Player.syncFlag = true;
                    GameController.saveSettings();
                }
                GameLoop.autoModeEnabled = selected;
                // Position + 4, e.g. position 4 stores 8.
                GameLoop.levelThreshold = levelGroup.getSelectedIndex() + 4;
                // Read even while the group is hidden, where it keeps its last selection; stores 6
                // or 5.
                GameLoop.bufferSize = modeGroup.isSelected(1) ? 6 : 5;
                GameLoop.saveSettings();
                GameLoop.log(savedMessage);
            } catch (Exception ignored) {
                Display.getDisplay(GameMidlet.instance).setCurrent(
                    new Alert(errorTitle, errorMessage, null, AlertType.ERROR));
                return;
            }
        }
        Display.getDisplay(GameMidlet.instance).setCurrent(Screens.mainMenu);
    }

    // Decodes an embedded string; returns "" when the trailing checksum does not match.
    private static String decodeString(byte[] data) {
        // Same scheme as in EntryScreen: the payload is unmasked against a 16-slot key, hashed by
        // times 31 plus byte into 16 bits, and checked against the final two bytes.
        int len = data.length - 2;
        byte[] out = new byte[len];
        byte[] key = {};
        for (int i = 0; i < len; i++) {
            out[i] = (byte)((data[i] & 0xFF ^ i * 13 & 0xFF ^ key[i * 7 + 3 & 0xF] & 0xFF) - (key[i & 0xF] & 0xFF) & 0xFF);
        }
        int checksum = 0;
        for (int i = 0; i < len; i++) {
            checksum = checksum * 31 + (out[i] & 0xFF) & 0xFFFF;
        }
        if (checksum != ((data[len] & 0xFF) << 8 | data[len + 1] & 0xFF)) {
            return "";
        }
        try {
            return new String(out, 0, len, "UTF-8");
        } catch (Exception ignored) {
            return "";
        }
    }

    private static void initStrings() {
        // Each label comes from its own encoded array and becomes "" if its checksum fails.
        title = decodeString(new byte[]{-115, 83, 63, -86, 74, -95, -83, 94, -102, -107, 69, -51, -97, -99, -67, 66, 0, -116, -36, -14, 16, -24, -100, -31, -36, -97, 2, -8, -99, 116, 32});
        flagLabel = decodeString(new byte[]{});
        flagOption1 = decodeString(new byte[]{});
        flagOption2 = decodeString(new byte[]{});
        levelLabel = decodeString(new byte[]{});
        pOption7 = decodeString(new byte[]{});
        pOption8 = decodeString(new byte[]{});
        pOption9 = decodeString(new byte[]{});
        pOption10 = decodeString(new byte[]{});
        pOption11 = decodeString(new byte[]{});
        pOption12 = decodeString(new byte[]{});
        pOption13 = decodeString(new byte[]{});
        modeLabel = decodeString(new byte[]{});
        modeOption1 = decodeString(new byte[]{});
        modeOption2 = decodeString(new byte[]{});
        infoText = decodeString(new byte[]{-123, -8, 116, 125, -120, -116, -110, 2, -36, 62, 114, 98, -116, -105, 105, 23, -113, -95, 53, 62, -86, 29, -56, -98, 51, -95, -12, 119, 6, -123, 89, -50, 8, -13, 107, 79, 115, -19, 90, -2, -6, -29, -27, 109, 63, 125, 93, -30, -96, -116, -20, 31, 2, -67, 38, -50, 53, 51, 63, 4, 72, 32, 58, -68, -112, -60, -68, 88, -67, -62, -4, -3, 115, 63, -68, 0, -104, -36, -5, -42, 127, -106, 71, 109, -18, -100, -125, -40, -5, -48, -98, -35, -115, -128, 90, 30, -89, -48, -102, 2, 0, -90, -82, -15, -4, -71, -18, -112, 112, 104, -105, -37, -97, -6, 22, 33, -102, 17, 29, 108, -45, 82, 33, -56, 64, 27, 45, -15, 41, -80, -117, -128, 93, -126, 68, 17, 84, -53, -70, -114, -59, 47, 55, 115, 92, -15, -86, -78, 63, -10});
        saveLabel = decodeString(new byte[]{});
        cancelLabel = decodeString(new byte[]{});
        savedMessage = decodeString(new byte[]{-124, 94, -49, -42, 74, 2, -101, 17, -21, 62, -11, 94, 31, -30, -64, 71, 0, 92, -121, -48, -6, -81, -108, -31, -67, -87, -43, -85, 97, 27, -1});
        errorTitle = decodeString(new byte[]{});
        errorMessage = decodeString(new byte[]{});
    }

    static {
        initStrings();
    }
}
