/*
 * Holds a cached Image with a creation time stamped at construction and a last-used time that
 * starts at zero.
 */
package game.core;

import javax.microedition.lcdui.Image;

public final class ImageEntry
{
  public long lastUsed;
  public Image image;
  public long createdAt;
  
  public ImageEntry() {
    this.image = null;
    this.lastUsed = 0L;
    this.createdAt = System.currentTimeMillis();
  }
}
