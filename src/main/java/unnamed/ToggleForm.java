/*
 * Form that turns an automated run held in Logger2's statics on or off and chooses one of two
 * variants for it. The constructor shows Logger2.running and Logger2.timerCount in its two groups;
 * the start command reads the groups back, updates Logger2, posts a message and a log line, and
 * returns to the game canvas. Every label and message is set once in the static initialiser,
 * before any instance is built.
 */
package unnamed;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

import lib.Display;
import lib.Form;

public class ToggleForm extends Form implements CommandListener {

    private Command startCommand;
    private ChoiceGroup enabledGroup;
    private ChoiceGroup variantGroup;

    private static String title;
    private static String enabledLabel;
    private static String enabledOption;
    private static String variantLabel;
    private static String variantOption0;
    private static String variantOption1;
    private static String backLabel;
    private static String startLabel;
    private static String disableMessage;
    private static String disableLog;
    private static String stopMessage;
    private static String stopLog;
    private static String startMessage;
    private static String messageMiddle;
    private static String messageSuffix;
    private static String startPrefix;
    private static String variantWordA;
    private static String variantWordB;

    static {
        // Needed before the constructor, which passes these strings to super and to the controls.
        initStrings();
    }

    public ToggleForm() {
        super(title);
        // Option 0 means enabled and option 1 disabled, matching the index set below and the check
        // in commandAction; the first option reuses the group's label text.
        enabledGroup = new ChoiceGroup(enabledLabel, Choice.EXCLUSIVE, new String[]{enabledLabel, enabledOption}, null);
        append(enabledGroup);
        variantGroup = new ChoiceGroup(variantLabel, Choice.EXCLUSIVE, new String[]{variantOption0, variantOption1}, null);
        append(variantGroup);
        startCommand = new Command(startLabel, Command.OK, 0);
        addCommand(startCommand);
        addCommand(new Command(backLabel, Command.EXIT, 0));
        setCommandListener(this);
        enabledGroup.setSelectedIndex(Logger2.running ? 0 : 1, true);
        // timerCount is used directly as the option index, so it must be 0 or 1.
        variantGroup.setSelectedIndex(Logger2.timerCount, true);
    }

    private static void initStrings() {
        title = decodeString(new byte[]{});
        enabledLabel = decodeString(new byte[]{});
        enabledOption = decodeString(new byte[]{});
        variantLabel = decodeString(new byte[]{});
        variantOption0 = decodeString(new byte[]{});
        // Array elements left unassigned stay 0, since Java zero-fills new arrays; the last two
        // bytes are the checksum decodeString compares against.
        byte[] variantBytes = new byte[28];
        variantBytes[0] = 20;
        variantBytes[1] = 44;
        variantBytes[2] = 49;
        variantBytes[3] = -67;
        variantBytes[4] = -78;
        variantBytes[5] = -38;
        variantBytes[6] = -83;
        variantBytes[7] = -127;
        variantBytes[9] = -40;
        variantBytes[10] = 126;
        variantBytes[11] = -50;
        variantBytes[12] = 60;
        variantBytes[13] = -33;
        variantBytes[14] = 48;
        variantBytes[15] = -119;
        variantBytes[16] = 19;
        variantBytes[17] = -54;
        variantBytes[18] = -7;
        variantBytes[19] = -108;
        variantBytes[20] = 79;
        variantBytes[21] = -126;
        variantBytes[22] = -50;
        variantBytes[23] = -30;
        variantBytes[24] = -87;
        variantBytes[25] = -21;
        variantBytes[26] = 24;
        variantBytes[27] = 92;
        variantOption1 = decodeString(variantBytes);
        backLabel = decodeString(new byte[]{});
        startLabel = decodeString(new byte[]{});
        disableMessage = decodeString(new byte[]{});
        // Built element by element like the variant bytes; unset elements stay 0.
        byte[] disableBytes = new byte[21];
        disableBytes[0] = 12;
        disableBytes[1] = -58;
        disableBytes[2] = -36;
        disableBytes[3] = -102;
        disableBytes[4] = 113;
        disableBytes[5] = -89;
        disableBytes[6] = -55;
        disableBytes[7] = -66;
        disableBytes[8] = 45;
        disableBytes[9] = 32;
        disableBytes[10] = 92;
        disableBytes[11] = 70;
        disableBytes[12] = 53;
        disableBytes[13] = -45;
        disableBytes[14] = 42;
        disableBytes[15] = 64;
        disableBytes[16] = -2;
        disableBytes[18] = 50;
        disableBytes[19] = -20;
        disableBytes[20] = -101;
        disableLog = decodeString(disableBytes);
        stopMessage = decodeString(new byte[]{});
        stopLog = decodeString(new byte[]{});
        variantWordA = decodeString(new byte[]{});
        variantWordB = decodeString(new byte[]{});
        startPrefix = decodeString(new byte[]{});
        // Same construction again; the result starts the log line written when a run begins.
        byte[] startBytes = new byte[27];
        startBytes[0] = 12;
        startBytes[1] = -58;
        startBytes[2] = -36;
        startBytes[3] = -102;
        startBytes[4] = 113;
        startBytes[5] = -89;
        startBytes[6] = -55;
        startBytes[7] = -66;
        startBytes[8] = 45;
        startBytes[9] = 32;
        startBytes[10] = -82;
        startBytes[11] = 70;
        startBytes[12] = 53;
        startBytes[13] = -47;
        startBytes[14] = 42;
        startBytes[15] = 64;
        startBytes[16] = -2;
        startBytes[18] = 50;
        startBytes[19] = -108;
        startBytes[20] = 81;
        startBytes[21] = -120;
        startBytes[22] = -64;
        startBytes[23] = -26;
        startBytes[24] = 125;
        startBytes[25] = 23;
        startBytes[26] = -27;
        startMessage = decodeString(startBytes);
        messageMiddle = decodeString(new byte[]{});
        messageSuffix = decodeString(new byte[]{});
    }

