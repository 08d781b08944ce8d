/*
 * Screen that holds the player near a saved position. prepare snapshots the screen pair and the
 * player's coordinates, and each onTick walks toward the current tile and then attacks nearby
 * units. During respawn, if either screen value differs from the snapshot, the tick is handed to
 * handleCommand with the saved coordinates instead. findBestTarget returns the tile at the
 * player's position on every path, and in landscape mode it first walks the slots when the main
 * screen's inventory is non-empty.
 */
package app.strings;

public class ReplayScreen extends Screen {

  private static String titleText;

  static {
    initStrings();
  }

  // Decodes an encoded string; the last two bytes hold a checksum, a mismatch yields "".
  private static String decodeTextF(byte[] d) {
    int len = d.length - 2;
    byte[] buf = new byte[len];
    byte[] key = new byte[]{};
    for (int i = 0; i < len; i++) {
      buf[i] = (byte) ((((d[i] & 0xFF) ^ (i * 13 & 0xFF) ^ (key[i * 7 + 3 & 15] & 0xFF)) - (key[i & 15] & 0xFF)) & 0xFF);
    }
    int sum = 0;
    for (int i = 0; i < len; i++) sum = (sum * 31 + (buf[i] & 0xFF)) & 0xFFFF;
    if (sum != ((d[len] & 0xFF) << 8 | (d[len + 1] & 0xFF))) return "";
    try { return new String(buf, 0, len, "UTF-8"); } catch (Exception ex) { return ""; }
  }

  public final String toString() {
    return titleText;
  }

  public final void prepare() {
    super.resetAndSync();
    currentTargetId = GameState.mainScreen;
    lastSelectedSlot = GameState.subScreen;
    savedX = Player.current().posX;
    savedY = Player.current().posY;
  }

  /**
   * While the player is dead, a tick only refreshes targets during respawn and then returns.
   */
  protected final void onTick() {
    boolean state = isPlayerDead(Player.current());
    if (state) {
      if (Player.respawning) {
        refreshTargets(true);
      }
      return;
    }
    // The screen comparison runs only while Player.respawning is set; otherwise the tick goes
    // straight to walking and attacking.
    if (Player.respawning) {
      if (currentTargetId != GameState.mainScreen) {
        handleCommand(currentTargetId, lastSelectedSlot, savedX, savedY);
        return;
      }
      if (lastSelectedSlot != GameState.subScreen) {
        handleCommand(currentTargetId, lastSelectedSlot, savedX, savedY);
        return;
      }
    }
    short tileId = locateTile(Player.tileX, Player.tileY, Player.tileZ);
    goToLevel(-1, tileId);
    attackNearby(-1);
  }

  private static void initStrings() {
    byte[] titleEnc = new byte[]{};
    titleText = decodeTextF(titleEnc);
  }

  protected final Actor2 findBestTarget(Player self, int tileId, int attackType, Player extra, boolean flag) {
    if (AutoPlayer.isLandscape) {
      if (AutoPlayer.inventory[GameState.mainScreen].size() == 0) {
        return Screen.findTileAt(self.posX, self.posY);
      }
      walkSlots(attackType, flag);
      return Screen.findTileAt(self.posX, self.posY);
    }
    return Screen.findTileAt(self.posX, self.posY);
  }
}
