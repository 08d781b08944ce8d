/*
 * Runs an automated task that uses a slot chosen by EffectTypes, on the map EffectTypes names.
 * Before steps begin, run sends the skill bar and records the avatar's level. Each performStep
 * then checks three things in order. If the level has changed or there is no target, it shows a
 * message and clears Logger2.currentScreen. If the current entry is blocked, it resets the queue.
 * Otherwise it either travels to the target map or, once there, selects and uses the slot and then
 * waits on ThreadGate.
 */
package unnamed;

public class UpdateTask extends AutoBot {
    private int lastLevel;

    /**
     * The decoded task name is what appears wherever the task is turned into text.
     */
    @Override
    public String toString() {
        return taskName;
    }

    /**
     * The level saved here is the baseline that performStep compares against, so it must be set
     * before steps run.
     */
    public void run() {
        super.sendSkillBar();
        this.lastLevel = Avatar.getInstance().level;
    }

    @Override
    protected void performStep() {
        // The level check comes first, so once the level differs from the one recorded in run, no
        // step uses the slot again.
        if (Avatar.getInstance().level != this.lastLevel) {
            Logger2.showMessage(taskLabel1);
            Logger2.currentScreen = null;
        } else if (this.isCurrentBlocked()) {
            this.resetQueue(false);
        } else {
            byte targetMap = EffectTypes.getTargetMap();
            byte targetSlot = EffectTypes.getTargetSlot();
            // A negative map or slot means there is no target, so both must be zero or more before
            // anything is done.
            if (targetMap >= 0 && targetSlot >= 0) {
                if (MapInfo.currentMapId != targetMap) {
                    // This step only travels; the slot is used on a later step, after the current
                    // map id matches the target.
                    this.travelTo(targetMap, -2, -1, -1);
                } else {
                    EffectTypes.selectSlot(targetSlot, 0, 0);
                    Client.getInstance().useSlot(targetSlot, 0, -1);
                    // The step returns only after ThreadGate is signalled following the slot use.
                    ThreadGate.awaitSignal();
                }
            } else {
                Logger2.showMessage(taskLabel2);
                Logger2.currentScreen = null;
            }
        }
    }

    private static String taskLabel1;
    private static String taskLabel2;
    private static String taskName;

    static {
        initTaskStrings();
    }

    /**
     * This is called once from the static initializer, so the three labels are set before any task
     * is created.
     */
    private static void initTaskStrings() {
        taskLabel1 = decode(new byte[]{});
        taskLabel2 = decode(new byte[]{});
        taskName = decode(new byte[]{});
    }

    // Decodes an embedded string; yields "" when the trailing checksum does not match
    private static String decode(byte[] data) {
        // The last two bytes carry the checksum, so they are left out of the decoded length.
        int length = data.length - 2;
        byte[] plain = new byte[length];
        byte[] keyBytes = new byte[0];
        byte[] key = keyBytes;

        // Each byte is XORed with a position salt (i*13) and one key byte, then another key byte
        // is subtracted, and the result is kept to 8 bits.
        for (int i = 0; i < length; ++i) {
            int value = data[i] & 255;
            int salt = i * 13 & 255;
            int mixer = key[i * 7 + 3 & 15] & 255;
            int offset = key[i & 15] & 255;
            plain[i] = (byte) (value ^ salt ^ mixer);
            plain[i] -= offset;
            plain[i] &= 255;
        }

        int checksum = 0;

        // The checksum keeps a 16-bit running value: for plain bytes 1 and 2 it goes 0*31+1=1,
        // then 1*31+2=33.
        for (int i = 0; i < length; ++i) {
            checksum = checksum * 31 + (plain[i] & 255);
            checksum &= '\uffff';
        }

        // The trailing two bytes are read big-endian, so 0x00 and 0x21 give 33.
        int expected = (data[length] & 255) << 8 | data[length + 1] & 255;
        // Both a checksum mismatch and a failed UTF-8 conversion return an empty string instead of
        // throwing.
        if (checksum != expected) {
            return "";
        } else {
            try {
                String result = new String(plain, 0, length, "UTF-8");
                return result;
            } catch (Exception e) {
                return "";
            }
        }
    }
}
