/*
 * Pairs a loaded image with a timestamp value kept alongside it.
 */
package game.core;

import javax.microedition.lcdui.Image;

public final class CachedImage {
	public Image image;
	public long timestamp;
}
