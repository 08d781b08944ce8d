/*
 * Runs the route as a step machine on Settings.pendingKind: 0 travels to the target, 1 pushes one
 * ItemSweepTask per id, 2 waits for and approaches the receiver, 3 pushes one ItemTask per id, and
 * any other value finishes. Each update does one small piece and returns, and the pushed tasks run
 * in between. Settings.pendingMode indexes ids in steps 1 and 3, while pendingRequests and
 * lastTime time the wait. Finishing hands Settings.currentScreen back to AutoBot.currentScreen.
 */
package game.core;

/**
 * The daily trade route of the giver: goes to the target map and zone, withdraws each listed item
 * type from storage (ItemSweepTask), waits up to two minutes for the named receiver, then trades
 * each listed item type to it (ItemTask) and reports success or failure. Its progress lives in
 * Settings (pendingKind = step, pendingMode = index in the list) so that it survives the pushes.
 */
public class RouteTask extends AutoPlayer {
    private final int targetMap;
    private final int targetZone;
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

    public RouteTask(int map, int zone, String playerName, int[] ids) {
        super.beginRound();
        this.targetMap = map;
        this.targetZone = zone;
        this.playerName = playerName;
        this.ids = ids == null ? new int[0] : ids;
        // A negative step means no route is in progress; otherwise the saved step and index are
        // kept, so a RouteTask built while one is running resumes it.
        if (Settings.pendingKind < 0) {
            Settings.pendingKind = 0;
            Settings.pendingMode = 0;
            Settings.lastTime = System.currentTimeMillis();
            Settings.pendingRequests = 0;
            Settings.resetPending();
        }
    }

    private static void initStrings() {
        noTargetMessage = decodeString(new byte[0]);
        waitPrefix = decodeString(new byte[0]);
        waitSuffix = decodeString(new byte[0]);
        timeoutPrefix = decodeString(new byte[0]);
        timeoutSuffix = decodeString(new byte[0]);
        successMessage = decodeString(new byte[0]);
        failureMessage = decodeString(new byte[0]);
        label = decodeString(new byte[0]);
    }

    @Override
    protected void update() {
        if (isDead(Player.getLocal())) {
            this.resetState(false);
            return;
        }
        switch (Settings.pendingKind) {
            case 0:
                this.checkAtStart();
                return;
            case 1:
                this.withdrawNext();
                return;
            case 2:
                this.waitForTarget();
                return;
            case 3:
                this.tradeItems();
                return;
            // Step 4 and every other value outside 0 to 3, including -1, end the route here.
            default:
                this.finishRoute();
                return;
        }
    }

    private void checkAtStart() {
        if (Settings2.mapId == this.targetMap && Settings2.zoneId == this.targetZone) {
            Settings.pendingKind = 1;
            Settings.pendingMode = 0;
            return;
        }
        this.handleCommand(this.targetMap, this.targetZone, -1, -1);
    }

    private void withdrawNext() {
        if (this.ids.length == 0) {
            Settings.pendingKind = 2;
            return;
        }
        // Withdrawals happen only on a town or safe map; elsewhere the whole list is skipped and
        // the route goes straight to waiting.
        if (!Settings2.isTownMap(Settings2.mapId) && !Settings2.isSafeMap(Settings2.mapId)) {
            Settings.pendingKind = 2;
            return;
        }
        if (Settings.pendingMode < this.ids.length) {
            int itemId = this.ids[Settings.pendingMode];
            // The index moves on before the push, so when control returns the next tick takes the
            // following id: ids {7, 9} push 7, then 9, then move to step 2.
            Settings.pendingMode++;
            AutoBot.pushScreen(new ItemSweepTask(itemId));
            return;
        }
        Settings.pendingKind = 2;
        Settings.pendingMode = 0;
    }

