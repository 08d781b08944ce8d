/*
 * Shows and stores the game's settings as an editable form whose fields mirror a set of public
 * static values. The static initializer sets the defaults; loadSettings then overwrites them from
 * a saved record and builds the single form, which getInstance returns. On save, commandAction
 * parses and checks every field, copies the results into the statics, and writes them back to the
 * record. It uses the same field order that loadSettings reads, so the two methods must change
 * together. Cancel, and a successful save, both return to the main menu.
 */
package game3;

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

public final class SettingsForm3 extends Form implements CommandListener {
    /**
     * Record name used both to load and to save the settings, so the read and write paths always
     * touch the same record.
     */
    private static String settingsKey;
    private static String formTitle;
    private static String livesLabel;
    private static String retriesLabel;
    private static String scheduleLabel;
    private static String scheduleOnOption;
    private static String scheduleOffOption;
    private static String hourLabel;
    private static String minuteLabel;
    private static String delayLabel;
    private static String titleLabel;
    private static String volumeLabel;
    private static String speedLabel;
    private static String offsetXLabel;
    private static String offsetYLabel;
    private static String limitLabel;
    private static String modeLabel;
    private static String modeOption1;
    private static String modeOption2;
    private static String modeOption3;
    private static String modeOption4;
    private static String modeOption5;
    private static String modeOption6;
    private static String levelLabel;
    private static String optionFirst;
    private static String optionSecond;
    private static String levelOption3;
    private static String colorLabel;
    private static String flagsLabel;
    private static String soundOption;
    private static String musicOption;
    private static String vibrationOption;
    private static String themeLabel;
    private static String themeOption1;
    private static String themeOption2;
    private static String repeatLabel;
    private static String hintsLabel;
    private static String hintsOption;
    private static String saveCommandLabel;
    private static String cancelCommandLabel;
    private static String errorTitle;
    private static String invalidMinuteMessage;
    private static String invalidHourMessage;
    private static String invalidValueMessage;
    private static String savedMessage;
    private static String saveErrorMessage;
    /**
     * Live settings shared with the rest of the program; each is set by the static defaults, then
     * by loadSettings, then by a successful save.
     */
    public static boolean enabled;
    public static boolean scheduled;
    public static String title;
    public static int volume;
    public static int speed;
    public static int offsetX;
    public static int offsetY;
    public static int delayMs;
    public static int hour;
    public static int minute;
    public static short limit;
    public static byte levelChoice;
    public static byte lives;
    public static int retries;
    public static byte modeChoice;
    public static byte colorChoice;
    public static byte themeChoice;
    public static boolean showHints;
    public static byte repeatCount;
    public static boolean soundOn;
    public static boolean musicOn;
    public static boolean vibrationOn;
    /**
     * Stays null until loadSettings runs, so getInstance must not be relied on before that call.
     */
    private static SettingsForm3 instance;
    /**
     * Built by a field initializer, which runs after super(formTitle) and before the constructor
     * body, using the value of lives at that moment; 2 is the numeric constraint and 2 the maximum
     * length.
     */
    private final TextField livesField = new TextField(livesLabel, String.valueOf(lives), 2, 2);
    private final TextField retriesField;
    private final Command saveCommand;
    private final ChoiceGroup scheduleGroup;
    private final TextField hourField;
    private final TextField minuteField;
    private final TextField delayField;
    private final TextField titleField;
    private final TextField volumeField;
    private final TextField speedField;
    private final TextField offsetXField;
    private final TextField offsetYField;
    private final TextField limitField;
    private final ChoiceGroup modeGroup;
    private final ChoiceGroup levelGroup;
    private final ChoiceGroup colorGroup;
    private final ChoiceGroup flagsGroup;
    private final ChoiceGroup themeGroup;
    private final TextField repeatField;
    private final ChoiceGroup hintsGroup;

    static {
        // Labels are decoded first, because the constructor reads them when loadSettings builds
        // the form.
        initStrings();

        // Defaults used when no record exists or when reading stops early.
        enabled = true;
        scheduled = false;
        title = "";
        volume = 72;
        speed = 22;
        offsetX = -1;
        offsetY = -1;
        delayMs = 1000;
        hour = -1;
        minute = -1;
        limit = -1;
        levelChoice = 0;
        lives = 5;
        retries = 7;
        modeChoice = 2;
        colorChoice = 0;
        themeChoice = 0;
        showHints = false;
        repeatCount = 0;
        soundOn = false;
        musicOn = true;
        vibrationOn = false;
    }

