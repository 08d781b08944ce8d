package game3;

public class WaitScreen
        extends BotController {
    public final void reset() {
        super.resetState();
        this.preferredTarget = GameConstants.homeMap;
        this.currentTarget = GameConstants.homeZone;
        this.lastX = Player.getInstance().posX;
        this.lastY = Player.getInstance().posY;
    }

    @Override
    protected final Building findBestSite(Player player, int rowId, int stage, Player targetPlayer, boolean preferFast) {
        if (AutoBot.debugMode && AutoBot.roomLists[GameConstants.homeMap].size() > 0) {
            cycleWaypoint(stage, preferFast);
            return findSiteAt(player.posX, player.posY);
        }
        return findSiteAt(player.posX, player.posY);
    }

    @Override
    public final void runTick() {
        if (isDead(Player.getInstance())) {
            if (Player.autoReturn) {
                refreshTargets(true);
            }
            return;
        }
        if (Player.autoReturn && (preferredTarget != GameConstants.homeMap || currentTarget != GameConstants.homeZone)) {
            handleCommand(preferredTarget, currentTarget, lastX, lastY);
            return;
        }
        handleCombat(-1, hasBlockingEnemy(Player.attackMode, Player.attackRange, Player.attackFilter));
        attackNearby(-1);
    }

    @Override
    public final String toString() {
        return label;
    }

    private static String label;

    private static void initStrings() {
        label = decodeText(new byte[]{});
    }

    static {
        initStrings();
    }

    // Decodes an obfuscated string; returns "" when the trailing checksum does not match.
    private static String decodeText(byte[] data) {
        int length = data.length - 2;
        byte[] decoded = new byte[length];
        byte[] key = new byte[16];
        for (int j = 0; j < length; j++) {
            decoded[j] = (byte) ((data[j] & 0xFF ^ j * 13 & 0xFF ^ key[(j * 7 + 3 & 0xF)] & 0xFF) - (key[(j & 0xF)] & 0xFF) & 0xFF);
        }
        int hash = 0;
        for (int j = 0; j < length; j++) {
            hash = hash * 31 + (decoded[j] & 0xFF) & 0xFFFF;
        }
        if (hash != ((data[length] & 0xFF) << 8 | data[(length + 1)] & 0xFF)) {
            return "";
        }
        try {
            return new String(decoded, 0, length, "UTF-8");
        } catch (Exception ex) {
        }
        return "";
    }
}