    private void waitForTarget() {
        // The timeout clock restarts on every tick until the first miss is counted, so the two
        // minutes run from when the receiver was first found absent.
        if (Settings.pendingRequests == 0) {
            Settings.lastTime = System.currentTimeMillis();
        }
        if (this.playerName == null || this.playerName.trim().length() == 0) {
            AutoBot.log(noTargetMessage);
            Settings.pendingKind = 4;
            return;
        }
        Player target = GameController.findPlayerByName(this.playerName);
        if (target == null) {
            ++Settings.pendingRequests;
            // Logs on the 1st, 11th, 21st miss and so on; with the 2 s sleep per miss, a full 120
            // s timeout gives about 60 misses and six messages.
            if (Settings.pendingRequests % 10 == 1) {
                AutoBot.log(new StringBuilder(waitPrefix).append(this.playerName).append(waitSuffix).toString());
            }
            if (System.currentTimeMillis() - Settings.lastTime > 120000L) {
                AutoBot.log(new StringBuilder(timeoutPrefix).append(this.playerName).append(timeoutSuffix).toString());
                Settings.pendingKind = 4;
                return;
            }
            GameController.sleepMillis(2000L);
            return;
        }
        // Close enough means within 50 on each axis, a square rather than a circle: offsets (50,
        // -50) count as in reach.
        if (Math.abs(target.posX - Player.getLocal().posX) <= 50 && Math.abs(target.posY - Player.getLocal().posY) <= 50) {
            Settings.pendingKind = 3;
            Settings.pendingMode = 0;
            return;
        }
        Player.moveTo(target.posX, target.posY);
        GameController.sleepMillis(300L);
    }

    private void tradeItems() {
        // pendingStage is not written in this file; a value of 2 or more both stops trading and
        // makes finishRoute log success.
        if (Settings.pendingStage >= 2) {
            Settings.pendingKind = 4;
            this.finishRoute();
            return;
        }
        // Ids for which hasUnitAtLevel is false are skipped in the same tick; only one ItemTask is
        // pushed per tick.
        while (Settings.pendingMode < this.ids.length) {
            int itemId = this.ids[Settings.pendingMode];
            Settings.pendingMode++;
            if (!AutoBot.hasUnitAtLevel(itemId)) continue;
            AutoBot.pushScreen(new ItemTask(this.playerName, itemId));
            return;
        }
        // Reached when every id has been tried; the next tick finishes the route through the
        // default case.
        Settings.pendingKind = 4;
    }

    private void finishRoute() {
        if (Settings.pendingStage >= 2) {
            AutoBot.log(successMessage);
        } else {
            AutoBot.log(failureMessage);
        }
        // Setting the step to -1 lets the next RouteTask constructor start a fresh route at step
        // 0.
        Settings.pendingKind = -1;
        Settings.pendingMode = 0;
        Settings.pendingRequests = 0;
        Settings.resetPending();
        // The saved screen goes back to AutoBot and the saved slot is cleared.
        AutoPlayer previous = Settings.currentScreen;
        Settings.currentScreen = null;
        AutoBot.currentScreen = previous;
    }

    @Override
    public String toString() {
        return label;
    }

    // Decodes an obfuscated string; the last two bytes hold a checksum of the decoded text.
    private static String decodeString(byte[] data) {
        if (data.length < 2) return "";
        int length = data.length - 2;
        byte[] out = new byte[length];
        byte[] key = new byte[] {};
        if (key.length == 0) return "";
        for (int i = 0; i < length; i++) {
            out[i] = (byte) (((data[i] & 0xFF) ^ (i * 13 & 0xFF) ^ (key[i * 7 + 3 & 0xF] & 0xFF)) - (key[i & 0xF] & 0xFF) & 0xFF);
        }
        int sum = 0;
        for (int i = 0; i < length; i++) {
            sum = sum * 31 + (out[i] & 0xFF) & 0xFFFF;
        }
        if (sum != ((data[length] & 0xFF) << 8 | data[length + 1] & 0xFF)) {
            return "";
        }
        try {
            return new String(out, 0, length, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }
}
