/*
 * Holds a set of persisted settings in public static fields, shows them in an editable MIDP form,
 * and saves them to a record store. loadSettings must run first: it fills the statics from the
 * stored record, or keeps the defaults, and then builds the single form that getInstance returns.
 * The constructor copies the static values into text fields and choice groups. On the save
 * command, commandAction parses and checks those items, writes them back to the statics and
 * serializes them in the same order loadSettings reads them. Commands return to the main menu
 * unless a validation or save error alert is shown instead.
 */
package unnamed;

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

/**
 * Form and its own command listener in one object; every setting lives in a static field, so there
 * is one shared copy, and the form items are only an editing view of it.
 */
public final class SettingsForm3 extends Form implements CommandListener {
    public static boolean optionOne;
    private static String groupITitle;
    private static String errorTitle;
    private static String lOption1;
    private static String jOption3;
    private static String formTitle;
    private final TextField dayCountField;
    private static String dayCountLabel;
    private final TextField minuteField;
    private static String mOption0;
    private static String minuteLabel;
    public static boolean optionZero;
    private final ChoiceGroup modeGroup;
    private final TextField indexField;
    private static String saveFailedError;
    public static String text;
    /**
     * Set only by loadSettings; getInstance returns null until that has run.
     */
    private static SettingsForm3 instance;
    public static int indexValue;
    public static int dayCount;
    private static String textLabel;
    public static int alarmHour;
    private static String nOption0;
    /**
     * True when the first option of modeGroup is selected; only then are the hour and minute
     * fields read and checked on save.
     */
    public static boolean timedMode;
    private static String spanLabel;
    private final ChoiceGroup groupN;
    private final ChoiceGroup groupJ;
    private static String jOption2;
    private static String iOption0;
    public static int intervalValue;
    public static boolean autoStart;
    public static int alarmMinute;
    private final ChoiceGroup groupI;
    private static String indexLabel;
    private static String modeOptionOn;
    private static String jOption5;
    private static String jOption4;
    private static String saveLabel;
    private static String groupKTitle;
    private final ChoiceGroup groupM;
    /**
     * The persisted indices jIndex, iIndex, kIndex and lIndex go straight to setSelectedIndex in
     * the constructor, so a stored value must be below its group's option count: six for groupJ,
     * three for groupI, two for groupK and groupL.
     */
    public static byte lIndex;
    private static String intervalLabel;
    private static String hourLabel;
    public static short spanShort;
    private final TextField offsetField;
    private static String jOption0;
    public static byte gValue;
    private static String offsetLabel;
    private static String savedMessage;
    public static int lineWidth;
    private final TextField gField;
    public static int offsetValue;
    private static String minuteRangeError;
    private static String hourRangeError;
    public static int lineHeight;
    private static String heightLabel;
    public static boolean firstRun;
    public static byte jIndex;
    public static byte kIndex;
    private static String groupLTitle;
    private static String gLabel;
    private static String groupMTitle;
    private static String nOption2;
    private static String nOption1;
    private static String groupNTitle;
    private static String iOption2;
    private static String iOption1;
    private static String modeOptionOff;
    private final TextField textField;
    private final TextField spanField;
    private final TextField hourField;
    private final TextField widthField;
    /**
     * Field initializers run at construction, after the static block, so valueLabel and valueByte
     * already hold their decoded and loaded values here.
     */
    private final TextField valueField = new TextField(valueLabel, String.valueOf(valueByte), 2, 2);
    private final TextField heightField;
    private final Command saveCommand;
    private static String jOption1;
    public static boolean optionTwo;
    private final TextField intervalField;
    private static String groupJTitle;
    private static String rmsStoreName;
    private static String genericError;
    private static String cancelLabel;
    private final ChoiceGroup groupL;
    public static byte iIndex;
    private static String lOption0;
    private static String valueLabel;
    private static String widthLabel;
    public static byte valueByte;
    private static String modeLabel;
    private final ChoiceGroup groupK;

    static {
        // initStrings must run before any form is built, because the constructor and the
        // valueField initializer read these label strings.
        initStrings();
        firstRun = true;
        timedMode = false;
        text = "";
        lineWidth = 72;
        lineHeight = 22;
        // -1 is the default for offset, index, alarm hour, alarm minute and span; the save path
        // also writes -1 into lineWidth when it is 0 and into spanShort when it is rejected.
        offsetValue = -1;
        indexValue = -1;
        intervalValue = 1000;
        alarmHour = -1;
        alarmMinute = -1;
        spanShort = -1;
        iIndex = 0;
        valueByte = 5;
        dayCount = 7;
        jIndex = 2;
        kIndex = 0;
        lIndex = 0;
        autoStart = false;
        gValue = 0;
        SettingsForm3.optionZero = false;
        SettingsForm3.optionOne = true;
        SettingsForm3.optionTwo = false;
    }

