/*
 * Shows an editable form with two numeric fields, prefilled from the static values
 * Logger2.activeTasks and Logger2.mapY. On save it parses both fields, writes them back to those
 * statics, calls Logger2.showMessage with a settings key and returns to the game canvas. If
 * parsing fails it shows an error alert instead. Any other command returns to the canvas without
 * changing anything. The labels are set up in a static initializer, so they exist before the
 * constructor reads them.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

import lib.Alert;
import lib.AlertType;
import lib.Display;
import lib.Form;

public final class DimensionsForm extends Form implements CommandListener
{

    private static String screenTitle;
    private static String widthLabel;
    private static String heightLabel;
    private static String saveLabel;
    private static String cancelLabel;
    private static String settingsKey;
    private static String errorTitle;
    private static String errorMessage;

    private final TextField widthField;
    private final TextField heightField;
    private final Command saveCommand;

    /**
     * This runs before any constructor, so super(screenTitle) and the command labels below already
     * hold their decoded text.
     */
    static
    {
        initStrings();
    }

    public DimensionsForm()
    {
        super(screenTitle);
        // NUMERIC limits input to digits, with at most 10 characters, and the field starts from
        // the current static value.
        widthField = new TextField(widthLabel, String.valueOf(Logger2.activeTasks), 10, TextField.NUMERIC);
        heightField = new TextField(heightLabel, String.valueOf(Logger2.mapY), 10, TextField.NUMERIC);
        append(widthField);
        append(heightField);
        // The save command is kept so commandAction can spot it by identity; every other command,
        // including the unnamed exit one, falls through to returning to the canvas.
        saveCommand = new Command(saveLabel, Command.OK, 0);
        addCommand(saveCommand);
        addCommand(new Command(cancelLabel, Command.EXIT, 0));
        setCommandListener(this);
    }

    /**
     * The result is the decoded payload only if a 16-bit rolling hash of it (h = h*31 + byte,
     * masked to 0xFFFF) matches the last two input bytes, read high byte first. For example,
     * payload bytes 1, 2 give 1, then 33, so the trailer must be 0x00, 0x21. On a mismatch or an
     * encoding failure it returns "".
     */
    private static String decodeString(byte[] data)
    {
        int size = data.length - 2;
        int mask = 0;
        byte[] seed = new byte[0];
        byte[] buffer = new byte[size];
        for (int i = 0; i < size; i++)
        {
            buffer[i] = (byte) (((data[i] & 0xFF) ^ ((i * 13) & 0xFF) ^ (seed[(i * 7 + 3) & 15] & 0xFF)) - (seed[i & 15] & 0xFF));
        }
        for (int i = 0; i < size; i++)
        {
            mask = (mask * 31 + (buffer[i] & 0xFF)) & 0xFFFF;
        }
        if (mask != (((data[size] & 0xFF) << 8) | (data[size + 1] & 0xFF)))
        {
            return "";
        }
        try
        {
            return new String(buffer, 0, size, "UTF-8");
        }
        catch (Exception e)
        {
            return "";
        }
    }

    private static void initStrings()
    {
        screenTitle = decodeString(new byte[] {});
        widthLabel = decodeString(new byte[] {});
        heightLabel = decodeString(new byte[] {});
        saveLabel = decodeString(new byte[] {});
        cancelLabel = decodeString(new byte[] {});
        settingsKey = decodeString(new byte[] {});
        errorTitle = decodeString(new byte[] {});
        errorMessage = decodeString(new byte[] {});
    }

    @Override
    public final void commandAction(Command command, Displayable displayable)
    {
        if (command == saveCommand)
        {
            try
            {
                // Both values are parsed before either is stored. An empty field, or ten digits
                // above 2147483647, throws here and leaves both statics unchanged.
                int width = Integer.parseInt(widthField.getString());
                int height = Integer.parseInt(heightField.getString());
                Logger2.activeTasks = width;
                Logger2.mapY = height;
                Logger2.showMessage(settingsKey);
            }
            catch (Exception e)
            {
                Display.getDisplay(GameMidlet.instance).setCurrent(new Alert(errorTitle, errorMessage, null, AlertType.ERROR));
                // Returning keeps the alert on screen; falling through would replace it with the
                // canvas at once.
                return;
            }
        }
        Display.getDisplay(GameMidlet.instance).setCurrent(GameCanvas.instance);
    }

    /**
     * Brings this form to the front of the MIDlet's display; the current values are only read at
     * construction.
     */
    public final void show()
    {
        Display.getDisplay(GameMidlet.instance).setCurrent(this);
    }
}
