package unnamed;

public class RouteTask extends AutoBot {
    private final int targetX;
    private final int targetY;
    private final String playerName;
    private final int[] ids;
    private static String label;
    private static String noTargetMessage;
    private static String waitPrefix;
    private static String waitSuffix;
    private static String timeoutPrefix;
    private static String timeoutSuffix;
    private static String successMessage;
    private static String failureMessage;

    static {
        initStrings();
    }

    public RouteTask(int x, int y, String playerName, int[] ids) {
        super.sendSkillBar();
        this.targetX = x;
        this.targetY = y;
        this.playerName = playerName;
        this.ids = ids == null ? new int[0] : ids;
        if (GameSettings.lastLevel < 0) {
            GameSettings.lastLevel = 0;
            GameSettings.frameCounter = 0;
            GameSettings.lastTime = System.currentTimeMillis();
            GameSettings.pendingAction = 0;
            GameSettings.resetPending();
        }
    }
    @Override
    protected void tick() {
        if (isDead(Avatar.getSelf())) {
            this.resetQueue(false);
            return;
        }
        switch (GameSettings.lastLevel) {
            case 0:
                this.checkAtStart();
                return;
            case 1:
                this.pickupNext();
                return;
            case 2:
                this.waitForTarget();
                return;
            case 3:
                this.processItems();
                return;
            default:
                this.finishRoute();
                return;
        }
    }
    private void pickupNext() {
        if (this.ids.length == 0) {
            GameSettings.lastLevel = 2;
            return;
        }
        if (!MapInfo.canPickUpOn(MapInfo.mapId) && !MapInfo.canUseItemsOn(MapInfo.mapId)) {
            GameSettings.lastLevel = 2;
            return;
        }
        if (GameSettings.frameCounter < this.ids.length) {
            int itemId = this.ids[GameSettings.frameCounter];
            int index = GameSettings.frameCounter++;
            TaskManager.pushScreen(new AreaItemUser(itemId));
            return;
        }
        GameSettings.lastLevel = 2;
        GameSettings.frameCounter = 0;
    }
private void checkAtStart() {
        if (MapInfo.mapId == this.targetX && MapInfo.zoneId == this.targetY) {
            GameSettings.lastLevel = 1;
            GameSettings.frameCounter = 0;
            return;
        }
        this.handleClick(this.targetX, this.targetY, -1, -1);
    }
    private void waitForTarget() {
        if (GameSettings.pendingAction == 0) {
            GameSettings.lastTime = System.currentTimeMillis();
        }
        if (this.playerName == null || this.playerName.trim().length() == 0) {
            TaskManager.showMessage(noTargetMessage);
            GameSettings.lastLevel = 4;
            return;
        }
        Avatar target = BotController.findPlayerByName(this.playerName);
        if (target == null) {
            ++GameSettings.pendingAction;
            if (GameSettings.pendingAction % 10 == 1) {
                StringBuilder wait = new StringBuilder(waitPrefix);
                wait.append(this.playerName).append(waitSuffix);
                TaskManager.showMessage(wait.toString());
            }
            if (System.currentTimeMillis() - GameSettings.lastTime > 120000L) {
                StringBuilder timeout = new StringBuilder(timeoutPrefix);
                timeout.append(this.playerName).append(timeoutSuffix);
                TaskManager.showMessage(timeout.toString());
                GameSettings.lastLevel = 4;
                return;
            }
            BotController.sleepQuietly(2000L);
            return;
        }
        if (Math.abs(target.posX - Avatar.getSelf().posX) <= 50 && Math.abs(target.posY - Avatar.getSelf().posY) <= 50) {
            GameSettings.lastLevel = 3;
            GameSettings.frameCounter = 0;
            return;
        }
        Avatar.moveTo(target.posX, target.posY);
        BotController.sleepQuietly(300L);
    }
    private void finishRoute() {
        if (GameSettings.pendingY >= 2) {
            TaskManager.showMessage(successMessage);
        } else {
            TaskManager.showMessage(failureMessage);
        }
        GameSettings.lastLevel = -1;
        GameSettings.frameCounter = 0;
        GameSettings.pendingAction = 0;
        GameSettings.resetPending();
        AutoBot previous = GameSettings.currentScreen;
        GameSettings.currentScreen = null;
        if (previous != null) {
            TaskManager.currentScreen = previous;
        } else {
            TaskManager.currentScreen = null;
        }
    }
    public String toString() {
        return label;
    }

    // Decodes a stored string; the last two bytes hold a checksum, and a mismatch yields "".
    private static String decodeText21(byte[] data) {
        byte[] key = new byte[] { };
        int length = data.length - 2;
        byte[] out = new byte[length];
        for (int k = 0; k < length; k++) {
            out[k] = (byte)(((data[k] & 0xFF) ^ ((k * 13 + 0) & 0xFF) ^ (key[(k * 7 + 3) & 15] & 0xFF)) - (key[k & 15] & 0xFF) & 0xFF);
        }
        int computed = 0;
        for (int i = 0; i < length; i++) computed = (computed * 31 + (out[i] & 0xFF)) & 0xFFFF;
        if (computed != (((data[length] & 0xFF) << 8) | (data[length + 1] & 0xFF))) return "";
        try { return new String(out, 0, length, "UTF-8"); } catch (Exception e) { return ""; }
    }

    private static void initStrings() {
        noTargetMessage = decodeText21(new byte[] { });
        waitPrefix = decodeText21(new byte[] { });
        byte[] decoded11 = new byte[23];
        decoded11[0] = -5;
        decoded11[1] = -121;
        decoded11[2] = -84;
        decoded11[3] = 92;
        decoded11[4] = 107;
        decoded11[5] = 10;
        decoded11[6] = -41;
        decoded11[7] = 114;
        decoded11[8] = 114;
        decoded11[9] = 101;
        decoded11[10] = -4;
        decoded11[11] = 71;
        decoded11[12] = -49;
        decoded11[13] = -101;
        decoded11[14] = -117;
        decoded11[15] = -116;
        decoded11[16] = -82;
        decoded11[17] = 64;
        decoded11[19] = 77;
        decoded11[20] = -101;
        decoded11[21] = -7;
        decoded11[22] = -25;
        waitSuffix = decodeText21(decoded11);
        timeoutPrefix = decodeText21(new byte[] { });
        timeoutSuffix = decodeText21(new byte[] { });
        successMessage = decodeText21(new byte[] { });
        failureMessage = decodeText21(new byte[] { });
        byte[] decoded22 = new byte[16];
        decoded22[0] = -40;
        decoded22[1] = -124;
        decoded22[2] = -86;
        decoded22[3] = 92;
        decoded22[4] = -91;
        decoded22[5] = 10;
        decoded22[6] = 24;
        decoded22[7] = 114;
        decoded22[8] = 51;
        decoded22[9] = 17;
        decoded22[10] = 103;
        decoded22[11] = 4;
        decoded22[12] = -40;
        decoded22[13] = -99;
        decoded22[14] = 120;
        label = decodeText21(decoded22);
    }

    private void processItems() {
        if (GameSettings.pendingY >= 2) {
            GameSettings.lastLevel = 4;
            this.finishRoute();
            return;
        }
        while (GameSettings.frameCounter < this.ids.length) {
            int itemId = this.ids[GameSettings.frameCounter];
            int index = GameSettings.frameCounter++;
            if (!TaskManager.hasUnitInZone(itemId)) continue;
            TaskManager.pushScreen(new GatherTask(this.playerName, itemId));
            return;
        }
        GameSettings.lastLevel = 4;
    }
}