    private SettingsForm3() {
        super(formTitle);
        this.dayCountField = new TextField(dayCountLabel, String.valueOf(dayCount), 2, 2);
        // ChoiceGroup type 1 is EXCLUSIVE and 2 is MULTIPLE; TextField constraint 2 is NUMERIC and
        // 0 is ANY, and the third argument caps input length, e.g. two digits for hour and minute.
        this.append(this.modeGroup = new ChoiceGroup(modeLabel, 1, new String[]{modeOptionOn, modeOptionOff}, null));
        this.append(this.hourField = new TextField(hourLabel, String.valueOf(alarmHour), 2, 2));
        this.append(this.minuteField = new TextField(minuteLabel, String.valueOf(alarmMinute), 2, 2));
        this.append(this.intervalField = new TextField(intervalLabel, String.valueOf(intervalValue), 10, 2));
        this.append(this.textField = new TextField(textLabel, text, 32, 0));
        this.append(this.widthField = new TextField(widthLabel, String.valueOf(lineWidth), 3, 2));
        this.append(this.heightField = new TextField(heightLabel, String.valueOf(lineHeight), 3, 2));
        this.append(this.offsetField = new TextField(offsetLabel, String.valueOf(offsetValue), 3, 2));
        // indexField uses ANY rather than NUMERIC, so non-numeric text can be typed here and is
        // only rejected when Integer.parseInt fails on save.
        this.append(this.indexField = new TextField(indexLabel, String.valueOf(indexValue), 3, 0));
        this.append(this.spanField = new TextField(spanLabel, String.valueOf(spanShort), 3, 2));
        this.append(this.groupJ = new ChoiceGroup(groupJTitle, 1, new String[]{jOption0, jOption1, jOption2, jOption3, jOption4, jOption5}, null));
        this.append(this.groupI = new ChoiceGroup(groupITitle, 1, new String[]{iOption0, iOption1, iOption2}, null));
        this.append(this.groupK = new ChoiceGroup(groupKTitle, 1, new String[]{iOption1, iOption0}, null));
        this.append(this.groupN = new ChoiceGroup(groupNTitle, 2, new String[]{nOption0, nOption1, nOption2}, null));
        this.append(this.groupL = new ChoiceGroup(groupLTitle, 1, new String[]{lOption0, lOption1}, null));
        // A one-character numeric field, so a value of 0 to 9 can be entered; save caps anything
        // above 6.
        this.append(this.gField = new TextField(gLabel, String.valueOf(gValue), 1, 2));
        this.append(this.groupM = new ChoiceGroup(groupMTitle, 2, new String[]{mOption0}, null));
        // After the 17 appends the items sit at indices 0 to 16, with groupK at 12; inserting
        // valueField at 12 and dayCountField at 13 places both between groupI and groupK.
        super.insert(12, this.valueField);
        super.insert(13, this.dayCountField);
        // Command type 4 is OK and 3 is BACK; only the save command is kept in a field, because
        // commandAction identifies it by reference and handles every other command as cancel.
        super.addCommand(this.saveCommand = new Command(saveLabel, 4, 1));
        super.addCommand(new Command(cancelLabel, 3, 1));
        super.setCommandListener(this);
        // Index 0 means timed mode on, so a false timedMode selects index 1.
        this.modeGroup.setSelectedIndex(timedMode ? 0 : 1, true);
        this.groupJ.setSelectedIndex(jIndex, true);
        this.groupI.setSelectedIndex(iIndex, true);
        this.groupK.setSelectedIndex(kIndex, true);
        this.groupL.setSelectedIndex(lIndex, true);
        // In the MULTIPLE groups the boolean sets each box on its own, so each flag maps to one
        // option index.
        this.groupM.setSelectedIndex(0, autoStart);
        this.groupN.setSelectedIndex(0, SettingsForm3.optionZero);
        this.groupN.setSelectedIndex(1, SettingsForm3.optionOne);
        this.groupN.setSelectedIndex(2, SettingsForm3.optionTwo);
    }

