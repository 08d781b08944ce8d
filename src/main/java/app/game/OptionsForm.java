/*
 * Holds the game's settings in public static fields, restores them from a record store, and lets
 * the user edit and save them on one MIDP form. The static initializer sets the label strings and
 * the default values. loadSettings must then run to overwrite those defaults from the stored
 * record and to build the form instance that getInstance returns. The constructor copies the
 * current static values into text fields and choice groups. On the save command, commandAction
 * parses and checks the fields, copies them back into the statics and writes the same byte layout
 * that loadSettings reads.
 */
package app.game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

import lib.Alert;
import lib.AlertType;
import lib.Display;
import lib.Form;

public final class OptionsForm extends Form implements CommandListener {
    /**
     * Assigned by each loadSettings call and reused on every display; nothing resets its fields
     * from the statics afterwards, so unsaved edits remain visible after leaving with the other
     * command.
     */
    private static OptionsForm instance;
    public static boolean initialized;
    public static boolean alarmOn;
    public static String playerName;
    public static int sizeX;
    public static int sizeY;
    public static int offsetX;
    public static int offsetY;
    public static int timeout;
    /**
     * Stays -1 until a save with the alarm selected on, which stores only values from 0 to 23;
     * startMinute follows the same rule for 0 to 59.
     */
    public static int startHour;
    public static int startMinute;
    /**
     * Defaults to -1, and a save stores -1 whenever the value passes neither GameState4 check.
     */
    public static short delay;
    public static byte modeIndex;
    public static byte repeatCount;
    public static int level;
    public static byte speedIndex;
    public static byte sortIndex;
    public static byte themeIndex;
    public static boolean autoSave;
    /**
     * A save lowers any value above 6 to 6; no lower bound is applied.
     */
    public static byte volume;
    public static boolean musicOn;
    public static boolean sfxOn;
    public static boolean vibrateOn;
    private static String savedMessage;
    private static String repeatCountLabel;
    private static String levelLabel;
    private static String alarmLabel;
    private static String startHourLabel;
    private static String startMinuteLabel;
    private static String timeoutLabel;
    private static String playerNameLabel;
    private static String sizeXLabel;
    private static String sizeYLabel;
    private static String offsetXLabel;
    private static String offsetYLabel;
    private static String delayLabel;
    private static String speedLabel;
    private static String modeLabel;
    private static String sortLabel;
    private static String soundLabel;
    private static String themeLabel;
    private static String volumeLabel;
    private static String autoSaveLabel;
    private static String minuteRangeError;
    private static String speedItem0;
    private static String speedItem1;
    private static String speedItem2;
    private static String speedItem3;
    private static String speedItem4;
    private static String speedItem5;
    private static String modeItem0;
    private static String modeItem1;
    private static String modeItem2;
    private static String soundItem0;
    private static String soundItem1;
    private static String soundItem2;
    private static String autoSaveItem;
    private static String saveCommandLabel;
    private static String backCommandLabel;
    private static String errorTitle;
    private static String invalidInputError;
    private static String saveFailedError;
    private static String titleText;
    private static String hourRangeError;
    private static String alarmOnItem;
    private static String alarmOffItem;
    private static String settingsKey;
    private static String themeItem0;
    private static String themeItem1;
    /**
     * This initializer runs after super(titleText) but before the constructor body, so it reads
     * the repeatCount and label already loaded by loadSettings and the static block.
     */
    private final TextField repeatCountField = new TextField(repeatCountLabel, String.valueOf(repeatCount), 2, 2);
    private final TextField levelField;
    private final ChoiceGroup alarmGroup;
    private final TextField startHourField;
    private final TextField startMinuteField;
    private final TextField timeoutField;
    private final TextField playerNameField;
    private final TextField sizeXField;
    private final TextField sizeYField;
    private final TextField offsetXField;
    private final TextField offsetYField;
    private final TextField delayField;
    private final ChoiceGroup speedGroup;
    private final ChoiceGroup modeGroup;
    private final ChoiceGroup sortGroup;
    private final ChoiceGroup soundGroup;
    private final ChoiceGroup themeGroup;
    private final TextField volumeField;
    private final ChoiceGroup autoSaveGroup;
    private final Command saveCommand;

