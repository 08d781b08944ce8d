/*
 * Shows a form that switches AutoBot's auto-play on or off and picks one of two sides, then
 * returns to the game canvas. The constructor builds two exclusive choice groups and preselects
 * them from AutoBot.autoSellPending and AutoBot.scheduleMode, so the form opens on the current
 * state. Only the start command writes the choice back into AutoBot's shared static fields,
 * resetting its timers when a run begins. Every command ends by showing GameCanvas.instance again.
 * initStrings fills all labels from the static initializer, before any constructor reads them.
 */
package game.core;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

public class AutoPlayForm extends Form implements CommandListener {
    private ChoiceGroup autoPlayGroup;
    private ChoiceGroup sideGroup;
    private Command startCommand;
    /**
     * These labels and log texts are set once by initStrings during class initialization and only
     * read afterwards.
     */
    private static String titleText;
    private static String autoPlayOnOption;
    private static String autoPlayOffOption;
    private static String sideLabel;
    private static String sideOptionLeft;
    private static String sideOptionRight;
    private static String startCommandLabel;
    private static String backCommandLabel;
    private static String stopNotice;
    private static String stoppedStatus;
    private static String clearNotice;
    private static String clearStatus;
    private static String sideNameLeft;
    private static String sideNameRight;
    private static String startNoticePrefix;
    private static String runningStatusPrefix;
    private static String statusSeparatorOne;
    private static String statusSeparatorTwo;

    public AutoPlayForm() {
        super(titleText);
        // Index 0 is the "on" option and index 1 is "off". The constructor and commandAction both
        // rely on this order.
        this.autoPlayGroup = new ChoiceGroup(autoPlayOnOption, ChoiceGroup.EXCLUSIVE,
                new String[]{autoPlayOnOption, autoPlayOffOption}, null);
        append(this.autoPlayGroup);
        // Index 0 is the left side and 1 the right. The selected index is copied unchanged to and
        // from AutoBot.scheduleMode.
        this.sideGroup = new ChoiceGroup(sideLabel, ChoiceGroup.EXCLUSIVE,
                new String[]{sideOptionLeft, sideOptionRight}, null);
        append(this.sideGroup);
        this.startCommand = new Command(startCommandLabel, Command.OK, 0);
        addCommand(this.startCommand);
        addCommand(new Command(backCommandLabel, Command.EXIT, 0));
        setCommandListener(this);
        // The pending flag maps to index 0 ("on"), and anything else maps to 1 ("off").
        this.autoPlayGroup.setSelectedIndex(AutoBot.autoSellPending ? 0 : 1, true);
        // scheduleMode is used directly as an index, so a value outside 0..1 makes
        // setSelectedIndex throw.
        this.sideGroup.setSelectedIndex(AutoBot.scheduleMode, true);
    }

    @Override
    public void commandAction(Command cmd, Displayable disp) {
        // Only the start command changes state. The back command falls straight through to the
        // display switch.
        if (cmd == this.startCommand) {
            int playIndex = this.autoPlayGroup.getSelectedIndex();
            int side = this.sideGroup.getSelectedIndex();
            // "Off" stops the bot only if it is running, so pressing start with "off" twice logs
            // once.
            if (playIndex == 1) {
                if (AutoBot.autoSellPending) {
                    AutoBot.autoSellPending = false;
                    AutoBot.log(stopNotice);
                    AutoBot.logDebug(stoppedStatus);
                }
            } else {
                // When "on" is chosen and currentScreen holds a BattleState, that screen is
                // cleared and logged before the run starts.
                if (AutoBot.currentScreen instanceof BattleState) {
                    AutoBot.log(clearNotice);
                    AutoBot.currentScreen = null;
                    AutoBot.logDebug(clearStatus);
                }
                AutoBot.autoSellPending = true;
                AutoBot.scheduleMode = side;
                // Zeroing both last-time stamps and restamping cycleStartTime makes the new run
                // time itself from this press.
                AutoBot.lastStatusLogTime = 0L;
                AutoBot.lastAlertTime = 0L;
                AutoBot.cycleStartTime = System.currentTimeMillis();
                // Any side other than 0 takes the right-hand name.
                String sideName = (side == 0) ? sideNameLeft : sideNameRight;
                // For example, with side 1 the notice is startNoticePrefix, then sideNameRight,
                // then ")".
                AutoBot.log(new StringBuilder(startNoticePrefix).append(sideName).append(")").toString());
                // The debug line also carries Settings2.mapId and the local player's position,
                // written as "posX,posY" and closed with ")".
                AutoBot.logDebug(new StringBuilder(runningStatusPrefix).append(sideName)
                        .append(statusSeparatorOne).append(Settings2.mapId).append(statusSeparatorTwo)
                        .append(Player.getLocal().posX).append(",").append(Player.getLocal().posY).append(")")
                        .toString());
            }
        }
        // No earlier return exists, so start and back both close the form back to the game canvas.
        Display.getDisplay(GameMidlet.instance).setCurrent(GameCanvas.instance);
    }

