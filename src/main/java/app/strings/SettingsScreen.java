/*
 * Builds a settings form with three single choices: a mode switch, a level from 4 to 16 and an
 * extra off/on option. They start from AutoPlayer's static fields and are written back to them on
 * Save. The extra choice is kept at item position 2, and itemStateChanged shows it only while the
 * chosen level is 8 or higher. The screen is a singleton created on first use, so its choices are
 * set from AutoPlayer only once and afterwards keep their last state. Save and Cancel both return
 * to the main menu, except when saving throws.
 */
package app.strings;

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

public final class SettingsScreen extends Form implements CommandListener, ItemStateListener {

    private static SettingsScreen instance;
    private final ChoiceGroup modeChoice;
    private final ChoiceGroup levelChoice;
    private final ChoiceGroup extraChoice;
    private final Command saveCommand;

    static {
        // Runs during class initialisation, before the constructor hands screenTitle to super. The
        // field declarations at the end of the class have no initializers, so they do not reset
        // these values.
        initStrings();
    }
    private SettingsScreen() {
        super(screenTitle);
        modeChoice = new ChoiceGroup(modeTitle, Choice.EXCLUSIVE,
                                new String[] { modeEnabledLabel, modeDisabledLabel }, null);
        append(modeChoice);
        // Index i stands for level i + 4: index 0 is level 4, index 12 is level 16, and index 4 is
        // level 8, the threshold for showing the extra choice.
        levelChoice = new ChoiceGroup(levelTitle, Choice.EXCLUSIVE,
                                new String[] { "+4", "+5", "+6", "+7", "+8", "+9",
                                levelLabel10, levelLabel11, levelLabel12, levelLabel13, levelLabel14, levelLabel15, levelLabel16 }, null);
        append(levelChoice);
        extraChoice = new ChoiceGroup(extraTitle, Choice.EXCLUSIVE,
                                new String[] { extraOffLabel, extraOnLabel }, null);
        // Mode and level are items 0 and 1 at this point, so the extra choice, if appended, lands
        // at position 2, the slot itemStateChanged checks.
        if (AutoPlayer.minLevel >= 8) {
            append(extraChoice);
        }
        append(new StringItem(null, infoText));
        saveCommand = new Command(saveLabel, Command.OK, 0);
        addCommand(saveCommand);
        addCommand(new Command(cancelLabel, Command.STOP, 1));
        setCommandListener(this);
        setItemStateListener(this);
        modeChoice.setSelectedIndex(AutoPlayer.abilityEnabled ? 0 : 1, true);
        // The level is clamped into the list: a minLevel of 20 selects index 12 (level 16), and a
        // minLevel of 2 selects index 0 (level 4).
        levelChoice.setSelectedIndex(Math.max(0, Math.min(AutoPlayer.minLevel - 4, 12)), true);
        // Only map id 6 selects the second option. Any other id shows the first option, and saving
        // then stores 5.
        extraChoice.setSelectedIndex(AutoPlayer.currentMapId == 6 ? 1 : 0, true);
    }

    public static SettingsScreen getInstance() {
        if (instance == null) {
            instance = new SettingsScreen();
        }
        return instance;
    }

    @Override
    public void commandAction(Command c, Displayable d) {
        if (c == saveCommand) {
            try {
                // The old mode is read first, so the Player changes and GameUtil.saveSettings()
                // run only when the mode goes from disabled to enabled, and before the new mode is
                // stored.
                boolean old = AutoPlayer.abilityEnabled;
                boolean newMode = modeChoice.isSelected(0);
                if (newMode && !old) {
                    Player.autoPlayOn = false;
                    Player.tutorialSeen = true;
                    GameUtil.saveSettings();
                }
                AutoPlayer.abilityEnabled = newMode;
                AutoPlayer.minLevel = levelChoice.getSelectedIndex() + 4;
                // The extra choice is read even while hidden, so its last selection still picks 6
                // or 5.
                AutoPlayer.currentMapId = extraChoice.isSelected(1) ? 6 : 5;
                AutoPlayer.saveSettings();
                AutoPlayer.log(logSaved);
            } catch (Exception e) {
                Display.getDisplay(GameMidlet.instance).setCurrent(new Alert(
                                        errorTitle, errorText, null, AlertType.ERROR));
                return;
            }
        }
        // Reached after a successful save and for every other command, so Cancel changes nothing.
        Display.getDisplay(GameMidlet.instance).setCurrent(MainMenu.instance);
    }

    /**
     * Position 2 holds either the extra choice or, when it is hidden, the info text. The form
     * always has at least three items, so get(2) is valid. A level of 8 or more (index 4 and up)
     * inserts the choice there, and a lower level removes it. The identity checks stop it from
     * being inserted twice and stop the info text from being removed.
     */
    public void itemStateChanged(Item item) {
        if (item == levelChoice) {
            if (levelChoice.getSelectedIndex() >= 4) {
                if (get(2) != extraChoice) {
                    insert(2, extraChoice);
                }
            } else if (size() >= 3 && get(2) == extraChoice) {
                delete(2);
            }
        }
    }