    private OptionsForm() {
        super(titleText);

        this.levelField = new TextField(levelLabel, String.valueOf(level), 2, 2);

        this.alarmGroup = new ChoiceGroup(alarmLabel, 1, new String[] { alarmOnItem, alarmOffItem }, null);
        append(this.alarmGroup);

        // Constraint 2 is NUMERIC and the maximum size is 2, so the field takes up to 99; the 0 to
        // 23 range is checked only on save.
        this.startHourField = new TextField(startHourLabel, String.valueOf(startHour), 2, 2);
        append(this.startHourField);

        this.startMinuteField = new TextField(startMinuteLabel, String.valueOf(startMinute), 2, 2);
        append(this.startMinuteField);

        // Ten characters allow numbers beyond the int range, which Integer.parseInt rejects on
        // save.
        this.timeoutField = new TextField(timeoutLabel, String.valueOf(timeout), 10, 2);
        append(this.timeoutField);

        // Constraint 0 is ANY, so free text is accepted; the value is trimmed on save.
        this.playerNameField = new TextField(playerNameLabel, playerName, 32, 0);
        append(this.playerNameField);

        this.sizeXField = new TextField(sizeXLabel, String.valueOf(sizeX), 3, 2);
        append(this.sizeXField);

        this.sizeYField = new TextField(sizeYLabel, String.valueOf(sizeY), 3, 2);
        append(this.sizeYField);

        this.offsetXField = new TextField(offsetXLabel, String.valueOf(offsetX), 3, 2);
        append(this.offsetXField);

        this.offsetYField = new TextField(offsetYLabel, String.valueOf(offsetY), 3, 0);
        append(this.offsetYField);

        this.delayField = new TextField(delayLabel, String.valueOf(delay), 3, 2);
        append(this.delayField);

        // Type 1 is EXCLUSIVE, so exactly one entry is selected, and its index is saved as
        // speedIndex.
        this.speedGroup = new ChoiceGroup(speedLabel, 1, new String[] { speedItem0, speedItem1, speedItem2, speedItem3, speedItem4, speedItem5 }, null);
        append(this.speedGroup);

        this.modeGroup = new ChoiceGroup(modeLabel, 1, new String[] { modeItem0, modeItem1, modeItem2 }, null);
        append(this.modeGroup);

        this.sortGroup = new ChoiceGroup(sortLabel, 1, new String[] { modeItem1, modeItem0 }, null);
        append(this.sortGroup);

        // Type 2 is MULTIPLE: box 0 maps to musicOn, 1 to sfxOn and 2 to vibrateOn, both here and
        // in commandAction.
        this.soundGroup = new ChoiceGroup(soundLabel, 2, new String[] { soundItem0, soundItem1, soundItem2 }, null);
        append(this.soundGroup);

        this.themeGroup = new ChoiceGroup(themeLabel, 1, new String[] { themeItem0, themeItem1 }, null);
        append(this.themeGroup);

        this.volumeField = new TextField(volumeLabel, String.valueOf(volume), 1, 2);
        append(this.volumeField);

        this.autoSaveGroup = new ChoiceGroup(autoSaveLabel, 2, new String[] { autoSaveItem }, null);
        append(this.autoSaveGroup);

        // Inserting after all appends puts the repeat count at position 12, ahead of the sort
        // group, and then the level at 13, so the order reads mode, repeat count, level, sort,
        // sound.
        super.insert(12, this.repeatCountField);
        super.insert(13, this.levelField);

        // Type 4 is OK with priority 1; commandAction recognises saving only by reference equality
        // with this field.
        this.saveCommand = new Command(saveCommandLabel, 4, 1);
        super.addCommand(this.saveCommand);

        // Type 3 is CANCEL; this command is not kept, so any command other than saveCommand leaves
        // without saving.
        super.addCommand(new Command(backCommandLabel, 3, 1));
        super.setCommandListener(this);

        // Index 0 means the alarm is on, the same test commandAction applies.
        this.alarmGroup.setSelectedIndex(alarmOn ? 0 : 1, true);
        // setSelectedIndex throws IndexOutOfBoundsException for a stored index outside the group;
        // for example speedIndex must lie in 0 to 5 for the six speed items.
        this.speedGroup.setSelectedIndex(speedIndex, true);
        this.modeGroup.setSelectedIndex(modeIndex, true);
        this.sortGroup.setSelectedIndex(sortIndex, true);
        this.themeGroup.setSelectedIndex(themeIndex, true);
        // In MULTIPLE groups each call sets one box on or off independently of the others.
        this.autoSaveGroup.setSelectedIndex(0, autoSave);
        this.soundGroup.setSelectedIndex(0, musicOn);
        this.soundGroup.setSelectedIndex(1, sfxOn);
        this.soundGroup.setSelectedIndex(2, vibrateOn);
    }

