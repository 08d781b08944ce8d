/*
 * Pairs an image with a last-use stamp and the time the holder was constructed.
 */
package app.game;

import javax.microedition.lcdui.Image;

public final class CachedImage {
  public Image image = null;
  public long lastUsed = 0;
  public long createdAt = System.currentTimeMillis();
}