    // Decodes an obfuscated string; the last two bytes hold a checksum, a mismatch yields "".
    private static String decodeString(byte[] encoded) {
        // Payload length excludes the two trailing checksum bytes.
        int length = encoded.length - 2;
        byte[] decoded = new byte[length];
        byte[] key = {};
        for (int k = 0; k < length; k++) {
            // Per-byte transform: XOR with k*13 and a key byte, subtract a second key byte, and
            // keep the low 8 bits.
            decoded[k] = (byte) (((encoded[k] & 0xFF) ^ (k * 13 & 0xFF) ^ (key[(k * 7 + 3) & 0xF] & 0xFF)) - (key[k & 0xF] & 0xFF) & 0xFF);
        }
        int checksum = 0;
        for (int n = 0; n < length; n++) {
            // Multiplies by 31 and adds each byte, kept to 16 bits; bytes 2 then 3 give 2*31+3 =
            // 65.
            checksum = (checksum * 31 + (decoded[n] & 0xFF)) & 0xFFFF;
        }
        // The checksum is stored high byte first.
        int storedChecksum = ((encoded[length] & 0xFF) << 8) | (encoded[length + 1] & 0xFF);
        if (checksum != storedChecksum) {
            return "";
        }
        try {
            return new String(decoded, 0, length, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    @Override
    public void commandAction(Command command, Displayable displayable) {
        if (command == startCommand) {
            int enabledIndex = enabledGroup.getSelectedIndex();
            int variantIndex = variantGroup.getSelectedIndex();
            // Disabling does something only when a run is active, so repeating it posts no
            // duplicate messages.
            if (enabledIndex == 1) {
                if (Logger2.running) {
                    Logger2.running = false;
                    Logger2.addMessage(disableMessage);
                    Logger2.addLog(disableLog);
                }
            } else {
                // Starting while a MissionScreen is current first clears that screen and logs the
                // stop, then begins the run.
                if (Logger2.currentScreen instanceof MissionScreen) {
                    Logger2.addMessage(stopMessage);
                    Logger2.currentScreen = null;
                    Logger2.addLog(stopLog);
                }
                Logger2.running = true;
                // Stores the variant so the next form shows it selected.
                Logger2.timerCount = variantIndex;
                // Two timestamps are zeroed and the cycle time is set to now when the run starts.
                Logger2.lastActionTime4 = 0;
                Logger2.lastSaveTime = 0;
                Logger2.lastCycleTime = System.currentTimeMillis();
                String word = variantIndex == 0 ? variantWordA : variantWordB;
                // Message is the prefix plus the variant word and a closing parenthesis; the log
                // line also adds the map id and the avatar position as "x,y)".
                Logger2.addMessage(startPrefix + word + ")");
                Logger2.addLog(startMessage + word + messageMiddle + MapInfo.mapId + messageSuffix + Avatar.getInstance().posX + "," + Avatar.getInstance().posY + ")");
            }
        }
        // Runs for both start and back, so either command closes the form.
        Display.getDisplay(GameMidlet.instance).setCurrent(GameCanvas.instance);
    }
}
