/*
 * Runs one merge of 20 items with type code 454 from the player's items into the given target. It
 * checks there are enough, removes them from the player's array, records the batch in GameWorld
 * and sends it with PacketSender. Any exception during these steps ends the run with the
 * errorMessage dialog.
 */
package app.strings;

public final class QueueWorker2 implements Runnable {
    private static String errorMessage;
    static { initStrings(); }

    private final Building target;

    QueueWorker2(Building target) { this.target = target; }

    @Override
    public void run() {
        try {
            SyncVector matches = new SyncVector();
            Building[] items = Player.getInstance().items;
            for (int i = 0; i < items.length; i++) {
                if (items[i] != null && items[i].type.code == 454) matches.addElement(items[i]);
            }
            // Fewer than 20 matches stops here, before anything is changed or sent.
            if (matches.size() < 20) {
                MainCanvas.showInfoDialog(EncodedStrings.needMoreItems);
                return;
            }
            // 24 slots are allocated but only 0 to 19 are filled; 20 to 23 stay null when the
            // array is sent.
            Building[] queue = new Building[24];
            for (int n = 0; n < 20; n++) {
                // Takes from the end of matches, so items later in the items array go first; with
                // 23 matches the first three found stay with the player.
                Building item = (Building) matches.elementAt(matches.size() - 1);
                queue[n] = item;
                // costA is used as the item's slot in the player's items array, which is cleared
                // here before the batch is sent.
                items[item.costA] = null;
                matches.removeElementAt(matches.size() - 1);
            }
            GameWorld.pendingBuilding = target;
            GameWorld.pendingBatch = queue;
            PacketSender.getInstance().sendMergeBatch(target, queue);
            target.tier = 0;
            if (Player.getInstance().rescueTarget != null)
                PacketSender.getInstance().sendNamedOption(Player.getInstance().rescueTarget.name, 0);
            Thread.sleep(2000L);
        } catch (Exception ex) {
            MainCanvas.showInfoDialog(errorMessage);
        }
    }

    private static void initStrings() { errorMessage = decodeString(new byte[]{}); }

    /**
     * Same scheme as in NameListMenu: XOR with 13 times the index and a key byte, minus a key
     * byte, then a 16-bit check of the result against the last two bytes, giving an empty string
     * on mismatch.
     */
    private static String decodeString(byte[] data) {
        int len = data.length - 2; byte[] d = new byte[len]; byte[] k = {};
        for (int i = 0; i < len; i++) d[i] = (byte)(((data[i] & 0xFF) ^ ((i*13) & 0xFF) ^ (k[(i*7+3)&0xF] & 0xFF)) - (k[i&0xF] & 0xFF) & 0xFF);
        int sum = 0; for (int i = 0; i < len; i++) sum = ((sum*31) + (d[i] & 0xFF)) & 0xFFFF;
        if (sum != (((data[len] & 0xFF) << 8) | (data[len+1] & 0xFF))) return "";
        try { return new String(d, 0, len, "UTF-8"); } catch (Exception e) { return ""; }
    }
}
