package app.game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * Persistent auto-session configuration (map ID, ID list and a flag)
 * plus the overrides of the current session.
 */
public final class AutoConfig {

    public static int mapId;

    public static int[] savedIds;

    public static boolean flag;

    private static boolean active;

    private static boolean multiMode;

    private static boolean singleMode;

    private static boolean listMode;

    private static int[] ids;

    private static int level;

    /** Whether sessions may be started. */
    private static boolean dirty = true;

    /** Record store key for the saved configuration. */
    private static String storageKey;

    /** Record store key for the flag. */
    private static String flagStorageKey;

    /** Message shown when auto mode is disabled. */
    private static String disabledMessage;

    /** Message shown when the map ID is invalid. */
    private static String invalidMapMessage;

    /** Message shown once when a session starts. */
    private static String startMessage;

    static {
        initStrings();
        mapId = -1;
        savedIds = new int[]{-1};
        dirty = true;
        flag = RMS.loadInt(flagStorageKey) == 1;
        active = false;
        multiMode = false;
        singleMode = false;
        listMode = false;
        ids = new int[]{-1};
        level = 0;
    }

    /** Current auto level, respecting per-session overrides. */
    public static int getLevel() {
        if (hasActiveTask() && listMode) {
            return level;
        }
        return GameLoop.currentLevel;
    }

    /** Whether an ID corresponds to a valid level. */
    public static boolean isValidIndex(int id) {
        return Board.maps != null
                && id >= 0
                && id < Board.maps.length;
    }

    /** Whether auto modes are enabled. */
    public static boolean isEnabled() {
        if (hasActiveTask() && listMode) {
            return true;
        }
        return GameLoop.isBusy;
    }

    // ---------------------------------
    // String initialization
    // ---------------------------------

    /** Cache all configuration option strings. */
    private static void initStrings() {
        storageKey = decodeString(new byte[]{});
        flagStorageKey = decodeString(new byte[]{});
        disabledMessage = decodeString(new byte[]{});
        invalidMapMessage = decodeString(new byte[]{});
        startMessage = decodeString(new byte[]{});
    }

    /**
     * Start an auto-session from the menu. Validates configuration
     * before launching the item screen.
     */
    public static void startSession() {
        if (!dirty) {
            GameLoop.log(disabledMessage);
            return;
        }
        if (mapId != -1) {
            if (!isValidIndex(mapId)) {
                GameLoop.log(invalidMapMessage);
                return;
            }
        }
        if (GameLoop.gameLoadFlag) {
            GameLoop.gameLoadFlag = false;
            GameLoop.log(startMessage);
        }
        Menu menu = new Menu();
        menu.setup();
        GameLoop.currentScreen = menu;
    }

    /**
     * Parse a comma-separated string of IDs into an array.
     * Returns {-1} for empty or null input.
     */
    public static int[] parseIds(String text) {
        if (text == null) {
            return new int[]{-1};
        }
        String trimmed = text.trim();
        if (trimmed.length() == 0) {
            return new int[]{-1};
        }
        String[] parts = GameLoop.split(trimmed, ",");
        int[] result = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            result[i] = Integer.parseInt(parts[i].trim());
        }
        return result;
    }

    /** Set the auto level for the current task. */
    public static void setLevel(int lvl) {
        if (hasActiveTask() && listMode) {
            level = lvl;
        } else {
            GameLoop.currentLevel = lvl;
        }
    }

    /** Persist the current configuration to the record store. */
    private static void save() {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);
            dos.writeInt(mapId);
            dos.writeInt(savedIds.length);
            for (int i = 0; i < savedIds.length; i++) {
                dos.writeInt(savedIds[i]);
            }
            dos.writeBoolean(flag);
            dos.flush();
            byte[] bytes = bos.toByteArray();
            RMS.saveBytes(storageKey, bytes);
            RMS.saveInt(flagStorageKey,
                    flag ? 1 : -1);
            dos.close();
            bos.close();
        } catch (Exception ex) {
            // Silently ignore save failures
        }
    }

    /**
     * Apply a new configuration. Returns false if the map ID
     * is invalid.
     */
    public static boolean configure(int mapId,
                                    int[] savedIds,
                                    boolean flag) {
        if (mapId != -1) {
            if (!isValidIndex(mapId)) {
                return false;
            }
        }
        if (savedIds == null || savedIds.length == 0) {
            savedIds = new int[]{-1};
        }
        AutoConfig.mapId = mapId;
        AutoConfig.savedIds = savedIds;
        AutoConfig.flag = flag;
        dirty = true;
        AutoConfig.save();
        return true;
    }

    /** Whether an item screen task is currently running. */
    private static boolean hasActiveTask() {
        return active
                && GameLoop.currentScreen instanceof ItemScreen;
    }

    /** Whether fast mode is enabled for the current task. */
    public static boolean isFastMode() {
        if (hasActiveTask()) {
            if (multiMode) {
                return true;
            }
            if (singleMode) {
                return false;
            }
        }
        return Player.fastMode;
    }

    /** XOR decode an obfuscated string. */
    private static String decodeString(byte[] data) {
        int len = data.length - 2;
        byte[] buf = new byte[len];
        byte[] key = new byte[16];
        for (int i = 0; i < len; i++) {
            int v = (((data[i] & 0xFF) ^ ((i * 13) & 0xFF)) ^ (key[((i * 7) + 3) & 15] & 0xFF)) & 0xFF;
            v -= key[i & 15] & 0xFF;
            buf[i] = (byte) (v & 0xFF);
        }
        int checksum = 0;
        for (int i = 0; i < len; i++) {
            checksum = (checksum * 31 + (buf[i] & 0xFF)) & 0xFFFF;
        }
        int stored = ((data[len] & 0xFF) << 8) | (data[len + 1] & 0xFF);
        if (checksum != stored) {
            return "";
        }
        String s;
        try {
            s = new String(buf, 0, len, "UTF-8");
        } catch (Exception e) {
            return "";
        }
        return s;
    }

    public static void load() {
        byte[] bytes = RMS.loadBytes(storageKey);
        if (bytes == null) {
            return;
        }
        try {
            ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
            DataInputStream dis = new DataInputStream(bis);
            mapId = dis.readInt();
            int count = dis.readInt();
            if (count < 0 || count > 64) {
                return;
            }
            savedIds = new int[count];
            for (int i = 0; i < count; i++) {
                savedIds[i] = dis.readInt();
            }
            flag = dis.readBoolean();
            dirty = true;
            dis.close();
            bis.close();
        } catch (Exception ex) {
            // Silently ignore load failures
        }
    }

    /** Reset all session state for the current task. */
    public static void reset() {
        active = false;
        multiMode = false;
        singleMode = false;
        listMode = false;
        ids = new int[]{-1};
        level = 0;
    }

    /**
     * Apply the saved ID configuration to create a new task session.
     * Falls back to reset if no valid IDs are configured.
     */
    public static void applyIds() {
        int[] list = AutoConfig.savedIds;
        if (list == null || list.length == 0
                || (list.length == 1 && list[0] == -1)) {
            reset();
            return;
        }
        active = true;
        if (list.length == 1) {
            multiMode = false;
            singleMode = true;
            listMode = false;
            ids = new int[]{-1};
            level = 0;
        } else {
            multiMode = true;
            singleMode = false;
            listMode = true;
            ids = list;
            level = 0;
        }
    }

    /** The saved ID list to use. */
    public static int[] getIds() {
        if (hasActiveTask() && listMode) {
            return ids;
        }
        return GameLoop.intList;
    }
}
