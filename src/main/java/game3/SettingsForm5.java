package game3;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

import lib.Display;
import lib.Form;

public class SettingsForm5 extends Form implements CommandListener {
    private static String dataPrefix = decodeString(new byte[] {}),
                           describePrefix = decodeString(new byte[] {}),
                           rmsKeyMusic = decodeString(new byte[] {}),
                           option1Key = decodeString(new byte[] {}),
                           option2Key = decodeString(new byte[] {}),
                           option3Key = decodeString(new byte[] {}),
                           option4Key = decodeString(new byte[] {}),
                           rmsKeyData = decodeString(new byte[] {}),
                           rmsKeyState = decodeString(new byte[] {}),
                           titleLabel = decodeString(new byte[] {}),
                           choiceGroupLabel = decodeString(new byte[] {}),
                           choiceLabel1 = decodeString(new byte[] {}),
                           choiceLabel2 = decodeString(new byte[] {}),
                           choiceLabel3 = decodeString(new byte[] {}),
                           choiceLabel4 = decodeString(new byte[] {}),
                           choiceLabel5 = decodeString(new byte[] {}),
                           startXLabel = decodeString(new byte[] {}),
                           startYLabel = decodeString(new byte[] {}),
                           stepCountLabel = decodeString(new byte[] {}),
                           countLimitLabel = decodeString(new byte[] {}),
                           cellWidthLabel = decodeString(new byte[] {}),
                           cellHeightLabel = decodeString(new byte[] {}),
                           saveCommandLabel = decodeString(new byte[] {}),
                           cancelCommandLabel = decodeString(new byte[] {}),
                           savedMessage = decodeString(new byte[] {});
    public static int startX;
    public static int startY;
    public static int stepCount;
    public static int countLimit;
    public static int cellWidth;
    public static int cellHeight;
    public static boolean option1;
    public static boolean option2;
    public static boolean option3;
    public static boolean option4;
    private ChoiceGroup optionGroup;
    private TextField startXField;
    private TextField startYField;
    private TextField stepField;
    private TextField countField;
    private TextField cellWidthField;
    private TextField cellHeightField;
    private Command saveCommand;