    /**
     * Builds every item from the current static values, so a form built after loadSettings shows
     * the stored settings.
     */
    private SettingsForm3() {
        super(formTitle);
        retriesField = new TextField(retriesLabel, String.valueOf(retries), 2, 2);
        this.append(scheduleGroup = new ChoiceGroup(scheduleLabel, 1, new String[]{scheduleOnOption, scheduleOffOption}, null));
        this.append(hourField = new TextField(hourLabel, String.valueOf(hour), 2, 2));
        this.append(minuteField = new TextField(minuteLabel, String.valueOf(minute), 2, 2));
        // Ten characters leave room for any positive int delay; the text is parsed with
        // Integer.parseInt.
        this.append(delayField = new TextField(delayLabel, String.valueOf(delayMs), 10, 2));
        this.append(titleField = new TextField(titleLabel, title, 32, 0));
        this.append(volumeField = new TextField(volumeLabel, String.valueOf(volume), 3, 2));
        this.append(speedField = new TextField(speedLabel, String.valueOf(speed), 3, 2));
        this.append(offsetXField = new TextField(offsetXLabel, String.valueOf(offsetX), 3, 2));
        // This field alone uses constraint 0 (any text), so it can hold non-digits; parseInt on
        // save then rejects them through the outer catch.
        this.append(offsetYField = new TextField(offsetYLabel, String.valueOf(offsetY), 3, 0));
        this.append(limitField = new TextField(limitLabel, String.valueOf(limit), 3, 2));
        this.append(modeGroup = new ChoiceGroup(modeLabel, 1, new String[]{modeOption1, modeOption2, modeOption3, modeOption4, modeOption5, modeOption6}, null));
        this.append(levelGroup = new ChoiceGroup(levelLabel, 1, new String[]{optionFirst, optionSecond, levelOption3}, null));
        this.append(colorGroup = new ChoiceGroup(colorLabel, 1, new String[]{optionSecond, optionFirst}, null));
        // Multiple-choice group whose indices 0, 1 and 2 map to soundOn, musicOn and vibrationOn.
        this.append(flagsGroup = new ChoiceGroup(flagsLabel, 2, new String[]{soundOption, musicOption, vibrationOption}, null));
        this.append(themeGroup = new ChoiceGroup(themeLabel, 1, new String[]{themeOption1, themeOption2}, null));
        // One character only, so the repeat count can be typed as 0–9 before commandAction clamps
        // it.
        this.append(repeatField = new TextField(repeatLabel, String.valueOf(repeatCount), 1, 2));
        this.append(hintsGroup = new ChoiceGroup(hintsLabel, 2, new String[]{hintsOption}, null));
        // With 17 items already appended, index 12 puts lives just after the level group, and
        // index 13 puts retries right after lives, ahead of the color group.
        super.insert(12, livesField);
        super.insert(13, retriesField);
        // Type 4 is OK and type 3 is BACK; commandAction tells the save command apart by identity
        // and treats any other command as cancel.
        super.addCommand(saveCommand = new Command(saveCommandLabel, 4, 1));
        super.addCommand(new Command(cancelCommandLabel, 3, 1));
        super.setCommandListener(this);
        // Restores each selection from the statics; a stored byte outside a group's range would
        // make setSelectedIndex throw here.
        scheduleGroup.setSelectedIndex(scheduled ? 0 : 1, true);
        modeGroup.setSelectedIndex(modeChoice, true);
        levelGroup.setSelectedIndex(levelChoice, true);
        colorGroup.setSelectedIndex(colorChoice, true);
        themeGroup.setSelectedIndex(themeChoice, true);
        hintsGroup.setSelectedIndex(0, showHints);
        flagsGroup.setSelectedIndex(0, soundOn);
        flagsGroup.setSelectedIndex(1, musicOn);
        flagsGroup.setSelectedIndex(2, vibrationOn);
    }

