/*
 * Keeps one team-slot configuration in static fields: a target slot id, a list of ints and an auto
 * flag. configure and persist write it to RMS storage, and load reads it back. applyStoredSlots
 * turns the stored list into session flags. The getters getSlotIndex, isTeamActive, isAutoMode and
 * getActiveSlots use those session values only while teamModeActive is set and the current screen
 * is a StageAction; otherwise they return GameLoop or Player fields. startSession checks the
 * configuration and then installs a ReconnectTask as the current screen.
 */
package app.strings2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * Team Slot Manager.
 * Handles persistent configuration snapshots for class-slot rotations.
 */
public final class SavedTeamSlots {

    private static int slotIndex;
    private static String enabledKey;
    public static boolean autoMode;
    private static String invalidSlotMsg;
    private static String clearedMsg;
    private static String disabledMsg;
    private static String saveKey;
    private final static int MAX_SLOTS = 64;
    private static boolean teamModeActive; // Indicates if team settings are applied to the session
    private static boolean slotListMode;
    private static int[] activeSlots;
    public static int[] slots;
    private static boolean slotsDirty;
    private static boolean teamModeOff;
    private static boolean teamModeOverride;
    public static int slotId;


    // Static initializer for default configuration state
    static {

        // Must run first, because autoMode below is read under enabledKey, which initStrings
        // assigns.
        initStrings();

        slotId = -1;
        slots = new int[]{-1};
        slotsDirty = true;
        // The flag is stored on its own as 1 or -1 by persist, so any value other than 1 counts as
        // off.
        autoMode = RMS.loadInt(enabledKey) == 1;

        // Team mode session initialization
        teamModeActive = false;
        teamModeOverride = false;
        teamModeOff = false;
        slotListMode = false;
        activeSlots = new int[]{-1};
        slotIndex = 0;
    }

    public static int getSlotIndex() {
        // Both conditions are needed: list mode is set only by applyStoredSlots with two or more
        // slots, and isTeamModeOn also requires a StageAction screen.
        if (isTeamModeOn() && slotListMode) {
            return slotIndex;
        }
        return GameLoop.lastTab;
    }

    public static boolean isValidSlot(int idx) {
        // A null slotTable rejects every index; otherwise the valid range is 0 to length - 1.
        if (GameState.slotTable != null && idx >= 0 && idx < GameState.slotTable.length) {
            return true;
        }

        return false;
    }

    public static boolean isTeamActive() {
        if (isTeamModeOn() && slotListMode) {
            return true;
        }
        return GameLoop.autoFlag;
    }


    /**
     * Decodes the stored strings using UTF-8.
     */
    private static void initStrings() {
        byte[] t2;

        t2 = new byte[]{};
        saveKey = SavedTeamSlots.decodeSettingsString(t2);

        t2 = new byte[]{};
        enabledKey = SavedTeamSlots.decodeSettingsString(t2);

        t2 = new byte[]{};
        disabledMsg = SavedTeamSlots.decodeSettingsString(t2);

        t2 = new byte[]{};
        invalidSlotMsg = SavedTeamSlots.decodeSettingsString(t2);

        t2 = new byte[]{};
        clearedMsg = SavedTeamSlots.decodeSettingsString(t2);
    }

    /**
     * Initiates the stage transition for applying pre-configured team slots.
     */
    public static void startSession() {
        if (!slotsDirty) {
            GameLoop.log(disabledMsg);
            return;
        }

        // -1 means no target slot and skips the range check.
        if (slotId != -1) {
            if (!isValidSlot(slotId)) {
                GameLoop.log(invalidSlotMsg);
                return;
            }
        }

        // autoPlay is turned off before the new task is installed, and the change is logged.
        if (GameLoop.autoPlay) {
            GameLoop.autoPlay = false;
            GameLoop.log(clearedMsg);
        }

        ReconnectTask task = new ReconnectTask();
        task.prepare();
        GameLoop.currentScreen = task;
    }


    /**
     * Parses CSV level string into integer array.
     * Example: "1,5,10" -> {1, 5, 10}
     */
    public static int[] parseSlots(String input) {
        if (input == null) {
            return new int[]{-1};
        }

        input = input.trim();
        if (input.length() == 0) {
            return new int[]{-1};
        }

        // A part that is not an integer makes Integer.parseInt throw NumberFormatException, which
        // is not caught here.
        String[] parts = GameLoop.splitString(input, ",");
        int[] result = new int[parts.length];

        for (int i = 0; i < parts.length; i++) {
            result[i] = Integer.parseInt(parts[i].trim());
        }

        return result;
    }

    /**
     * Writes to the same place getSlotIndex reads from, so the two stay paired under the same mode
     * test.
     */
    public static void setSlotIndex(int index) {
        if (isTeamModeOn() && slotListMode) {
            slotIndex = index;
            return;
        }
        GameLoop.lastTab = index;
    }

