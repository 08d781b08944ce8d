/*
 * Settings screen that edits static speed, spawn and box values plus five flags, together with
 * static helpers that serialise and store them. The constructor fills the form from the current
 * statics. commandAction parses all six numbers before assigning any of them, so one bad entry
 * leaves every value unchanged. persistSettings writes each flag to RMS as 1 or -1, plus two
 * semicolon-joined strings, and applySettings sets everything from code and then persists it. The
 * static block decodes the labels and keys first, because the defaults read from RMS need those
 * keys.
 */
package unnamed;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

import lib.Display;
import lib.Form;

public class SettingsForm5 extends Form implements CommandListener
{

    public static int spawnCount;
    public static int spawnDelay;
    public static boolean musicEnabled;
    public static boolean soundEnabled;
    public static boolean onlineEnabled;
    public static boolean reportEnabled;
    /**
     * When they are not positive, the box sizes fall back to 72 by 22 in persistSettings and
     * applySettings.
     */
    public static int boxWidth;
    public static int boxHeight;
    public static int minSpeed;
    public static int maxSpeed;
    private TextField minSpeedField;
    private TextField maxSpeedField;
    private TextField spawnDelayField;
    private TextField spawnCountField;
    private TextField boxWidthField;
    private TextField boxHeightField;
    private ChoiceGroup optionsGroup;
    /**
     * The labels and RMS keys below are filled by initStrings from encoded byte arrays in the
     * static initializer.
     */
    private static String messagePrefix;
    private static String describePrefix;
    private static String flagKey;
    private static String musicKey;
    private static String soundKey;
    private static String onlineKey;
    private static String reportKey;
    private static String syncKey;
    private static String recordKey;
    private static String titleText;
    private static String optionsLabel;
    private static String option1Text;
    private static String option2Text;
    private static String option3Text;
    private static String option4Text;
    private static String option5Text;
    private static String minSpeedLabel;
    private static String maxSpeedLabel;
    private static String spawnDelayLabel;
    private static String spawnCountLabel;
    private static String boxWidthLabel;
    private static String boxHeightLabel;
    private static String applyCommandText;
    private static String backCommandText;
    private static String savedMessage;

    public SettingsForm5()
    {
        super(titleText);
        // ChoiceGroup type 2 is MULTIPLE, so each option toggles independently. Indices 0 to 4 map
        // to auto attack, music, sound, online and report, matching commandAction and the
        // setSelectedIndex calls below.
        append(optionsGroup = new ChoiceGroup(optionsLabel, 2, new String[] { option1Text, option2Text, option3Text, option4Text, option5Text }, null));
        // TextField constraint 2 is NUMERIC with a maximum of nine characters, so any entry fits
        // in an int, and parseInt fails only on empty or lone-minus input.
        append(minSpeedField = new TextField(minSpeedLabel, String.valueOf(minSpeed), 9, 2));
        append(maxSpeedField = new TextField(maxSpeedLabel, String.valueOf(maxSpeed), 9, 2));
        append(spawnDelayField = new TextField(spawnDelayLabel, String.valueOf(spawnDelay), 9, 2));
        append(spawnCountField = new TextField(spawnCountLabel, String.valueOf(spawnCount), 9, 2));
        append(boxWidthField = new TextField(boxWidthLabel, String.valueOf(boxWidth), 9, 2));
        append(boxHeightField = new TextField(boxHeightLabel, String.valueOf(boxHeight), 9, 2));
        // Command types 4 (OK) and 7 (EXIT). Only the apply command is kept, so that commandAction
        // can compare it by reference.
        addCommand(applyCommand = new Command(applyCommandText, 4, 0));
        addCommand(new Command(backCommandText, 7, 0));
        setCommandListener(this);
        optionsGroup.setSelectedIndex(0, Logger2.autoAttackEnabled);
        optionsGroup.setSelectedIndex(1, musicEnabled);
        optionsGroup.setSelectedIndex(2, soundEnabled);
        optionsGroup.setSelectedIndex(3, onlineEnabled);
        optionsGroup.setSelectedIndex(4, reportEnabled);
    }

