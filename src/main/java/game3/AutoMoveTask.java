package game3;

final class AutoMoveTask implements Runnable {

    private final int targetIndex;

    AutoMoveTask(int targetIndex) {
        this.targetIndex = targetIndex;
    }

    @Override
    public final void run() {
        if (GameConstants.lastTargetIndex == targetIndex) {
            return;
        }
        Player player;
        int invIndex = AutoBot.indexOfBotById(37);
        if (invIndex == -1) {
            invIndex = AutoBot.indexOfBotById(35);
        }
        if ((player = GameState.getPlayerById(13)) != null && player.kind != 15) {
            if (invIndex == -1) {
                if (Math.abs(player.posX - Player.getLocalPlayer().posX) > 22
                        || Math.abs(player.posY - Player.getLocalPlayer().posY) > 22) {
                    Player.moveTo(player.posX, player.posY);
                    GameUtil.sleepMillis(200L);
                }
            }
        } else {
            if (GameConstants.currentScreenId != 99
                    && GameConstants.currentScreenId != 103
                    && GameConstants.currentScreenId != 134
                    && GameConstants.currentScreenId != 135
                    && GameConstants.currentScreenId != 136
                    && GameConstants.currentScreenId != 137) {
                return;
            }
            if (invIndex == -1) {
                return;
            }
        }
        PacketSender.getInstance().sendIntPairE(targetIndex, invIndex);
        GameConstants.setCooldown(10000L);
    }
}