    /**
     * Reads the stored record, if any, and only then creates the form, so the form shows the
     * loaded values.
     */
    public static void loadSettings() {
        byte[] data;
        // A null result means no record; the static defaults stay in place.
        if ((data = RMS.loadRMS(rmsStoreName)) != null) {
            ByteArrayInputStream byteIn = new ByteArrayInputStream(data);
            DataInputStream dataIn = new DataInputStream(byteIn);
            try {
                // The read order must match the write order in commandAction exactly; dayCount is
                // an int between the kIndex and lIndex bytes, and any shift in order corrupts
                // every later field.
                text = dataIn.readUTF();
                lineWidth = dataIn.readInt();
                lineHeight = dataIn.readInt();
                offsetValue = dataIn.readInt();
                indexValue = dataIn.readInt();
                intervalValue = dataIn.readInt();
                alarmHour = dataIn.readInt();
                alarmMinute = dataIn.readInt();
                timedMode = dataIn.readBoolean();
                spanShort = dataIn.readShort();
                jIndex = dataIn.readByte();
                iIndex = dataIn.readByte();
                valueByte = dataIn.readByte();
                kIndex = dataIn.readByte();
                dayCount = dataIn.readInt();
                lIndex = dataIn.readByte();
                autoStart = dataIn.readBoolean();
                gValue = dataIn.readByte();
                SettingsForm3.optionZero = dataIn.readBoolean();
                SettingsForm3.optionOne = dataIn.readBoolean();
                // optionTwo is the last field; a record that ends after optionOne raises
                // EOFException here and still loads, with optionTwo false.
                try {
                    SettingsForm3.optionTwo = dataIn.readBoolean();
                }
                catch (EOFException e) {
                    SettingsForm3.optionTwo = false;
                }
            }
            catch (Exception e) {
                // Any other failure, such as a record that ends earlier, deletes the store; fields
                // read before the failure keep their new values, the rest keep their defaults.
                RMS.deleteRMS(rmsStoreName);
            }
            finally {
                try {
                    dataIn.close();
                    byteIn.close();
                }
                catch (IOException ignored) {}
            }
        }

        // Built after loading, even when loading failed, so getInstance is non-null from here on.
        instance = new SettingsForm3();
    }

    // Decodes an obfuscated string; yields "" when the trailing checksum does not match.
    private static String decodeString(byte[] data) {
        // The last two bytes of data are a big-endian checksum; the bytes before them are the
        // encoded payload.
        int len = data.length - 2;
        byte[] out = new byte[len];
        byte[] key = new byte[]{};

        int j;
        for(j = 0; j < len; ++j) {
            // Each output byte XORs the input byte with j*13 and one key byte, then subtracts
            // another key byte, all masked to 0..255.
            out[j] = (byte)((data[j] & 255 ^ j * 13 & 255 ^ key[j * 7 + 3 & 15] & 255) - (key[j & 15] & 255) & 255);
        }

        j = 0;

        int sum;
        for(sum = 0; sum < len; ++sum) {
            // Rolling hash over the decoded bytes, kept to 16 bits: for bytes 65 and 66 it gives
            // 65, then 65*31+66 = 2081.
            j = (j * 31 + (out[sum] & 255)) & '\uffff';
        }

        // Stored checksum, high byte first: trailing bytes 8 and 33 give 8*256+33 = 2081, which
        // matches the example and lets decoding proceed.
        sum = (data[len] & 255) << 8 | data[len + 1] & 255;
        if (j != sum) {
            return "";
        } else {
            try {
                // With a matching checksum the payload is read as UTF-8; an encoding failure also
                // yields "".
                return new String(out, 0, len, "UTF-8");
            } catch (Exception e) {
                return "";
            }
        }
    }