    // Decodes an encoded string; the last two bytes hold a checksum, a mismatch yields "".
    private static String decodeString(byte[] src) {
        int n = src.length - 2;
        byte[] out = new byte[n];
        byte[] k = new byte[0];
        for (int i = 0; i < n; i++) {
            int v = (src[i] & 0xFF) ^ ((i * 13) & 0xFF) ^ (k[(i * 7 + 3) & 15] & 0xFF);
            out[i] = (byte) ((v - (k[i & 15] & 0xFF)) & 0xFF);
        }
        // The same check as the copy in EntryListScreen: a 16-bit sum*31 over the output bytes,
        // compared with the big-endian value in the last two input bytes.
        int sum = 0;
        for (int i = 0; i < n; i++) {
            sum = (sum * 31 + (out[i] & 0xFF)) & 0xFFFF;
        }
        int sig = ((src[n] & 0xFF) << 8) | (src[n + 1] & 0xFF);
        if (sum != sig) return "";
        try {
            return new String(out, 0, n, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Sets every label used by the constructor and by commandAction; the static initializer runs
     * it before the first instance is built.
     */
    private static void initStrings() {
        screenTitle = decodeString(new byte[] { -115, 83, 63, -86, 74, -95, -83, 94, -102, -107, 69, -51, -97, -99, -67, 66, 0, -116, -36, -14, 16, -24, -100, -31, -36, -97, 2, -8, -99, 116, 32 });
        modeTitle = decodeString(new byte[] {});
        modeEnabledLabel = decodeString(new byte[] {});
        modeDisabledLabel = decodeString(new byte[] {});
        levelTitle = decodeString(new byte[] {});
        levelLabel10 = decodeString(new byte[] {});
        levelLabel11 = decodeString(new byte[] {});
        levelLabel12 = decodeString(new byte[] {});
        levelLabel13 = decodeString(new byte[] {});
        levelLabel14 = decodeString(new byte[] {});
        levelLabel15 = decodeString(new byte[] {});
        levelLabel16 = decodeString(new byte[] {});
        extraTitle = decodeString(new byte[] {});
        extraOffLabel = decodeString(new byte[] {});
        extraOnLabel = decodeString(new byte[] {});
        infoText = decodeString(new byte[] { -123, -8, 116, 125, -120, -116, -110, 2, -36, 62, 114, 98, -116, -105, 105, 23, -113, -95, 53, 62, -86, 29, -56, -98, 51, -95, -12, 119, 6, -123, 89, -50, 8, -13, 107, 79, 115, -19, 90, -2, -6, -29, -27, 109, 63, 125, 93, -30, -96, -116, -20, 31, 2, -67, 38, -50, 53, 51, 63, 4, 72, 32, 58, -68, -112, -60, -68, 88, -67, -62, -4, -3, 115, 63, -68, 0, -104, -36, -5, -42, 127, -106, 71, 109, -18, -100, -125, -40, -5, -48, -98, -35, -115, -128, 90, 30, -89, -48, -102, 2, 0, -90, -82, -15, -4, -71, -18, -112, 112, 104, -105, -37, -97, -6, 22, 33, -102, 17, 29, 108, -45, 82, 33, -56, 64, 27, 45, -15, 41, -80, -117, -128, 93, -126, 68, 17, 84, -53, -70, -114, -59, 47, 55, 115, 92, -15, -86, -78, 63, -10 });
        saveLabel = decodeString(new byte[] {});
        cancelLabel = decodeString(new byte[] {});
        logSaved = decodeString(new byte[] { -124, 94, -49, -42, 74, 2, -101, 17, -21, 62, -11, 94, 31, -30, -64, 71, 0, 92, -121, -48, -6, -81, -108, -31, -67, -87, -43, -85, 97, 27, -1 });
        errorTitle = decodeString(new byte[] {});
        errorText = decodeString(new byte[] {});
    }

    private static String screenTitle;
    private static String modeTitle;
    private static String modeEnabledLabel;
    private static String modeDisabledLabel;
    private static String levelTitle;
    private static String levelLabel10;
    private static String levelLabel11;
    private static String levelLabel12;
    private static String levelLabel13;
    private static String levelLabel14;
    private static String levelLabel15;
    private static String levelLabel16;
    private static String extraTitle;
    private static String extraOffLabel;
    private static String extraOnLabel;
    private static String infoText;
    private static String saveLabel;
    private static String cancelLabel;
    private static String logSaved;
    private static String errorTitle;
    private static String errorText;
}
