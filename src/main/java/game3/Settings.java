package game3;

public class Settings {
    public static boolean soundOn = false;
    public static String playerName = "";
    public static String clearedIds = "";
    public static String unlockedIds = "";
    public static boolean musicOn = false;
    public static int score = 0;
    public static int coins = 0;
    public static int level = 22;
    public static int difficulty = 1;
    public static int saveSlot = -1;
    public static volatile BotController currentScreen = null;

    public static volatile int selectedSlot = 0;
    public static volatile int selectedRow = 0;
    public static volatile int selectedCol = 0;
    public static volatile int selectedIndex = -1;
    public static volatile int pendingCount = 0;
    public static volatile long startTime = 0L;
    public static volatile int lastAction = -1;

    public static void clearSelection() {
        selectedIndex = -1;
        selectedRow = 0;
        selectedCol = 0;
    }

    public static int[] getClearedIds() {
        return parseIntList(clearedIds);
    }

    public static int[] getUnlockedIds() {
        return parseIntList(unlockedIds);
    }

    public static int[] parseIntList(String text) {
        if (text == null || text.trim().length() == 0) {
            return new int[0];
        }
        String[] parts = AutoBot.split(text, ",");
        int[] values = new int[parts.length];
        int i = 0;
        for (int j = 0; j < parts.length; j++) {
            String str = parts[j].trim();
            if (str.length() != 0)
                try {
                    values[(i++)] = Integer.parseInt(str);
                } catch (Exception e) {
                }
        }
        if (i == parts.length) {
            return values;
        }
        int[] trimmed = new int[i];
        System.arraycopy(values, 0, trimmed, 0, i);
        return trimmed;
    }

    private static String saveKey;
    private static String trueToken;

    private static void initStrings() {
        saveKey = decodeText(new byte[]{});
        trueToken = decodeText(new byte[]{});
    }

    static {
        initStrings();
    }

    public static void loadSettings() {
        String str = RMS.loadText(saveKey);
        if (str == null || str.length() == 0) {
            return;
        }
        try {
            String[] parts = AutoBot.split(str, ";");
            int i = 0;
            if (parts.length > i)
                soundOn = parts[(i++)].equals(trueToken);
            if (parts.length > i)
                playerName = parts[(i++)];
            if (parts.length > i)
                clearedIds = parts[(i++)];
            if (parts.length > i)
                unlockedIds = parts[(i++)];
            if (parts.length > i)
                musicOn = parts[(i++)].equals(trueToken);
            if (parts.length > i)
                score = Integer.parseInt(parts[(i++)]);
            if (parts.length > i)
                coins = Integer.parseInt(parts[(i++)]);
            if (parts.length > i)
                level = Integer.parseInt(parts[(i++)]);
            if (parts.length > i) {
                difficulty = Integer.parseInt(parts[(i)]);
            }
        } catch (Exception e) {
        }
    }

    public static void saveSettings() {
        StringBuilder builder = new StringBuilder();
        builder.append(soundOn).append(';');
        builder.append(playerName == null ? "" : playerName).append(';');
        builder.append(clearedIds == null ? "" : clearedIds).append(';');
        builder.append(unlockedIds == null ? "" : unlockedIds).append(';');
        builder.append(musicOn).append(';');
        builder.append(score).append(';');
        builder.append(coins).append(';');
        builder.append(level).append(';');
        builder.append(difficulty);
        RMS.saveText(saveKey, builder.toString());
        saveSlot = -1;
    }

    // Decodes an obfuscated string; returns "" when the trailing checksum does not match.
    private static String decodeText(byte[] data) {
        int length = data.length - 2;
        byte[] decoded = new byte[length];
        byte[] key = {};
        for (int j = 0; j < length; j++) {
            decoded[j] = (byte) ((data[j] & 0xFF ^ j * 13 & 0xFF ^ key[(j * 7 + 3 & 0xF)] & 0xFF) - (key[(j & 0xF)] & 0xFF) & 0xFF);
        }
        int hash = 0;
        for (int j = 0; j < length; j++) {
            hash = hash * 31 + (decoded[j] & 0xFF) & 0xFFFF;
        }
        if (hash != ((data[length] & 0xFF) << 8 | data[(length + 1)] & 0xFF)) {
            return "";
        }
        try {
            return new String(decoded, 0, length, "UTF-8");
        } catch (Exception ex) {
        }
        return "";
    }
}
