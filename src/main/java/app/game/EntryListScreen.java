/*
 * Browses and edits saved entries held by EntryStore. show() reloads the store, builds a list form
 * labelled from each entry, and displays it. commandAction routes commands by which form is
 * showing: the list form handles Use, Add and Back, and the add form handles Save and Cancel.
 * Using or saving an entry reloads the record stored under storageKey into the GameMidlet arrays
 * and then rebuilds the list. The single instance keeps selectedIndex between rebuilds, so the
 * cursor stays on the same entry when the list is shown again.
 */
package app.game;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import lib.Display;
import lib.Form;

/**
 * Saved-entry browser. Lists the stored entries, lets the player add a new
 * entry (name / detail / value) and apply the highlighted one.
 */
public final class EntryListScreen implements CommandListener
{
    /**
     * The one instance, created on first use by getInstance.
     */
    private static EntryListScreen instance;

    /**
     * These labels are all assigned by initStrings from the static initializer, which runs when
     * the class loads, so they are already set when the instance's Command fields below read them.
     */
    private static String addLabel;
    private static String useLabel;
    private static String backLabel;
    private static String saveLabel;
    private static String cancelLabel;
    private static String listTitle;          // list title
    private static String emptyListText;      // shown when the list is empty
    private static String addFormTitle;       // add-entry title
    private static String nameFieldLabel;     // name field label
    private static String detailFieldLabel;   // detail field label
    private static String valueFieldLabel;    // value field label
    private static String storageKey;         // record store name

    /**
     * These commands are built from the static labels when the private constructor runs. On the
     * list form, priorities order Add (1), Use (2), then Back (3). On the add form, Save (1) comes
     * before Cancel (2).
     */
    private final Command backCommand   = new Command(backLabel,  Command.CANCEL, 3);
    private final Command addCommand    = new Command(addLabel,   Command.SCREEN, 1);
    private final Command useCommand    = new Command(useLabel,   Command.SCREEN, 2);
    private final Command saveCommand   = new Command(saveLabel,  Command.OK,     1);
    private final Command cancelCommand = new Command(cancelLabel, Command.CANCEL, 2);

    /**
     * rebuildList replaces listForm with a new Form each time. commandAction compares against the
     * current reference, so commands from an older list form are ignored.
     */
    private Form         listForm;
    /**
     * choice stays null while the store is empty, and handleListCommand reads that as no
     * selection.
     */
    private ChoiceGroup  choice;
    private Form         addForm;
    private TextField    nameField;
    private TextField    detailField;
    private TextField    valueField;

    /** Index of the currently highlighted entry in the list --- -1 if none. */
    private int selectedIndex = -1;

    private EntryListScreen() {}

    // ---------------------------------------------------------------------
    // Entry point
    // ---------------------------------------------------------------------

    /** Shows the entry list. */
    public void show()
    {
        // The store is reloaded before the list is built so the form shows the current entries.
        EntryStore.reload();
        rebuildList();
        Display.getDisplay(GameMidlet.instance).setCurrent(listForm);
    }

    // ---------------------------------------------------------------------
    // Rebuild the entry list display
    // ---------------------------------------------------------------------

    private void rebuildList()
    {
        // A new form is built rather than clearing the old one. choice is reset so that an empty
        // store leaves no group from an earlier build.
        listForm = new Form(listTitle);
        choice = null;
        // With an empty store there is nothing to use, so only Add and Back are offered.
        if (EntryStore.entries.size() == 0)
        {
            listForm.append(new StringItem(null, emptyListText));
            listForm.addCommand(addCommand);
            listForm.addCommand(backCommand);
        }
        else
        {
            String[] items = new String[EntryStore.entries.size()];
            for (int i = 0; i < EntryStore.entries.size(); i++)
            {
                // Each entry is a String[], and element 0 is the text shown in the list.
                items[i] = ((String[]) EntryStore.entries.elementAt(i))[0];
            }

            choice = new ChoiceGroup(null, ChoiceGroup.EXCLUSIVE, items, null);
            // The earlier cursor is kept while it is still in range; otherwise the first item is
            // chosen. For example, selectedIndex 4 with 3 entries becomes 0.
            if (selectedIndex < 0 || selectedIndex >= items.length)
            {
                selectedIndex = 0;
            }

            choice.setSelectedIndex(selectedIndex, true);
            listForm.append(choice);

            listForm.addCommand(addCommand);
            listForm.addCommand(useCommand);
            listForm.addCommand(backCommand);
        }

        listForm.setCommandListener(this);
    }

