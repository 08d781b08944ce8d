/*
 * A Screen whose action compares its stored code with GameState4.ownId. On a match it logs a
 * decoded prefix followed by the code and clears Logger2.currentScreen; otherwise it forwards the
 * code to onCommand with fixed extra arguments. setErrorCode sets the code and should precede the
 * action.
 */
package app.game;

public class ReportTask extends Screen {
  private static String messagePrefix;
  private static String description;
  private int errorCode;

  static {
    initStrings();
  }

  @Override
  protected void doAction() {
    if (GameState4.ownId == this.errorCode) {
      Logger2.log(new StringBuilder(messagePrefix).append(this.errorCode).append("!").toString());
      Logger2.currentScreen = null;
    }
    else
      onCommand(this.errorCode, -2, -1, -1);
  }

  public void setErrorCode(int errorCode) {
    // The inherited preparation runs before the code is stored.
    super.prepareSpells();
    this.errorCode = errorCode;
  }

  @Override
  public String toString() {
    return description;
  }
  private static void initStrings() {
    messagePrefix = decodeString(new byte[]{});
    description = decodeString(new byte[]{});
  }
  // Decodes an encoded string constant; yields "" when the trailing checksum does not match.
  private static String decodeString(byte[] data) {
    // Same scheme as DeviceId's decoder; the offset b stays 0, so source and target indices match.
    byte b = 0;
    int length = data.length - 2;
    byte[] buf = new byte[length];
    byte[] key = {};
    for (int si = 0, di = 0; si < length; si++, di++) {
      buf[si] = (byte) (((data[di + b] & 0xff) ^ ((si * 13) & 0xff) ^ (key[(si * 7 + 3) & 15] & 0xff)) - (key[si & 15] & 0xff) & 0xff);
    }

    int hash = 0;
    for (int i = 0; i < length; i++) {
      hash = (hash * 31 + (buf[i] & 0xff)) & 0xffff;
    }
    int storedHash = ((data[b + length] & 0xff) << 8) | (data[1 + (b + length)] & 0xff);
    if (hash != storedHash)
      return "";

    String tmp1;
    try {
      tmp1 = new String(buf, 0, length, "UTF-8");
    }
    catch (Exception ex) {
      tmp1 = "";
    }
    return tmp1;
  }
}