    @Override
    public final void commandAction(Command command, Displayable displayable) {
        // Any other command skips all of this and returns to the main menu with the statics
        // unchanged.
        if (command == this.saveCommand) {
            try {
                // Every field is parsed before any static is touched, so a bad number in any of
                // them reaches the outer catch and leaves all settings as they were.
                int interval = Integer.parseInt(this.intervalField.getString());
                short span = Short.parseShort(this.spanField.getString());
                byte valueNumber = Byte.parseByte(this.valueField.getString());
                int days = Integer.parseInt(this.dayCountField.getString());
                int width = Integer.parseInt(this.widthField.getString());
                int height = Integer.parseInt(this.heightField.getString());
                int offset = Integer.parseInt(this.offsetField.getString());
                int index = Integer.parseInt(this.indexField.getString());
                byte gNumber = Byte.parseByte(this.gField.getString());
                int hour;
                int minute;
                // Hour and minute are parsed and range-checked only in timed mode; otherwise the
                // previous alarmHour and alarmMinute are kept. For example, hour 24 shows the hour
                // error and returns before anything is stored.
                if (this.modeGroup.getSelectedIndex() == 0) {
                    hour = Integer.parseInt(this.hourField.getString());
                    minute = Integer.parseInt(this.minuteField.getString());
                    if (hour < 0 || hour > 23) {
                        Display.getDisplay(GameMidlet.instance).setCurrent(new Alert(errorTitle, hourRangeError, null, AlertType.ERROR));
                        return;
                    }

                    if (minute < 0 || minute > 59) {
                        Display.getDisplay(GameMidlet.instance).setCurrent(new Alert(errorTitle, minuteRangeError, null, AlertType.ERROR));
                        return;
                    }

                    alarmHour = hour;
                    alarmMinute = minute;
                }

                // From here the statics are updated; the checks below can still reject the save,
                // in which case the new values stay in memory but are not written.
                timedMode = this.modeGroup.getSelectedIndex() == 0;
                intervalValue = interval;
                spanShort = span;
                jIndex = (byte)this.groupJ.getSelectedIndex();
                iIndex = (byte)this.groupI.getSelectedIndex();
                valueByte = valueNumber;
                dayCount = days;
                text = this.textField.getString().trim();
                lineWidth = width;
                lineHeight = height;
                offsetValue = offset;
                indexValue = index;
                kIndex = (byte)this.groupK.getSelectedIndex();
                lIndex = (byte)this.groupL.getSelectedIndex();
                autoStart = this.groupM.isSelected(0);
                gValue = gNumber;
                SettingsForm3.optionZero = this.groupN.isSelected(0);
                SettingsForm3.optionOne = this.groupN.isSelected(1);
                SettingsForm3.optionTwo = this.groupN.isSelected(2);
                // GameState4.isValidValue decides on lineWidth; a false result shows the generic
                // error instead of saving.
                if (GameState4.isValidValue(lineWidth)) {
                    // Caps gValue at 6, so an entry of 9 is stored as 6.
                    if (gValue > 6) {
                        gValue = 6;
                    }

                    if (autoStart && Logger2.mapState != null) {
                        Logger2.mapState.stopped = false;
                    }

                    // A width of 0 is stored as -1.
                    if (lineWidth == 0) {
                        lineWidth = -1;
                    }

                    // spanShort is kept if either GameState4 check accepts it; otherwise it falls
                    // back to -1.
                    if (!GameState4.isAcceptedValue(spanShort) && !GameState4.isValidValue(spanShort)) {
                        spanShort = -1;
                    }

                    ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
                    DataOutputStream dataOut = new DataOutputStream(byteOut);

                    try {
                        // Write order mirrors the read order in loadSettings field by field;
                        // optionTwo stays last so that records ending after optionOne can still be
                        // read.
                        dataOut.writeUTF(text);
                        dataOut.writeInt(lineWidth);
                        dataOut.writeInt(lineHeight);
                        dataOut.writeInt(offsetValue);
                        dataOut.writeInt(indexValue);
                        dataOut.writeInt(intervalValue);
                        dataOut.writeInt(alarmHour);
                        dataOut.writeInt(alarmMinute);
                        dataOut.writeBoolean(timedMode);
                        dataOut.writeShort(spanShort);
                        dataOut.writeByte(jIndex);
                        dataOut.writeByte(iIndex);
                        dataOut.writeByte(valueByte);
                        dataOut.writeByte(kIndex);
                        dataOut.writeInt(dayCount);
                        dataOut.writeByte(lIndex);
                        dataOut.writeBoolean(autoStart);
                        dataOut.writeByte(gValue);
                        dataOut.writeBoolean(SettingsForm3.optionZero);
                        dataOut.writeBoolean(SettingsForm3.optionOne);
                        dataOut.writeBoolean(SettingsForm3.optionTwo);
                        // The whole record is serialized in memory first, so an exception from any
                        // write call above leaves the stored record as it was.
                        RMS.saveRMS(rmsStoreName, byteOut.toByteArray());
                        // Reached only after saveRMS returns without throwing, together with the
                        // confirmation message.
                        Logger2.lastDayOfRaidA = -1;
                        Logger2.showMessage(savedMessage);
                        dataOut.flush();
                        byteOut.flush();
                    }
                    catch (Exception e) {
                        // A failure while writing or storing shows the save error and does not
                        // return to the main menu.
                        Display.getDisplay(GameMidlet.instance).setCurrent(new Alert(errorTitle, saveFailedError, null, AlertType.ERROR));
                        return;
                    } finally {
                        try {
                            byteOut.close();
                            dataOut.close();
                        } catch (IOException ignored) {
                        }

                    }

                    // Only a successful save returns to the main menu from the save path.
                    Display.getDisplay(GameMidlet.instance).setCurrent(MainMenu.instance);
                    return;
                }

                Display.getDisplay(GameMidlet.instance).setCurrent(new Alert(errorTitle, genericError, null, AlertType.ERROR));
                return;
            } catch (Exception e) {
                // Reached mainly by a NumberFormatException from the parsing above, e.g. an empty
                // field; it shows the same text as a failed write.
                Display.getDisplay(GameMidlet.instance).setCurrent(new Alert(errorTitle, saveFailedError, null, AlertType.ERROR));
                return;
            }
        }
        Display.getDisplay(GameMidlet.instance).setCurrent(MainMenu.instance);
    }

