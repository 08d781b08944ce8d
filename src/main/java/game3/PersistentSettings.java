package game3;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class PersistentSettings {
    /** Whether the saved target list is applied. */
    private static boolean active;
    /** Set when more than one target id is applied. */
    private static boolean multiMode;
    /** Set when exactly one target id is applied. */
    private static boolean singleTarget;
    /** Whether the overridable list and mode are in effect. */
    private static boolean listActive;
    /** The overridable id list. */
    private static int[] idList;
    /** The overridable mode value. */
    private static int modeValue;
    private static boolean dirty;
    /** Saved id; -1 = none. */
    public static int currentId;
    /** Saved id list; {-1} = none. */
    public static int[] targetIds;
    public static boolean enabled;
    private static String storeKey;
    private static String enabledKey;
    private static String resetNoticeKey;
    private static String invalidIdKey;
    private static String startNoticeKey;

    static {
        initKeys();
        currentId = -1;
        targetIds = new int[]{-1};
        dirty = true;
        enabled = RecordStore2.readIntValue(enabledKey) == 1;
        active = false;
        multiMode = false;
        singleTarget = false;
        listActive = false;
        idList = new int[]{-1};
        modeValue = 0;
    }

    private static boolean isMonsterMode() {
        return active && AutoBot.currentScreen instanceof ActionScreen;
    }

    /**
     * The effective mode: the override while the list is active,
     * otherwise the global default.
     */
    public static int getMode() {
        return (isMonsterMode() && listActive) ? modeValue : AutoBot.defaultMode;
    }

    public static boolean shouldRun() {
        if (isMonsterMode()) {
            if (multiMode) {
                return true;
            }
            if (singleTarget) {
                return false;
            }
        }
        return Player.autoEnabled;
    }

    public static boolean isTargetMode() {
        if (isMonsterMode() && listActive) {
            return true;
        }
        return AutoBot.defaultTargetMode;
    }

    /** The effective id list. */
    public static int[] getTargetIds() {
        return (isMonsterMode() && listActive) ? idList : AutoBot.parsedIntList;
    }

    /** Decodes the record-store keys and messages. */
    private static void initKeys() {
        storeKey = decodeString(new byte[] { });
        enabledKey = decodeString(new byte[] { });
        resetNoticeKey = decodeString(new byte[] { });
        invalidIdKey = decodeString(new byte[] { });
        startNoticeKey = decodeString(new byte[] { });
    }

    /**
     * Commit the saved selections into the effective mode state.
     */
    public static void applyTargets() {
        int[] ids = PersistentSettings.targetIds;
        if (ids == null || ids.length == 0 || (ids.length == 1 && ids[0] == -1)) {
            reset();
            return;
        }
        active = true;
        if (ids.length == 1) {
            multiMode = false;
            singleTarget = true;
            listActive = false;
            idList = new int[]{-1};
            modeValue = 0;
        } else {
            multiMode = true;
            singleTarget = false;
            listActive = true;
            idList = ids;
            modeValue = 0;
        }
    }

    /**
     * Clear back to inactive defaults.
     */
    public static void reset() {
        active = false;
        multiMode = false;
        singleTarget = false;
        listActive = false;
        idList = new int[]{-1};
        modeValue = 0;
    }

    /**
     * Set the mode: the override while the list is active, otherwise the global default.
     */
    public static void setMode(int mode) {
        if (isMonsterMode() && listActive) {
            modeValue = mode;
        } else {
            AutoBot.defaultMode = mode;
        }
    }

    /** Parses a comma-separated id list ({-1} on blank). */
    public static int[] parseIds(String text) {
        if (text == null) return new int[]{-1};
        text = text.trim();
        if (text.length() == 0) return new int[]{-1};
        String[] parts = AutoBot.split(text, ",");
        int[] ids = new int[parts.length];
        for (int i = 0; i < parts.length; i++) ids[i] = Integer.parseInt(parts[i].trim());
        return ids;
    }

    /**
     * Store and persist the selections.
     */
    public static boolean configure(int id, int[] ids, boolean isEnabled) {
        if (id != -1 && !isValidIndex(id)) return false;
        if (ids == null || ids.length == 0) ids = new int[]{-1};
        currentId = id;
        targetIds = ids;
        enabled = isEnabled;
        dirty = true;
        saveState();
        return true;
    }

    public static boolean isValidIndex(int index) {
        return GameConstants.menuItems != null && index >= 0 && index < GameConstants.menuItems.length;
    }

    /** Writes the selection to the record store. */
    private static void saveState() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(currentId);
            out.writeInt(targetIds.length);
            for (int i = 0; i < targetIds.length; i++) out.writeInt(targetIds[i]);
            out.writeBoolean(enabled);
            out.flush();
            RecordStore2.writeBytes(storeKey, bytes.toByteArray());
            RecordStore2.writeInt(enabledKey, enabled ? 1 : -1);
            out.close();
            bytes.close();
        } catch (Exception e) {
        }
    }

    /** Restores the saved selection from the record store. */
    public static void loadState() {
        byte[] data = RecordStore2.readBytes(storeKey);
        if (data == null) return;
        try {
            ByteArrayInputStream bytes = new ByteArrayInputStream(data);
            DataInputStream in = new DataInputStream(bytes);
            currentId = in.readInt();
            int count = in.readInt();
            if (count < 0 || count > 64) return;
            targetIds = new int[count];
            for (int i = 0; i < count; i++) targetIds[i] = in.readInt();
            enabled = in.readBoolean();
            dirty = true;
            in.close();
            bytes.close();
        } catch (Exception e) {
        }
    }

    /**
     * Validates the saved selection and opens the load task.
     */
    public static void start() {
        if (!dirty) {
            AutoBot.showMessage(resetNoticeKey);
            return;
        }
        if (currentId != -1 && !isValidIndex(currentId)) {
            AutoBot.showMessage(invalidIdKey);
            return;
        }
        if (AutoBot.pendingRedraw) {
            AutoBot.pendingRedraw = false;
            AutoBot.showMessage(startNoticeKey);
        }
        LevelLoadTask task = new LevelLoadTask();
        task.reset();
        AutoBot.currentScreen = task;
    }

    /** Decodes an obfuscated string; the last two bytes carry a checksum. */
    private static String decodeString(byte[] data) {
        int length = data.length - 2;
        byte[] decoded  = new byte[length];
        byte[] key = new byte[16];
        for (int i = 0; i < length; i++) {
            int value = 0;
            value = (data[i] & 0xFF) ^ (0xD * i & 0xFF);
            value ^= key[(7 * i + 3) & 0xF] & 0xFF;
            decoded[i] = (byte) ((value - (key[i & 0xF] & 0xFF)) & 0xFF);
        }
        int checksum = 0;
        for (int i = 0; i < length; i++) checksum = ((checksum * 31) + (decoded[i] & 0xFF)) & 0xFFFF;
        int expected = ((data[length] & 0xFF) << 8) | (data[length+1] & 0xFF);
        if (checksum != expected) return "";
        try { return new String(decoded, 0, length, "UTF-8"); } catch (Exception e) { return ""; }
    }
}