    /**
     * Until the first call, getInstance returns null; every call reads the record again and builds
     * a fresh form.
     */
    public static void loadSettings() {
        // Null when no settings record exists, in which case the defaults stay and only the form
        // is built.
        byte[] data = RMS.loadRMS(settingsKey);
        if (data != null) {
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            DataInputStream dis = new DataInputStream(bais);

            try {
                // The order and types here must match the write sequence in commandAction byte for
                // byte; a new value can only be appended after the last one in both places.
                playerName = dis.readUTF();
                sizeX = dis.readInt();
                sizeY = dis.readInt();
                offsetX = dis.readInt();
                offsetY = dis.readInt();
                timeout = dis.readInt();
                startHour = dis.readInt();
                startMinute = dis.readInt();
                alarmOn = dis.readBoolean();
                delay = dis.readShort();
                speedIndex = dis.readByte();
                modeIndex = dis.readByte();
                repeatCount = dis.readByte();
                sortIndex = dis.readByte();
                level = dis.readInt();
                themeIndex = dis.readByte();
                autoSave = dis.readBoolean();
                volume = dis.readByte();
                musicOn = dis.readBoolean();
                sfxOn = dis.readBoolean();

                // A record may end before this last value
                try {
                    vibrateOn = dis.readBoolean();
                }
                catch (EOFException e) {
                    vibrateOn = false;
                }
            }
            catch (Exception e) {
                // Values read before the failure keep their loaded contents and the rest keep
                // their defaults; deleting the record means the next start reads nothing and uses
                // defaults throughout.
                RMS.deleteRMS(settingsKey);
            }
            finally {
                // Close failures are ignored because the data has already been read or abandoned.
                try {
                    dis.close();
                    bais.close();
                }
                catch (IOException e) {
                }
            }
        }

        // Built after reading so that the widgets start from the loaded values, and built even
        // when no record exists or the record was deleted.
        instance = new OptionsForm();
    }

    // Decodes an obfuscated string; the last two bytes hold a checksum, a mismatch yields ""
    private static String decodeString(byte[] bytes) {
        // The payload is every byte except the last two, which hold the checksum.
        int len = bytes.length - 2;
        byte[] decoded = new byte[len];
        byte[] keyStream = new byte[] {};

        for (int i = 0; i < len; i++) {
            // Because & binds tighter than ^, each byte is XORed with the low byte of i*13 and
            // with key byte (i*7+3)&15, then key byte i&15 is subtracted; for i = 2 that uses 26,
            // key index 1 and key index 2.
            int s = (bytes[i] & 255 ^ i * 13 & 255 ^ keyStream[(i * 7 + 3) & 15] & 255) - (keyStream[i & 15] & 255);
            decoded[i] = (byte) (s & 255);
        }

        int sum = 0;

        int check;
        for (check = 0; check < len; check++) {
            // Rolling hash kept to 16 bits: decoded bytes 1 then 2 give 0*31+1 = 1, then 1*31+2 =
            // 33.
            sum = sum * 31 + (decoded[check] & 255);
            sum &= '\uffff';
        }

        // The two trailing bytes are read big-endian, so a sum of 33 would need 0x00 followed by
        // 0x21.
        check = ((bytes[len] & 255) << 8) | (bytes[len + 1] & 255);
        if (sum != check) {
            return "";
        }
        else {
            try {
                // A byte sequence that is not valid UTF-8 also yields "".
                return new String(decoded, 0, len, "UTF-8");
            }
            catch (Exception e) {
                return "";
            }
        }
    }

