/*
 * Keeps the application's settings in public static fields, restores them from one record-store
 * entry, and edits them through a single form. loadSettings must run first. It reads the stored
 * record, if there is one, into the statics and only then builds the form, so the form's items
 * start from the loaded values; getInstance returns null before that call. When the save command
 * fires, commandAction parses and checks the form's input, copies it into the statics, and
 * serializes them in the same fixed order loadSettings reads them. It then stores the bytes under
 * saveKey and returns to the main menu, and any other command just returns to the menu. The record
 * key and all interface labels are produced once by a static initializer that unmasks byte arrays.
 */
package app.strings;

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

// Класс настроек приложения
public final class SettingsForm2 extends Form implements CommandListener {
    // Значения настроек
    public static boolean timerEnabled = false;
    /**
     * Mirrors the only check box of autoStartGroup; saving it as true also clears
     * Logger2.mapState.enabled when a map state exists.
     */
    public static boolean autoStart = false;

    /**
     * Trimmed of surrounding whitespace on save and written first as a length-prefixed UTF string,
     * so its byte length shifts the position of every later value in the record; the form item
     * accepts at most 32 characters.
     */
    public static String savedText = "";

    /**
     * Must pass GameState4.isValidCode on save, and a saved 0 is stored as -1; its numeric item
     * holds at most 3 characters, so entries range from -99 to 999.
     */
    public static int duration = 72;

    /**
     * Entered through a 3-character numeric item and stored as entered, with no further check.
     */
    public static int interval = 22;

    public static int threshold = -1;

    /**
     * Its item accepts any text of up to 3 characters, so a non-numeric entry makes
     * Integer.parseInt fail and the whole save ends with the save-failed alert.
     */
    public static int limit = -1;

    /**
     * Entered through a numeric item of up to 10 characters; a number beyond the int range fails
     * parsing and rejects the save.
     */
    public static int delay = 1000;

    // Время ежедневного запуска
    public static int startHour = -1;
    /**
     * Both start values change only when the timer option is selected at save time and pass the
     * 0–23 hour and 0–59 minute checks; with the timer off they keep their previous values
     * whatever the items contain.
     */
    public static int startMinute = -1;

    /**
     * Parsed as a short from a 3-character numeric item; on save it is reset to -1 unless
     * GameState4 accepts it as an extra code or a valid code.
     */
    public static short sensorValue = -1;

    /**
     * Selected index of modeGroup, which has three entries, so a stored value must stay within
     * 0..2 for the constructor's setSelectedIndex call to succeed.
     */
    public static byte modeIndex = 0;

    /**
     * Parsed with Byte.parseByte from a 2-character numeric item, so it lies between -9 and 99.
     */
    public static byte levelValue = 5;

    public static int count = 7;

    /**
     * Index into the six type options, so it must stay within 0..5 when the form is built.
     */
    public static byte typeIndex = 2;

    /**
     * Index into orientationGroup's two entries, 0 or 1.
     */
    public static byte orientationIndex = 0;

    /**
     * Index into displayGroup's two entries, 0 or 1.
     */
    public static byte displayIndex = 0;

    /**
     * Flags 0, 1 and 2 mirror the check boxes of optionsGroup at the same positions.
     */
    public static boolean option0Enabled = false;

    public static boolean option1Enabled = true;

    // Ограничивается сверху значением 6 при сохранении
    public static byte volumeLevel = 0;

    /**
     * Last value in the record; a record that ends just before it still loads, with this flag set
     * to false.
     */
    public static boolean option2Enabled = false;
    public static boolean timerStateUnused = true;

    // Приватные поля ввода
    private final TextField delayField;
    /**
     * Each item is built once from the current statics in the constructor and read back only when
     * the save command fires; nothing in this class copies the statics into them afterwards.
     */
    private final TextField sensorField;
    private final ChoiceGroup timerGroup;
    private final TextField startHourField;
    private final TextField startMinuteField;
    private final ChoiceGroup typeGroup;
    private final TextField textField;
    private final ChoiceGroup modeGroup;
    private final TextField levelField;
    private final TextField durationField;
    private final TextField intervalField;
    private final ChoiceGroup orientationGroup;
    private final TextField thresholdField;
    private final ChoiceGroup optionsGroup;
    private final TextField limitField;
    private final TextField countField;
    private final ChoiceGroup displayGroup;
    private final TextField volumeField;
    private final ChoiceGroup autoStartGroup;

