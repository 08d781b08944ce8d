package app.strings2;

/**
 * Player settings, stored in one RMS record as a semicolon-separated string.
 */
public class Settings {
    /** RMS record name. */
    private static String storageKey;

    public static boolean musicEnabled = false;

    public static String playerName = "";

    /** Comma-separated IDs. */
    public static String petIds = "";

    /** Comma-separated IDs. */
    public static String heroIds = "";

    public static boolean vibrationEnabled = false;

    public static int coinCount = 0;

    public static int gemCount = 0;

    public static int maxSlots = 22;

    public static int soundLevel = 1;

    public static int saveCookie = -1;

    public static volatile int currentLevel = -1;

    public static volatile int difficulty = 0;

    public static volatile long lastSaveTime = 0L;

    public static volatile int loadedVersion = 0;

    public static volatile BotController activeScreen = null;
    public static volatile int selectedSlot = -1;
    public static volatile int selectedPage = 0;
    public static volatile int selectedRow  = 0;

    private static String decodeString(byte[] encoded) {
        int n = encoded.length - 2;
        byte[] decoded = new byte[n];
        byte[] key = new byte[]{};
        for (int k = 0; k < n; ++k) {
            int b = encoded[k] & 0xFF;
            int t1 = (k * 13) & 0xFF;
            decoded[k] = (byte) ((b ^ t1 ^ (key[(k * 7 + 3) & 0x0F] & 0xFF)) - (key[k & 0x0F] & 0xFF) & 0xFF);
        }
        int checksum = 0;
        for (int m = 0; m < n; ++m) {
            checksum = (checksum * 31 + (decoded[m] & 0xFF)) & 0xFFFF;
        }
        if (checksum != ((encoded[n] & 0xFF) << 8 | (encoded[n + 1] & 0xFF))) return "";
        try {
            return new String(decoded, 0, n, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    private static void initStrings() {
        storageKey = decodeString(new byte[]{});
        trueToken  = decodeString(new byte[]{});
    }

    static {
        initStrings();
    }

    private static String trueToken;

    /**
     * Resets the selection state (slot/page/row).
     */
    public static void resetSelection() {
        selectedSlot = -1;
        selectedPage =  0;
        selectedRow  =  0;
    }

    /**
     * Reads settings from the RMS record {@link #storageKey} and populates the static fields.
     * If the record does not exist or cannot be parsed, the remaining fields keep their values.
     */
    public static void load() {
        String raw = RMS.loadString(storageKey);
        if (raw != null && raw.length() != 0) {
            try {
                String[] fields = GameLoop.splitString(raw, ";");
                int idx = 0;
                if (fields.length > idx++) musicEnabled = fields[0].equals(trueToken);
                if (fields.length > idx)   playerName   = fields[idx++];
                if (fields.length > idx)   petIds       = fields[idx++];
                if (fields.length > idx)   heroIds      = fields[idx++];
                if (fields.length > idx)   vibrationEnabled = fields[idx++].equals(trueToken);
                if (fields.length > idx)   coinCount    = Integer.parseInt(fields[idx++]);
                if (fields.length > idx)   gemCount     = Integer.parseInt(fields[idx++]);
                if (fields.length > idx)   maxSlots     = Integer.parseInt(fields[idx++]);
                if (fields.length > idx)   soundLevel   = Integer.parseInt(fields[idx]);
            } catch (Exception e) {}
        }
    }

    /**
     * Writes all settings to the RMS record {@link #storageKey} as a semicolon-delimited string.
     */
    public static void save() {
        StringBuilder sb = new StringBuilder();
        sb.append(musicEnabled).append(';');
        sb.append(playerName  == null ? "" : playerName).append(';');
        sb.append(petIds      == null ? "" : petIds).append(';');
        sb.append(heroIds     == null ? "" : heroIds).append(';');
        sb.append(vibrationEnabled).append(';');
        sb.append(coinCount).append(';');
        sb.append(gemCount).append(';');
        sb.append(maxSlots).append(';');
        sb.append(soundLevel);
        RMS.saveString(storageKey, sb.toString());
        saveCookie = -1;
    }

    /**
     * Parses a comma-delimited string of integers into an {@code int[]}.
     * Empty or unparsable tokens are silently skipped.
     *
     * @param csv comma-delimited integers (e.g. "1,2,3"); may be empty or null
     * @return integer array; empty array if string is null/empty
     */
    public static int[] parseIntList(String csv) {
        if (csv == null || csv.trim().length() == 0) return new int[0];
        String[] tokens = GameLoop.splitString(csv, ",");
        int[] out = new int[tokens.length];
        int count = 0;
        for (int i = 0; i < tokens.length; i++) {
            String t = tokens[i].trim();
            if (t.length() == 0) continue;
            try {
                out[count++] = Integer.parseInt(t);
            } catch (Exception e) {}
        }
        if (count == tokens.length) return out;
        int[] trimmed = new int[count];
        System.arraycopy(out, 0, trimmed, 0, count);
        return trimmed;
    }

    /**
     * Returns {@link #petIds} as an {@code int[]}. Convenience wrapper over {@link #parseIntList(String)}.
     *
     * @return IDs; empty array if none
     */
    public static int[] parsePetIds() {
        return parseIntList(petIds);
    }

    /**
     * Returns {@link #heroIds} as an {@code int[]}. Convenience wrapper over {@link #parseIntList(String)}.
     *
     * @return IDs; empty array if none
     */
    public static int[] parseHeroIds() {
        return parseIntList(heroIds);
    }
}
