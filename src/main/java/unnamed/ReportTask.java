/*
 * Bot task that acts on a stored error code when executed. If the code equals MapInfo.X, it shows
 * a message built from a decoded prefix and the code, then clears Logger2's current screen; any
 * other code goes to handleClick. setErrorCode calls sendSkillBar on the superclass before storing
 * the code, and toString returns a decoded label.
 */
package unnamed;

public class ReportTask extends AutoBot {

    private int errorCode;
    private static String messagePrefix;
    private static String label;

    static {
        initStrings();
    }

    @Override
    protected void execute() {
        if (MapInfo.X == this.errorCode) {
            // The message is the decoded prefix, the code and "!"; for code 7 it ends in "7!".
            Logger2.showMessage(new StringBuilder(messagePrefix).append(this.errorCode).append("!").toString());
            // Clearing the current screen happens only on this path, after the message is shown.
            Logger2.currentScreen = null;
            return;
        }
        // Passes the code with the fixed values -2, -1 and -1.
        handleClick(this.errorCode, -2, -1, -1);
    }

    public void setErrorCode(int errorCode) {
        // The superclass call runs before the new code is stored, so it still sees the old one.
        super.sendSkillBar();
        this.errorCode = errorCode;
    }

    @Override
    public String toString() {
        return label;
    }

    private static void initStrings() {
        messagePrefix = decodeString(new byte[]{});
        label         = decodeString(new byte[]{});
    }

    // The last two bytes hold a checksum of the decoded text.
    private static String decodeString(byte[] encrypted) {
        int len = encrypted.length - 2;
        byte[] decrypted = new byte[len];
        byte[] keyTable = new byte[]{};

        int j;
        int k;
        for(j = 0; j < len; ++j) {
            k = (encrypted[j] & 255 ^ j * 13 & 255 ^ keyTable[j * 7 + 3 & 15] & 255) - (keyTable[j & 15] & 255);
            decrypted[j] = (byte)k;
        }

        j = 0;

        for(k = 0; k < len; ++k) {
            j = (j * 31 + (decrypted[k] & 255)) & '\uffff';
        }

        if(j != ((encrypted[len] & 255) << 8 | encrypted[len + 1] & 255)) {
            return "";
        } else {
            try {
                String newString = new String(decrypted, 0, len, "UTF-8");
                return newString;
            } catch (Exception e) {
                return "";
            }
        }
    }
}
