/*
 * Walks the label list from SettingsStore2. For each entry whose name matches a known player, it
 * records a value in MessageList, sends it as a name/value packet and calls GameLoop.travelToWorld
 * with the name. Names with no player are only logged. GameLoop.isVisible acts as both run switch
 * and cancel signal: the loop aborts with a log as soon as it reads false, and a completed pass
 * logs a final message and clears it. All message texts are decoded once in the static
 * initializer.
 */
package app.game;

public class NameSubmitTask
implements Runnable {
    private static String startMessage;
    private static String missingMessage;
    private static String missingSuffix;
    private static String doneMessage;

    static {
        NameSubmitTask.initStrings();
    }

    private static void initStrings() {
        startMessage = NameSubmitTask.decodeString(new byte[]{});
        missingMessage = NameSubmitTask.decodeString(new byte[]{});
        missingSuffix = NameSubmitTask.decodeString(new byte[]{});
        doneMessage = NameSubmitTask.decodeString(new byte[]{});
    }

    /**
     * Reverses a keyed per-byte transform over all but the last two bytes. It then folds the
     * result into a 16-bit checksum (c = c*31 + b, kept to 16 bits) and compares it with the last
     * two bytes read big-endian. For example, decoded bytes 1, 2 give c = 1 and then 33, so the
     * trailer must be 0x00 0x21. A checksum mismatch or a UTF-8 failure yields an empty string
     * rather than an exception.
     */
    private static String decodeString(byte[] data) {
        int m = data.length - 2;
        byte[] r = new byte[m];
        byte[] k = {};
        for (int j = 0; j < m; ++j) {
            r[j] = (byte)(((data[j] & 0xFF) ^ j * 13 & 0xFF ^ k[j * 7 + 3 & 0xF] & 0xFF) - (k[j & 0xF] & 0xFF) & 0xFF);
        }
        int c = 0;
        for (int j = 0; j < m; ++j) {
            c = c * 31 + (r[j] & 0xFF) & 0xFFFF;
        }
        int stored = (data[m] & 0xFF) << 8 | data[m + 1] & 0xFF;
        if (c != stored) {
            return "";
        }
        try {
            return new String(r, 0, m, "UTF-8");
        }
        catch (Exception e) {
            return "";
        }
    }

    @Override
    public void run() {
        SyncVector names = SettingsStore2.getLabels();
        int j = 0;
        while (j < names.size()) {
            // The flag is rechecked before every entry, so clearing it elsewhere stops the run
            // between names.
            if (!GameLoop.isVisible) {
                GameLoop.log(startMessage);
                return;
            }
            String line = (String)names.elementAt(j);
            // indexOf returns -1 when there is no dot, so the whole trimmed line is used; "3. Bob
            // " becomes "Bob".
            String name = line.substring(line.indexOf(".") + 1).trim();
            if (GameHelper.findPlayerByName(name) != null) {
                int state;
                int f = state = SettingsStore2.getValue(name);
                // A stored state of 5 is replaced by SaveSlots.randomInt(11, 120). Any other
                // stored value is sent unchanged.
                if (state == 5) {
                    f = SaveSlots.randomInt(11, 120);
                }
                MessageList.getInstance().add(name, Player.local().getName(), String.valueOf(f));
                PacketSender.instance().sendStringPairB(name, String.valueOf(f));
                GameLoop.travelToWorld(name);
            } else {
                GameLoop.log(new StringBuilder(missingMessage).append(name).append(missingSuffix).toString());
            }
            ++j;
        }
        GameLoop.log(doneMessage);
        GameLoop.isVisible = false;
    }
}
