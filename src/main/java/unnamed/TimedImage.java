/*
 * Pairs an image with an expiry time value.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class TimedImage
{
	public long expireTime;
	public Image image;
}
