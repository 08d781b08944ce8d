/*
 * Pairs an Image with a long timestamp, with no logic.
 */
package app.game;

import javax.microedition.lcdui.Image;

public final class TimedImage {

    public Image image;
    public long timestamp;
}