    public static String describeSettings()
    {
        // Space-separated, unlike the semicolon records, in the order min, max, delay, count,
        // width, height, music, sound, auto attack, online, report, with booleans printed as true
        // or false.
        return describePrefix + minSpeed + " " + maxSpeed + " " + spawnDelay + " " + spawnCount + " " + boxWidth + " " + boxHeight + " " + musicEnabled + " " + soundEnabled + " " + Logger2.autoAttackEnabled + " " + onlineEnabled + " " + reportEnabled;
    }

    public void show()
    {
        Display.getDisplay(GameMidlet.instance).setCurrent(this);
    }

    /**
     * Расшифровывает строку; при неверной контрольной сумме возвращает пустую строку
     */
    private static String decodeString(byte[] encoded)
    {
        // Same scheme as PrefsStore.decodeString: the payload bytes are un-XORed with 13*i and a
        // key byte, then reduced by a second key byte. The result is checked against a base-31
        // 16-bit checksum stored big-endian in the last two bytes.
        int len = encoded.length - 2;
        byte[] decoded = new byte[len];
        byte[] enc = new byte[] { };
        int i = 0;
        do
        {
            if(i >= len)
                break;
            decoded[i] = (byte)(((encoded[i] & 0xff) ^ (13 * i & 0xff) ^ (enc[(7 * i + 3) & 0xf] & 0xff)) - (enc[i & 0xf] & 0xff));
            i++;
        } while(true);
        int sum = 0;
        for(i = 0; i < len; i++)
            sum = (sum * 31 + (decoded[i] & 0xff)) & 0xffff;

        if(sum != (((encoded[len] & 0xff) << 8) | (encoded[len + 1] & 0xff)))
            return "";
        try
        {
            return new String(decoded, 0, len, "UTF-8");
        }
        catch(Exception e)
        {
            return "";
        }
    }

    @Override
    public void commandAction(Command c, Displayable d)
    {
        // Any other command skips straight to showing the game canvas.
        if(c == applyCommand)
            try
            {
                // All six fields are parsed before any static changes. A NumberFormatException
                // returns with the form still on screen and no setting altered.
                int min = Integer.parseInt(minSpeedField.getString());
                int max = Integer.parseInt(maxSpeedField.getString());
                int delay = Integer.parseInt(spawnDelayField.getString());
                int count = Integer.parseInt(spawnCountField.getString());
                int width = Integer.parseInt(boxWidthField.getString());
                int height = Integer.parseInt(boxHeightField.getString());
                minSpeed = min;
                maxSpeed = max;
                spawnDelay = delay;
                spawnCount = count;
                boxWidth = width;
                boxHeight = height;
                Logger2.autoAttackEnabled = optionsGroup.isSelected(0);
                musicEnabled = optionsGroup.isSelected(1);
                soundEnabled = optionsGroup.isSelected(2);
                onlineEnabled = optionsGroup.isSelected(3);
                reportEnabled = optionsGroup.isSelected(4);
                RMS.saveInt(flagKey, Logger2.autoAttackEnabled ? 1 : -1);
                persistSettings();
                // Settings are sent only when AutoBot reports a leader and at least one of the
                // online or report flags is on.
                if(AutoBot.isLeaderPresent() && (onlineEnabled || reportEnabled))
                    Network.getInstance().sendText(describeSettings());
                Logger2.showMessage(savedMessage);
            }
            catch(NumberFormatException e)
            {
                return;
            }
        Display.getDisplay(GameMidlet.instance).setCurrent(GameCanvas.instance);
    }

    public static void persistSettings()
    {
        // These writes also change the live statics, so a width of 0 entered in the form becomes
        // 72 in use as well as in storage.
        if(boxWidth <= 0)
            boxWidth = 72;
        if(boxHeight <= 0)
            boxHeight = 22;
        RMS.saveInt(flagKey, Logger2.autoAttackEnabled ? 1 : -1);
        // Flags are stored as 1 or -1, and the static initializer treats only 1 as on.
        RMS.saveInt(musicKey, musicEnabled ? 1 : -1);
        RMS.saveInt(soundKey, soundEnabled ? 1 : -1);
        RMS.saveInt(onlineKey, onlineEnabled ? 1 : -1);
        RMS.saveInt(reportKey, reportEnabled ? 1 : -1);
        // Both strings encode the same values in the same order; the sync string starts with
        // messagePrefix and the record string has no prefix.
        RMS.saveString(syncKey, buildSettingsMessage());
        RMS.saveString(recordKey, buildSettingsRecord());
    }