    // Строки интерфейса
    private static String title;
    /**
     * Filled by initStrings during class initialization, so they are set before loadSettings can
     * build the form from them.
     */
    private static String levelLabel;
    private static String countLabel;
    private static String timerLabel;
    private static String timerOnOption;
    private static String timerOffOption;
    private static String startHourLabel;
    private static String startMinuteLabel;
    private static String delayLabel;
    private static String textLabel;
    private static String durationLabel;
    private static String intervalLabel;
    private static String thresholdLabel;
    private static String limitLabel;
    private static String sensorLabel;
    private static String typeLabel;
    private static String typeOption0;
    private static String typeOption1;
    private static String typeOption2;
    private static String typeOption3;
    private static String typeOption4;
    private static String typeOption5;
    private static String modeLabel;
    private static String modeOption0;
    private static String modeOption1;
    private static String modeOption2;
    private static String orientationLabel;
    private static String optionsLabel;
    private static String optionsOption0;
    private static String optionsOption1;
    private static String optionsOption2;
    private static String displayLabel;
    private static String displayOption0;
    private static String displayOption1;
    private static String volumeLabel;
    private static String autoStartLabel;
    private static String autoStartOption;
    private static String saveCommandLabel;
    private static String cancelCommandLabel;
    private static String errorTitle;
    private static String minuteRangeError;
    private static String hourRangeError;
    private static String invalidInputError;
    private static String savedMessage;
    private static String saveFailedError;

    // Ключ для Record Store
    private static String saveKey;

    // Единственный экземпляр
    private static SettingsForm2 instance;

    /**
     * Stored so commandAction can recognise save by identity; the cancel command is not stored and
     * falls through to the menu like any other command.
     */
    private final Command saveCommand;

    // Приватный конструктор
    private SettingsForm2() {
        // The static initializer has already run by this point, so title and every label are set.
        super(title);

        // Создание всех групп ввода
        levelField = new TextField(levelLabel, String.valueOf(levelValue), 2, 2);
        countField = new TextField(countLabel, String.valueOf(count), 2, 2);
        timerGroup = new ChoiceGroup(timerLabel, ChoiceGroup.EXCLUSIVE,
            new String[]{timerOnOption, timerOffOption}, null);
        startHourField = new TextField(startHourLabel, String.valueOf(startHour), 2, 2);
        startMinuteField = new TextField(startMinuteLabel, String.valueOf(startMinute), 2, 2);
        delayField = new TextField(delayLabel, String.valueOf(delay), 10, 2);
        // TextField.ANY with room for 32 characters, matching the free-text setting.
        textField = new TextField(textLabel, savedText, 32, TextField.ANY);
        durationField = new TextField(durationLabel, String.valueOf(duration), 3, 2);
        intervalField = new TextField(intervalLabel, String.valueOf(interval), 3, 2);
        thresholdField = new TextField(thresholdLabel, String.valueOf(threshold), 3, 2);
        // Unlike the other number items, this one uses TextField.ANY, so parsing is the only check
        // on its content.
        limitField = new TextField(limitLabel, String.valueOf(limit), 3, TextField.ANY);
        sensorField = new TextField(sensorLabel, String.valueOf(sensorValue), 3, 2);
        typeGroup = new ChoiceGroup(typeLabel, ChoiceGroup.EXCLUSIVE,
            new String[]{typeOption0, typeOption1, typeOption2, typeOption3, typeOption4, typeOption5}, null);
        modeGroup = new ChoiceGroup(modeLabel, ChoiceGroup.EXCLUSIVE,
            new String[]{modeOption0, modeOption1, modeOption2}, null);
        orientationGroup = new ChoiceGroup(orientationLabel, ChoiceGroup.EXCLUSIVE,
            new String[]{modeOption1, modeOption0}, null);
        // MULTIPLE lets each of the three options be ticked independently, matching the three
        // option flags.
        optionsGroup = new ChoiceGroup(optionsLabel, ChoiceGroup.MULTIPLE,
            new String[]{optionsOption0, optionsOption1, optionsOption2}, null);
        displayGroup = new ChoiceGroup(displayLabel, ChoiceGroup.EXCLUSIVE,
            new String[]{displayOption0, displayOption1}, null);
        // One numeric character allows only 0–9, since a lone minus fails parsing; values above 6
        // are cut back on save.
        volumeField = new TextField(volumeLabel, String.valueOf(volumeLevel), 1, 2);
        autoStartGroup = new ChoiceGroup(autoStartLabel, ChoiceGroup.MULTIPLE,
            new String[]{autoStartOption}, null);

        // Добавление элементов в форму
        append(timerGroup);
        append(startHourField);
        append(startMinuteField);
        append(delayField);
        append(textField);
        append(durationField);
        append(intervalField);
        append(thresholdField);
        append(limitField);
        append(sensorField);
        append(typeGroup);
        append(modeGroup);
        append(orientationGroup);
        append(optionsGroup);
        append(displayGroup);
        append(volumeField);
        append(autoStartGroup);
        // Inserting after the appends shifts later items: with orientationGroup at 12, levelField
        // takes 12 and countField then takes 13, so the order becomes mode, level, count,
        // orientation, options.
        super.insert(12, levelField);
        super.insert(13, countField);

        // Команды
        saveCommand = new Command(saveCommandLabel, Command.OK, 1);
        // Both commands share priority 1; commandAction tells them apart only by the stored
        // saveCommand reference.
        super.addCommand(saveCommand);
        super.addCommand(new Command(cancelCommandLabel, Command.CANCEL, 1));
        super.setCommandListener(this);

        // Установка начальных значений
        timerGroup.setSelectedIndex(timerEnabled ? 0 : 1, true);
        // Stored indices are used directly, so an out-of-range byte from a record makes
        // setSelectedIndex throw here, during loadSettings.
        typeGroup.setSelectedIndex(typeIndex, true);
        modeGroup.setSelectedIndex(modeIndex, true);
        orientationGroup.setSelectedIndex(orientationIndex, true);
        displayGroup.setSelectedIndex(displayIndex, true);
        // For MULTIPLE groups the boolean sets that one box, so each flag maps to its own index.
        autoStartGroup.setSelectedIndex(0, autoStart);
        optionsGroup.setSelectedIndex(0, option0Enabled);
        optionsGroup.setSelectedIndex(1, option1Enabled);
        optionsGroup.setSelectedIndex(2, option2Enabled);
    }

