/*
 * Runs one pass of inventory handling each time update() is called, unless the current player
 * passes isAlive, in which case it only refreshes buildings. It first moves to player 5 when that
 * player is more than 22 units away on either axis, then sets overlay mode 4. When GameLoop
 * reports a free slot, it sends sendByteK with the healthLimit of each selected inventory item,
 * pausing 10 ms between sends. Finally it sleeps a second and clears GameLoop.currentScreen.
 */
package app.strings2;

public class FilterTask
extends BotController {
    private int filterId;
    private static String displayName;

    static {
        FilterTask.initStrings();
    }

    public FilterTask(int filterId) {
        // reset() runs before filterId is assigned, so the id cannot be cleared by it.
        this.reset();
        this.filterId = filterId;
    }

    @Override
    protected void update() {
        int i;
        if (BotController.isAlive(Player.getCurrent())) {
            this.refreshBuildings(false);
            return;
        }
        if (EffectTypes.getPlayer(5) != null && (Math.abs(EffectTypes.getPlayer(5).posX - Player.getCurrent().posX) > 22 || Math.abs(EffectTypes.getPlayer(5).posY - Player.getCurrent().posY) > 22)) {
            Player.moveTo(EffectTypes.getPlayer(5).posX, EffectTypes.getPlayer(5).posY);
        }
        EffectTypes.getOverlay().setMode(4);
        if (GameLoop.countEmptySlots() > 0) {
            i = 0;
            while (i < Player.getCurrent().inventory.length) {
                Item2 item = Player.getCurrent().inventory[i];
                // A filterId of -1 selects every non-null item; any other value selects only items
                // whose type id equals it.
                if (this.filterId == -1) {
                    if (item != null) {
                        PacketSender.getInstance().sendByteK(item.healthLimit);
                        GameController.sleepQuietly(10L);
                    }
                } else if (item != null && item.type.id == this.filterId) {
                    PacketSender.getInstance().sendByteK(item.healthLimit);
                    GameController.sleepQuietly(10L);
                }
                ++i;
            }
        }
        GameController.sleepQuietly(1000L);
        GameLoop.currentScreen = null;
    }

    @Override
    public String toString() {
        return displayName;
    }

    private static void initStrings() {
        FilterTask.displayName = FilterTask.decodeText(new byte[0]);
    }

    private static String decodeText(byte[] data) {
        int len = data.length - 2;
        byte[] result = new byte[len];
        byte[] k = new byte[0];
        int i = 0;
        while (i < len) {
            result[i] = (byte)((data[i] & 255 ^ i * 13 & 255 ^ k[i * 7 + 3 & 15] & 255) - (k[i & 15] & 255) & 255);
            ++i;
        }
        int h = 0;
        int j = 0;
        while (j < len) {
            h = h * 31 + (result[j] & 255) & 65535;
            ++j;
        }
        if (h != ((data[len] & 255) << 8 | data[len + 1] & 255)) {
            return "";
        }
        try {
            return new String(result, 0, len, "UTF-8");
        }
        catch (Exception e) {
            return "";
        }
    }
}
