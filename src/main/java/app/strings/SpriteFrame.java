/*
 * Pairs an icon image with a long expiry time value.
 */
package app.strings;

import javax.microedition.lcdui.Image;

public final class SpriteFrame {
    public Image icon;
    public long expireTime;
}