    // Загрузка настроек из Record Store
    public static void loadSettings() {
        // A null result skips parsing, and the form is built from the current static values.
        byte[] data = RMS.loadRMS(saveKey);
        if (data != null) {
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            DataInputStream dis = new DataInputStream(bais);
            try {
                // The read order must match the write order in commandAction exactly; swapping two
                // reads would assign bytes to the wrong settings without any error.
                savedText = dis.readUTF();
                duration = dis.readInt();
                interval = dis.readInt();
                threshold = dis.readInt();
                limit = dis.readInt();
                delay = dis.readInt();
                startHour = dis.readInt();
                startMinute = dis.readInt();
                timerEnabled = dis.readBoolean();
                sensorValue = dis.readShort();
                typeIndex = dis.readByte();
                modeIndex = dis.readByte();
                levelValue = dis.readByte();
                orientationIndex = dis.readByte();
                count = dis.readInt();
                displayIndex = dis.readByte();
                autoStart = dis.readBoolean();
                volumeLevel = dis.readByte();
                option0Enabled = dis.readBoolean();
                option1Enabled = dis.readBoolean();
                // Последнее поле может отсутствовать в старых записях
                try {
                    option2Enabled = dis.readBoolean();
                } catch (EOFException e) {
                    option2Enabled = false;
                }
            } catch (Exception e) {
                // Any other read failure deletes the stored record; values read before the failure
                // keep their new contents, while the rest keep their previous ones.
                RMS.deleteRMS(saveKey);
            } finally {
                try {
                    dis.close();
                    bais.close();
                } catch (IOException ignored) {
                }
            }
        }
        // Built after loading so the form's items show the restored values; calling loadSettings
        // again replaces the instance with a fresh form.
        instance = new SettingsForm2();
    }

