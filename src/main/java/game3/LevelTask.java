package game3;

public class LevelTask extends Screen {
    private static String labelOn;
    public int level;
    private static String labelOff;
    private static String labelPrefix;

    static {
        initStrings();
    }

    private static void initStrings() {
        labelPrefix =
                decryptString(new byte[]{

                });
        labelOn =  decryptString(new byte[]{
        });
        labelOff =  decryptString(new byte[]{

        });
    }

    public void setLevel(int level) {
        resetState();

            preferredTarget = GameState4.currentFloor;
            currentTarget = GameState4.currentRoom;

        this.level = level;
    }

    @Override
    public String toString() {
            return labelPrefix
                + (level == 1 ? labelOn : labelOff) + ")";
    }

    @Override
    protected void runTick() {
        if (isDead(Player.getLocalPlayer())) {
            refreshTargets(true);
        } else if ((!Player.canMove)
                || ((GameState4.currentFloor == preferredTarget)
                    && (GameState4.currentRoom == currentTarget))) {
            runStrategy(level);
        } else {
            handleCommand(preferredTarget, currentTarget, -1, -1);
        }
    }


    // Decodes an obfuscated string; returns "" when the trailing checksum does not match.
    private static String decryptString(byte[] data) {
        int length = data.length - 2;
        byte[] out = new byte[length];
        byte[] key = new byte[]{
        };
        for (int i = 0; i < length; i++) {
            int b = data[i] & 0xFF;
            b ^= (i * 13) & 0xFF;
            b ^= key[(i * 7 + 3) & 0xF] & 0xFF;
            b -= key[i & 0xF] & 0xFF;
            out[i] = (byte) (b & 0xFF);
        }
        int sum = 0;
        for (int i = 0; i < length; i++) {
            sum = (sum * 31 + (out[i] & 0xFF)) & 0xFFFF;
        }
        int check = ((data[length] & 0xFF) << 8) | (data[length + 1] & 0xFF);
        if (sum != check) {
            return "";
        }
        try {
            return new String(out, 0, length, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }
}
