package app.strings2;

public class WaitAction extends BotController {
    private static String label;

    static {
        initStrings();
    }

    private static String decodeString58(byte[] encoded) {
        int n = encoded.length - 2;
        byte[] decoded = new byte[n];
        byte[] key = new byte[]{};
        for (int k = 0; k < n; ++k) {
            int b = encoded[k] & 0xFF;
            int t1 = (k * 13) & 0xFF;
            decoded[k] = (byte) ((b ^ t1 ^ (key[(k * 7 + 3) & 0x0F] & 0xFF)) - (key[k & 0x0F] & 0xFF) & 0xFF);
        }
        int checksum = 0;
        for (int m = 0; m < n; ++m) {
            checksum = (checksum * 31 + (decoded[m] & 0xFF)) & 0xFFFF;
        }
        if (checksum != ((encoded[n] & 0xFF) << 8 | (encoded[n + 1] & 0xFF))) return "";
        try {
            return new String(decoded, 0, n, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    public final void prepare() {
        super.reset();
        pendingScreen = GameState.mapId;
        targetIndex = GameState.zoneId;
        savedX = Player.getInstance().posX;
        savedY = Player.getInstance().posY;
    }

    @Override
    public final void update() {
        if (isAlive(Player.getInstance())) {
            if (Player.autoReturn) {
                refreshBuildings(true);
                return;
            }
            return;
        }
        if (Player.autoReturn
                && (pendingScreen != GameState.mapId || targetIndex != GameState.zoneId)) {
            onCommand(pendingScreen, targetIndex, savedX, savedY);
            return;
        }
        boolean isBusy = hasBlockingBuilding(Player.huntRange, Player.huntMode, Player.huntFilter);
        updateTarget(-1, isBusy);
        attackNearby(-1);
    }

    @Override
    protected final Unit findBestBuilding(Player selected, int pendingAction, int targetIndex, Player src, boolean flag) {
        if (GameLoop.refreshItemList && GameLoop.groupIds[(GameState.mapId)].size() > 0) {
            moveToNextSpot(targetIndex, flag);
            return BotController.findBuildingAt(selected.posX, selected.posY);
        }
        return BotController.findBuildingAt(selected.posX, selected.posY);
    }

    @Override
    public final String toString() {
        return label;
    }

    private static void initStrings() {
        label = decodeString58(new byte[]{});
    }
}