    // Обработка команд
    @Override
    public final void commandAction(Command command, Displayable displayable) {
        if (command == saveCommand) {
            try {
                // All numbers are parsed before any static changes, so a NumberFormatException
                // reaches the outer catch with the settings untouched.
                int newDelay = Integer.parseInt(delayField.getString());
                short newSensorValue = Short.parseShort(sensorField.getString());
                byte newLevelValue = Byte.parseByte(levelField.getString());
                int newCount = Integer.parseInt(countField.getString());
                int newDuration = Integer.parseInt(durationField.getString());
                int newInterval = Integer.parseInt(intervalField.getString());
                int newThreshold = Integer.parseInt(thresholdField.getString());
                int newLimit = Integer.parseInt(limitField.getString());
                byte newVolumeLevel = Byte.parseByte(volumeField.getString());
                // Hour and minute are parsed only when the timer is on, so non-numeric text in
                // those items is ignored while it is off.
                if (timerGroup.getSelectedIndex() == 0) {
                    int hour = Integer.parseInt(startHourField.getString());
                    int minute = Integer.parseInt(startMinuteField.getString());
                    // Example: an hour of 24 fails here, and returning at this point leaves every
                    // static unchanged.
                    if (hour < 0 || hour > 23) {
                        Alert errorAlert = new Alert(errorTitle, hourRangeError, null, AlertType.ERROR);
                        Display.getDisplay(GameMidlet.instance).setCurrent(errorAlert);
                        return;
                    }
                    if (minute < 0 || minute > 59) {
                        Alert errorAlert = new Alert(errorTitle, minuteRangeError, null, AlertType.ERROR);
                        Display.getDisplay(GameMidlet.instance).setCurrent(errorAlert);
                        return;
                    }
                    startHour = hour;
                    startMinute = minute;
                }
                // Set only after the range checks pass, so a rejected hour or minute also keeps
                // the old timer state.
                timerEnabled = timerGroup.getSelectedIndex() == 0;

                // Чтение всех значений из формы
                delay = newDelay;
                sensorValue = newSensorValue;
                typeIndex = (byte) typeGroup.getSelectedIndex();
                modeIndex = (byte) modeGroup.getSelectedIndex();
                levelValue = newLevelValue;
                count = newCount;
                // Trimming means " abc " is stored as "abc".
                savedText = textField.getString().trim();
                duration = newDuration;
                interval = newInterval;
                threshold = newThreshold;
                limit = newLimit;
                orientationIndex = (byte) orientationGroup.getSelectedIndex();
                displayIndex = (byte) displayGroup.getSelectedIndex();
                autoStart = autoStartGroup.isSelected(0);
                volumeLevel = newVolumeLevel;
                option0Enabled = optionsGroup.isSelected(0);
                option1Enabled = optionsGroup.isSelected(1);
                option2Enabled = optionsGroup.isSelected(2);

                // Валидация
                if (!GameState4.isValidCode(duration)) {
                    Alert errorAlert = new Alert(errorTitle, invalidInputError, null, AlertType.ERROR);
                    Display.getDisplay(GameMidlet.instance).setCurrent(errorAlert);
                    return;
                }

                if (volumeLevel > 6) {
                    volumeLevel = 6;
                }

                // The null check keeps this from throwing when no map state exists.
                if (autoStart && Logger2.mapState != null) {
                    Logger2.mapState.enabled = false;
                }

                // Ноль заменяется на -1
                if (duration == 0) {
                    // This runs after the isValidCode check, so that check saw 0, not -1.
                    duration = -1;
                }

                // Недопустимое значение сбрасывается в -1
                if (!GameState4.isExtraCode(sensorValue) && !GameState4.isValidCode(sensorValue)) {
                    // Example: a value that neither check accepts, such as one entered as 999, is
                    // written to the record as -1.
                    sensorValue = -1;
                }

                // Сохранение в Record Store
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(baos);
                try {
                    // Layout: 2-byte length plus n UTF bytes, seven ints, a boolean, a short, four
                    // bytes, an int, a byte, a boolean, a byte and three booleans, giving 47 + n
                    // bytes; for the text "abc" that is 50.
                    dos.writeUTF(savedText);
                    dos.writeInt(duration);
                    dos.writeInt(interval);
                    dos.writeInt(threshold);
                    dos.writeInt(limit);
                    dos.writeInt(delay);
                    dos.writeInt(startHour);
                    dos.writeInt(startMinute);
                    dos.writeBoolean(timerEnabled);
                    dos.writeShort(sensorValue);
                    dos.writeByte(typeIndex);
                    dos.writeByte(modeIndex);
                    dos.writeByte(levelValue);
                    dos.writeByte(orientationIndex);
                    dos.writeInt(count);
                    dos.writeByte(displayIndex);
                    dos.writeBoolean(autoStart);
                    dos.writeByte(volumeLevel);
                    dos.writeBoolean(option0Enabled);
                    dos.writeBoolean(option1Enabled);
                    dos.writeBoolean(option2Enabled);

                    // The log reset and the message below run only if saveRMS returns without
                    // throwing.
                    RMS.saveRMS(saveKey, baos.toByteArray());
                    Logger2.dayOfMonthA = -1;
                    Logger2.log(savedMessage);
                    dos.flush();
                    baos.flush();
                } catch (Exception e) {
                    // A write or store failure shows the alert and stays on the form; the statics
                    // keep the new values.
                    Alert errorAlert = new Alert(errorTitle, saveFailedError, null, AlertType.ERROR);
                    Display.getDisplay(GameMidlet.instance).setCurrent(errorAlert);
                    return;
                } finally {
                    try {
                        baos.close();
                        dos.close();
                    } catch (IOException ignored) {
                    }
                }
            } catch (Exception e) {
                // Catches parse failures and any other runtime error before the record is written,
                // and stays on the form instead of returning to the menu.
                Alert errorAlert = new Alert(errorTitle, saveFailedError, null, AlertType.ERROR);
                Display.getDisplay(GameMidlet.instance).setCurrent(errorAlert);
                return;
            }
        }
        // Возврат в главное меню
        Display.getDisplay(GameMidlet.instance).setCurrent(MainMenu.instance);
    }

