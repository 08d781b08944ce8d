package app.strings;

public class RouteTask extends Screen {

    private final int startX;

    private final int startY;

    private final String playerName;

    private final int targetIds[];

    private static String routeLabel;

    private static String noPlayerNameText;

    private static String waitingPrefix;

    private static String waitingSuffix;

    private static String timeoutPrefix;

    private static String timeoutSuffix;

    private static String failedMessage;
    private static String doneMessage;

    public RouteTask(int sx, int sy, String playerName, int targetIds[]) {
        resetAndSync();
        startX = sx;
        startY = sy;
        this.playerName = playerName;
        this.targetIds = targetIds != null ? targetIds : new int[0];
        if (Settings.pendingType < 0) {
            Settings.pendingType = 0;
            Settings.menuIndex = 0;
            Settings.startTime = System.currentTimeMillis();
            Settings.state = 0;
            Settings.resetCounters();
        }
    }

    @Override
    protected void onTick() {
        if (isPlayerDead(Player.getSelf())) {
            refreshTargets(false);
            return;
        }
        switch (Settings.pendingType) {
            case 0:
                moveToStart();
                break;

            case 1:
                collectNext();
                break;

            case 2:
                waitForPlayer();
                break;

            case 3:
                collectAll();
                break;

            default:
                finish();
                break;
        }
    }

    @Override
    public String toString() {
        return routeLabel;
    }

    private void moveToStart() {
        if (GameState.mapId == startX && GameState.zoneId == startY) {
            Settings.pendingType = 1;
            Settings.menuIndex = 0;
        } else {
            travelTo(startX, startY, -1, -1);
        }
    }

    private void collectNext() {
        if (targetIds.length == 0) {
            Settings.pendingType = 2;
            return;
        }
        if (GameState.isFieldMap(GameState.mapId) || GameState.isEventMap(GameState.mapId)) {
            if (Settings.menuIndex < targetIds.length) {
                int targetId = targetIds[Settings.menuIndex];
                int oldMenuIndex = Settings.menuIndex;
                Settings.menuIndex++;
                AutoPlayer.pushScreen(new PlayerScanner(targetId));
            } else {
                Settings.pendingType = 2;
                Settings.menuIndex = 0;
            }
        } else {
            Settings.pendingType = 2;
        }
    }

    private void waitForPlayer() {
        if (Settings.state == 0) {
            Settings.startTime = System.currentTimeMillis();
        }
        if (playerName == null || playerName.trim().length() == 0) {
            AutoPlayer.log(noPlayerNameText);
            Settings.pendingType = 4;
            return;
        }
        Player target;
        if ((target = GameUtil.findPlayer(playerName)) == null) {
            if (++Settings.state % 10 == 1) {
                AutoPlayer.log((new StringBuilder(waitingPrefix)).append(playerName).append(waitingSuffix).toString());
            }
            // Give up after two minutes without the player appearing
            if (System.currentTimeMillis() - Settings.startTime > 120000L) {
                AutoPlayer.log((new StringBuilder(timeoutPrefix)).append(playerName).append(timeoutSuffix).toString());
                Settings.pendingType = 4;
            } else {
                GameUtil.sleepMs(2000L);
            }
        } else if (Math.abs(target.x - Player.getSelf().x) <= 50 && Math.abs(target.y - Player.getSelf().y) <= 50) {
            Settings.pendingType = 3;
            Settings.menuIndex = 0;
        } else {
            Player.moveTo(target.x, target.y);
            GameUtil.sleepMs(300L);
        }
    }

    private void collectAll() {
        if (Settings.tickCounter >= 2) {
            Settings.pendingType = 4;
            finish();
            return;
        }
        while (Settings.menuIndex < targetIds.length) {
            int targetId = targetIds[Settings.menuIndex];
            int oldMenuIndex = Settings.menuIndex;
            Settings.menuIndex++;
            if (AutoPlayer.hasItemAt(targetId)) {
                AutoPlayer.pushScreen(new GatherTask2(playerName, targetId));
                return;
            }
        }
        Settings.pendingType = 4;
    }

    private void finish() {
        if (Settings.tickCounter >= 2) {
            AutoPlayer.log(failedMessage);
        } else {
            AutoPlayer.log(doneMessage);
        }
        Settings.pendingType = -1;
        Settings.menuIndex = 0;
        Settings.state = 0;
        Settings.resetCounters();
        Screen previousScene = Settings.currentScene;
        Settings.currentScene = null;
        if (previousScene != null) {
            AutoPlayer.currentScreen2 = previousScene;
        } else {
            AutoPlayer.currentScreen2 = null;
        }
    }

    static {
        initStrings();
    }


    // Decodes an obfuscated string; returns "" if the trailing checksum does not match.
    private static String decodeString46(byte buf[]) {
        int len = buf.length - 2;
        byte out[] = new byte[len];
        byte key[] = {};
        for (int i = 0; i < len; i++) {
            byte v = buf[i];
            out[i] = (byte) (((v & 0xff ^ i * 13 & 0xff ^ key[(i * 7 + 3) & 0xf] & 0xff) - (key[i & 0xf] & 0xff)) & 0xff);
        }

        int s = 0;
        for (int i = 0; i < len; i++) {
            s = (s * 31 + (out[i] & 0xff)) & 0xffff;
        }

        int recordCs = ((buf[len] & 0xff) << 8) | (buf[len + 1] & 0xff);
        if (s != recordCs) return "";
        try {
            return new String(out, 0, len, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    private static void initStrings() {
        noPlayerNameText = decodeString46(new byte[]{});

        waitingPrefix = decodeString46(new byte[]{});

        waitingSuffix = decodeString46(new byte[]{-5, -121, -84, 92, 107, 10, -41, 114, 114, 101, -4, 71, -49, -101, -117, -116, -82, 64, 0, 77, -101, -7, -25});


        timeoutPrefix = decodeString46(new byte[]{});

        timeoutSuffix = decodeString46(new byte[]{});


        failedMessage = decodeString46(new byte[]{});


        doneMessage = decodeString46(new byte[]{});


        routeLabel = decodeString46(new byte[]{-40, -124, -86, 92, -91, 10, 24, 114, 51, 17, 103, 4, -40, -99, 120, 0});
    }
}