    /**
     * Reads the stored record, if any, into the statics and then always rebuilds the form, so
     * calling it again discards unsaved edits.
     */
    public static void loadSettings() {
        byte[] data = RMS.loadRMS(settingsKey);

        if (data != null) {
            ByteArrayInputStream byteIn = new ByteArrayInputStream(data);
            DataInputStream dataIn = new DataInputStream(byteIn);

            try {
                // Read order and widths must match the writes in commandAction exactly; for
                // example lives is one byte but retries is a full int.
                title = dataIn.readUTF();
                volume = dataIn.readInt();
                speed = dataIn.readInt();
                offsetX = dataIn.readInt();
                offsetY = dataIn.readInt();
                delayMs = dataIn.readInt();
                hour = dataIn.readInt();
                minute = dataIn.readInt();
                scheduled = dataIn.readBoolean();
                limit = dataIn.readShort();
                modeChoice = dataIn.readByte();
                levelChoice = dataIn.readByte();
                lives = dataIn.readByte();
                colorChoice = dataIn.readByte();
                retries = dataIn.readInt();
                themeChoice = dataIn.readByte();
                showHints = dataIn.readBoolean();
                repeatCount = dataIn.readByte();
                soundOn = dataIn.readBoolean();
                musicOn = dataIn.readBoolean();

                {
                    // A record may end before this flag; it then defaults to off.
                    try {
                        vibrationOn = dataIn.readBoolean();
                    } catch (EOFException e) {
                        vibrationOn = false;
                    }
                }
            } catch (Exception e) {
                // Any other read failure deletes the record, but the statics already read keep
                // their new values and the rest keep their earlier values.
                RMS.deleteRMS(settingsKey);
            } finally {
                try {
                    dataIn.close();
                    byteIn.close();
                } catch (IOException e) {
                }
            }
        }

        // The form is built even when no record exists or reading failed, and it shows whatever
        // the statics hold at that point.
        instance = new SettingsForm3();
    }

    // Decodes an obfuscated string; yields "" when the trailing checksum does not match.
    private static String decodeString(byte[] encoded) {
        int length = encoded.length - 2;
        byte[] decoded = new byte[length];
        byte[] key = {};

        for (int i = 0; i < length; i++) {
            // Each payload byte is XORed with (i*13) masked to 8 bits and with one key byte, then
            // has another key byte subtracted; indices are masked with 0x0F to select among 16 key
            // positions.
            decoded[i] = (byte) (((encoded[i] & 0xFF) ^ ((i * 13) & 0xFF) ^ (key[(i * 7 + 3) & 0x0F] & 0xFF)) - (key[i & 0x0F] & 0xFF));
        }

        int checksum = 0;

        for (int i = 0; i < length; i++) {
            // Polynomial hash with multiplier 31, kept to 16 bits; for decoded bytes 1 and 2 it
            // gives (0*31+1)*31+2 = 33.
            checksum = (checksum * 31 + (decoded[i] & 0xFF)) & 0xFFFF;
        }

        int storedChecksum = ((encoded[length] & 0xFF) << 8) | (encoded[length + 1] & 0xFF);

        // Rejects the result when the payload does not reproduce the stored checksum.
        if (checksum != storedChecksum) return "";

        try {
            return new String(decoded, 0, length, "UTF-8");
        } catch (Exception e) {
        }

        return "";
    }

