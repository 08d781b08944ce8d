/*
 * Holds the player on the map and zone that were current when the step was built, clicking back to
 * them if the player has moved. While an event runs on that spot, it clears the session's result
 * count, sends 12 empty card slots, sets `requestState` to 1, and polls every 100 ms until
 * `replyState` becomes 1. It then waits 5 seconds, confirms the cards, sets `requestState` to 2
 * and blocks until the event ends. Every wait happens inside one `tick` call. The first two loops
 * return early if the event stops.
 */
package unnamed;

public class WorldLoadStep extends AutoBot
{
    private static String label;

    static
    {
        initLabel();
    }

    /**
     * Records the position at construction; `tick` later compares the live map and zone against
     * it.
     */
    WorldLoadStep()
    {
        super.initTask();
        preferredMode = MapInfo.currentMap;
        selectedId = MapInfo.currentZone;
    }

    @Override
    public String toString()
    {
        return label;
    }

    private static void initLabel()
    {
        label = decodeString(new byte[]{});
    }

    @Override
    protected void tick()
    {
        // Death resets the queue before any position check.
        if (isDead(Avatar.current()))
        {
            resetQueue(false);
            return;
        }
        if (preferredMode == MapInfo.currentMap && selectedId == MapInfo.currentZone)
        {
            if (EffectTypes.eventRunning)
            {
                EffectTypes.session().resultCount = 0;
                // A new array of 12 slots holding only nulls replaces the previous slots before
                // they are sent.
                EffectTypes.cardSlots = new Card[12];
                Client.getInstance().sendCards(0, EffectTypes.cardSlots);
                EffectTypes.session().requestState = 1;
                // wait until the reply state switches to 1
                while (EffectTypes.session().replyState != 1)
                {
                    // 1000/10 is a 100 ms poll interval, also used by the two loops below.
                    BotController.sleepQuietly(1000 / 10);
                    if (!EffectTypes.eventRunning)
                    {
                        return;
                    }
                }
                // wait 5 seconds before confirming
                long tst = System.currentTimeMillis();
                // 5 * 1000 is a 5000 ms wait measured from `tst`, not a count of iterations.
                while (System.currentTimeMillis() - tst < 5 * 1000)
                {
                    BotController.sleepQuietly(1000 / 10);
                    if (!EffectTypes.eventRunning)
                    {
                        return;
                    }
                }
                Client.getInstance().confirmCards();
                EffectTypes.session().requestState = 2;
                // Blocks this tick until the event ends, so the card exchange cannot start again
                // during the same event.
                while (EffectTypes.eventRunning)
                {
                    BotController.sleepQuietly(1000 / 10);
                }

                return;
            }
        }
        else
        {
            handleClick(preferredMode, selectedId, -1, -1);
        }
    }

    /**
     * Same scheme as the other tasks: the last two bytes are a 16-bit checksum of the decoded
     * payload, and a mismatch gives an empty string.
     */
    private static String decodeString(byte[] data)
    {
        int len = data.length - 2;
        byte[] out = new byte[len];
        byte[] key = new byte[0];
        for (int i = 0; i < len; i++) {
            int enc = data[i] & 0xff;
            int shift = (i * 13) & 0xff;
            int keyVal = key[(i * 7 + 3) & 0xf] & 0xff;
            int dec = (enc ^ shift);
            dec = (dec ^ keyVal) & 0xff;
            int keyStream = key[i & 0xf] & 0xff;
            out[i] = (byte) ((dec - keyStream) & 0xff);
        }
        int cs = 0;
        for (int i = 0; i < len; i++) {
            cs = (cs * 31 + (out[i] & 0xff)) & 0xffff;
        }
        int expected = ((data[len] & 0xff) << 8) | (data[len + 1] & 0xff);
        if (cs != expected) return "";
        try {
            return new String(out, 0, len, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }
}
