/*
 * Builds one shared LCDUI form that shows the bot's current task and the heap in kilobytes, with a
 * single command that returns to the game canvas. getInstance creates the form on first use and
 * calls refresh on every call, so each caller gets current values. The static block fills the
 * labels before any instance exists, because the constructor hands them to Form and to the two
 * items.
 */
package game.core;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.StringItem;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

/**
 * Shows the bot's state: the running task and the free and total memory. The values are read again each time the form is opened.
 */
public class InfoForm extends Form implements CommandListener {
    /**
     * Created lazily by getInstance and never cleared, so the same form and items are reused on
     * every call.
     */
    private static InfoForm instance;
    private static String titleText;
    private static String taskLabel;
    private static String noTaskText;
    private static String memoryLabel;
    private static String backLabel;

    private final StringItem taskItem;
    private final StringItem memoryItem;
    private final Command backCommand;

    static {
        titleText = decodeString(new byte[0]);
        taskLabel = decodeString(new byte[0]);
        noTaskText = decodeString(new byte[0]);
        memoryLabel = decodeString(new byte[0]);
        backLabel = decodeString(new byte[0]);
    }

    public static InfoForm getInstance() {
        if (instance == null) {
            instance = new InfoForm();
        }
        instance.refresh();
        return instance;
    }

    private InfoForm() {
        super(titleText);
        this.taskItem = new StringItem(taskLabel, "");
        this.memoryItem = new StringItem(memoryLabel, "");
        this.append(this.taskItem);
        this.append(this.memoryItem);
        // Command type 2 is Command.BACK in MIDP, with priority 1.
        this.backCommand = new Command(backLabel, 2, 1);
        this.addCommand(this.backCommand);
        // commandAction never checks which command fired, because back is the only one added.
        this.setCommandListener(this);
    }

    private void refresh() {
        // AutoBot.currentScreen holds the running task, and null means none. The text shown comes
        // from the task's own toString.
        AutoPlayer task = AutoBot.currentScreen;
        this.taskItem.setText(task != null ? task.toString() : noTaskText);
        Runtime runtime = Runtime.getRuntime();
        // Byte counts are divided by 1024 with truncation, so 524288 free of 2097152 total shows
        // as 512/2048K.
        this.memoryItem.setText((runtime.freeMemory() / 1024) + "/" + (runtime.totalMemory() / 1024) + "K");
    }

    public void commandAction(Command command, Displayable displayable) {
        // Any command switches the midlet's display back to GameCanvas.instance.
        Display.getDisplay(GameMidlet.instance).setCurrent(GameCanvas.instance);
    }

    // Decodes an obfuscated string; the last two bytes hold a checksum of the decoded text.
    private static String decodeString(byte[] data) {
        // Input shorter than two bytes has no room for the checksum and yields the empty string.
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
            // The checksum is a base-31 rolling hash kept to 16 bits: decoded bytes 1 and 2 give
            // 1*31+2 = 33, which must equal the big-endian value of the last two input bytes.
            sum = sum * 31 + (out[i] & 0xFF) & 0xFFFF;
        }
        if (sum != ((data[length] & 0xFF) << 8 | data[length + 1] & 0xFF)) {
            return "";
        }
        // A failed decode returns the empty string instead of throwing, so the static initializer
        // cannot fail.
        try {
            return new String(out, 0, length, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }
}
