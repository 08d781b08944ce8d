/*
 * Runs an auto-play mode that fights around the spot where reset was called. It records that map,
 * zone and coordinates. Each tick it attacks and picks up items while on that map and zone, or
 * anywhere when autoReturn is off, and otherwise walks back to the saved spot. findBestBlock may
 * move the slot forward when a buffer queue for the current map is waiting. The label shown by
 * toString is decoded once at class load.
 */
package game.core;

public class Fighter extends AutoPlayer {
  private static String label;

  static {
    initLabel();
  }

  private static String decodeCipherText(byte[] data) {
    if (data.length < 2) return "";
    int len = data.length - 2;
    byte[] dec = new byte[len];
    // Sixteen entries, so the &15 masks in the loop always index within the key.
    byte[] key = new byte[16];
    key[0] = -68;
    key[1] = -12;
    key[2] = -23;
    key[4] = 125;
    key[5] = 17;
    key[6] = -20;
    key[7] = 65;
    key[8] = 18;
    key[9] = -86;
    key[10] = -1;
    key[11] = 54;
    key[12] = -118;
    key[13] = -20;
    key[14] = 63;
    key[15] = -48;
    byte[] k = key;
    for (int i = 0; i < len; i++) {
      // XOR with i*13 and the key entry at (i*7+3)&15, then subtract the entry at i&15, all modulo
      // 256.
      dec[i] = (byte) ((data[i] & 255 ^ i * 13 & 255 ^ k[i * 7 + 3 & 15] & 255) - (k[i & 15] & 255) & 255);
    }
    // the last two bytes hold a checksum of the decoded text
    int h = 0;
    for (int i = 0; i < len; i++) {
      h = h * 31 + (dec[i] & 255) & 65535;
    }
    int storedHash = (data[len] & 255) << 8 | data[len + 1] & 255;
    if (h != storedHash) {
      return "";
    }
    try {
      return new String(dec, 0, len, "UTF-8");
    } catch (Exception ex) {
      return "";
    }
  }

  @Override
  public final String toString() {
    return label;
  }

  /**
   * Must precede update: it fixes the return point that update compares with and walks back to.
   */
  public final void reset() {
    super.beginRound();
    lastType = Settings2.mapId;
    currentSlot = Settings2.zoneId;
    lastX = Player.getLocal().posX;
    lastY = Player.getLocal().posY;
  }

  @Override
  public final void update() {
    if (isDead(Player.getLocal())) {
      if (Player.autoReturn) {
        resetState(true);
        return;
      }
    } else {
      // Parsed as !autoReturn || (same map && same zone), so with autoReturn off the player never
      // walks back.
      if (!Player.autoReturn || this.lastType == Settings2.mapId && this.currentSlot == Settings2.zoneId) {
        performAction(-1, buildFlags(Player.searchMode, Player.searchRange, Player.searchFlag));
        scanAndPick(-1);
      } else {
        handleCommand(this.lastType, this.currentSlot, lastX, lastY);
      }
    }
  }

  private static void initLabel() {
    label = decodeCipherText(new byte[] {});
  }

  @Override
  protected final Combatant findBestBlock(Player p, int segOverride, int deltaMode, Player n, boolean perpendicular) {
    if (AutoBot.optionEnabled && AutoBot.bufferQueues[Settings2.mapId].size() > 0) {
      advanceSlot(deltaMode, perpendicular);
      return AutoPlayer.findBlockAt(p.posX, p.posY);
    }
    return AutoPlayer.findBlockAt(p.posX, p.posY);
  }
}