    /**
     * Persists current configuration to storage.
     */
    private static void persist() {
        try {

            // Serialize configuration
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);

            // Layout: slotId, slot count, each slot, then autoMode. For slotId 2, slots {3, 7} and
            // auto on, that is 4 + 4 + 8 + 1 = 17 bytes. load reads in this same order.
            dos.writeInt(slotId);

            dos.writeInt(slots.length);

            for (int i = 0; i < slots.length; i++) {
                dos.writeInt(slots[i]);
            }

            dos.writeBoolean(autoMode);
            dos.flush();

            // Save settings
            RMS.saveBytes(saveKey, bos.toByteArray());
            // Saved again under its own key so that the static initializer can read the flag
            // without parsing the blob.
            RMS.saveInt(enabledKey, autoMode ? 1 : -1);

            dos.close();
            bos.close();

        } catch (Exception ignored) {
        }
    }

    /**
     * Configures targets and persists them.
     */
    public static boolean configure(int targetSlot, int[] slotArray, boolean autoTransition) {

        // An invalid slot returns false before any field is changed.
        if (targetSlot != -1 && !isValidSlot(targetSlot)) {
            return false;
        }

        if (slotArray == null || slotArray.length == 0) {
            // An empty or null list is stored as {-1}, which applyStoredSlots treats as no team
            // override.
            slotArray = new int[]{-1};
        }

        slotId = targetSlot;
        slots = slotArray;
        autoMode = autoTransition;
        slotsDirty = true;

        persist();
        return true;
    }

    /**
     * Verifies if team settings should override session parameters.
     */
    private static boolean isTeamModeOn() {
        if (teamModeActive && (GameLoop.currentScreen instanceof StageAction)) {
            return true;
        }
        return false;
    }

    public static boolean isAutoMode() {
        if (isTeamModeOn()) { // Active team-mode session intercepts auto-mode flagging
            // The override wins over teamModeOff; applyStoredSlots never sets both.
            if (teamModeOverride) {
                return true;
            }
            if (teamModeOff) {
                return false;
            }
        }
        return Player.autoAttack;
    }


    private static String decodeSettingsString(byte[] payload) {
        // The last two bytes of the payload hold the checksum and are not decoded.
        int len = payload.length - 2;
        byte[] raw = new byte[len];
        int i;

        // 16-byte key
        byte[] key = new byte[]{
                0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0 // KEY_PLACEHOLDER
        };

        for (i = 0; i < len; i++) {
            // Each byte is XORed with (i * 13) & 0xFF, and then mixed with two key bytes. For i =
            // 2 the mask is 26, and the key indexes are (2 * 7 + 3) & 15 = 1 and 2 & 15 = 2.
            int v = (payload[i] & 0xFF) ^ ((i * 13) & 0xFF);
            v = (v ^ (key[(i * 7 + 3) & 15] & 0xFF)) - (key[i & 15] & 0xFF);
            raw[i] = (byte) (v & 0xFF);
        }

        int check = 0;
        for (i = 0; i < len; i++) {
            // A rolling hash kept to 16 bits. For decoded bytes 1 and 2 it gives 1, then 1 * 31 +
            // 2 = 33.
            check *= 31;
            check += (raw[i] & 0xFF);
            check &= 0xFFFF;
        }

        // The two trailing bytes are read big-endian. Any mismatch returns an empty string instead
        // of the text.
        int expected = ((payload[len] & 0xFF) << 8) |
                (payload[len + 1] & 0xFF);

        if (check != expected) {
            return "";
        }

        try {
            return new String(raw, 0, len, "UTF-8");
        } catch (Exception ignored) {
            return "";
        }
    }



    /**
     * Loads configuration from storage.
     */
    public static void load() {

        byte[] data = RMS.loadBytes(saveKey);
        if (data == null) return;

        try {
            ByteArrayInputStream bis = new ByteArrayInputStream(data);
            DataInputStream dis = new DataInputStream(bis);

            slotId = dis.readInt();

            int len = dis.readInt();

            // The count is bounded to 0..MAX_SLOTS before the array is allocated, so a corrupt
            // length cannot request a huge array.
            if (len < 0 || len > MAX_SLOTS) return;

            slots = new int[len];

            for (int i = 0; i < len; i++) {
                slots[i] = dis.readInt();
            }

            autoMode = dis.readBoolean();
            slotsDirty = true;

            dis.close();
            bis.close();

        } catch (Exception ignored) {
        }
    }

    /**
     * Clears the team-mode session state.
     */
    public static void reset() {
        teamModeActive = false;
        teamModeOverride = false;
        teamModeOff = false;
        slotListMode = false;
        activeSlots = new int[]{-1};
        slotIndex = 0;
    }


    /**
     * Activates team-mode logic by applying stored slot configuration.
     */
    public static void applyStoredSlots() {

        int[] slotArray = slots;

        // Both an empty list and the single entry -1 end in reset(), so getters fall back to
        // GameLoop and Player values.
        if (slotArray == null || slotArray.length == 0) {
            reset();
            return;
        }

        // if -1 - skip updates
        if (slotArray.length == 1 && slotArray[0] == -1) {
            reset();
            return;
        }

        teamModeActive = true;

        // case 1: single slot
        if (slotArray.length == 1) {
            teamModeOverride = false;
            // A single slot does not enable list mode. It only forces isAutoMode to return false
            // during a StageAction session.
            teamModeOff = true;
            slotListMode = false;

            activeSlots = new int[]{-1};
            slotIndex = 0;
            return;
        }

        // case 2: multiple slots
        teamModeOverride = true;
        teamModeOff = false;
        slotListMode = true;

        // The stored array is shared by reference, not copied.
        activeSlots = slotArray;

        // reset rotation index
        slotIndex = 0;
    }

    /**
     * Returns active slots array for current session.
     */
    public static int[] getActiveSlots() {
        if (isTeamModeOn()) {
            if (slotListMode) {
                return activeSlots;
            }
        }
        // The fallback when no list-mode session is active.
        return GameLoop.lvlArray;
    }


}
