/*
 * Reconnect loop meant to run as a Runnable: each pass disconnects, sleeps five seconds, reports
 * status 5, sends a connect request with the saved player name and tag, then waits on GameUtil's
 * lock. If GameUtil then supplies a host, a message with it is sent and the loop waits again. If
 * it supplies none, a decoded message is logged and GameUtil.running is cleared. Passes repeat
 * while running is set and the canvas is not on GameWorld.returnScreen, and running is false when
 * run returns.
 */
package app.strings;

public class KeepAliveTask implements Runnable {
    private static String errorMessage;
    private static String connectTarget;

    static {
        initStrings();
    }

    // Decodes an obfuscated string; the last two bytes hold a checksum, "" is returned on mismatch.
    private static String decodeString(byte[] src) {
        byte[] xorKey = {};
        int len = src.length - 2;
        byte[] buf = new byte[len];
        for (int i = 0; i < len; i++) {
            // Same scheme as the other decoders: XOR with i*13 and a key byte at (i*7+3) mod 16,
            // subtract a key byte at i mod 16, then compare a factor-31 16-bit checksum with the
            // big-endian last two bytes.
            buf[i] = (byte) (((((src[i] & 255) ^ ((i * 13) & 255)) ^ (xorKey[((i * 7) + 3) & 15] & 255)) - (xorKey[i & 15] & 255)) & 255);
        }
        int checksum = 0;
        for (int j = 0; j < len; j++) {
            checksum = ((checksum * 31) + (buf[j] & 255)) & 65535;
        }
        int confString = (((src[len] & 255) << 8) | (src[len + 1] & 255)) & 65535;
        int expected = checksum;
        if (expected != confString) {
            return "";
        }
        try {
            return new String(buf, 0, len, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    @Override
    public void run() {
        do {
            // Exceptions, interruption included, are swallowed, so a failed pass goes straight on
            // to the loop condition.
            try {
                ServerConnection.getInstance().disconnect();
                Thread.sleep(5000);
                MainCanvas.sendStatus(5);
                PacketSender.getInstance().sendServerConnect(SaveSlotMenu.playerName, SaveSlotMenu.playerTag, connectTarget);
                GameUtil.waitLock(10000);
                String str = GameUtil.getHost();
                // A null or empty host clears running, so the loop ends after this pass.
                if (str == null || str.length() <= 0) {
                    AutoPlayer.log(errorMessage);
                    GameUtil.running = false;
                } else {
                    PacketSender.getInstance().sendMessageA(str);
                    GameUtil.waitLock(5000);
                }
            } catch (InterruptedException e) {
            } catch (Exception e) {
            }
        } while (GameUtil.running && MainCanvas.currentScreen != GameWorld.returnScreen);
        // Cleared again on exit so that leaving because of the screen change also ends with
        // running false.
        GameUtil.running = false;
    }

    private static void initStrings() {
        byte[] normalSkipTiles = new byte[0];
        connectTarget = decodeString(normalSkipTiles);
        byte[] conf = new byte[0];
        errorMessage = decodeString(conf);
    }
}