    // ---------------------------------------------------------------------
    // Open the add form
    // ---------------------------------------------------------------------

    private void showAddForm()
    {
        // The add form is rebuilt on each visit, so every field starts empty. The name allows up
        // to 32 characters and the detail up to 64.
        addForm = new Form(addFormTitle);
        nameField   = new TextField(nameFieldLabel,   "", 32, TextField.ANY);
        addForm.append(nameField);

        detailField = new TextField(detailFieldLabel, "", 64, TextField.ANY);
        addForm.append(detailField);

        // Value field accepts digits only.
        valueField = new TextField(valueFieldLabel, "", 6, TextField.NUMERIC);
        // The NUMERIC value field holds at most 6 characters.
        addForm.append(valueField);
        addForm.addCommand(saveCommand);
        addForm.addCommand(cancelCommand);
        addForm.setCommandListener(this);
        Display.getDisplay(GameMidlet.instance).setCurrent(addForm);
    }

    // ---------------------------------------------------------------------
    // Command dispatch
    // ---------------------------------------------------------------------

    public void commandAction(Command c, Displayable d)
    {
        // Routing uses reference identity, so only the forms that are current right now are
        // matched.
        if (d == listForm)
        {
            handleListCommand(c);
        }
        else if (d == addForm)
        {
            handleAddCommand(c);
        }
    }

    private void handleListCommand(Command c)
    {
        // Capture the highlighted entry before anything else rebuilds the list.
        if (choice != null && EntryStore.entries.size() > 0)
        {
            selectedIndex = choice.getSelectedIndex();
        }
        else
        {
            selectedIndex = -1;
        }

        // Back returns to the game canvas without touching the store.
        if (c == backCommand)
        {
            Display.getDisplay(GameMidlet.instance).setCurrent(GameCanvas2.instance);
        }
        else if (c == addCommand)
        {
            showAddForm();
        }
        else if (c == useCommand && selectedIndex >= 0 && selectedIndex < EntryStore.entries.size())
        {
            // Use acts only on a cursor that is inside the store's current range.
            EntryStore.useEntry(selectedIndex);

            // Clamp the cursor to the current list size.
            selectedIndex = Math.min(selectedIndex, EntryStore.entries.size() - 1);
            // The arrays are reloaded and the list rebuilt so the form reflects the store after
            // the use. The clamp above keeps the cursor in range: cursor 2 with a store of 2
            // entries becomes 1. An empty store gives -1, and rebuildList then takes its empty
            // branch.
            loadEntries();
            rebuildList();
            Display.getDisplay(GameMidlet.instance).setCurrent(listForm);
        }
    }

    private void handleAddCommand(Command c)
    {
        if (c == saveCommand)
        {
            // Fields are trimmed, so input made only of spaces counts as empty and is rejected
            // below.
            String name   = nameField.getString().trim();
            String detail = detailField.getString().trim();
            String value  = valueField.getString().trim();
            if (name.length() == 0 || detail.length() == 0 || value.length() == 0)
            {
                // A field is empty: nothing is stored.
            }
            else
            {
                EntryStore.addEntry(name, detail, value);
                loadEntries();
                // rebuildList replaces listForm, so the setCurrent that follows shows the rebuilt
                // list. On Cancel, or when a field is empty, the previous list form is shown
                // unchanged.
                rebuildList();
            }
        }
        // Either Save (success) or Cancel (discard): return to list.
        Display.getDisplay(GameMidlet.instance).setCurrent(listForm);
    }

    // ---------------------------------------------------------------------
    // Load the entry store into the six parallel arrays
    // ---------------------------------------------------------------------

