package game.core;

public class PingTask implements Runnable {
    private static String noHostMessage;
    private static String registrationExtra;

    // Decodes an embedded string; the last two bytes hold a checksum, a mismatch yields "".
    private static String decodeString(final byte[] data) {
        if (data.length < 2) return "";
        final int length = data.length - 2;
        final byte[] decoded = new byte[length];
        final byte[] keys = {};
        if (keys.length == 0) return "";
        for (int i = 0; i < length; ++i) {
            final int value = (data[i] & 0xFF ^ (i * 13 & 0xFF) ^ (keys[(i * 7 + 3 & 0xF)] & 0xFF)) - (keys[(i & 0xF)] & 0xFF) & 0xFF;
            decoded[i] = (byte)value;
        }
        int checksum = 0;
        for (int j = 0; j < length; ++j) {
            checksum = checksum * 31 + (decoded[j] & 0xFF) & 0xFFFF;
        }
        int expected = 0;
        for (int k = 0; k < 2; ++k) {
            expected = (expected << 8 | (data[length + k] & 0xFF));
        }
        if (checksum != expected) {
            return "";
        }
        try {
            return new String(decoded, 0, length, "UTF-8");
        }
        catch (Exception ex) {
            return "";
        }
    }
    
    static {
        initEncodedStrings();
    }
    
    @Override
    public void run() {
        do {
            try {
                SocketSession.getInstance().disconnect();
                Thread.sleep(5000L);
                GameScreen.sendReport(5);
                ServerPacketSender.getInstance().sendRegistration(GameMenu.playerName, GameMenu.playerPassword, PingTask.registrationExtra);
                // Blocks for up to 10 seconds for a signal, and the host is read whether or not
                // one came.
                GameController.awaitSignal(10000L);
                String serverAddr;
                if ((serverAddr = GameController.getHost()) != null && serverAddr.length() > 0) {
                    ServerPacketSender.getInstance().sendStringF(serverAddr);
                    // the character list may still wake this thread: wait for the world itself
                    for (long end = System.currentTimeMillis() + 5000L; GameScreen.currentScreen != AbilityTable.gameScreen && System.currentTimeMillis() < end; ) {
                        GameController.awaitSignal(100L);
                    }
                }
                else {
                    AutoBot.log(PingTask.noHostMessage);
                    // Clearing running makes the loop condition fail, so no further rounds start.
                    GameController.running = false;
                }
            }
            catch (InterruptedException ex) {
            }
            catch (Exception ex2) {}
        } while (GameController.running && GameScreen.currentScreen != AbilityTable.gameScreen);
        // Also cleared when the loop ends because the game screen appeared.
        GameController.running = false;
    }
    
    private static void initEncodedStrings() {
        registrationExtra = decodeString(new byte[] {});
        noHostMessage = decodeString(new byte[] {});
    }
}
