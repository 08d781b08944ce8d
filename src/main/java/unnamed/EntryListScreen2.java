/*
 * Keeps a singleton list of entries, each a String[3] of name, value and option, stored in RMS as
 * newline-separated text under storageKey. refresh() reloads from storage, rebuilds the list form
 * and shows it; list commands open the edit form, delete an entry or use the selected one. Saving
 * the edit form writes the list and calls refresh() again. Using an entry copies it into
 * ProfileMenu, stores name and value under their own keys, picks the level whose name matches the
 * option, opens the start menu and logs in. selectedIndex, editIndex and currentDisplayable carry
 * state between the list and edit paths.
 */
package unnamed;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

import lib.Display;
import lib.Form;

public final class EntryListScreen2 implements CommandListener
{

    /**
     * Created on the first getInstance call and reused afterwards.
     */
    private static EntryListScreen2 instance = null;
    private Form listForm;
    private ChoiceGroup entryChoice;
    /**
     * An index into entries, or -1 when nothing is selected.
     */
    private int selectedIndex = -1;
    /**
     * Each element is a String[] with three items: name, value and option from GameMidlet.names.
     */
    private SyncVector entries = new SyncVector();
    private Form editForm;
    private ChoiceGroup optionChoice;
    private Displayable currentDisplayable;
    /**
     * -1 means the edit form adds a new entry; otherwise it is the entries index being replaced.
     */
    private int editIndex = -1;
    /**
     * These initializers run when the instance is built, after the static block has filled in the
     * labels.
     */
    private final Command addCommand = new Command(addLabel, Command.SCREEN, 1);
    private final Command editCommand = new Command(editLabel, Command.SCREEN, 2);
    private final Command deleteCommand = new Command(deleteLabel, Command.SCREEN, 3);
    private final Command useCommand = new Command(useLabel, Command.SCREEN, 4);
    private final Command backCommand = new Command(backLabel, Command.CANCEL, 5);
    private final Command saveCommand = new Command(saveLabel, Command.OK, 1);
    private final Command cancelCommand = new Command(cancelLabel, Command.CANCEL, 2);
    private TextField nameField;
    private TextField valueField;

    private static String addLabel;
    private static String editLabel;
    private static String deleteLabel;
    private static String listTitle;
    private static String backLabel;
    private static String saveLabel;
    private static String cancelLabel;
    private static String newTitle;
    private static String editTitle;
    private static String nameLabel;
    private static String valueLabel;
    private static String optionLabel;
    private static String defaultOption;
    private static String lastOptionKey;
    private static String nameKey;
    private static String valueKey;
    private static String storageKey;
    private static String sourceTag;
    private static String itemSeparator;
    private static String useLabel;

    static
    {
        initStrings();
    }

    private EntryListScreen2() {}

    public static EntryListScreen2 getInstance()
    {
        if (instance == null)
        {
            instance = new EntryListScreen2();
        }
        return instance;
    }

