/*
 * Runnable that forms a group from inventory cards whose typeCode is 454. With fewer than 20
 * matches it shows a popup and stops. Otherwise it takes 20 of them and clears their inventory
 * slots. It then stores the leader and the batch in GameState, sends both, resets the leader's
 * level to 0 and, if a trade is pending, sends a message to the trade target. Any exception shows
 * the stored error text instead.
 */
package game3;

/**
 * Thread for group-formation
 */
public final class GroupFormer implements Runnable {

    private final Card leader;
    private static String errorMessage;

    static{
        initStrings();
    }

    GroupFormer(Card leader){
        this.leader = leader;
    }

    @Override
    public void run(){

        try{
            //
            // collect the matching items from the inventory
            //
            SyncVector groupfinders = new SyncVector();

            // The array is read and modified in place; matching slots are nulled below.
            Card[] inventory = Player.current().inventory;
            for(int i = 0; i < inventory.length; ++i){
                if(inventory[i] != null){
                    if(inventory[i].def.typeCode == 454){
                        groupfinders.addElement(inventory[i]);
                    }
                }
            } // enumerate inventory

            // For example, 19 matches stop here without touching the inventory.
            if(groupfinders.size() < 20){
                MainCanvas.showPopup(StringTable.notEnoughItems);
                return;
            }
            //
            // take 20 of them and remove them from the inventory
            //
            Card[] items = new Card[24];
            for(int i = 0; i < 20; ++i){
                // Taking the last element each time means that, with 23 matches, the 23rd down to
                // the 4th found are taken and the first three remain.
                Card c = (Card)groupfinders.elementAt(groupfinders.size() - 1);
                // The card's cost field serves as its inventory slot index when the slot is
                // cleared.
                items[i] = c;
                // clean up local state
                inventory[c.cost] = null;
                groupfinders.removeElementAt(groupfinders.size() - 1);
            }

            // GameState is updated before the send, so it already reflects the batch if the send
            // throws.
            GameState.leader = leader;
            GameState.pendingBatch = items;

            PacketSender.getInstance().sendItemAndList(leader, items);
            leader.level = 0;

            if(Player.current().pendingTrade != null){
                PacketSender.getInstance().sendStringAndZero(Player.current().pendingTrade.target, 0);
            }

            // Keeps this thread alive for two seconds before it ends.
            Thread.sleep(2000); // wait for 2 seconds
            return;

        }
        catch(Exception e){
            // Reached on any exception, including one from a send; the taken cards stay cleared
            // from the inventory.
            MainCanvas.showPopup(errorMessage);
            return;
        }
    }

    private static void initStrings() {
        errorMessage = decodeString(new byte[]{
 });
    }
    private static String decodeString(byte[] bytes) {
        int len = bytes.length - 2;
        byte decoded[] = new byte[len];
        byte[] y = {};
        for (int i = 0; i < len; i++) {
            decoded[i] = (byte) ((((bytes[i] & 0xff) ^ ((i * 13) & 0xff) ^ (y[(i * 7 + 3) & 15] & 0xff))
                    - (y[i & 15] & 0xff)) & 0xff);
        }
        int sum = 0;
        for (int i = 0; i < len; i++) {
            sum = (sum * 31 + (decoded[i] & 0xff)) & 0xffff;
        }
        int st = ((bytes[len] & 0xff) << 8) | (bytes[len + 1] & 0xff);
        if (sum != st) {
            return "";
        }
        try {
            return new String(decoded, 0, len, "UTF-8");
        }
        catch (Exception e) {
            return "";
        }
    }
}
