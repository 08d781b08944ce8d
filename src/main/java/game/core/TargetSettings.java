/*
 * Holds the saved target configuration, a selected id, a list of ids and an auto flag, plus the
 * battle mode built from it. set checks and stores the values, then save writes them to RMS under
 * storageKey and writes autoMode again under flagKey; load reads the same layout back.
 * applyTargets turns the stored list into single-target or list mode. The getters use that mode
 * only while it is enabled and the current screen is a BattleState, and otherwise fall back to
 * AutoBot and Player settings.
 */
package game.core;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class TargetSettings {
    private static int savedIndex;
    private static String storageKey;
    private static String noTargetMessage;
    private static boolean multiTarget;
    private static boolean singleTarget;
    /**
     * The array {-1} means no targets; set replaces a null or empty list with it.
     */
    public static int[] targets;
    private static boolean dirty;
    /**
     * -1 means none; any other value must be an index into Settings2.mapNames.
     */
    public static int selectedId;
    private static boolean enabled;
    private static String flagKey;
    public static boolean autoMode;
    private static String cancelMessage;
    private static boolean listMode;
    private static String errorMessage;
    /**
     * List used by getTargets in list mode; it is {-1} outside that mode.
     */
    private static int[] selectedTargets;

    static {
        initStrings();
        selectedId = -1;
        targets = new int[]{-1};
        dirty = true;
        // autoMode starts from the separate flag record, where 1 means on; load can later replace
        // it from the main record.
        autoMode = RMS.readInt(flagKey) == 1;
        enabled = false;
        multiTarget = false;
        singleTarget = false;
        listMode = false;
        selectedTargets = new int[]{-1};
        savedIndex = 0;
    }

    public static int getIndex() {
        // In list mode during battle the index is local to this class; otherwise
        // AutoBot.levelCount is used, and setIndex writes to the same place.
        return isInMode() && listMode ? savedIndex : AutoBot.levelCount;
    }

    public static boolean isValidIndex(int idx) {
        if (Settings2.mapNames == null) {
            return false;
        } else {
            // False whenever the map name table has not been loaded yet.
            return idx >= 0 && idx < Settings2.mapNames.length;
        }
    }

    public static boolean hasSelection() {
        // List mode during battle always counts as a selection; otherwise AutoBot.autoAttack
        // decides.
        return isInMode() && listMode ? true : AutoBot.autoAttack;
    }

    private static void initStrings() {
        storageKey = decodeString(new byte[]{});
        flagKey = decodeString(new byte[]{});
        errorMessage = decodeString(new byte[]{});
        noTargetMessage = decodeString(new byte[]{});
        cancelMessage = decodeString(new byte[]{});
    }

    public static void openDialog() {
        if (!dirty) {
            AutoBot.log(errorMessage);
        } else if (selectedId != -1 && !isValidIndex(selectedId)) {
            AutoBot.log(noTargetMessage);
        } else {
            // Opening the screen cancels any pending auto-sell and logs that it did.
            if (AutoBot.autoSellPending) {
                AutoBot.autoSellPending = false;
                AutoBot.log(cancelMessage);
            }

            ConnectTask2 screen;
            (screen = new ConnectTask2()).prepare();
            AutoBot.currentScreen = screen;
        }
    }

    /**
     * Splits on commas and trims each part, e.g. " 3, 5,7 " gives {3, 5, 7}; null or blank input
     * gives the {-1} sentinel.
     */
    public static int[] parseTargets(String input) {
        if (input == null) {
            return new int[]{-1};
        } else {
            String trimmed;
            if ((trimmed = input.trim()).length() == 0) {
                return new int[]{-1};
            } else {
                String[] parts;
                int[] ids = new int[(parts = AutoBot.splitString(trimmed, ",")).length];

                for (int i = 0; i < parts.length; ++i) {
                    // A part that is not a number makes Integer.parseInt throw
                    // NumberFormatException out of this method.
                    ids[i] = Integer.parseInt(parts[i].trim());
                }

                return ids;
            }
        }
    }

    public static void setIndex(int idx) {
        if (isInMode() && listMode) {
            savedIndex = idx;
        } else {
            AutoBot.levelCount = idx;
        }
    }

    private static void save() {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos;
            (dos = new DataOutputStream(baos)).writeInt(selectedId);
            dos.writeInt(TargetSettings.targets.length);

            for (int i = 0; i < TargetSettings.targets.length; ++i) {
                dos.writeInt(TargetSettings.targets[i]);
            }

            dos.writeBoolean(autoMode);
            dos.flush();
            RMS.writeBytes(storageKey, baos.toByteArray());
            // The flag is also kept on its own as 1 or -1, which the static initializer reads.
            RMS.writeInt(flagKey, autoMode ? 1 : -1);
            dos.close();
            baos.close();
        } catch (Exception e) {
        }

    }

    public static boolean set(int id, int[] ids, boolean auto) {
        // Only -1 or a valid map index is accepted; on false nothing is changed or saved.
        if (id != -1 && !isValidIndex(id)) {
            return false;
        } else {
            if (ids == null || ids.length == 0) {
                ids = new int[]{-1};
            }

            selectedId = id;
            TargetSettings.targets = ids;
            autoMode = auto;
            dirty = true;
            save();
            return true;
        }
    }

    private static boolean isInMode() {
        // List and single-target modes take effect only while applyTargets has enabled them and a
        // BattleState screen is current.
        return enabled && AutoBot.currentScreen instanceof BattleState;
    }

    public static boolean isAutoMode() {
        // In battle mode a list of targets forces auto on and a single target forces it off;
        // otherwise Player.autoEnabled decides.
        if (isInMode()) {
            if (multiTarget) {
                return true;
            }

            if (singleTarget) {
                return false;
            }
        }

        return Player.autoEnabled;
    }

    // Decodes an obfuscated string; returns an empty string when the checksum does not match.
    private static String decodeString(byte[] enc) {
        // Same checksum and per-byte key scheme as the other decoders, here with a 16-byte key
        // table.
        if (enc.length < 2) return "";
        int len = enc.length - 2;
        byte[] out = new byte[len];
        byte[] keyBytes = new byte[16];
        byte[] key = keyBytes;

        int i;
        for (i = 0; i < len; ++i) {
            out[i] = (byte) ((enc[i] & 255 ^ i * 13 & 255 ^ key[i * 7 + 3 & 15] & 255) - (key[i & 15] & 255) & 255);
        }

        int checksum = 0;
        for (i = 0; i < len; ++i) {
            checksum = checksum * 31 + (out[i] & 255) & '\uffff';
        }

        if (checksum != ((enc[len] & 255) << 8 | enc[len + 1] & 255)) {
            return "";
        } else {
            try {
                return new String(out, 0, len, "UTF-8");
            } catch (Exception e) {
                return "";
            }
        }
    }

    public static void load() {
        byte[] data;
        if ((data = RMS.readBytes(storageKey)) != null) {
            try {
                ByteArrayInputStream in = new ByteArrayInputStream(data);
                DataInputStream din;
                selectedId = (din = new DataInputStream(in)).readInt();
                int count;
                // Counts outside 0..64 are ignored, but by then selectedId has already been
                // replaced while targets and autoMode keep their old values.
                if ((count = din.readInt()) >= 0 && count <= 64) {
                    TargetSettings.targets = new int[count];

                    for (int i = 0; i < count; ++i) {
                        TargetSettings.targets[i] = din.readInt();
                    }

                    autoMode = din.readBoolean();
                    dirty = true;
                    din.close();
                    in.close();
                }
            } catch (Exception e) {
            }

        }
    }

    public static void reset() {
        enabled = false;
        multiTarget = false;
        singleTarget = false;
        listMode = false;
        selectedTargets = new int[]{-1};
        savedIndex = 0;
    }

    public static void applyTargets() {
        int[] ids;
        // Any non-empty list other than the lone -1 sentinel enables battle mode; the sentinel,
        // null or empty clears it through reset.
        if ((ids = TargetSettings.targets) != null && ids.length != 0 && (ids.length != 1 || ids[0] != -1)) {
            enabled = true;
            // A single id is single-target mode and leaves selectedTargets at the sentinel.
            if (ids.length == 1) {
                multiTarget = false;
                singleTarget = true;
                listMode = false;
                selectedTargets = new int[]{-1};
                savedIndex = 0;
            } else {
                // Two or more ids turn on list mode, which getTargets, getIndex and hasSelection
                // then read, with the index starting at 0.
                multiTarget = true;
                singleTarget = false;
                listMode = true;
                selectedTargets = ids;
                savedIndex = 0;
            }
        } else {
            reset();
        }
    }

    public static int[] getTargets() {
        // Returns the stored list in list mode during battle, otherwise AutoBot.itemIdList.
        return isInMode() && listMode ? selectedTargets : AutoBot.itemIdList;
    }
}
