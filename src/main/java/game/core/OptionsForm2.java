/*
 * Edits an auto-recover flag and five numeric counts held in AutoBot.pendingCounts, and stores
 * them in record storage as one semicolon-separated record. Unlike LimitsForm, it has a public
 * constructor and keeps no cached instance. The constructor fills its fields from current AutoBot
 * values. Save parses them back into AutoBot, writes "flag;n1;…;n5" and logs, and both commands
 * return to GameCanvas. load applies the same record only when it has exactly six parts and every
 * count parses.
 */
package game.core;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

/**
 * Configuration form for AutoBot settings.
 */
public final class OptionsForm2 extends Form implements CommandListener {
    
    private static String storageKey;
    private static String fieldLabelPrefix;
    private static String fieldLabelSuffix;
    private static String autoRecoverLabel;
    private static String backLabel;
    private static String saveLabel;
    private static String title;
    private static String savedMessage;
    
    static {
        initStrings();
    }
    
    /**
     * Fixes both the record length at FIELD_COUNT+1 parts and the minimum length of pendingCounts
     * after a save.
     */
    private static final int FIELD_COUNT = 5;
    
    private final ChoiceGroup autoRecoverChoice;
    private final TextField[] valueFields = new TextField[FIELD_COUNT];
    
    private final Command saveCommand;
    private final Command backCommand;

    public OptionsForm2() {
        super(title);
        
        // Built in the constructor, after the static block has set the labels.
        saveCommand = new Command(saveLabel, Command.OK, 1);
        backCommand = new Command(backLabel, Command.CANCEL, 2);
        
        autoRecoverChoice = new ChoiceGroup("", ChoiceGroup.MULTIPLE, 
                new String[] { autoRecoverLabel }, null);
        if (AutoBot.autoRecover) {
            autoRecoverChoice.setSelectedIndex(0, true);
        }
        append(autoRecoverChoice);
        
        // Value input fields
        for (int i = 0; i < FIELD_COUNT; i++) {
            // A missing or short array shows -1; with a length-3 array, fields 4 and 5 show -1.
            int value = (AutoBot.pendingCounts != null && i < AutoBot.pendingCounts.length) 
                    ? AutoBot.pendingCounts[i] : -1;
            
            // Labels use the 1-based field number between the decoded prefix and suffix.
            valueFields[i] = new TextField(
                    fieldLabelPrefix + (i + 1) + fieldLabelSuffix, 
                    String.valueOf(value), 8, TextField.NUMERIC);
            append(valueFields[i]);
        }
        
        addCommand(saveCommand);
        addCommand(backCommand);
        setCommandListener(this);
    }

    @Override
    public void commandAction(Command cmd, Displayable d) {
        if (cmd == saveCommand) {
            // Parse checkbox
            AutoBot.autoRecover = autoRecoverChoice.isSelected(0);
            
            // Parse value fields
            if (AutoBot.pendingCounts == null || AutoBot.pendingCounts.length < FIELD_COUNT) {
                // The array is replaced only when missing or shorter than five; a longer array is
                // kept, and its entries past index 4 are neither changed nor saved.
                AutoBot.pendingCounts = new int[FIELD_COUNT];
            }
            
            StringBuffer sb = new StringBuffer();
            sb.append(AutoBot.autoRecover ? "1" : "0");
            
            // Each field is parsed on its own, and a bad one is stored and written as -1, so the
            // record always has six parts; for example, flag on and fields 3, "", 7, 0, 2 give
            // "1;3;-1;7;0;2".
            for (int i = 0; i < FIELD_COUNT; i++) {
                try {
                    String val = valueFields[i].getString().trim();
                    AutoBot.pendingCounts[i] = Integer.parseInt(val);
                } catch (Exception e) {
                    AutoBot.pendingCounts[i] = -1;
                }
                sb.append(";").append(AutoBot.pendingCounts[i]);
            }
            
            RMS.writeString(storageKey, sb.toString());
            AutoBot.log(savedMessage);
        }
        // The form is not kept after either command.
        Display.getDisplay(GameMidlet.instance).setCurrent(GameCanvas.instance);
    }
    
    /**
     * Reads back the "flag;id;id;id;id;id" record the form saves.
     */
    public static void load() {
        // Without a stored record, the current AutoBot values stay.
        String data = RMS.readString(storageKey);
        if (data == null) {
            return;
        }
        try {
            String[] parts = AutoBot.splitString(data, ";");
            // Counts are parsed into a temporary array before anything is assigned, so a bad
            // number throws first and leaves both autoRecover and pendingCounts unchanged.
            if (parts.length == FIELD_COUNT + 1) {
                int[] counts = new int[FIELD_COUNT];
                for (int i = 0; i < FIELD_COUNT; i++) {
                    counts[i] = Integer.parseInt(parts[i + 1]);
                }
                AutoBot.autoRecover = "1".equals(parts[0]);
                AutoBot.pendingCounts = counts;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Decodes encoded string to UTF-8.
     */
    private static String decode(byte[] data) {
        // The last two bytes are a big-endian 16-bit checksum, and the rest is the payload.
        if (data.length < 2) return "";
        int len = data.length - 2;
        byte[] result = new byte[len];
        
        byte[] key = {};
        if (key.length == 0) return "";
        
        // Each byte is XORed with (i*13)&0xFF and a key byte at (i*7+3) mod 16, then the key byte
        // at i mod 16 is subtracted modulo 256.
        for (int i = 0; i < len; i++) {
            int d = ((int)data[i] & 0xFF);
            int m1 = (i * 13) & 0xFF;
            int m2 = ((int)key[(i * 7 + 3) & 0x0F] & 0xFF);
            int km = ((int)key[i & 0x0F] & 0xFF);
            result[i] = (byte)(((d ^ m1 ^ m2) - km) & 0xFF);
        }
        
        // The rolling 16-bit checksum cs*31+byte must match the stored value, otherwise the result
        // is "".
        int cs = 0;
        for (int i = 0; i < len; i++) {
            cs = (cs * 31 + (result[i] & 0xFF)) & 0xFFFF;
        }
        
        int csStored = (((int)data[len] & 0xFF) << 8) | ((int)data[len + 1] & 0xFF);
        if (cs != csStored) return "";
        
        try {
            return new String(result, 0, len, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }
    
    /**
     * Initializes all UI strings.
     */
    private static void initStrings() {
        // Called once from the static block, before the constructor and load read these fields.
        title = decode(new byte[] {});
        
        saveLabel = decode(new byte[] {});
        
        backLabel = decode(new byte[] {});
        
        autoRecoverLabel = decode(new byte[] {
            0x2D, 0x37, 0x53, 0x2C, 0x4F, (byte)0xD6, 0x33, 0x49, 0x40, (byte)0xCA, 
            0x54, (byte)0xFD, 0x31, (byte)0xEC, 0x11, (byte)0xBF, 0x08, (byte)0xA6, 
            0x32, (byte)0x87, 0x27, 0x00
        });
        
        fieldLabelPrefix = decode(new byte[] {});
        
        fieldLabelSuffix = decode(new byte[] {});
        
        storageKey = decode(new byte[] {});
        
        savedMessage = decode(new byte[] {});
    }
}
