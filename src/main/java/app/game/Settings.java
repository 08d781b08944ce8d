/*
 * Keeps user preferences and transient selection state in static fields. The preferences are
 * persisted as one semicolon-separated string in record storage under storeKey. save writes nine
 * fields in a fixed order and load reads them back by position, so the two must change together. A
 * shorter saved string leaves defaults in the trailing fields. The id lists are stored as
 * comma-separated text and are parsed into int arrays on demand through parseIntList. The volatile
 * menu and selection fields are never saved.
 */
package app.game;

public class Settings
{
    private static String storeKey;
    /**
     * load sets the two boolean fields to true only when their saved text equals this token.
     */
    private static String trueToken;
    public static boolean soundEnabled;
    public static String playerName;
    public static String secondaryIdList;
    public static String primaryIdList;
    public static int savedOption;
    public static boolean hintsEnabled;
    public static int bestScore;
    public static int speedLevel;
    public static int difficulty;
    public static int pendingSaveIndex;
    public static volatile int lastHoverIndex;
    public static volatile int menuIndex;
    public static volatile int frameCounter;
    public static volatile long startTime;
    public static volatile CombatBot currentScreen;
    public static volatile int selectedIndex;
    public static volatile int selectionCount;
    public static volatile int selectionPhase;
    
    static {
        // initStrings runs first, so storeKey and trueToken are set before any save or load can
        // use them.
        initStrings();
        Settings.soundEnabled = false;
        Settings.playerName = "";
        Settings.secondaryIdList = "";
        Settings.primaryIdList = "";
        Settings.hintsEnabled = false;
        Settings.savedOption = 0;
        Settings.bestScore = 0;
        Settings.speedLevel = 22;
        Settings.difficulty = 1;
        // -1 marks no pending save, and save puts it back to -1 after writing.
        Settings.pendingSaveIndex = -1;
        Settings.lastHoverIndex = -1;
        Settings.menuIndex = 0;
        Settings.startTime = 0L;
        Settings.frameCounter = 0;
        Settings.currentScreen = null;
        Settings.selectedIndex = -1;
        Settings.selectionCount = 0;
        Settings.selectionPhase = 0;
    }
    
    public static int[] getPrimaryIds() {
        return parseIntList(Settings.primaryIdList);
    }
    
    /**
     * This restores the three selection fields to their initial values from the static block.
     */
    public static void resetSelection() {
        Settings.selectedIndex = -1;
        Settings.selectionCount = 0;
        Settings.selectionPhase = 0;
    }
    
    public static void save() {
        final StringBuilder sb = new StringBuilder();
        sb.append(Settings.soundEnabled).append(';');
        // Null strings are written as empty so the field count stays at nine. A ';' inside the
        // name or lists would shift every later field on load.
        sb.append((Settings.playerName == null) ? "" : Settings.playerName).append(';');
        sb.append((Settings.secondaryIdList == null) ? "" : Settings.secondaryIdList).append(';');
        sb.append((Settings.primaryIdList == null) ? "" : Settings.primaryIdList).append(';');
        sb.append(Settings.hintsEnabled).append(';');
        sb.append(Settings.savedOption).append(';');
        sb.append(Settings.bestScore).append(';');
        sb.append(Settings.speedLevel).append(';');
        // No separator follows the last field, so load reads it as the final split element.
        sb.append(Settings.difficulty);
        RMS.saveString(Settings.storeKey, sb.toString());
        Settings.pendingSaveIndex = -1;
    }
    
    /**
     * Blank pieces and pieces that fail Integer.parseInt are dropped. If split gives the pieces
     * "4", " x" and "7", the array fills to [4, 7, 0] with two values parsed, and the trimmed copy
     * [4, 7] is returned. Null or blank input returns an empty array.
     */
    public static int[] parseIntList(final String s) {
        if (s != null && s.trim().length() != 0) {
            final String[] split;
            final int[] array = new int[(split = GameLoop.split(s, ",")).length];
            int i = 0;
            int length = 0;
            while (i < split.length) {
                final String trim;
                if ((trim = split[i].trim()).length() != 0) {
                    try {
                        array[length++] = Integer.parseInt(trim);
                    }
                    catch (Exception ex) {}
                }
                ++i;
            }
            // When every piece parsed, the full array is returned without copying.
            if (length == split.length) {
                return array;
            }
            final int[] array2 = new int[length];
            System.arraycopy(array, 0, array2, 0, length);
            return array2;
        }
        else {
            return new int[0];
        }
    }
    
    public static void load() {
        final String b;
        // A missing or empty record leaves every field at its current value.
        if ((b = RMS.loadString(Settings.storeKey)) != null && b.length() != 0) {
            try {
                final String[] split;
                if ((split = GameLoop.split(b, ";")).length > 0) {
                    Settings.soundEnabled = split[0].equals(Settings.trueToken);
                }
                // The index advances only when a field is present, so fields are matched strictly
                // by position after the first.
                int length = 1;
                if (split.length > length) {
                    Settings.playerName = split[length++];
                }
                if (split.length > length) {
                    Settings.secondaryIdList = split[length++];
                }
                if (split.length > length) {
                    Settings.primaryIdList = split[length++];
                }
                if (split.length > length) {
                    Settings.hintsEnabled = split[length++].equals(Settings.trueToken);
                }
                if (split.length > length) {
                    // A non-numeric field throws, and the exception is caught. Fields already read
                    // keep their new values, and the later ones stay as they were.
                    Settings.savedOption = Integer.parseInt(split[length++]);
                }
                if (split.length > length) {
                    Settings.bestScore = Integer.parseInt(split[length++]);
                }
                if (split.length > length) {
                    Settings.speedLevel = Integer.parseInt(split[length++]);
                }
                if (split.length > length) {
                    // As the last field, difficulty is read without advancing the index.
                    Settings.difficulty = Integer.parseInt(split[length]);
                }
            }
            catch (Exception ex) {}
        }
    }
    
    // Decodes an obfuscated string and verifies its 16-bit checksum.
    private static String decode(final byte[] encoded) {
        // The payload excludes the two trailing checksum bytes, using the same scheme as the
        // decode methods in the screen classes.
        final int n = encoded.length - 2;
        final byte[] array = new byte[n];
        final byte[] key = {};
        int i = 0;
        int length = 0;
        while (i < n) {
            array[i] = (byte)(((encoded[i] & 0xFF) ^ (i * 13 & 0xFF) ^ (key[(i * 7 + 3 & 0xF)] & 0xFF)) - (key[(i & 0xF)] & 0xFF) & 0xFF);
            ++i;
        }
        for (int j = 0; j < n; ++j) {
            length = length * 31 + (array[j] & 0xFF) & 0xFFFF;
        }
        // A checksum mismatch gives "". For storeKey, that would make save and load use an empty
        // key.
        if (length != (((encoded[n] & 0xFF) << 8) | (encoded[n + 1] & 0xFF))) {
            return "";
        }
        try {
            return new String(array, 0, n, "UTF-8");
        }
        catch (Exception ex) {
            return "";
        }
    }
    
    private static void initStrings() {
        Settings.storeKey = decode(new byte[]{});
        Settings.trueToken = decode(new byte[]{});
    }
    
    /**
     * This parses secondaryIdList again on every call, so callers receive a fresh array each time.
     */
    public static int[] getSecondaryIds() {
        return parseIntList(Settings.secondaryIdList);
    }
}