    /**
     * Returns the form built by loadSettings, or null if loadSettings has not run.
     */
    public static SettingsForm3 getInstance() {
        return instance;
    }

    /**
     * Fills every label and message by decoding; decodeString returns "" when a checksum does not
     * match, so a label may come out blank.
     */
    private static void initStrings() {
        rmsStoreName = decodeString(new byte[]{});
        formTitle = decodeString(new byte[]{});
        valueLabel = decodeString(new byte[]{});
        dayCountLabel = decodeString(new byte[]{});
        modeLabel = decodeString(new byte[]{});
        modeOptionOn = decodeString(new byte[]{});
        modeOptionOff = decodeString(new byte[]{});
        hourLabel = decodeString(new byte[]{});
        minuteLabel = decodeString(new byte[]{});
        intervalLabel = decodeString(new byte[]{});
        textLabel = decodeString(new byte[]{});
        widthLabel = decodeString(new byte[]{});
        heightLabel = decodeString(new byte[]{});
        offsetLabel = decodeString(new byte[]{});
        indexLabel = decodeString(new byte[]{});
        spanLabel = decodeString(new byte[]{});
        groupJTitle = decodeString(new byte[]{});
        jOption0 = decodeString(new byte[]{});
        jOption1 = decodeString(new byte[]{});
        jOption2 = decodeString(new byte[]{});
        jOption3 = decodeString(new byte[]{});
        jOption4 = decodeString(new byte[]{});
        jOption5 = decodeString(new byte[]{});
        groupITitle = decodeString(new byte[]{});
        iOption0 = decodeString(new byte[]{});
        iOption1 = decodeString(new byte[]{});
        iOption2 = decodeString(new byte[]{});
        groupKTitle = decodeString(new byte[]{-71, 89, 77, 95, -48, 82, 38, 59, 27, 58, 0, -20, -42, 24, -87, 91, 66, 5, 87, -14, -35, -31, 62, 60, 15, -108});
        groupNTitle = decodeString(new byte[]{});
        nOption0 = decodeString(new byte[]{});
        nOption1 = decodeString(new byte[]{});
        nOption2 = decodeString(new byte[]{});
        groupLTitle = decodeString(new byte[]{});
        lOption0 = decodeString(new byte[]{});
        lOption1 = decodeString(new byte[]{});
        gLabel = decodeString(new byte[]{});
        groupMTitle = decodeString(new byte[]{});
        mOption0 = decodeString(new byte[]{-125, 89, 76, 97, 37, -18, 50, 60, 125, 122, 122, 75, -21, 95, 96, 89, -28, -54, 0, 46, -39, -61, 12, -110, 75, -52, 50});
        saveLabel = decodeString(new byte[]{});
        cancelLabel = decodeString(new byte[]{});
        errorTitle = decodeString(new byte[]{});
        minuteRangeError = decodeString(new byte[]{});
        hourRangeError = decodeString(new byte[]{});
        genericError = decodeString(new byte[]{});
        savedMessage = decodeString(new byte[]{});
        saveFailedError = decodeString(new byte[]{});
    }
}