    static {
        // This runs once at class load, so the labels exist before the first constructor call.
        initStrings();
    }

    // Decodes an obfuscated string; the last two bytes hold a checksum, and a mismatch yields "".
    private static String decodeString(byte[] encoded) {
        // Fewer than two bytes cannot hold the trailing two-byte checksum.
        if (encoded.length < 2) return "";
        int len = encoded.length - 2;
        byte[] buf = new byte[len];
        byte[] dict = {};
        if (dict.length == 0) return "";
        // Each byte is undone in three steps: XOR with i*13, XOR with one table entry, then
        // subtraction of another. Every step is masked to 0..255, and the 0x0F masks index a
        // 16-entry table.
        for (int i = 0; i < len; i++) {
            int enc = encoded[i] & 0xFF;
            int v = (enc ^ (i * 13 & 0xFF)) & 0xFF;
            int d1 = dict[(i * 7 + 3) & 0x0F] & 0xFF;
            v = (v ^ d1) & 0xFF;
            int d2 = dict[i & 0x0F] & 0xFF;
            v = (v - d2) & 0xFF;
            buf[i] = (byte) v;
        }

        // The hash is chk*31 plus each byte, kept to 16 bits. For example, bytes 1 and 2 give 1,
        // then 1*31+2 = 33.
        int chk = 0;
        for (int i = 0; i < len; i++) {
            chk = (chk * 31 + (buf[i] & 0xFF)) & 0xFFFF;
        }
        // The trailing pair is read big-endian, high byte first.
        int expected = ((encoded[len] & 0xFF) << 8) | (encoded[len + 1] & 0xFF);
        if (chk != expected) return "";
        try {
            // The payload is read as UTF-8. An encoding failure also gives the empty string.
            return new String(buf, 0, len, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    private static void initStrings() {
        titleText = decodeString(new byte[]{});
        autoPlayOnOption = decodeString(new byte[]{});
        autoPlayOffOption = decodeString(new byte[]{});
        sideLabel = decodeString(new byte[]{});
        sideOptionLeft = decodeString(new byte[]{});
        sideOptionRight = decodeString(new byte[]{
                20, 44, 49, -67, -78, -38, -83, -127, 0, -40, 126, -50, 60, -33,
                48, -119, 19, -54, -7, -108, 79, -126, -50, -30, -87, -21, 24, 92});
        startCommandLabel = decodeString(new byte[]{});
        backCommandLabel = decodeString(new byte[]{});
        stopNotice = decodeString(new byte[]{});
        stoppedStatus = decodeString(new byte[]{
                12, -58, -36, -102, 113, -89, -55, -66, 45, 32, 92, 70, 53, -45,
                42, 64, -2, 0, 50, -20, -101});
        clearNotice = decodeString(new byte[]{});
        clearStatus = decodeString(new byte[]{});
        sideNameLeft = decodeString(new byte[]{});
        sideNameRight = decodeString(new byte[]{});
        startNoticePrefix = decodeString(new byte[]{});
        runningStatusPrefix = decodeString(new byte[]{
                12, -58, -36, -102, 113, -89, -55, -66, 45, 32, -82, 70, 53, -47,
                42, 64, -2, 0, 50, -108, 81, -120, -64, -26, 125, 23, -27});
        statusSeparatorOne = decodeString(new byte[]{});
        statusSeparatorTwo = decodeString(new byte[]{});
    }
}
