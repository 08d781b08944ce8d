/*
 * Builds a form with two exclusive choices, one turning auto-combat on or off and one picking its
 * pace, pre-selected from GameLoop's autoPlay and autoMode. On the OK command it either turns
 * auto-combat off or restarts it, updating shared GameLoop state and writing to its log and
 * output. After any command it returns to the main menu form. All captions are static strings set
 * once by the static initializer through decodeString, which reverses a byte transform and checks
 * a trailing checksum.
 */
package app.strings2;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

import lib.Display;
import lib.Form;

public class MenuForm extends Form implements CommandListener {
    // ===== decoded strings (loaded in static init) =====
    private static String menuTitle;
    private static String autoTitle;
    private static String autoOption1;
    private static String paceTitle;
    private static String paceOption1;
    private static String paceOption2;
    private static String startCaption;
    private static String backCaption;
    private static String autoOffMessage;
    private static String autoOffStatus;
    private static String stopMessage;
    private static String stopStatus;
    private static String paceWordA;
    private static String paceWordB;
    private static String startMessagePrefix;
    private static String startStatusPrefix;
    private static String statusMiddle;
    private static String statusSuffix;

    // ===== menu widgets =====
    private ChoiceGroup autoChoice;
    private ChoiceGroup paceChoice;
    private Command startCommand;

    static {
        // Runs before any constructor, so the captions the constructor hands to the widgets are
        // already set.
        initStrings();
    }

    public MenuForm() {
        super(menuTitle);

        // 2 toggles: auto-combat, and auto-combat pace
        append(autoChoice = new ChoiceGroup(autoTitle, ChoiceGroup.EXCLUSIVE,
                new String[]{autoTitle, autoOption1}, null));
        append(paceChoice = new ChoiceGroup(paceTitle, ChoiceGroup.EXCLUSIVE,
                new String[]{paceOption1, paceOption2}, null));

        addCommand(startCommand = new Command(startCaption, Command.OK, 0));
        addCommand(new Command(backCaption, Command.EXIT, 0));
        setCommandListener(this);

        // Index 0 means on and index 1 means off, matching commandAction, where index 1 disables
        // auto-combat.
        autoChoice.setSelectedIndex(GameLoop.autoPlay ? 0 : 1, true);
        // autoMode is used directly as an index, so it must be 0 or 1 for the two-option pace
        // group.
        paceChoice.setSelectedIndex(GameLoop.autoMode, true);
    }

    // switch auto-combat on/off or restart it at the chosen pace
    @Override
    public void commandAction(Command cmd, Displayable d) {
        if (cmd == startCommand) {
            int autoToggle = autoChoice.getSelectedIndex();
            int paceIdx = paceChoice.getSelectedIndex();
            if (autoToggle == 1) {
                // disable auto-combat
                if (GameLoop.autoPlay) {
                    // Reached only when auto-combat was on, so choosing off again writes no repeat
                    // messages.
                    GameLoop.autoPlay = false;
                    GameLoop.log(autoOffMessage);
                    GameLoop.logOutput(autoOffStatus);
                }
            } else {
                // (re)start auto-combat at the selected pace
                if (GameLoop.currentScreen instanceof StageAction) {
                    // A running StageAction screen is dropped by clearing currentScreen before
                    // auto-combat restarts.
                    GameLoop.log(stopMessage);
                    GameLoop.currentScreen = null;
                    GameLoop.logOutput(stopStatus);
                }
                GameLoop.autoPlay = true;
                GameLoop.autoMode = paceIdx;
                // Zeroes the two check and alert timestamps and stamps the current time, so timing
                // held in these fields restarts from this moment rather than from an earlier run.
                GameLoop.lastCheckTime2 = 0L;
                GameLoop.lastAlertTime = 0L;
                GameLoop.elapsedTime2 = System.currentTimeMillis();
                // Pace index 0 maps to paceWordA and any other index maps to paceWordB.
                String paceLabel = paceIdx == 0 ? paceWordA : paceWordB;
                GameLoop.log(startMessagePrefix + paceLabel + ")");
                // The status line joins the pace word, the current map name and the player's x,y
                // position, closed by a parenthesis.
                GameLoop.logOutput(startStatusPrefix + paceLabel + statusMiddle
                        + GameState.mapName + statusSuffix + Player.getInstance().posX
                        + "," + Player.getInstance().posY + ")");
            }
        }
        // Runs for every command, including the back command and after either branch, so the form
        // always returns to the main menu.
        Display.getDisplay(GameMidlet.instance).setCurrent(Screens.mainMenuForm);
    }