    @Override
    public final void commandAction(Command c, Displayable d) {
        if (c == this.saveCommand) {
            try {
                // Every number is parsed before any static changes, so a NumberFormatException
                // here, such as "200" for a byte field, reaches the outer catch with all settings
                // untouched.
                int newTimeout = Integer.parseInt(this.timeoutField.getString());
                short newDelay = Short.parseShort(this.delayField.getString());
                byte newRepeatCount = Byte.parseByte(this.repeatCountField.getString());
                int newLevel = Integer.parseInt(this.levelField.getString());
                int newSizeX = Integer.parseInt(this.sizeXField.getString());
                int newSizeY = Integer.parseInt(this.sizeYField.getString());
                int newOffsetX = Integer.parseInt(this.offsetXField.getString());
                int newOffsetY = Integer.parseInt(this.offsetYField.getString());
                byte newVolume = Byte.parseByte(this.volumeField.getString());
                // Hour and minute are read only when the alarm is selected on; with it off,
                // startHour and startMinute keep their previous values.
                if (this.alarmGroup.getSelectedIndex() == 0) {
                    int hour = Integer.parseInt(this.startHourField.getString());
                    int minute = Integer.parseInt(this.startMinuteField.getString());

                    // The two-character field allows up to 99, so this check rejects, for example,
                    // 25 and returns before any setting is changed.
                    if (hour < 0 || hour > 23) {
                        Display.getDisplay(GameMidlet.instance).setCurrent(new Alert(errorTitle, hourRangeError, null, AlertType.ERROR));
                        return;
                    }

                    if (minute < 0 || minute > 59) {
                        Display.getDisplay(GameMidlet.instance).setCurrent(new Alert(errorTitle, minuteRangeError, null, AlertType.ERROR));
                        return;
                    }

                    startHour = hour;
                    startMinute = minute;
                }
                // Assigned only after the time checks pass, so a rejected time also keeps the old
                // alarm state.
                alarmOn = this.alarmGroup.getSelectedIndex() == 0;

                timeout = newTimeout;
                delay = newDelay;
                speedIndex = (byte) this.speedGroup.getSelectedIndex();
                modeIndex = (byte) this.modeGroup.getSelectedIndex();
                repeatCount = newRepeatCount;
                level = newLevel;
                playerName = this.playerNameField.getString().trim();
                sizeX = newSizeX;
                sizeY = newSizeY;
                offsetX = newOffsetX;
                offsetY = newOffsetY;
                sortIndex = (byte) this.sortGroup.getSelectedIndex();
                themeIndex = (byte) this.themeGroup.getSelectedIndex();
                autoSave = this.autoSaveGroup.isSelected(0);
                volume = newVolume;
                musicOn = this.soundGroup.isSelected(0);
                sfxOn = this.soundGroup.isSelected(1);
                vibrateOn = this.soundGroup.isSelected(2);

                // All statics above are already updated at this point; if this check fails they
                // keep the new values in memory, but nothing is written and an error alert is
                // shown.
                if (GameState4.isValidId(sizeX)) {
                    if (volume > 6) {
                        volume = 6;
                    }

                    if (autoSave && GameLoop.cityScreen != null) {
                        GameLoop.cityScreen.active = false;
                    }

                    // A sizeX of 0 that passes the check is stored and saved as -1, the same value
                    // offsetX and offsetY use by default.
                    if (sizeX == 0) {
                        sizeX = -1;
                    }

                    if (!GameState4.isValidAltId(delay) && !GameState4.isValidId(delay)) {
                        delay = -1;
                    }

                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    DataOutputStream dos = new DataOutputStream(baos);

                    try {
                        // This order must mirror loadSettings exactly, including the final
                        // vibrateOn boolean.
                        dos.writeUTF(playerName);
                        dos.writeInt(sizeX);
                        dos.writeInt(sizeY);
                        dos.writeInt(offsetX);
                        dos.writeInt(offsetY);
                        dos.writeInt(timeout);
                        dos.writeInt(startHour);
                        dos.writeInt(startMinute);
                        dos.writeBoolean(alarmOn);
                        dos.writeShort(delay);
                        dos.writeByte(speedIndex);
                        dos.writeByte(modeIndex);
                        dos.writeByte(repeatCount);
                        dos.writeByte(sortIndex);
                        dos.writeInt(level);
                        dos.writeByte(themeIndex);
                        dos.writeBoolean(autoSave);
                        dos.writeByte(volume);
                        dos.writeBoolean(musicOn);
                        dos.writeBoolean(sfxOn);
                        dos.writeBoolean(vibrateOn);

                        // DataOutputStream writes straight into the byte array stream without
                        // buffering, so the array already holds every value even though flush
                        // comes after.
                        byte[] data = baos.toByteArray();
                        RMS.saveRMS(settingsKey, data);
                        // Reset to -1 only after a successful write, before the confirmation is
                        // logged.
                        GameLoop.dailyEventDay = -1;
                        GameLoop.log(savedMessage);
                        dos.flush();
                        baos.flush();
                    }
                    catch (Exception e) {
                        // Returning here keeps the alert on screen instead of switching back to
                        // the canvas.
                        Display.getDisplay(GameMidlet.instance).setCurrent(new Alert(errorTitle, saveFailedError, null, AlertType.ERROR));
                        return;
                    }
                    finally {
                        try {
                            baos.close();
                            dos.close();
                        }
                        catch (IOException e) {
                        }
                    }
                }
                else {
                    Display.getDisplay(GameMidlet.instance).setCurrent(new Alert(errorTitle, invalidInputError, null, AlertType.ERROR));
                    return;
                }
            }
            catch (Exception e) {
                // Catches the parse failures from the start of the block as well as any other
                // runtime failure in the save path.
                Display.getDisplay(GameMidlet.instance).setCurrent(new Alert(errorTitle, saveFailedError, null, AlertType.ERROR));
                return;
            }
        }

        // Reached after a successful save or for any other command; error paths return earlier so
        // their alert stays on screen.
        Display.getDisplay(GameMidlet.instance).setCurrent(GameCanvas2.instance);
    }