    public static String buildSettingsRecord()
    {
        return String.valueOf(minSpeed) + ";" + maxSpeed + ";" + spawnDelay + ";" + spawnCount + ";" + boxWidth + ";" + boxHeight + ";" + musicEnabled + ";" + soundEnabled + ";" + Logger2.autoAttackEnabled + ";" + onlineEnabled + ";" + reportEnabled;
    }

    public static void applySettings(int newMinSpeed, int newMaxSpeed, int newSpawnDelay, int newSpawnCount, int newBoxWidth, int newBoxHeight, boolean newMusic, boolean newSound, boolean newAutoAttack, boolean newOnline,
            boolean newReport)
    {
        minSpeed = newMinSpeed;
        maxSpeed = newMaxSpeed;
        spawnDelay = newSpawnDelay;
        spawnCount = newSpawnCount;
        // Same fallback as persistSettings: passing a width of 0 and a height of -5 stores 72 and
        // 22.
        boxWidth = newBoxWidth > 0 ? newBoxWidth : 72;
        boxHeight = newBoxHeight > 0 ? newBoxHeight : 22;
        musicEnabled = newMusic;
        soundEnabled = newSound;
        Logger2.autoAttackEnabled = newAutoAttack;
        onlineEnabled = newOnline;
        reportEnabled = newReport;
        // persistSettings runs afterwards, so every applied value is written to RMS straight away.
        persistSettings();
    }

    public static String buildSettingsMessage()
    {
        return messagePrefix + minSpeed + ";" + maxSpeed + ";" + spawnDelay + ";" + spawnCount + ";" + boxWidth + ";" + boxHeight + ";" + musicEnabled + ";" + soundEnabled + ";" + Logger2.autoAttackEnabled + ";" + onlineEnabled + ";" + reportEnabled;
    }

    /**
     * Инициализирует строковые поля из зашифрованных байтовых массивов
     *
     */
    private static void initStrings()
    {
        messagePrefix = decodeString(new byte[] { });
        describePrefix = decodeString(new byte[] { });
        flagKey = decodeString(new byte[] { });
        musicKey = decodeString(new byte[] { });
        soundKey = decodeString(new byte[] { });
        onlineKey = decodeString(new byte[] { });
        reportKey = decodeString(new byte[] { });
        syncKey = decodeString(new byte[] { });
        recordKey = decodeString(new byte[] { });
        titleText = decodeString(new byte[] { });
        optionsLabel = decodeString(new byte[] { });
        option1Text = decodeString(new byte[] { });
        option2Text = decodeString(new byte[] { });
        option3Text = decodeString(new byte[] { });
        option4Text = decodeString(new byte[] { });
        option5Text = decodeString(new byte[] { });
        minSpeedLabel = decodeString(new byte[] { });
        maxSpeedLabel = decodeString(new byte[] { });
        spawnDelayLabel = decodeString(new byte[] { });
        spawnCountLabel = decodeString(new byte[] { });
        boxWidthLabel = decodeString(new byte[] { });
        boxHeightLabel = decodeString(new byte[] { });
        applyCommandText = decodeString(new byte[] { });
        backCommandText = decodeString(new byte[] { });
        savedMessage = decodeString(new byte[] { });
    }

	static 
    {
        // initStrings must run first, because the RMS reads below use musicKey and the other keys.
        initStrings();
        spawnCount = 15;
        spawnDelay = 2;
        // Only a stored 1 turns each of these four flags on; -1 or any other value leaves it off.
        musicEnabled = RMS.loadInt(musicKey) == -1 ? false : RMS.loadInt(musicKey) == 1;
        soundEnabled = RMS.loadInt(soundKey) == 1;
        onlineEnabled = RMS.loadInt(onlineKey) == 1;
        reportEnabled = RMS.loadInt(reportKey) == 1;
        boxWidth = 72;
        boxHeight = 22;
    }
    
    /**
     * Kept so that commandAction can tell the apply command apart by reference.
     */
    private Command applyCommand;
}