    @Override
    public final void commandAction(Command command, Displayable displayable) {
        if (command == saveCommand) {
            try {
                // All numeric fields are parsed up front, so a blank or out-of-range entry (e.g.
                // lives "99" is fine but limit "99999" overflows a short) throws before any static
                // is touched.
                int parsedDelay = Integer.parseInt(delayField.getString());
                short parsedLimit = Short.parseShort(limitField.getString());
                byte parsedLives = Byte.parseByte(livesField.getString());
                int parsedRetries = Integer.parseInt(retriesField.getString());
                int parsedVolume = Integer.parseInt(volumeField.getString());
                int parsedSpeed = Integer.parseInt(speedField.getString());
                int parsedOffsetX = Integer.parseInt(offsetXField.getString());
                int parsedOffsetY = Integer.parseInt(offsetYField.getString());
                byte parsedRepeat = Byte.parseByte(repeatField.getString());
                int parsedHour;
                int parsedMinute;

                // Hour and minute are parsed and checked only when scheduling is on; when it is
                // off, the stored hour and minute stay as they were.
                if (scheduleGroup.getSelectedIndex() == 0) {
                    parsedHour = Integer.parseInt(hourField.getString());
                    parsedMinute = Integer.parseInt(minuteField.getString());

                    // For example, hour 24 fails this check, so an alert is shown and nothing is
                    // stored or written.
                    if (parsedHour < 0 || parsedHour > 23) {
                        Display.getDisplay(GameMidlet.instance).setCurrent(
                                new Alert(errorTitle, invalidHourMessage, null, AlertType.ERROR));
                        return;
                    }

                    if (parsedMinute < 0 || parsedMinute > 59) {
                        Display.getDisplay(GameMidlet.instance).setCurrent(
                                new Alert(errorTitle, invalidMinuteMessage, null, AlertType.ERROR));
                        return;
                    }

                    hour = parsedHour;
                    minute = parsedMinute;
                }

                // From here on the statics are overwritten, so the checks below run against values
                // that are already live in memory.
                scheduled = scheduleGroup.getSelectedIndex() == 0;
                delayMs = parsedDelay;
                limit = parsedLimit;
                modeChoice = (byte) modeGroup.getSelectedIndex();
                levelChoice = (byte) levelGroup.getSelectedIndex();
                lives = parsedLives;
                retries = parsedRetries;
                // Only the title is trimmed, so "  a  " is stored as "a".
                title = titleField.getString().trim();
                volume = parsedVolume;
                speed = parsedSpeed;
                offsetX = parsedOffsetX;
                offsetY = parsedOffsetY;
                colorChoice = (byte) colorGroup.getSelectedIndex();
                themeChoice = (byte) themeGroup.getSelectedIndex();
                showHints = hintsGroup.isSelected(0);
                repeatCount = parsedRepeat;
                soundOn = flagsGroup.isSelected(0);
                musicOn = flagsGroup.isSelected(1);
                vibrationOn = flagsGroup.isSelected(2);

                // When this check fails the statics above already hold the new values, but the
                // record is not rewritten and the form stays up.
                if (!GameConstants.isValidValue(volume)) {
                    Display.getDisplay(GameMidlet.instance).setCurrent(
                            new Alert(errorTitle, invalidValueMessage, null, AlertType.ERROR));
                    return;
                }

                // Caps the count, e.g. an entered 9 is stored as 6.
                if (repeatCount > 6) repeatCount = 6;

                // Turning hints on switches off the bot's map state when one exists.
                if (showHints && AutoBot.mapState != null) AutoBot.mapState.active = false;
                // Runs after the validity check, so an accepted 0 is stored and written as -1.
                if (volume == 0) volume = -1;

                // A limit that is neither special nor valid is reset to -1 instead of being
                // rejected.
                if (!GameConstants.isSpecialValue(limit) && !GameConstants.isValidValue(limit)) limit = -1;

                // Writes the fields in the order that loadSettings reads them, ending with the
                // vibration flag that loadSettings treats as optional.
                ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
                DataOutputStream dataOut = new DataOutputStream(byteOut);

                try {
                    dataOut.writeUTF(title);
                    dataOut.writeInt(volume);
                    dataOut.writeInt(speed);
                    dataOut.writeInt(offsetX);
                    dataOut.writeInt(offsetY);
                    dataOut.writeInt(delayMs);
                    dataOut.writeInt(hour);
                    dataOut.writeInt(minute);
                    dataOut.writeBoolean(scheduled);
                    dataOut.writeShort(limit);
                    dataOut.writeByte(modeChoice);
                    dataOut.writeByte(levelChoice);
                    dataOut.writeByte(lives);
                    dataOut.writeByte(colorChoice);
                    dataOut.writeInt(retries);
                    dataOut.writeByte(themeChoice);
                    dataOut.writeBoolean(showHints);
                    dataOut.writeByte(repeatCount);
                    dataOut.writeBoolean(soundOn);
                    dataOut.writeBoolean(musicOn);
                    dataOut.writeBoolean(vibrationOn);
                    // The record is saved before the mark is reset and the message is shown, so a
                    // failed save skips both.
                    RMS.saveRMS(settingsKey, byteOut.toByteArray());
                    AutoBot.dayOfMonthMark = -1;
                    AutoBot.showMessage(savedMessage);
                    dataOut.flush();
                    byteOut.flush();
                } catch (Exception e) {
                    // A write or save failure shows the error alert and leaves the form on screen
                    // instead of returning to the menu.
                    Display.getDisplay(GameMidlet.instance).setCurrent(
                            new Alert(errorTitle, saveErrorMessage, null, AlertType.ERROR));
                    return;
                } finally {
                    try {
                        byteOut.close();
                        dataOut.close();
                    } catch (IOException e) {
                    }
                }

            } catch (Exception e) {
                Display.getDisplay(GameMidlet.instance).setCurrent(
                        new Alert(errorTitle, saveErrorMessage, null, AlertType.ERROR));
                return;
            }
        }
        // Reached by cancel and by a successful save; every failure path returns before this line.
        Display.getDisplay(GameMidlet.instance).setCurrent(MainMenu.instance);
    }