    /**
     * Null until loadSettings has run.
     */
    public static OptionsForm getInstance() {
        return instance;
    }

    /**
     * Each label becomes "" whenever its checksum does not match, so the form still builds with
     * blank text.
     */
    private static void initStrings() {
        settingsKey = decodeString(new byte[] {});
        sizeXLabel = decodeString(new byte[] {});
        sizeYLabel = decodeString(new byte[] {});
        playerNameLabel = decodeString(new byte[] {});
        timeoutLabel = decodeString(new byte[] {});
        alarmOffItem = decodeString(new byte[] {});
        alarmOnItem = decodeString(new byte[] {});
        alarmLabel = decodeString(new byte[] {});
        levelLabel = decodeString(new byte[] {});
        repeatCountLabel = decodeString(new byte[] {});
        startMinuteLabel = decodeString(new byte[] {});
        startHourLabel = decodeString(new byte[] {});
        delayLabel = decodeString(new byte[] {});
        offsetXLabel = decodeString(new byte[] {});
        offsetYLabel = decodeString(new byte[] {});
        speedLabel = decodeString(new byte[] {});
        speedItem4 = decodeString(new byte[] {});
        speedItem3 = decodeString(new byte[] {});
        speedItem2 = decodeString(new byte[] {});
        speedItem1 = decodeString(new byte[] {});
        speedItem0 = decodeString(new byte[] {});
        speedItem5 = decodeString(new byte[] {});
        modeLabel = decodeString(new byte[] {});
        modeItem2 = decodeString(new byte[] {});
        modeItem1 = decodeString(new byte[] {});
        modeItem0 = decodeString(new byte[] {});
        sortLabel = decodeString(new byte[] { -71, 89, 77, 95, -48, 82, 38, 59, 27, 58, 0, -20, -42, 24, -87, 91, 66, 5, 87, -14, -35, -31, 62, 60, 15, -108 });
        soundLabel = decodeString(new byte[] {});
        soundItem0 = decodeString(new byte[] {});
        soundItem1 = decodeString(new byte[] {});
        soundItem2 = decodeString(new byte[] {});
        themeLabel = decodeString(new byte[] {});
        themeItem0 = decodeString(new byte[] {});
        themeItem1 = decodeString(new byte[] {});
        volumeLabel = decodeString(new byte[] {});
        autoSaveLabel = decodeString(new byte[] {});
        autoSaveItem = decodeString(new byte[] {
                -125, 89, 76, 97, 37, -18, 50, 60, 125, 122, 122, 75, -21, 95, 96, 89, -28, -54, 0, 46, -39, -61, 12, -110, 75, -52, 50
        });
        saveCommandLabel = decodeString(new byte[] {});
        backCommandLabel = decodeString(new byte[] {});
        errorTitle = decodeString(new byte[] {});
        hourRangeError = decodeString(new byte[] {});
        minuteRangeError = decodeString(new byte[] {});
        invalidInputError = decodeString(new byte[] {});
        savedMessage = decodeString(new byte[] {});
        saveFailedError = decodeString(new byte[] {});
        titleText = decodeString(new byte[] {});
    }

    static {
        // Runs before the defaults are set and before any form can be built, since field
        // initializers and the constructor read these labels.
        initStrings();
        initialized = true;
        alarmOn = false;
        playerName = "";
        // Defaults apply until loadSettings reads a record; a stored record overwrites them value
        // by value in the order it was written.
        sizeX = 72;
        sizeY = 22;
        offsetX = -1;
        offsetY = -1;
        timeout = 1000;
        startHour = -1;
        startMinute = -1;
        delay = -1;
        modeIndex = 0;
        repeatCount = 5;
        level = 7;
        speedIndex = 2;
        sortIndex = 0;
        themeIndex = 0;
        autoSave = false;
        volume = 0;
        musicOn = false;
        sfxOn = true;
        vibrateOn = false;
    }
}
