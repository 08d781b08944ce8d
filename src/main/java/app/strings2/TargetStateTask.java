/*
 * A BotController task aimed at one game state. Each update either finishes, when
 * GameState.currentState equals the target, or issues a command toward it through onCommand.
 * Finishing writes a log line that names the state and clears GameLoop.currentScreen.
 * setTargetState resets the controller before it stores the target.
 */
package app.strings2;

public class TargetStateTask extends BotController {
    private static String label;
    private static String messagePrefix;
    private int targetState;

    static {
        initStrings();
    }

    // Decodes an obfuscated string; returns "" when the trailing checksum does not match.
    private static String decodeString(byte[] data) {
        int length = data.length - 2;
        byte[] decoded = new byte[length];
        byte[] key = {};

        for (int i = 0; i < length; i++) {
            int encodedByte = data[i] & 255;
            int mixKey = key[(i * 7 + 3) & 15] & 255;
            decoded[i] = (byte) (((encodedByte ^ (i * 13 & 255)) ^ mixKey) - (key[i % 16] & 255) & 255);
        }

        int hash = 0;

        for (int i = 0; i < length; i++) {
            hash = ((hash * 31) + (decoded[i] & 255)) & 65535;
        }

        int storedHash = ((data[length] & 255) << 8) | (data[length + 1] & 255);
        if (hash != storedHash) {
            return "";
        }

        try {
            return new String(decoded, 0, length, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    @Override
    protected void update() {
        // The state is compared on every update, and until it matches, the same command is sent
        // again on each call.
        if (GameState.currentState == targetState) {
            // The log line is messagePrefix, then the state number, then "!"; for state 3 that is
            // messagePrefix + "3!".
            GameLoop.log(messagePrefix + targetState + "!");
            GameLoop.currentScreen = null;
        } else {
            onCommand(targetState, -2, -1, -1);
        }
    }

    public void setTargetState(int state) {
        // The superclass reset runs before the new target is stored, so whatever reset clears does
        // not carry over to the new target.
        super.reset();
        targetState = state;
    }

    @Override
    public String toString() {
        // Returns label, which is set once when the class loads.
        return label;
    }

    private static void initStrings() {
        messagePrefix = decodeString(new byte[] {});
        label = decodeString(new byte[] {});
    }
}
