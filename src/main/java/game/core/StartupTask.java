/*
 * Holds the player at the map and zone where the task was built, moving back whenever either
 * differs. When in place and AbilityTable is active, update runs a blocking two-phase exchange on
 * the calling thread.
 */
package game.core;

public class StartupTask extends AutoPlayer {

    private static String stringLabel;

    /**
     * Checks a 16-bit trailer checksum like the other decoders. Returns "" on short input, a
     * mismatch, or an encoding failure.
     */
    private static String decodeString26(byte[] data) {
        if (data.length < 2) return "";
        int length = data.length - 2;
        byte[] decoded = new byte[length];
        byte[] key = new byte[]{};
        if (key.length == 0) return "";
        int index;
        for(index = 0; index < length; ++index) {
            decoded[index] = (byte) ((((data[index] & 255) ^ ((index * 13) & 255) ^ (key[((index * 7) + 3) & 15] & 255)) - (key[index & 15] & 255)) & 255);
        }

        int pos = 0;
        int hash = 0;
        while(pos < length) {
            hash = ((hash * 31 + (((decoded[pos]) & 255))) & 65535);
            ++pos;
        }

        if(hash != (((((data[length]) & 255)) << 8) | ((data[length + 1] & 255)))) {
            return "";
        }

        try {
            return new String(decoded, 0, length, "UTF-8");
        }
        catch(Exception e) {
            return "";
        }
    }

    /**
     * The current map and zone become the fixed place update returns to.
     */
    StartupTask() {
        super();
        this.beginRound();
        this.lastType = Settings2.mapId;
        this.currentSlot = Settings2.zoneId;
    }

    @Override
    public String toString() {
        return StartupTask.stringLabel;
    }

    private static void initStrings() {
        StartupTask.stringLabel = StartupTask.decodeString26(new byte[]{});
    }

    static {
        StartupTask.initStrings();
    }

    @Override
    protected void update() {
        if(AutoPlayer.isDead(Player.getLocal())) {
            this.resetState(false);
            return;
        }
        else if(this.lastType != Settings2.mapId || this.currentSlot != Settings2.zoneId) {
            // Any drift from the captured map or zone is corrected first; the exchange below runs
            // only when both match.
            this.handleCommand(this.lastType, this.currentSlot, -1, -1);
        }
        else if(AbilityTable.active) {
            // Waits for the other side to reach phase 1, holds for 5 s, then signals phase 2 and idles while running.
            AbilityTable.getInstance().requestId = 0;
            // tradeSlots is replaced by a new array of 12 null slots, which is sent with 0 before
            // phase is set to 1.
            AbilityTable.tradeSlots = new Unit[12];
            ServerPacketSender.getInstance().sendIntAndUnits(0, AbilityTable.tradeSlots);
            AbilityTable.getInstance().phase = 1;
            // Both wait loops poll every 100 ms and return early if active turns false. That
            // leaves phase at 1 and skips sendEmptyCommandU.
            while(AbilityTable.getInstance().responseState != 1) {
                GameController.sleepMillis(100L);
                if(!AbilityTable.active) {
                    return;
                }
            }

            long startTime = System.currentTimeMillis();
            while(System.currentTimeMillis() - startTime < 5000) {
                GameController.sleepMillis(100L);
                if(!AbilityTable.active) {
                    return;
                }
            }

            ServerPacketSender.getInstance().sendEmptyCommandU();
            AbilityTable.getInstance().phase = 2;
            // After phase 2, update does not return until active turns false, so the caller stays
            // blocked for the rest of the session.
            while(AbilityTable.active) {
                GameController.sleepMillis(100L);
            }
        }
    }
}
