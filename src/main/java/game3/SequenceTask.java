package game3;

public class SequenceTask extends Screen {
    private static String msgNoPlayer;
    private static String msgTimeoutSuffix;
    private final int[] steps;
    private static String msgFinishedOk;
    private static String msgTimeout;
    private final int targetY;
    private final String playerName;
    private static String msgWaitSuffix;
    private static String msgFinishedFail;
    private final int targetX;
    private static String labelSequence;
    private static String msgWaiting;

    static {
        initStrings();
    }

    public SequenceTask(int cmdX, int cmdY, String playerName, int[] steps) {
        resetState();


        this.targetX = cmdX;
        this.targetY = cmdY;
        this.playerName = playerName;
        this.steps = (steps == null ? new int[0] : steps);

        if (Settings.lastAction < 0) {
            Settings.lastAction = 0;

            Settings.pendingCount = 0;

            Settings.startTime = System.currentTimeMillis();

            Settings.selectedSlot = 0;
            Settings.clearSelection();
        }
    }

    @Override
    protected void runTick() {
        if (isDead(Player.getLocalPlayer())) {
            refreshTargets(false);
        } else {
            switch (Settings.lastAction) {
                case 0:
                    moveToTarget();
                    break;
                case 1:
                    sendNextItem();
                    break;
                case 2:
                    waitForPlayer();
                    break;
                case 3:
                    startFarming();
                    break;
                default:
                    finish();
            }
        }
    }

    private void sendNextItem() {
        if (steps.length == 0) {
            Settings.lastAction = 2;
            return;
        }

        if ((!GameState4.isOpen(GameState4.currentFloor))
                && (!GameState4.isSealed(GameState4.currentFloor))) {
            Settings.lastAction = 2;
            return;
        }

        if (Settings.pendingCount < steps.length) {
            int itemId = steps[Settings.pendingCount];
            int index = Settings.pendingCount;

            Screen screen;

            Settings.pendingCount++;
                screen = new FollowTask2(itemId);
            Logger2.pushScreen(screen);
        } else {
            Settings.lastAction = 2;
            Settings.pendingCount = 0;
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

            out[i] = (byte)(b & 0xFF);
        }

        int sum = 0;
        for (int i = 0; i < length; i++) {
            sum = ((sum * 31) + (out[i] & 0xFF)) & 0xFFFF;
        }

        int check = ((data[length] & 0xFF) << 8) | (data[(length + 1)] & 0xFF);
        if (sum != check) {
            return "";
        }
        try {
            return new String(out, 0, length, "UTF-8");
        } catch (Exception e) {}
        return "";
    }

    private static void initStrings() {
            msgNoPlayer = decryptString(new byte[]{

            });

            msgWaiting = decryptString(new byte[]{

            });

            msgWaitSuffix = decryptString(new byte[]{
                        -5, -121, -84, '\\', 'k', '\n',
                        -41, 'r', 'r', 'e', -4, 'G',
                        -49, -101, -117, -116, -82, '@',
                        0,
                        'M', -101, -7, -25
            });

            msgTimeout = decryptString(new byte[]{

            });

            msgTimeoutSuffix= decryptString(new byte[]{

            });

            msgFinishedOk= decryptString(new byte[]{

            });

            msgFinishedFail= decryptString(new byte[]{

            });

            labelSequence = decryptString(new byte[]{
                        -40, -124, -86, 92, -91, 10,
                        24, 114, 51, 17, 103, 4,
                        -40, -99, 120, 0
            });
    }

    private void moveToTarget() {
        if ((GameState4.currentFloor == targetX)
                && (GameState4.currentRoom == targetY)) {
            Settings.lastAction = 1;

            Settings.pendingCount = 0;
        } else {
            handleCommand(targetX, targetY, -1, -1);
        }
    }

    private void waitForPlayer() {

        if (Settings.selectedSlot == 0) {
            Settings.startTime = System.currentTimeMillis();
        }

        if ((playerName == null)
                || (playerName.trim().length() == 0)) {
            Logger2.showMessage(msgNoPlayer);
            Settings.lastAction = 4;
            return;
        }

        Player p;

        if ((p = Delay.findPlayer(playerName)) == null) {
            if (++Settings.selectedSlot % 10 == 1) {
                Logger2.showMessage(msgWaiting
                        + playerName + msgWaitSuffix);
            }

            if (System.currentTimeMillis() - Settings.startTime > 120000L) {
                Logger2.showMessage(msgTimeout
                        + playerName + msgTimeoutSuffix);
                Settings.lastAction = 4;
                return;
            }
            Delay.sleepMillis(2000L);
        } else if ((Math.abs(p.tileX - Player.getLocalPlayer().tileX) <= 50)
                && (Math.abs(p.tileY - Player.getLocalPlayer().tileY) <= 50)) {
            Settings.lastAction = 3;

            Settings.pendingCount = 0;
        } else {
            Player.walkTo(p.tileX, p.tileY);
            Delay.sleepMillis(300L);
        }
    }

    private void finish() {
        if (Settings.selectedCol >= 2) {
            Logger2.showMessage(msgFinishedOk);
        } else {
            Logger2.showMessage(msgFinishedFail);
        }
        Settings.lastAction = -1;
        Settings.pendingCount = 0;

        Settings.selectedSlot = 0;
        Settings.clearSelection();

        Screen backScreen;

            backScreen = Settings.currentScreen;
            Settings.currentScreen = null;

            if (backScreen != null) {
                Logger2.currentScreen = backScreen;
                return;
            }
            Logger2.currentScreen = null;
    }

    @Override
    public String toString() {
        return labelSequence;
    }

    private void startFarming() {
        if (Settings.selectedCol >= 2) {
            Settings.lastAction = 4;
            finish();
            return;
        }

        while (Settings.pendingCount < steps.length) {
            int itemId = steps[Settings.pendingCount];
            int index = Settings.pendingCount;

            Settings.pendingCount++;
            if (Logger2.hasUnitOnRow(itemId)) {
                Screen screen;

                    screen = new FarmTask(playerName, itemId);
                Logger2.pushScreen(screen);
                return;
            }
        }
        Settings.lastAction = 4;
    }
}