    private void loadEntries()
    {
        // If any read throws, the rest of this block is skipped, including syncSelection and
        // loadSelectedLevel, and the exception is discarded.
        try
        {
            // When the record is null or empty, the arrays keep their old contents, but the two
            // calls after this block still run.
            byte[] data = RMS.read(storageKey);
            if (data != null && data.length > 0)
            {
                DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
                // The record layout is one unsigned count byte (0 to 255). Each entry then follows
                // as a UTF name, a UTF detail, a short, a byte and an int, and the reads must keep
                // this order.
                int count = dis.readByte() & 0xFF;

                // All six arrays are replaced with new ones of length count, so their indices stay
                // parallel.
                GameMidlet.entryNames = new String[count];
                GameMidlet.entryDetails = new String[count];
                GameMidlet.entryShortValues = new short[count];
                GameMidlet.entryByteValues = new byte[count];
                GameMidlet.entryIntValues = new int[count];
                GameMidlet.entryTags = new byte[count];

                for (int i = 0; i < count; i++)
                {
                    GameMidlet.entryNames[i] = dis.readUTF();
                    GameMidlet.entryDetails[i] = dis.readUTF();
                    GameMidlet.entryShortValues[i] = dis.readShort();
                    GameMidlet.entryByteValues[i] = dis.readByte();
                    GameMidlet.entryIntValues[i] = dis.readInt();
                    // Reset the per-entry tag.
                    GameMidlet.entryTags[i] = 0;
                }

                dis.close();
            }

            // These calls run after the arrays are refilled. rebuildList itself reads
            // EntryStore.entries, not these arrays.
            EntryStore.syncSelection();
            MenuScreen3.loadSelectedLevel();
        }
        catch (Exception e)
        {
            // Load errors are ignored.
        }
    }

    // ---------------------------------------------------------------------
    // Singleton accessor.
    // ---------------------------------------------------------------------

    public static EntryListScreen getInstance()
    {
        // The instance is created lazily on the first call, and later calls return the same
        // object, so selectedIndex survives between visits.
        if (instance == null)
        {
            instance = new EntryListScreen();
        }
        return instance;
    }

    /**
     * Decodes the screen's strings at class load.
     */
    static
    {
        // Runs once at class load, before any instance exists.
        initStrings();
    }

    /**
     * Assigns all twelve static strings. Each call's result depends on its payload passing
     * decodeString's check.
     */
    private static void initStrings()
    {
        // List-screen labels (5)
        addLabel        = decodeString(new byte[]{});
        useLabel        = decodeString(new byte[]{});
        backLabel       = decodeString(new byte[]{});
        saveLabel       = decodeString(new byte[]{});
        cancelLabel     = decodeString(new byte[]{});

        // List and add forms (6)
        listTitle       = decodeString(new byte[]{});   // list title
        emptyListText   = decodeString(new byte[]{});   // empty-list text
        addFormTitle    = decodeString(new byte[]{});   // add-entry title
        nameFieldLabel  = decodeString(new byte[]{});   // name field label
        detailFieldLabel= decodeString(new byte[]{});   // detail field label
        valueFieldLabel = decodeString(new byte[]{});   // value field label

        // Record store name (1)
        storageKey      = decodeString(new byte[]{});   // record store name
    }

    /**
     * Treats the last two payload bytes as a check value and the bytes before them as text. Each
     * text byte i is XORed with (i*13)&0xFF, then XORed with key byte (i*7+3)&0xF, and then has
     * key byte i&0xF subtracted, modulo 256.
     */
    private static String decodeString(byte[] payload)
    {
        int n = payload.length - 2;
        byte[] raw = new byte[n];
        byte[] key = new byte[]{};
        for (int i = 0; i < n; i++)
        {
            int b = payload[i] & 0xFF;
            b ^= (i * 13) & 0xFF;
            b ^= key[(i * 7 + 3) & 0xF] & 0xFF;
            b = (b - (key[i & 0xF] & 0xFF)) & 0xFF;
            raw[i] = (byte) b;
        }

        // A 16-bit rolling hash (h*31 + byte, masked with 0xFFFF) is computed over the decoded
        // bytes.
        int h = 0;
        for (int i = 0; i < n; i++)
        {
            h = (h * 31 + (raw[i] & 0xFF)) & 0xFFFF;
        }

        // The check value is read big-endian from the final two bytes. On a mismatch the method
        // returns an empty string instead of the text.
        int expected = ((payload[n] & 0xFF) << 8) | (payload[n + 1] & 0xFF);
        if (h != expected)
        {
            return "";
        }

        try
        {
            // The decoded bytes are read as UTF-8, and any conversion exception also yields an
            // empty string.
            return new String(raw, 0, n, "UTF-8");
        }
        catch (Exception e)
        {
            return "";
        }
    }
}