    /**
     * Returns the form built by the latest loadSettings call, or null if it has not run.
     */
    public static SettingsForm3 getInstance() {
        return instance;
    }

    /**
     * Fills every label, option and message field, plus the record name, through decodeString; it
     * runs once, from the static initializer.
     */
    private static void initStrings() {
        settingsKey = decodeString(new byte[]{});
        formTitle = decodeString(new byte[]{});
        livesLabel = decodeString(new byte[]{});
        retriesLabel = decodeString(new byte[]{});
        scheduleLabel = decodeString(new byte[]{});
        scheduleOnOption = decodeString(new byte[]{});
        scheduleOffOption = decodeString(new byte[]{});
        hourLabel = decodeString(new byte[]{});
        minuteLabel = decodeString(new byte[]{});
        delayLabel = decodeString(new byte[]{});
        titleLabel = decodeString(new byte[]{});
        volumeLabel = decodeString(new byte[]{});
        speedLabel = decodeString(new byte[]{});
        offsetXLabel = decodeString(new byte[]{});
        offsetYLabel = decodeString(new byte[]{});
        limitLabel = decodeString(new byte[]{});
        modeLabel = decodeString(new byte[]{});
        modeOption1 = decodeString(new byte[]{});
        modeOption2 = decodeString(new byte[]{});
        modeOption3 = decodeString(new byte[]{});
        modeOption4 = decodeString(new byte[]{});
        modeOption5 = decodeString(new byte[]{});
        modeOption6 = decodeString(new byte[]{});
        levelLabel = decodeString(new byte[]{});
        optionFirst = decodeString(new byte[]{});
        optionSecond = decodeString(new byte[]{});
        levelOption3 = decodeString(new byte[]{});
        colorLabel = decodeString(new byte[]{
                (byte) 0xB9, (byte) 0x59, (byte) 0x4D, (byte) 0x5F, (byte) 0xD0, (byte) 0x52, (byte) 0x26, (byte) 0x3B, (byte) 0x1B, (byte) 0x3A,
                (byte) 0x00, (byte) 0xEC, (byte) 0xD6, (byte) 0x18, (byte) 0xA9, (byte) 0x5B, (byte) 0x42, (byte) 0x05, (byte) 0x57, (byte) 0xF2,
                (byte) 0xDD, (byte) 0xE1, (byte) 0x3E, (byte) 0x3C, (byte) 0x0F, (byte) 0x94
        });
        flagsLabel = decodeString(new byte[]{});
        soundOption = decodeString(new byte[]{});
        musicOption = decodeString(new byte[]{});
        vibrationOption = decodeString(new byte[]{});
        themeLabel = decodeString(new byte[]{});
        themeOption1 = decodeString(new byte[]{});
        themeOption2 = decodeString(new byte[]{});
        repeatLabel = decodeString(new byte[]{});
        hintsLabel = decodeString(new byte[]{});
        hintsOption = decodeString(new byte[]{
                (byte) 0x83, (byte) 0x59, (byte) 0x4C, (byte) 0x61, (byte) 0x25, (byte) 0xEE, (byte) 0x32, (byte) 0x3C, (byte) 0x7D, (byte) 0x7A,
                (byte) 0x7A, (byte) 0x4B, (byte) 0xEB, (byte) 0x5F, (byte) 0x60, (byte) 0x59, (byte) 0xE4, (byte) 0xCA, (byte) 0x00, (byte) 0x2E,
                (byte) 0xD9, (byte) 0xC3, (byte) 0x0C, (byte) 0x92, (byte) 0x4B, (byte) 0xCC, (byte) 0x32
        });
        saveCommandLabel = decodeString(new byte[]{});
        cancelCommandLabel = decodeString(new byte[]{});
        errorTitle = decodeString(new byte[]{});
        invalidMinuteMessage = decodeString(new byte[]{});
        invalidHourMessage = decodeString(new byte[]{});
        invalidValueMessage = decodeString(new byte[]{});
        savedMessage = decodeString(new byte[]{});
        saveErrorMessage = decodeString(new byte[]{});
    }
}