    // Получение единственного экземпляра
    public static SettingsForm2 getInstance() {
        // Returns null until loadSettings has run once.
        return instance;
    }

    // Декодирование зашифрованных строк
    static {
        // Runs when the class is initialized, before any static method or constructor here can use
        // the labels.
        initStrings();
    }

    /**
     * Each label is decoded once from its byte array; the last two bytes of every array are the
     * checksum that decodeString compares against.
     */
    private static void initStrings() {
        saveKey = decodeString(new byte[]{});

        title = decodeString(new byte[]{});

        levelLabel = decodeString(new byte[]{});

        countLabel = decodeString(new byte[]{});

        timerLabel = decodeString(new byte[]{});

        timerOnOption = decodeString(new byte[]{});

        timerOffOption = decodeString(new byte[]{});

        startHourLabel = decodeString(new byte[]{});

        startMinuteLabel = decodeString(new byte[]{});

        delayLabel = decodeString(new byte[]{});

        textLabel = decodeString(new byte[]{});

        durationLabel = decodeString(new byte[]{});

        intervalLabel = decodeString(new byte[]{});

        thresholdLabel = decodeString(new byte[]{});

        limitLabel = decodeString(new byte[]{});

        sensorLabel = decodeString(new byte[]{});

        typeLabel = decodeString(new byte[]{});

        typeOption0 = decodeString(new byte[]{});

        typeOption1 = decodeString(new byte[]{});

        typeOption2 = decodeString(new byte[]{});

        typeOption3 = decodeString(new byte[]{});

        typeOption4 = decodeString(new byte[]{});

        typeOption5 = decodeString(new byte[]{});

        modeLabel = decodeString(new byte[]{});

        modeOption0 = decodeString(new byte[]{});

        modeOption1 = decodeString(new byte[]{});

        modeOption2 = decodeString(new byte[]{});

        // Entries that are not assigned keep Java's default of 0, which is part of the masked
        // data.
        byte[] orientationBytes = new byte[26];
        orientationBytes[0] = (byte) 0xB9;
        orientationBytes[1] = (byte) 0x59;
        orientationBytes[2] = (byte) 0x4D;
        orientationBytes[3] = (byte) 0x5F;
        orientationBytes[4] = (byte) 0xD0;
        orientationBytes[5] = (byte) 0x52;
        orientationBytes[6] = (byte) 0x26;
        orientationBytes[7] = (byte) 0x3B;
        orientationBytes[8] = (byte) 0x1B;
        orientationBytes[9] = (byte) 0x3A;
        orientationBytes[11] = (byte) 0xEC;
        orientationBytes[12] = (byte) 0xD6;
        orientationBytes[13] = (byte) 0x18;
        orientationBytes[14] = (byte) 0xA9;
        orientationBytes[15] = (byte) 0x5B;
        orientationBytes[16] = (byte) 0x42;
        orientationBytes[17] = (byte) 0x5;
        orientationBytes[18] = (byte) 0x57;
        orientationBytes[19] = (byte) 0xF2;
        orientationBytes[20] = (byte) 0xDD;
        orientationBytes[21] = (byte) 0xE1;
        orientationBytes[22] = (byte) 0x3E;
        orientationBytes[23] = (byte) 0x3C;
        orientationBytes[24] = (byte) 0xF;
        orientationBytes[25] = (byte) 0x94;
        orientationLabel = decodeString(orientationBytes);

        optionsLabel = decodeString(new byte[]{});

        optionsOption0 = decodeString(new byte[]{});

        optionsOption1 = decodeString(new byte[]{});

        optionsOption2 = decodeString(new byte[]{});

        displayLabel = decodeString(new byte[]{});

        displayOption0 = decodeString(new byte[]{});

        displayOption1 = decodeString(new byte[]{});

        volumeLabel = decodeString(new byte[]{});

        autoStartLabel = decodeString(new byte[]{});

        byte[] autoStartBytes = new byte[27];
        autoStartBytes[0] = (byte) 0x83;
        autoStartBytes[1] = (byte) 0x59;
        autoStartBytes[2] = (byte) 0x4C;
        autoStartBytes[3] = (byte) 0x61;
        autoStartBytes[4] = (byte) 0x25;
        autoStartBytes[5] = (byte) 0xEE;
        autoStartBytes[6] = (byte) 0x32;
        autoStartBytes[7] = (byte) 0x3C;
        autoStartBytes[8] = (byte) 0x7D;
        autoStartBytes[9] = (byte) 0x7A;
        autoStartBytes[10] = (byte) 0x7A;
        autoStartBytes[11] = (byte) 0x4B;
        autoStartBytes[12] = (byte) 0xEB;
        autoStartBytes[13] = (byte) 0x5F;
        autoStartBytes[14] = (byte) 0x60;
        autoStartBytes[15] = (byte) 0x59;
        autoStartBytes[16] = (byte) 0xE4;
        autoStartBytes[17] = (byte) 0xCA;
        autoStartBytes[19] = (byte) 0x2E;
        autoStartBytes[20] = (byte) 0xD9;
        autoStartBytes[21] = (byte) 0xC3;
        autoStartBytes[22] = (byte) 0xC;
        autoStartBytes[23] = (byte) 0x92;
        autoStartBytes[24] = (byte) 0x4B;
        autoStartBytes[25] = (byte) 0xCC;
        autoStartBytes[26] = (byte) 0x32;
        autoStartOption = decodeString(autoStartBytes);

        saveCommandLabel = decodeString(new byte[]{});

        cancelCommandLabel = decodeString(new byte[]{});

        errorTitle = decodeString(new byte[]{});

        minuteRangeError = decodeString(new byte[]{});

        hourRangeError = decodeString(new byte[]{});

        invalidInputError = decodeString(new byte[]{});

        savedMessage = decodeString(new byte[]{});

        saveFailedError = decodeString(new byte[]{});
    }