    /**
     * The selection is read before dispatch because the choice group is only present when the list
     * is not empty.
     */
    private void handleListCommand(Command command)
    {
        if (entryChoice != null && entries.size() > 0)
        {
            selectedIndex = entryChoice.getSelectedIndex();
        }
        else
        {
            selectedIndex = -1;
        }

        if (command == backCommand)
        {
            Display.getDisplay(GameMidlet.instance).setCurrent(GameCanvas.instance);
        }
        else if (command == addCommand)
        {
            showEditForm(-1);
        }
        else if (command == editCommand)
        {
            if (selectedIndex >= 0 && selectedIndex < entries.size())
                showEditForm(selectedIndex);
        }
        else if (command == deleteCommand)
        {
            if (selectedIndex >= 0 && selectedIndex < entries.size())
            {
                entries.removeElementAt(selectedIndex);
                // This keeps the selection in range. Deleting index 2 of 3 leaves size 2, so
                // selection becomes min(2, 1) = 1. Deleting the only entry gives -1.
                selectedIndex = Math.min(selectedIndex, entries.size() - 1);
                saveEntries();
                buildListForm();
                // buildListForm made a new form, so the new one must be shown in place of the old.
                Display.getDisplay(GameMidlet.instance).setCurrent(currentDisplayable);
            }
        }
        else if (command == useCommand)
        {
            if (selectedIndex >= 0 && selectedIndex < entries.size())
            {
                String[] entry = (String[]) entries.elementAt(selectedIndex);
                ProfileMenu.playerName = entry[0];
                ProfileMenu.playerCode = entry[1];
                // Clearing the pending fields lets the chosen entry's name and code take effect on
                // their own.
                ProfileMenu.pendingName = "";
                ProfileMenu.pendingCode = "";
                RMS.saveString(nameKey, entry[0]);
                RMS.saveString(valueKey, entry[1]);
                if (GameMidlet.names != null)
                {
                    for (int i = 0; i < GameMidlet.names.length; i++)
                    {
                        // The first level name equal to the entry's option sets the level; if none
                        // matches, the level stays as it was.
                        if (GameMidlet.names[i].equals(entry[2]))
                        {
                            ProfileMenu.setLevel(i);
                            break;
                        }
                    }
                }
                // Device info is sent only while the server connection is down.
                if (!ServerConnection.getInstance().connected)
                {
                    MainCanvas.sendDeviceInfo(5);
                }
                MainCanvas.showStartMenu();
                Display.getDisplay(GameMidlet.instance).setCurrent(GameCanvas.instance);
                // The display switches to the canvas before login starts, so the login runs with
                // the game screen showing.
                Client.getInstance().login(entry[0], entry[1], sourceTag);
            }
        }
    }

    @Override
    public void commandAction(Command command, Displayable displayable)
    {
        // Commands are routed by the form they came from, so the list and edit forms can share
        // this one listener.
        if (displayable == listForm)
        {
            handleListCommand(command);
        }
        else if (displayable == editForm)
        {
            handleEditCommand(command);
        }
    }

    /**
     * Save stores the entry; any other command, such as cancel, goes back to the list without
     * storing.
     */
    private void handleEditCommand(Command command)
    {
        if (command == saveCommand)
        {
            String name = nameField.getString().trim();
            String value = valueField.getString().trim();
            int optionIndex = optionChoice.getSelectedIndex();
            // getSelectedIndex can return -1, and the names array can be absent or shorter; in
            // those cases the option becomes defaultOption.
            String option = GameMidlet.names != null && optionIndex >= 0 && optionIndex < GameMidlet.names.length ?
                            GameMidlet.names[optionIndex] : defaultOption;

            // A name that is empty after trimming aborts the save and returns to the list, and the
            // typed text is discarded.
            if (name.length() == 0)
            {
                Display.getDisplay(GameMidlet.instance).setCurrent(currentDisplayable);
                return;
            }

            String[] entry = new String[] { name, value, option };

            if (editIndex < 0)
            {
                entries.addElement(entry);
            }
            else
            {
                entries.setElementAt(entry, editIndex);
            }

            saveEntries();
            // The list is rebuilt from what was just written to RMS, not from memory alone.
            refresh();
        }
        else
        {
            Display.getDisplay(GameMidlet.instance).setCurrent(currentDisplayable);
        }
    }