    // ========== decoded string table ==========
    // Each byte[] below encodes one string. decodeString XOR/checksum-verifies it.
    private static String decodeString(byte[] data) {
        // The last two bytes of each array hold the checksum, so only data.length - 2 bytes are
        // content.
        int len = data.length - 2;
        byte[] buf = new byte[len];
        byte[] keyTable = {}; // string key material

        // XOR each content byte with position-dependent key values, then subtract a key byte
        for (int i = 0; i < len; i++) {
            // For byte i, the content byte is XORed with the key byte at (i*7+3) mod 16 and with
            // the low byte of i*13. Then the key byte at i mod 16 is subtracted, and the result
            // wraps into 0..255.
            buf[i] = (byte) ((data[i] & 255 ^ ((keyTable[(i * 7 + 3) & 15] & 255) ^ (i * 13 & 255))) - (keyTable[i & 15] & 255) & 255);
        }

        // 16-bit rolling checksum over the content
        int checksum = 0;
        for (int i = 0; i < len; i++) {
            // Multiply-by-31 hash kept to 16 bits. For content bytes 1 and 2 it gives 1*31+2 = 33.
            checksum = (checksum * 31 + (buf[i] & 255)) & 65535;
        }

        // compare against the two big-endian trailing bytes
        if (checksum != (((data[len] & 255) << 8) | (data[len + 1] & 255))) {
            // A mismatch returns an empty string instead of throwing, so a bad entry shows as a
            // blank caption.
            return "";
        }
        try {
            return new String(buf, 0, len, "UTF-8");
        } catch (Exception e) {
            // A failed UTF-8 conversion also falls back to an empty string.
            return "";
        }
    }

    /**
     * Gives each caption field one decodeString result. These must all be set before the
     * constructor reads them.
     */
    private static void initStrings() {
        menuTitle = decodeString(new byte[]{});
        autoTitle = decodeString(new byte[]{});
        autoOption1 = decodeString(new byte[]{});
        paceTitle = decodeString(new byte[]{});
        paceOption1 = decodeString(new byte[]{});
        paceOption2 = decodeString(new byte[]{20, 44, 49, -67, -78, -38, -83, -127, 0, -40, 126, -50, 60, -33,
                48, -119, 19, -54, -7, -108, 79, -126, -50, -30, -87, -21, 24, 92});
        startCaption = decodeString(new byte[]{});
        backCaption = decodeString(new byte[]{});
        autoOffMessage = decodeString(new byte[]{});
        autoOffStatus = decodeString(new byte[]{12, -58, -36, -102, 113, -89, -55, -66, 45, 32, 92, 70, 53, -45,
                42, 64, -2, 0, 50, -20, -101});
        stopMessage = decodeString(new byte[]{});
        stopStatus = decodeString(new byte[]{});
        paceWordA = decodeString(new byte[]{});
        paceWordB = decodeString(new byte[]{});
        startMessagePrefix = decodeString(new byte[]{});
        startStatusPrefix = decodeString(new byte[]{12, -58, -36, -102, 113, -89, -55, -66, 45, 32, -82, 70, 53,
                -47, 42, 64, -2, 0, 50, -108, 81, -120, -64, -26, 125, 23, -27});
        statusMiddle = decodeString(new byte[]{});
        statusSuffix = decodeString(new byte[]{});
    }
}
