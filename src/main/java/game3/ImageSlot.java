/*
 * Pairs an image with a long timestamp in two public fields.
 */
package game3;

import javax.microedition.lcdui.Image;

public final class ImageSlot
{
    public long timestamp;
    public Image image;
}