    /**
     * Each entry is written as "name\nvalue\noption\n", so n entries give 3n lines with a trailing
     * newline that split drops.
     */
    private void saveEntries()
    {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < entries.size(); i++)
        {
            String[] entry = (String[]) entries.elementAt(i);
            sb.append(entry[0]).append("\n").append(entry[1]).append("\n").append(entry[2]).append("\n");
        }
        RMS.saveString(storageKey, sb.toString());
    }

    private void loadEntries()
    {
        entries.removeAllElements();
        String data = RMS.loadString(storageKey);

        if (data == null || data.length() == 0)
        {
            return;
        }

        // Older records store only name and value, without the option
        String[] parts = split(data, "\n");
        // For example, 6 parts give stride 3 and two full entries. 4 parts give stride 2, which
        // fills each option with the first level name, or defaultOption when no names exist.
        int stride = parts.length % 3 == 0 ? 3 : 2;
        String defaultOpt = GameMidlet.names != null && GameMidlet.names.length > 0 ? GameMidlet.names[0] : defaultOption;

        // Only complete groups are read. With 5 parts and stride 2, groups start at 0 and 2, and
        // the fifth part is ignored because 4 + 1 < 5 fails.
        for (int i = 0; i + stride - 1 < parts.length; i += stride)
        {
            String option = stride == 3 ? parts[i + 2] : defaultOpt;
            entries.addElement(new String[] { parts[i], parts[i + 1], option });
        }

        // A selection that is already valid survives a reload; only the unset -1 moves to the
        // first entry.
        if (entries.size() > 0 && selectedIndex < 0)
        {
            selectedIndex = 0;
        }
    }

    /**
     * Builds a new list form each time and sets it as currentDisplayable, which is the form that
     * save, cancel and delete return to.
     */
    private void buildListForm()
    {
        listForm = new Form(listTitle);
        entryChoice = null;
        // With no entries only add and back are offered. entryChoice stays null, so
        // handleListCommand treats the selection as -1.
        if (entries.size() == 0)
        {
            listForm.addCommand(addCommand);
            listForm.addCommand(backCommand);
            listForm.setCommandListener(this);
            currentDisplayable = listForm;
            selectedIndex = -1;
            return;
        }

        String[] items = new String[entries.size()];
        for (int i = 0; i < entries.size(); i++)
        {
            String[] entry = (String[]) entries.elementAt(i);
            // Items are numbered from 1, for example "1" + separator + "Bob [option]".
            items[i] = (i + 1) + itemSeparator + entry[0] + " [" + entry[2] + "]";
        }

        entryChoice = new ChoiceGroup(null, Choice.EXCLUSIVE, items, null);
        // This clamps a stale selection, for example after a reload that found fewer entries, back
        // to the first item.
        if (selectedIndex < 0 || selectedIndex >= items.length)
        {
            selectedIndex = 0;
        }
        entryChoice.setSelectedIndex(selectedIndex, true);
        listForm.append(entryChoice);
        listForm.addCommand(addCommand);
        listForm.addCommand(editCommand);
        listForm.addCommand(deleteCommand);
        listForm.addCommand(useCommand);
        listForm.addCommand(backCommand);
        listForm.setCommandListener(this);
        currentDisplayable = listForm;
    }

    /**
     * An index of -1 opens a blank form for a new entry. A valid index prefills that entry's name,
     * value and option.
     */
    private void showEditForm(int index)
    {
        editIndex = index;
        String name = "";
        String value = "";
        String selectedOption;

        if (index >= 0 && index < entries.size())
        {
            String[] entry = (String[]) entries.elementAt(index);
            name = entry[0];
            value = entry[1];
            selectedOption = entry[2];
        }
        else
        {
            // For a new entry the option preselects the last one stored under lastOptionKey, then
            // the first level name, then "".
            String lastUsed = RMS.loadString(lastOptionKey);
            if (lastUsed != null && lastUsed.length() > 0)
            {
                selectedOption = lastUsed;
            }
            else if (GameMidlet.names != null && GameMidlet.names.length > 0)
            {
                selectedOption = GameMidlet.names[0];
            }
            else
            {
                selectedOption = "";
            }
        }

        editForm = new Form(index < 0 ? newTitle : editTitle);
        nameField = new TextField(nameLabel, name, 32, TextField.ANY);
        valueField = new TextField(valueLabel, value, 32, TextField.ANY);
        editForm.append(nameField);
        editForm.append(valueField);

        // If selectedOption is not among the options, the first option stays selected.
        String[] options = GameMidlet.names != null && GameMidlet.names.length > 0 ? GameMidlet.names : new String[]{ defaultOption };
        int optionIndex = 0;
        for (int i = 0; i < options.length; i++)
        {
            if (options[i].equals(selectedOption)) { optionIndex = i; break; }
        }

        optionChoice = new ChoiceGroup(optionLabel, Choice.EXCLUSIVE, options, null);
        optionChoice.setSelectedIndex(optionIndex, true);

        editForm.append(optionChoice);
        editForm.addCommand(saveCommand);
        editForm.addCommand(cancelCommand);
        editForm.setCommandListener(this);
        Display.getDisplay(GameMidlet.instance).setCurrent(editForm);
    }

    /**
     * This is the public entry point. It always reloads from RMS before building and showing the
     * list.
     */
    public void refresh()
    {
        loadEntries();
        buildListForm();
        Display.getDisplay(GameMidlet.instance).setCurrent(currentDisplayable);
    }

    /**
     * Splits on every separator, keeping empty pieces between separators. A trailing piece is kept
     * only if it is not empty, so "a\nb\n" gives [a, b], "a\n\nb" gives [a, "", b], and "" gives
     * an empty array.
     */
    private static String[] split(String source, String separator)
    {
        SyncVector parts = new SyncVector();
        int start = 0;
        int pos;
        while ((pos = source.indexOf(separator, start)) != -1)
        {
            parts.addElement(source.substring(start, pos));
            start = pos + separator.length();
        }
        if (start < source.length())
        {
            parts.addElement(source.substring(start));
        }
        String[] result = new String[parts.size()];
        for (int i = 0; i < parts.size(); i++)
        {
            result[i] = (String) parts.elementAt(i);
        }
        return result;
    }


    /**
     * Same check as in the other forms: the rolling hash of the decoded bytes must match the last
     * two input bytes, or "" is returned.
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

    /**
     * This runs from the static block, before the Command fields are built from these labels.
     */
    private static void initStrings()
    {
        addLabel = decodeString(new byte[] {});
        editLabel = decodeString(new byte[] {});
        deleteLabel = decodeString(new byte[] {});
        useLabel = decodeString(new byte[] {});
        backLabel = decodeString(new byte[] {});
        saveLabel = decodeString(new byte[] {});
        cancelLabel = decodeString(new byte[] {});
        listTitle = decodeString(new byte[]
        {
            (byte) 0x0C, (byte) 0x2B, (byte) 0x21, (byte) 0x21, (byte) 0xF0, (byte) 0xD9, (byte) 0x24, (byte) 0xBF, (byte) 0x56, (byte) 0x27, (byte) 0x94, (byte) 0x9D,
            (byte) 0x00, (byte) 0xB3, (byte) 0xB9, (byte) 0xB5, (byte) 0xB2, (byte) 0xC8, (byte) 0x4F, (byte) 0x18, (byte) 0xDB, (byte) 0xF4, (byte) 0x86, (byte) 0xA5,
            (byte) 0x60
        });
        itemSeparator = decodeString(new byte[] {});
        lastOptionKey = decodeString(new byte[] {});
        newTitle = decodeString(new byte[] {});
        editTitle = decodeString(new byte[] {});
        nameLabel = decodeString(new byte[] {});
        valueLabel = decodeString(new byte[]
        {
            (byte) 0x00, (byte) 0x97, (byte) 0xC8, (byte) 0x34, (byte) 0xA1, (byte) 0x27, (byte) 0xD3, (byte) 0xB3, (byte) 0x34, (byte) 0x20, (byte) 0x0D, (byte) 0x9C,
            (byte) 0x99, (byte) 0x0A, (byte) 0xC5
        });
        defaultOption = decodeString(new byte[] {});
        optionLabel = decodeString(new byte[] {});
        nameKey = decodeString(new byte[] {});
        valueKey = decodeString(new byte[] {});
        sourceTag = decodeString(new byte[] {});
        storageKey = decodeString(new byte[] {});
    }
}