    // Декодирование строки
    private static String decodeString(byte[] encoded) {
        // The last two bytes are not text: they hold a 16-bit big-endian checksum of the decoded
        // bytes.
        int len = encoded.length - 2;
        byte[] buffer = new byte[len];

        // Пустой ключ
        byte[] key = {};

        // Снятие XOR-маски и смещения
        for (int i = 0; i < len; i++) {
            int val = encoded[i] & 0xFF;
            // Each position gets its own mask: for i = 2, mod1 is 26, mod2 comes from key position
            // (2*7+3)&15 = 1 and mod3 from position 2.
            int mod1 = (i * 13) & 0xFF;
            int mod2 = key[(i * 7 + 3) & 0xF] & 0xFF;
            int mod3 = key[i & 0xF] & 0xFF;
            // XOR with mod1 and mod2, then subtract mod3; masking with 0xFF below wraps negative
            // results back into a byte.
            int decoded = (val ^ mod1 ^ mod2) - mod3;
            buffer[i] = (byte) (decoded & 0xFF);
        }

        // Контрольная сумма
        int checksum = 0;
        for (int i = 0; i < len; i++) {
            // A rolling hash kept to 16 bits; for bytes 0x41, 0x42 it goes 65, then 65*31+66 =
            // 2081.
            checksum = (checksum * 31 + (buffer[i] & 0xFF)) & 0xFFFF;
        }
        int expectedChecksum = ((encoded[len] & 0xFF) << 8) | (encoded[len + 1] & 0xFF);

        // A mismatch returns an empty label rather than throwing, so class initialization still
        // completes.
        if (checksum != expectedChecksum) {
            return "";
        }

        try {
            // The unmasked bytes are read as UTF-8; an encoding error also yields an empty string.
            return new String(buffer, 0, len, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }
}
