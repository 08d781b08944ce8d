/*
 * Runnable that does nothing if the game state already equals the expected one. Otherwise it finds
 * a player index (37, else 35) and character 13, may walk next to that character, then sends the
 * expected state with the index and calls GameState.waitFor with 10000.
 */
package app.strings;

final class TargetPickTask implements Runnable {
  private final int expectedState;

  TargetPickTask(int expectedState) {
    this.expectedState = expectedState;
  }

  @Override
  public final void run() {
    if (GameState.currentState == this.expectedState) {
      return;
    }
    int mapId;
    if ((mapId = AutoPlayer.indexOfPlayer(37)) == -1) {
      mapId = AutoPlayer.indexOfPlayer(35);
    }
    Player target;
    // If character 13 is missing or in action state 15, it continues only on maps 99, 103 and
    // 134-137, and only when an index was found.
    if ((target = GameWorld.findCharacter(13)) == null || target.actionState == 15) {
      if (GameState.mapId != 99 && GameState.mapId != 103 && GameState.mapId != 134 && GameState.mapId != 135 && GameState.mapId != 136 && GameState.mapId != 137) {
        return;
      }

      if (mapId == -1) {
        return;
      }
    } else if (mapId == -1 && (Math.abs(target.x - Player.me().x) > 22 || Math.abs(target.y - Player.me().y) > 22)) {
      Player.moveTo(target.x, target.y);
      GameUtil.sleepMs(200L);
    }

    PacketSender.getInstance().sendPairD(this.expectedState, mapId);
    GameState.waitFor(10000L);
  }
}