    static {
        countLimit = 15;
        stepCount = 2;
        option1 = RMS.readInt(option1Key) == -1 ? false : RMS.readInt(option1Key) == 1;
        option2 = RMS.readInt(option2Key) == 1;
        option3 = RMS.readInt(option3Key) == 1;
        option4 = RMS.readInt(option4Key) == 1;
        cellWidth = 72;
        cellHeight = 22;
    }
    public static String describe()
    {
        return describePrefix + startX + " " + startY + " " + stepCount + " " + countLimit + " " + cellWidth + " " + cellHeight + " " + option1 + " " + option2 + " " + AutoBot.settingFlagN + " " + option3 + " " + option4;
    }
    public SettingsForm5()
    {
        super(titleLabel);
        optionGroup = new ChoiceGroup(choiceGroupLabel, 2, new String[] {choiceLabel1, choiceLabel2, choiceLabel3, choiceLabel4, choiceLabel5}, null);
        append(optionGroup);
        startXField = new TextField(startXLabel, String.valueOf(startX), 9, 2);
        append(startXField);
        startYField = new TextField(startYLabel, String.valueOf(startY), 9, 2);
        append(startYField);
        stepField = new TextField(stepCountLabel, String.valueOf(stepCount), 9, 2);
        append(stepField);
        countField = new TextField(countLimitLabel, String.valueOf(countLimit), 9, 2);
        append(countField);
        cellWidthField = new TextField(cellWidthLabel, String.valueOf(cellWidth), 9, 2);
        append(cellWidthField);
        cellHeightField = new TextField(cellHeightLabel, String.valueOf(cellHeight), 9, 2);
        append(cellHeightField);
        saveCommand = new Command(saveCommandLabel, 4, 0);
        addCommand(saveCommand);
        addCommand(new Command(cancelCommandLabel, 7, 0));
        setCommandListener(this);
        optionGroup.setSelectedIndex(0, AutoBot.settingFlagN);
        optionGroup.setSelectedIndex(1, option1);
        optionGroup.setSelectedIndex(2, option2);
        optionGroup.setSelectedIndex(3, option3);
        optionGroup.setSelectedIndex(4, option4);
    }
    public void show()
    {
        Display.getDisplay(GameMidlet.instance).setCurrent(this);
    }
    // Decodes an obfuscated string; returns an empty string when the checksum does not match.
    private static String decodeString(byte keyName[])
    {
        int i = keyName.length - 2;
        byte decoded[] = new byte[i];
        byte key[] = {};
        for(int j = 0; j < i; j++)
        {
            int mixed = (keyName[j] & 0xff) ^ (j * 13 & 0xff) ^ (key[(j * 7 + 3) & 0xf] & 0xff);
            int offset = key[j & 0xf] & 0xff;
            decoded[j] = (byte)((mixed - offset) & 0xff);
        }

        int hash = 0;
        for(int k = 0; k < i; k++)
            hash = (hash * 31 + (decoded[k] & 0xff)) & 0xffff;

        int expected = ((keyName[i] & 0xff) << 8) | (keyName[i + 1] & 0xff);
        if(hash != expected)
            return "";
        try
        {
            return new String(decoded, 0, i, "UTF-8");
        }
        catch(Exception e)
        {
            return "";
        }
    }
    @Override
    public void commandAction(Command command, Displayable d)
    {
        if(command == saveCommand)
            try
            {
                int i = Integer.parseInt(startXField.getString());
                int j = Integer.parseInt(startYField.getString());
                int k = Integer.parseInt(stepField.getString());
                int l = Integer.parseInt(countField.getString());
                int width = Integer.parseInt(cellWidthField.getString());
                int height = Integer.parseInt(cellHeightField.getString());
                startX = i;
                startY = j;
                stepCount = k;
                countLimit = l;
                cellWidth = width;
                cellHeight = height;
                AutoBot.settingFlagN = optionGroup.isSelected(0);
                option1 = optionGroup.isSelected(1);
                option2 = optionGroup.isSelected(2);
                option3 = optionGroup.isSelected(3);
                option4 = optionGroup.isSelected(4);
                RMS.writeInt(rmsKeyMusic, AutoBot.settingFlagN ? 1 : -1);
                saveAll();
                if(BotController.isOwnTurn() && (option3 || option4))
                    PacketSender.getInstance().sendStringValueB(describe());
                AutoBot.showMessage(savedMessage);
            }
            catch(NumberFormatException e) { return; }
        Display.getDisplay(GameMidlet.instance).setCurrent(GameCanvas.instance);
    }
    public static void saveAll()
    {
        if(cellWidth <= 0)
            cellWidth = 72;
        if(cellHeight <= 0)
            cellHeight = 22;
        RMS.writeInt(rmsKeyMusic, AutoBot.settingFlagN ? 1 : -1);
        RMS.writeInt(option1Key, option1 ? 1 : -1);
        RMS.writeInt(option2Key, option2 ? 1 : -1);
        RMS.writeInt(option3Key, option3 ? 1 : -1);
        RMS.writeInt(option4Key, option4 ? 1 : -1);
        RMS.writeString(rmsKeyData, toDataString());
        RMS.writeString(rmsKeyState, toStateString());
    }
    public static String toStateString()
    {
        return "" + startX + ";" + startY + ";" + stepCount + ";" + countLimit + ";" + cellWidth + ";" + cellHeight + ";" + option1 + ";" + option2 + ";" + AutoBot.settingFlagN + ";" + option3 + ";" + option4;
    }
    public static void applySettings(int currentPhase, int targetX, int targetY, int cooldownTicks, int normalInterval, int turboInterval, boolean anchorMode, boolean enablePlanning, boolean enableCasting, boolean enableRider, boolean enableTargeting)
    {
        startX = currentPhase;
        startY = targetX;
        stepCount = targetY;
        countLimit = cooldownTicks;
        cellWidth = normalInterval > 0 ? normalInterval : 72;
        cellHeight = turboInterval > 0 ? turboInterval : 22;
        option1 = anchorMode;
        option2 = enablePlanning;
        AutoBot.settingFlagN = enableCasting;
        option3 = enableRider;
        option4 = enableTargeting;
        saveAll();
    }
    public static String toDataString()
    {
        return dataPrefix + startX + ";" + startY + ";" + stepCount + ";" + countLimit + ";" + cellWidth + ";" + cellHeight + ";" + option1 + ";" + option2 + ";" + AutoBot.settingFlagN + ";" + option3 + ";" + option4;
    }

}
