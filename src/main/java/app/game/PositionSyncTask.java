package app.game;

/**
 * Sends a state request for the given id, first walking toward
 * player 13 when it is far from the local player.
 */
final class PositionSyncTask implements Runnable {

    private final int stateId;

    PositionSyncTask(int stateId) {
        this.stateId = stateId;
    }

    @Override
    public final void run() {
        if (GameState4.currentState == stateId) {
            return;
        }
        int playerIndex;
        if ((playerIndex = GameLoop.indexOfPlayerById(37)) == -1) {
            playerIndex = GameLoop.indexOfPlayerById(35);
        }

        Player player;
        if ((player = Display2.findPlayer(13)) != null && player.state != 15) {
            // Player id 13
            if (playerIndex == -1
                    && (Math.abs(player.posX - Player.getLocalPlayer().posX) > 22
                    || Math.abs(player.posY - Player.getLocalPlayer().posY) > 22)) {
                Player.walkTo(player.posX, player.posY);
                Delay.sleepQuietly(200L);
            }
        } else if (GameState4.screenId == 99
                || GameState4.screenId == 103
                || GameState4.screenId == 134
                || GameState4.screenId == 135
                || GameState4.screenId == 136
                || GameState4.screenId == 137) {
            if (playerIndex == -1) {
                return;
            }
        } else {
            return;
        }

        Network.instance().sendTwoBytesB(stateId, playerIndex);
        GameState4.waitFor(10000L);
    }
}
