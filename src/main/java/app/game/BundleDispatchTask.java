/*
 * Runs a bundle hand-in on its own thread. It gathers the player's items whose type code is 454
 * and, when there are at least 20, removes 20 of them from the inventory. It then records the
 * batch and its owner in Display2, sends them through PacketSender and resets the owner's stage.
 * Fewer than 20 shows a warning, and any exception shows errorMessage.
 */
package app.game;

public final class BundleDispatchTask implements Runnable {
    private final Mission owner;
    private static String errorMessage;

    static {
        initErrorMessage();
    }

    BundleDispatchTask(Mission owner) {
        super();
        this.owner = owner;
    }

    public void run() {
        try {
            SyncVector bag = new SyncVector();
            Mission[] items = Player.getInstance().items;
            for (int i = 0; i < items.length; i++) {
                if (items[i] != null && items[i].type.code == 454) {
                    bag.addElement(items[i]);
                }
            }
            if (bag.size() < 20) {
                GameCanvas.showWarningDialog(EncodedStrings.notEnoughItems);
            } else {
                // The batch array has 24 slots; only the first 20 are filled and the rest stay
                // null.
                Mission[] batch = new Mission[24];
                // bag holds matches in slot order and is drained from its end, so with 23 matches
                // the 20 highest slots are taken and the first three stay.
                for (int i = 0; i < 20; i++) {
                    Mission item = (Mission) bag.elementAt(bag.size() - 1);
                    batch[i] = item;
                    // Each item's weight field is used as its slot in items. The slot is emptied
                    // before the send, so it stays empty even if the send throws.
                    items[item.weight] = null;
                    bag.removeElementAt(bag.size() - 1);
                }
                Display2.pendingItem = owner;
                Display2.pendingItems = batch;
                PacketSender.instance().sendItemSlotsB(owner, batch);
                owner.stage = 0;
                if (Player.getInstance().companion != null) {
                    PacketSender.instance().sendStringByte(Player.getInstance().companion.name, 0);
                }
                Thread.sleep(2000L);
            }
        } catch (Exception e) {
            GameCanvas.showWarningDialog(errorMessage);
        }
    }

    private static void initErrorMessage() {
        errorMessage = decodeString(new byte[] { });
    }

    // Decodes an encoded string; returns an empty string when the trailing checksum does not match.
    private static String decodeString(byte[] data) {
        int length = data.length - 2;
        byte[] decoded = new byte[length];
        byte[] key = new byte[] { };
        for (int index = 0; index < length; index++) {
            decoded[index] = (byte) ((data[index] & 255 ^ (index * 13) & 255 ^ key[(index * 7 + 3) & 15] & 255) - (key[index & 15] & 255) & 255);
        }
        int checksum = 0;
        for (int j = 0; j < length; j++) {
            checksum = checksum * 31 + (decoded[j] & 255) & 0xFFFF;
        }
        if (checksum != ((data[length] & 255) << 8 | data[length + 1] & 255)) {
            return "";
        }
        try {
            return new String(decoded, 0, length, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }
}
