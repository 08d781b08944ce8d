package app.game;

/**
 * Bot step built around items 266 and 267: obtains item 267 when it is missing.
 */
public class HealthRecoveryStep extends CombatBot {
    private static String fallbackMessage;
    private static String label;

    // ── Operations ──────────────────────────────────────────────────────

    @Override
    protected void doAction() {
        String message;
        if (Player.getLocalPlayer().health <= 0) {
            resetCombat(true);
            return;
        }
        if (Player.getLocalPlayer().indexOfItem(267) == -1) {
            if (Player.getLocalPlayer().indexOfItem(266) == -1) {
                Display2.dispatchAction(20, 0, 0);
                Network.instance().sendTwoBytes(20, 0, 0);
                Delay.sleepQuietly(1000L);
                return;
            }
            if (Display2.getSlot(20) != null) {
                Player.walkTo(Display2.getSlot(20).posX, Display2.getSlot(20).posY + 168);
            }
            Delay.sleepQuietly(500L);
            Network.instance().sendByteP(Player.findItem(266).slotId);
            Delay.sleepQuietly(2500L);
            return;
        }
        message = fallbackMessage;
        GameLoop.log(message);
        GameLoop.currentScreen = null;
    }

    public final void runBase() {
        super.prepareSpells();
    }

    @Override
    public String toString() {
        return this.label;
    }

    private static String decodeText10(byte[] data) {
        int len = data.length - 2;
        byte[] result = new byte[len];
        byte[] key = new byte[]{};
        for(int i = 0; i < len; ++i) {
            int b = data[i] & 255;
            b ^= i * 13 & 255;
            b ^= key[i * 7 + 3 & 15] & 255;
            b -= key[i & 15] & 255;
            result[i] = (byte)b;
        }
        int checksum = 0;
        for(int i = 0; i < len; ++i) {
            checksum = checksum * 31 + (result[i] & 255) & '\uffff';
        }
        int expected = (data[len] & 255) << 8 | data[len + 1] & 255;
        if(checksum != expected) {
            return "";
        } else {
            try {
                return new String(result, 0, len, "UTF-8");
            } catch (Exception e) {
                return "";
            }
        }
    }

    private static void initStrings() {
        fallbackMessage = decodeText10(new byte[]{});
        label = decodeText10(new byte[]{});
    }

    // ── String pool ─────────────────────────────────────────────────────

    static {
        initStrings();
    }
}
