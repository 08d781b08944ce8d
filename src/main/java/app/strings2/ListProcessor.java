/*
 * Walks the name list from Lists once, as a Runnable. For each entry it strips everything up to
 * the first dot and trims, so "3. Name" becomes "Name". A name found by GameController gets a
 * count that is posted to chat, sent through PacketSender and followed by travel to that place.
 * The run aborts with a message as soon as GameLoop.offline is false; a completed run logs a
 * message and clears that flag itself.
 */
package app.strings2;

public class ListProcessor
implements Runnable {
    private static String stopMessage;
    private static String notFoundPrefix;
    private static String notFoundSuffix;
    private static String doneMessage;

    static {
        ListProcessor.initStrings();
    }

    @Override
    public void run() {
        ItemList names = Lists.getNames();
        int i = 0;
        while (i < names.size()) {
            if (!GameLoop.offline) {
                GameLoop.log(stopMessage);
                return;
            }
            String entry = (String)names.elementAt(i);
            // When the entry has no dot, indexOf returns -1 and the whole entry is kept.
            String trimmed = entry.substring(entry.indexOf(".") + 1).trim();
            if (GameController.findPlayerByName(trimmed) != null) {
                int count;
                // A stored count of exactly 5 is replaced by Random2.nextInRange(11, 120); any
                // other count is sent as is.
                if ((count = Lists.getCount(trimmed)) == 5) {
                    count = Random2.nextInRange(11, 120);
                }
                ChatTabs.getInstance().addMessage(trimmed, Player.getCurrent().getSide(), String.valueOf(count));
                PacketSender.getInstance().sendTwoStringsB(trimmed, String.valueOf(count));
                GameLoop.travelToPlace(trimmed);
            } else {
                GameLoop.log(new StringBuilder(notFoundPrefix).append(trimmed).append(notFoundSuffix).toString());
            }
            ++i;
        }
        GameLoop.log(doneMessage);
        GameLoop.offline = false;
    }

    private static void initStrings() {
        ListProcessor.stopMessage = ListProcessor.decodeText(new byte[0]);
        ListProcessor.notFoundPrefix = ListProcessor.decodeText(new byte[0]);
        ListProcessor.notFoundSuffix = ListProcessor.decodeText(new byte[0]);
        ListProcessor.doneMessage = ListProcessor.decodeText(new byte[0]);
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
