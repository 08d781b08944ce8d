/*
 * The constructor turns the store's display list into one editable text field, one "name:value"
 * line per entry. save clears the store, then parses that text back line by line, so afterwards
 * the store holds only names still present in the text. Lines with an empty name are dropped. Both
 * commands return the display to GameCanvas.instance. The static block fills the labels before any
 * instance is built, since the constructor reads them.
 */
package game.core;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

/**
 * Edits the saved names and their values (KeyValueStore, filled by the chat command that saves a
 * name and read by NameReporter) as lines "name:value". Saving replaces the whole store; a line
 * without a number after the colon is stored with the value 5.
 */
public class EditorForm extends Form implements CommandListener {
    private static String titleText;
    private static String entriesLabel;
    private static String saveLabel;
    private static String backLabel;
    private static String savedMessage;

    private final TextField entriesField;
    private final Command saveCommand;
    private final Command backCommand;

    static {
        titleText = decodeString(new byte[0]);
        entriesLabel = decodeString(new byte[0]);
        saveLabel = decodeString(new byte[0]);
        backLabel = decodeString(new byte[0]);
        savedMessage = decodeString(new byte[0]);
    }

    public EditorForm() {
        super(titleText);
        StringBuffer text = new StringBuffer();
        SyncVector names = KeyValueStore.toDisplayList();
        for (int i = 0; i < names.size(); i++) {
            String line = (String) names.elementAt(i);
            // The name is the text after the first dot of the display line, so "x.name" gives
            // "name". A line without a dot keeps all its text, because indexOf returns -1 and
            // substring then starts at 0.
            String name = line.substring(line.indexOf(".") + 1).trim();
            // The value is looked up again by name rather than read from the display line.
            text.append(name).append(':').append(KeyValueStore.get(name)).append('\n');
        }
        // Up to 2000 characters of any kind. Per MIDP, an initial text longer than that makes the
        // TextField constructor throw IllegalArgumentException.
        this.entriesField = new TextField(entriesLabel, text.toString(), 2000, TextField.ANY);
        this.append(this.entriesField);
        this.saveCommand = new Command(saveLabel, 4, 1);
        this.backCommand = new Command(backLabel, 2, 1);
        this.addCommand(this.saveCommand);
        this.addCommand(this.backCommand);
        this.setCommandListener(this);
    }

    private void save() {
        // Emptied first, so any name deleted from the text disappears from the store.
        KeyValueStore.clear();
        String[] lines = StringUtil.split(this.entriesField.getString(), "\n");
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i].trim();
            // Blank lines and lines of only spaces are skipped.
            if (line.length() == 0) {
                continue;
            }
            int colon = line.indexOf(':');
            // With no colon, the whole trimmed line is the name; for example "Alpha" is stored as
            // Alpha with 5.
            String name = colon >= 0 ? line.substring(0, colon).trim() : line;
            int value = 5;
            if (colon >= 0) {
                try {
                    // For example "Alpha: 12" gives 12, while "Alpha:x" and "Alpha:" fall back to
                    // 5.
                    value = Integer.parseInt(line.substring(colon + 1).trim());
                } catch (Exception e) {
                    value = 5;
                }
            }
            // A line such as ":7" has an empty name and is not stored.
            if (name.length() > 0) {
                KeyValueStore.put(name, value);
            }
        }
        AutoBot.log(savedMessage);
    }

    public void commandAction(Command command, Displayable displayable) {
        // Back leaves the store as it was and ignores edits in the field.
        if (command == this.saveCommand) {
            this.save();
        }
        Display.getDisplay(GameMidlet.instance).setCurrent(GameCanvas.instance);
    }

    // Decodes an obfuscated string; the last two bytes hold a checksum of the decoded text.
    private static String decodeString(byte[] data) {
        if (data.length < 2) return "";
        int length = data.length - 2;
        byte[] out = new byte[length];
        byte[] key = new byte[] {};
        if (key.length == 0) return "";
        for (int i = 0; i < length; i++) {
            out[i] = (byte) (((data[i] & 0xFF) ^ (i * 13 & 0xFF) ^ (key[i * 7 + 3 & 0xF] & 0xFF)) - (key[i & 0xF] & 0xFF) & 0xFF);
        }
        int sum = 0;
        for (int i = 0; i < length; i++) {
            sum = sum * 31 + (out[i] & 0xFF) & 0xFFFF;
        }
        if (sum != ((data[length] & 0xFF) << 8 | data[length + 1] & 0xFF)) {
            return "";
        }
        try {
            return new String(out, 0, length, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }
}
